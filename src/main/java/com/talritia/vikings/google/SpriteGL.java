package com.talritia.vikings.google;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * One textured quad cut from a TextureAtlas: x, y, w, h is the source rectangle in atlas pixels,
 * drawn at w and h times the scale. The position is the quad's bottom-left corner in GL
 * coordinates; a negative horizontal scale mirrors the quad to the left of it.
 */
public class SpriteGL extends RenderObject {
	TextureAtlas Parent;
	int textureHandles;
	float[] vertices;
	short[] indices = new short[6];
	float[] uvs = new float[8];
	float uxpos, uypos, uwpos, uhpos;
	FloatBuffer vertexBuffer;
	FloatBuffer uvBuffer;
	ShortBuffer drawListBuffer;

	private float w, h, scale, scaleX, posX, posY;

	public SpriteGL(String name, int x, int y, int w, int h, float scale, TextureAtlas parent) {
		Parent = parent;
		this.w = w;
		this.h = h;
		this.scale = scaleX = scale;
		// UVs are fractions of the atlas: x 64 on a 512-wide atlas gives 0.125.
		uxpos = (float) x / parent.imageWidth;
		uypos = (float) y / parent.imageHeight;
		uwpos = (float) (x + w) / parent.imageWidth;
		uhpos = (float) (y + h) / parent.imageHeight;
	}

	/**
	 * Corners top-left, bottom-left, bottom-right, top-right, matching the UV order.
	 */
	public float[] getTransformedVertices() {
		// A negative scaleX puts right to the left of posX, which mirrors the quad.
		float right = posX + w * scaleX;
		// Height uses scale, not scaleX, so setScaleX changes only the width.
		float top = posY + h * scale;
		return new float[] { posX, top, 0, posX, posY, 0, right, posY, 0, right, top, 0 };
	}

	public void UpdateSprite() {
		vertices = getTransformedVertices();
		// Needs vertexBuffer to be set, and release clears it.
		vertexBuffer.put(vertices);
		((Buffer) vertexBuffer).position(0);
	}

	public void setPosition(float x, float y) {
		posX = x;
		posY = y;
	}

	public float getScaleX() {
		return scaleX;
	}

	public void setScaleX(float s) {
		scaleX = s;
	}

	public void setScale(float s) {
		scale = scaleX = s;
	}

	/**
	 * Rebuilds the vertices so a scale set with setScale takes effect before the next draw.
	 */
	public void forceScale() {
		UpdateSprite();
	}

	public int getWidth() {
		// Uses scale, not scaleX, so a mirrored sprite still reports a positive size: w 100 at
		// scale 1.5 gives 150.
		return (int) (w * scale);
	}

	public int getHeight() {
		return (int) (h * scale);
	}

	public void release() {
		vertices = null;
		vertexBuffer = null;
		uvBuffer = null;
		drawListBuffer = null;
	}

	public void draw(float[] mvpMatrix) {
	}

	public boolean isClip() {
		return false;
	}

	public boolean isLine() {
		return false;
	}

	public boolean isSprite() {
		return true;
	}
}
