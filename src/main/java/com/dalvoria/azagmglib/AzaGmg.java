/*
 * Keeps a cached promotion record (game value, icon image and link) in the "AzaGMG" preferences
 * and an icon file on external storage, refreshing it from a remote JSON endpoint. The constructor
 * checks that the cached icon still exists and decodes. It then either starts downLoadAsync or,
 * when the cache is fresh, calls the listener at once. The background task fetches the JSON,
 * downloads the icon if it is absent and commits the preferences, and onPostExecute then notifies
 * the listener. The static started flag is shared by all instances and stays true until the
 * listener has been called, so a second construction in that window returns without doing
 * anything.
 */
package com.dalvoria.azagmglib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AzaGmg {
	static boolean started = false;
	GmgListener listener;
	/**
	 * Five days in milliseconds: 1000*60*60*24*5 = 432,000,000, which still fits in int arithmetic
	 * before it is widened to long.
	 */
	long GMG_REFRESH_DELAY = 1000 * 60 * 60 * 24 * 5;
	/**
	 * The game id passed to the constructor is appended to this base to form the JSON request URL.
	 */
	String GMG_JSON = "https://www.cdn-host.example/gmg_cdn/";
	Activity act;

	public AzaGmg(Activity a, String game_id_from_play_store,
			GmgListener gmgListener) {
		if (started)
			return;
		started = true;

		listener = gmgListener;

		act = a;

		SharedPreferences sha = act.getSharedPreferences("AzaGMG",
				Context.MODE_PRIVATE);

		// Saved_Icon holds the icon's remote URL, and only its last path segment is used as the
		// local file name, so ".../img/a.png" gives "a.png".
		String icon = sha.getString("Saved_Icon", null);

		if (icon != null) {
			try {
				String[] t = icon.split("/");
				Package p = a.getClass().getPackage();

				// This path must match the one built in doInBackground, or a downloaded icon would
				// never be found here.
				String path = Environment.getExternalStorageDirectory()
						+ "/android/data/" + p.getName() + "/";

				File file = new File(path + t[t.length - 1]);
				if (!file.exists())
					icon = null;

				// A file that exists but does not decode to a bitmap counts as missing, which
				// forces a new download.
				Bitmap bitmap = BitmapFactory.decodeFile(path + t[t.length - 1]);

				if (bitmap == null)
					icon = null;

			} catch (Throwable err) {
				err.printStackTrace();
				icon = null;
			}
		}

		// With the default of -1 the elapsed time always exceeds the delay, so the first run
		// downloads even when an icon is present.
		long last_dowload = sha.getLong("LastUpdate", -1);

		if (icon == null
				|| System.currentTimeMillis() - last_dowload > GMG_REFRESH_DELAY) {

			downLoadAsync downloader = new downLoadAsync();
			downloader.execute(game_id_from_play_store);
		} else {
			// Cache fresh: the listener runs synchronously inside the constructor, and started is
			// cleared so a later construction can check again.
			gmgListener.onLoadListener();
			started = false;
		}

	}

	public void onClick() {

		SharedPreferences sha = act.getSharedPreferences("AzaGMG",
				Context.MODE_PRIVATE);

		// This stays null until a download has stored a "url" value, and in that case nothing is
		// opened.
		String url = sha.getString("Saved_Url", null);

		if (url != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			act.startActivity(intent);
		}
	}

	public String getUrl() {

		SharedPreferences sha = act.getSharedPreferences("AzaGMG",
				Context.MODE_PRIVATE);

		return sha.getString("Saved_Url", null);
	}

	public static abstract class GmgListener {

		public abstract void onLoadListener();
	}

	/**
	 * Returns false on any IOException or copy failure and true otherwise, but onPostExecute does
	 * not look at the result.
	 */
	public class downLoadAsync extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... game_id) {
			try {
				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder().url(
						GMG_JSON + game_id[0]).build();

				Response response = client.newCall(request).execute();

				String json = response.body().string();
				System.out.println("AZA " + json + " " + GMG_JSON + game_id[0]);

				String newsurl = null;
				String gmg = null;
				String icon = null;

				JsonReader reader = new JsonReader(new InputStreamReader(
						new ByteArrayInputStream(json.getBytes(Charset
								.forName("UTF-8"))), "UTF-8"));

				reader.beginObject();

				// Only the keys "game", "icon" and "url" are read, each as a string; a key absent
				// from the response leaves its variable null and its saved value unchanged.
				while (reader.hasNext()) {
					String name = reader.nextName();

					if (name.equals("game")) {
						gmg = reader.nextString();
					}

					if (name.equals("icon")) {
						icon = reader.nextString();
					}

					if (name.equals("url")) {
						newsurl = reader.nextString();
					}
				}

				SharedPreferences sha = act.getSharedPreferences("AzaGMG",
						Context.MODE_PRIVATE);
				Editor editor = sha.edit();

				if (gmg != null)
					editor.putString("Saved_GMG", gmg);

				if (icon != null) {

					String[] t = icon.split("/");
					String fileName = t[t.length - 1];

					// This is put before the download, but it is only persisted by the commit at
					// the end, so a failed download stores nothing.
					editor.putString("Saved_Icon", icon);

					Package p = act.getClass().getPackage();

					String path = Environment.getExternalStorageDirectory()
							+ "/android/data/" + p.getName() + "/";

					File f = new File(path + fileName);

					// An existing file with the same name is reused without its contents being
					// checked.
					if (!f.exists()) {
						OkHttpClient client2 = new OkHttpClient();
						Request request2 = new Request.Builder().url(icon)
								.build();

						OutputStream output = null;

						InputStream inputStream = client2.newCall(request2).execute().body().byteStream();

						try {

							File directory = new File(path);

							// mkdir creates only the last directory level; if a parent is missing,
							// the FileOutputStream below throws and the update returns false.
							if (!directory.exists()) {
								directory.mkdir();
							}

							File outputFile = new File(path + fileName);
							output = new FileOutputStream(outputFile);

							// an error while copying removes the partial icon, so the next update
							// downloads it again, and fails this update
							try {
								try {
									byte[] buf = new byte[4096];
									int n;

									while ((n = inputStream.read(buf)) != -1) {
										output.write(buf, 0, n);
									}

									output.flush();
								} finally {
									// Closing in finally releases the file handle even when a
									// write fails, before the partial file is deleted.
									output.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
								outputFile.delete();
								return false;
							}

						} finally {
							inputStream.close();
						}
					}

				}

				try {

					if (newsurl != null)
						editor.putString("Saved_Url", newsurl);

					reader.close();

					// LastUpdate is stamped only after a full successful pass, which restarts the
					// five-day window.
					editor.putLong("LastUpdate", System.currentTimeMillis());

					editor.commit();

				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;

		}

		@Override
		protected void onPostExecute(Boolean success) {
			// This runs whether the download succeeded or not, so the listener sees whatever the
			// preferences hold.
			if (listener != null)
				listener.onLoadListener();

			// Cleared after notification, so a new AzaGmg can start another check.
			AzaGmg.started = false;
		}

	}

}
