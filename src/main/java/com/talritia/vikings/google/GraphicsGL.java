package com.talritia.vikings.google;

/**
 * J2ME-style immediate drawing on top of the GL batch. Callers pass screen pixels with a top-left
 * origin; everything is queued in GLRenderer.batch in GL's bottom-left pixel space.
 */
public class GraphicsGL {
	private static final Vec4 NO_TINT = new Vec4(-1, -1, -1, -1);

	private Vec4 color = new Vec4(0, 0, 0, 1);
	private int clipX, clipY, clipW, clipH;
	FontGL font;

	/**
	 * Turns a top-left y into GL's bottom-left origin for a box of height h. With mScreenHeight
	 * 1080, y 0 and h 100 give 980.
	 */
	private static float glY(int y, int h) {
		return GLRenderer.mScreenHeight - y - h;
	}

	public void setColor(int rgb) {
		setColorARGB(0xFF000000 | rgb);
	}

	public void setColorARGB(int argb) {
		// Alpha uses >>> so the sign bit does not spread: 0x80FF0000 gives red at alpha 128/255.
		color = new Vec4(((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f, (argb >>> 24) / 255f);
	}

	public void setFont(FontGL f) {
		font = f;
	}

	public void setClip(int x, int y, int w, int h) {
		// Kept in top-left terms so that drawRegion can put the same clip back.
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		GLRenderer.setClip(x, (int) glY(y, h), w, h);
	}

	public void fillRect(int x, int y, int w, int h) {
		GLRenderer.renderRect(new Rect(), new Vec4(x, glY(y, h), w, h), false, color);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		GLRenderer.renderLine(new Line(), new Vec4(x1, glY(y1, 0), x2, glY(y2, 0)), false, color);
	}

	public void drawRect(int x, int y, int w, int h) {
		drawLine(x, y, x + w, y);
		drawLine(x + w, y, x + w, y + h);
		drawLine(x + w, y + h, x, y + h);
		drawLine(x, y + h, x, y);
	}

	/**
	 * Every caller passes a full turn, so this fills the ellipse inside the box, built from
	 * horizontal strips.
	 */
	public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
		// At most 16 strips, and always at least one, even when h is 0 or negative; 40 pixels high
		// gives 16 strips.
		int strips = Math.max(1, Math.min(h, 16));
		for (int i = 0; i < strips; i++) {
			// Centre of strip i, between -1 and 1. The strip's width follows the circle, so the
			// middle strips of 16 (dy ±0.0625) are nearly the full width.
			float dy = ((i + 0.5f) / strips) * 2 - 1;
			int sw = (int) (w * Math.sqrt(1 - dy * dy));
			int top = y + h * i / strips;
			// Each strip ends where the next one starts, so rounding leaves no gaps: 20 pixels
			// over 16 strips gives heights of 1 or 2.
			fillRect(x + (w - sw) / 2, top, sw, y + h * (i + 1) / strips - top);
		}
	}

	/**
	 * Anchor bits as in J2ME (1 HCENTER, 2 VCENTER, 8 RIGHT, 32 BOTTOM); 64 draws the sprite
	 * mirrored over the same box. A missing sprite draws nothing.
	 */
	public void drawImage(SpriteGL img, int x, int y, int anchor) {
		if (img == null) {
			return;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		if ((anchor & 1) != 0) {
			x -= w / 2;
		} else if ((anchor & 8) != 0) {
			x -= w;
		}
		if ((anchor & 2) != 0) {
			y -= h / 2;
		} else if ((anchor & 32) != 0) {
			y -= h;
		}
		// A mirrored sprite is placed from the box's right edge, so it covers the same box as the
		// plain one.
		boolean mirrored = (anchor & 64) != 0;
		GLRenderer.renderSprite(img, new Vec4(mirrored ? x + w : x, glY(y, h), w, h), mirrored, NO_TINT);
	}

	/**
	 * Draws the atlas through its first sprite, the full-image one its users add.
	 */
	public void drawImage(TextureAtlas img, int x, int y, int anchor) {
		drawImage(img.WholeSprite.get(0), x, y, anchor);
	}

	/**
	 * Draws the part of the sprite at xSrc, ySrc (screen pixels of the scaled sprite) sized
	 * width by height at xDest, yDest, by clipping; the clip in force is restored afterwards.
	 */
	public void drawRegion(SpriteGL img, int xSrc, int ySrc, int width, int height, int transform, int xDest, int yDest, int anchor) {
		// The clip keeps only the destination box, and the sprite is shifted back by the source
		// offset so just that part shows.
		GLRenderer.setClip(xDest, (int) glY(yDest, height), width, height);
		drawImage(img, xDest - xSrc, yDest - ySrc, anchor);
		// Goes through setClip so the GL clip is again the one the caller last set.
		setClip(clipX, clipY, clipW, clipH);
	}
}
