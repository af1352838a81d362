/*
 * Holds two GL-space endpoints and a colour and draws them as one GL_LINES segment through the
 * shared solid-colour helper; draw needs both SetVerts and SetColor called first, since it reads
 * both arrays.
 */
package com.talritia.vikings.google;

import android.opengl.GLES20;

/**
 * A one-pixel line in GL coordinates, drawn in the colour given to SetColor.
 */
public class Line extends RenderObject {
	float[] verts;
	float[] color;

	public void SetVerts(float x1, float y1, float z1, float x2, float y2, float z2) {
		verts = new float[] { x1, y1, z1, x2, y2, z2 };
	}

	public void SetColor(float r, float g, float b, float a) {
		color = new float[] { r, g, b, a };
	}

	public void draw(float[] mvpMatrix) {
		riGraphicTools.drawSolid(mvpMatrix, verts, color, GLES20.GL_LINES);
	}

	public boolean isClip() {
		return false;
	}

	public boolean isLine() {
		return true;
	}

	public boolean isSprite() {
		return false;
	}
}
