/*
 * Loads layout tables from the app's raw resources: a per-font glyph table, and a lazily loaded
 * map from GUI frame names to atlas rectangles. Both readers expect a first line with a record
 * count, followed by that many comma-separated lines. On an IOException the stack trace is printed
 * and whatever was read so far is kept.
 */
package com.talritia.vikings.google;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class Util {

	/**
	 * Created on the first getShared() call and reused afterwards.
	 */
	static Util shared;

	public static Util getShared() {
		if (shared == null)
			shared = new Util();
		return shared;
	}

	HashMap<String, Vec4> guiPos = null;

	public HashMap<Integer, FontGL.pngChar> loadFontPos(int id) {
		HashMap<Integer, FontGL.pngChar> map = new HashMap<Integer, FontGL.pngChar>();

		InputStream inputStream = MainMIDlet.midlet.getResources()
				.openRawResource(id);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		try {
			int count = Integer.parseInt(reader.readLine());
			for (int i = 0; i < count; i++) {
				// The fields are code, x, y, w, h, ox and oy; the first becomes the map key.
				String[] strarr = reader.readLine().split(",");
				FontGL.pngChar ch = new FontGL.pngChar();
				ch.x = Integer.parseInt(strarr[1]);
				ch.y = Integer.parseInt(strarr[2]);
				ch.w = Integer.parseInt(strarr[3]);
				ch.h = Integer.parseInt(strarr[4]);
				ch.ox = Integer.parseInt(strarr[5]);
				ch.oy = Integer.parseInt(strarr[6]);
				map.put(Integer.parseInt(strarr[0]), ch);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return map;
	}

	private void loadGuiPos() {
		guiPos = new HashMap<String, Vec4>();
		InputStream inputStream = MainMIDlet.midlet.getResources()
				.openRawResource(R.raw.uicoord);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		try {
			int count = Integer.parseInt(reader.readLine());
			for (int i = 0; i < count; i++) {
				String[] strarr = reader.readLine().split(",");
				Vec4 v = new Vec4(Integer.parseInt(strarr[1]),
						Integer.parseInt(strarr[2]),
						Integer.parseInt(strarr[3]),
						Integer.parseInt(strarr[4]));
				guiPos.put(strarr[0], v);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public Vec4 getGuiPos(String frame) {
		// Slashes are removed before the lookup, so "menu/ok" and "menuok" find the same entry. An
		// unknown name returns null.
		frame = frame.replace("/", "");
		if (guiPos == null) {
			loadGuiPos();
		}

		return guiPos.get(frame);
	}

};
