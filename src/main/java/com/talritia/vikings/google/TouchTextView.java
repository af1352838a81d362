/*
 * Draws a text label inside a parent view. The label is either one string or, in multiline mode, a
 * list of lines cut to the view's width that the user can drag vertically inside the view's
 * height. A dirty callback rebuilds the line list, and the base paint() runs that callback on
 * every frame, so textList stays null until the first paint.
 */
package com.talritia.vikings.google;

import com.talritia.vikings.google.util.TextUtils;

import java.util.ArrayList;

public class TouchTextView extends TouchView {

	private FontGL currentFont;
	String text;
	ArrayList<String> textList;
	int lineSpace = 80;

	private boolean multiline = false;

	int offsetY = 0;

	boolean firstPaint = true;

	TouchTextView(TouchView p, String t, FontGL f) {
		this.currentFont = f;
		this.text = t;
		parent = p;
		// Lines are cut to nine tenths of the current width, so a later setWidth changes the
		// wrapping on the next paint.
		this.setOnDirtyCallback(new onDirtyCallback() {
			@Override
			public void onDirty() {
				textList = TextUtils.sliceString(text, getWidth()
						- getWidth() / 10, currentFont);
			}
		});
		this.setHeight(f.stringHeight(text));
		this.setWidth(f.stringWidth(text));
	}

	TouchTextView(TouchView p, String img, String t, FontGL f) {
		this.currentFont = f;
		this.text = t;
		parent = p;
		this.background = TextureAtlas.createImage(img);
		this.setOnDirtyCallback(new onDirtyCallback() {
			@Override
			public void onDirty() {
				// This variant wraps to the full width, until setText replaces the callback with
				// the nine-tenths rule.
				textList = TextUtils.sliceString(text, getWidth(), currentFont);
			}
		});
		this.setHeight(f.stringHeight(text));
		this.setWidth(f.stringWidth(text));
	}

	public void setLineSpace(int s) {
		this.lineSpace = s;
	}

	public void setText(String s) {
		text = s;
		this.setOnDirtyCallback(new onDirtyCallback() {
			@Override
			public void onDirty() {
				textList = TextUtils.sliceString(text, getWidth()
						- getWidth() / 10, currentFont);
			}
		});
		this.setHeight(currentFont.stringHeight(text));
		this.setWidth(currentFont.stringWidth(text));
	}

	/**
	 * In multiline mode, textList is filled only by paint(), so this needs at least one paint
	 * first. The result is lineSpace per line.
	 */
	public int getRealHeight() {
		if (multiline) {
			int h = 0;
			for (String s : textList) {
				h += lineSpace;
			}
			return h;
		}
		return getHeight();
	}

	@Override
	public void move(int xt, int yt) {
		super.move(xt, yt);
		// Example: a box 300 high holding 500 of lines keeps offsetY in [-200, 0]. Dragging from y
		// 400 to 350 moves it to -50, and the start is then reset so the next move adds only the
		// new delta. When the lines fit, the lower bound is positive and the second clamp holds
		// offsetY at 0.
		offsetY -= positionStart[1] - positionMove[1];
		if (offsetY < -(getRealHeight() - getHeight())) {
			offsetY = -(getRealHeight() - getHeight());
		}
		if (offsetY > 0) {
			offsetY = 0;
		}
		positionStart[1] = positionMove[1];
	}

	public void setMultiLine(boolean m) {
		this.multiline = m;
	}

	@Override
	public void paint(GraphicsGL g) {
		super.paint(g);
		if (firstPaint)
			offsetY = 0;
		firstPaint = false;

		int[] pos = new int[] { getAbsoluteX(), getAbsoluteY() };
		pos = getInvertedPosAnchored(pos);

		int ofx = 0, ofy = 0;
		if (parent != null) {
			ofx = parent.getAbsoluteX();
			ofy = parent.getAbsoluteY();
		}

		// The clip is set at the anchored screen position and is 10 pixels taller than the box.
		g.setClip(pos[0], pos[1], getWidth(), getHeight() + 10);
		g.setFont(currentFont);
		if (multiline) {

			int y = getY() + offsetY;
			for (String str : textList) {
				MainCanvas.draw_string(g, str, getX() + ofx, ofy + y, anchor);
				y += lineSpace;

			}
		} else {
			MainCanvas.draw_string(g, text, getX() + ofx, getY() + ofy, anchor);
		}
		g.setClip(0, 0, 10000, 10000);
	}
}
