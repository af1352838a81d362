package com.talritia.vikings.google.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.talritia.vikings.google.MainMIDlet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads images as GL textures. Each load returns {texture handle, width, height} in pixels, the
 * layout TextureAtlas reads. Must run on the GL thread.
 */
public class TextureHelper {

	/**
	 * Loads an image from the app's assets, e.g. "MENUGUI.png".
	 */
	public static int[] loadTexture(String name) {
		try {
			InputStream is = MainMIDlet.midlet.getAssets().open(name);
			try {
				return loadTexture(BitmapFactory.decodeStream(is));
			} finally {
				is.close();
			}
		} catch (IOException e) {
			// Unchecked, so callers need no throws clause.
			throw new RuntimeException("texture " + name, e);
		}
	}

	public static int[] loadTexture(byte[] data, int offset, int length) {
		return loadTexture(BitmapFactory.decodeByteArray(data, offset, length));
	}

	private static int[] loadTexture(Bitmap bitmap) {
		int[] handle = new int[1];
		GLES20.glGenTextures(1, handle, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
		// Linear filtering without mipmaps, which GLES2 allows for textures of any size.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// GLES2 needs clamping for sizes that are not powers of two, and it also keeps the edges
		// from sampling the opposite side.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// The size is read before recycle, because a recycled bitmap can no longer be used.
		int[] result = new int[] { handle[0], bitmap.getWidth(), bitmap.getHeight() };
		// Frees the bitmap's pixels; GL keeps its own copy after texImage2D.
		bitmap.recycle();
		return result;
	}
}
