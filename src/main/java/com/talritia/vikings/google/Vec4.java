package com.talritia.vikings.google;

/**
 * Four floats whose meaning depends on the use: a rectangle (x, y, w, h), a position, a line
 * (x1, y1, x2, y2) or a colour (r, g, b, a).
 */
public class Vec4 {
	public float x, y, z, w;

	/**
	 * Fields are public and mutable; a shared instance such as NO_TINT changes for every user.
	 */
	public Vec4(float x, float y, float z, float w) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
}
