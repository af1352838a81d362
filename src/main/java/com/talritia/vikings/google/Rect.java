package com.talritia.vikings.google;

import android.opengl.GLES20;

/**
 * A filled rectangle given as x, y (bottom-left corner in GL coordinates), width and height,
 * drawn in the colour given to SetColor.
 */
public class Rect extends RenderObject {
	float[] verts;
	float[] color;

	public void SetVerts(float x, float y, float w, float h) {
		// Corners run counter-clockwise from the bottom-left, so GL_TRIANGLE_FAN fills the quad as
		// two triangles.
		verts = new float[] { x, y, 0, x + w, y, 0, x + w, y + h, 0, x, y + h, 0 };
	}

	public void SetColor(float r, float g, float b, float a) {
		color = new float[] { r, g, b, a };
	}

	public void draw(float[] mvpMatrix) {
		riGraphicTools.drawSolid(mvpMatrix, verts, color, GLES20.GL_TRIANGLE_FAN);
	}

	public boolean isClip() {
		return false;
	}

	public boolean isLine() {
		return false;
	}

	public boolean isSprite() {
		return false;
	}
}
