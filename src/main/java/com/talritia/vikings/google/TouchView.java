/*
 * Base node of a touch widget tree. Each view keeps a position relative to its parent, a size,
 * focus and visibility flags, and a queue of children. Touch events reach each view first and are
 * then passed to those children that have focus. paint() refreshes the bounds, runs the dirty
 * callback and paints the children in insertion order. Absolute screen coordinates come from
 * summing left and top up the parent chain.
 */
package com.talritia.vikings.google;

import android.graphics.Rect;

import java.util.concurrent.ConcurrentLinkedQueue;

public class TouchView {

	public MainCanvas canvas;

	public static abstract class onDirtyCallback {
		public abstract void onDirty();
	}

	public static abstract class onClickListener {
		public abstract void onClick(TouchView parent, TouchView view);
	}

	int[] positionStart = new int[2];
	int positionMove[] = new int[2];
	boolean pressed = false, dirty = true;

	int anchor = 0;

	/**
	 * The right and bottom of dimension are derived from these by setDim(), so getRight and
	 * getBottom are current only after getWidth, getHeight or paint has run.
	 */
	private int width, height;

	private boolean Visible = true, focus = true;

	TextureAtlas background;

	int backgroundColor;

	TouchView.onClickListener clickListener;
	TouchView.onDirtyCallback dirtyCallback;
	TouchView parent;
	/**
	 * A concurrent queue lets children be added or removed while it is being iterated, without a
	 * ConcurrentModificationException.
	 */
	ConcurrentLinkedQueue<TouchView> child = new ConcurrentLinkedQueue<TouchView>();

	Rect dimension = new Rect();

	public void setPosition(int x, int y) {
		dirty = true;
		dimension.left = x;
		dimension.top = y;
	}
	
	public void setWidth(int w) {
		dirty = true;
		this.width = w;
	}

	public void setHeight(int h) {
		dirty = true;
		this.height = h;
	}


	public int getLeft() {
		return dimension.left;
	}

	public int getRight() {
		return dimension.right;
	}

	public int getTop() {
		return dimension.top;
	}

	public int getBottom() {
		return dimension.bottom;
	}

	/**
	 * Example: a view at left 20, inside a parent at left 40, whose own parent is at left 100,
	 * returns 160.
	 */
	public int getAbsoluteX() {
		int x = dimension.left;
		x += (parent == null) ? 0 : parent.getAbsoluteX();
		return x;
	}

	public int getAbsoluteY() {
		int y = dimension.top;
		y += (parent == null) ? 0 : parent.getAbsoluteY();
		return y;
	}

	public int getX() {
		return dimension.left;
	}

	public int getY() {
		return dimension.top;
	}

	public int getWidth() {
		setDim();
		return dimension.right - dimension.left;
	}

	public int getHeight() {
		setDim();
		return dimension.bottom - dimension.top;
	}

	public void move(int xt, int yt) {
		positionMove[0] = xt;
		positionMove[1] = yt;
		for (TouchView v : child) {
			if (v.hasFocus()) {
				v.move(xt, yt);
			}
		}
	}

	public void press(int xt, int yt) {
		System.out.println("AZA VIEW press 1");
		if (!isVisible())
			return;
		System.out.println("AZA VIEW press 2");
		positionStart[0] = xt;
		positionStart[1] = yt;

		// The touch point is shifted by the anchor before it is compared with the unshifted
		// absolute bounds. Points on the edges count as inside.
		int[] pos = new int[] { xt, yt };
		pos = getPosAnchored(pos);
		if (pos[0] >= getAbsoluteX()
				&& pos[0] <= getAbsoluteX() + getWidth()
				&& pos[1] >= getAbsoluteY()
				&& pos[1] <= getAbsoluteY() + getHeight()) {
			pressed = true;
		}
		for (TouchView v : child) {
			if (v.hasFocus()) {
				v.press(xt, yt);
			}
		}

	}

	public void release(int xt, int yt) {
		if (!isVisible())
			return;
		int[] pos = new int[] { xt, yt };
		pos = getPosAnchored(pos);
		if (pos[0] >= getAbsoluteX()
				&& pos[0] <= getAbsoluteX() + getWidth()
				&& pos[1] >= getAbsoluteY()
				&& pos[1] <= getAbsoluteY() + getHeight()) {
			// A click needs both the press and the release inside the bounds. The view's own
			// listener fires before its children see the release, and pressed is cleared whether
			// or not a click fired.
			if (pressed && clickListener != null)
				clickListener.onClick(parent, this);
		}
		for (TouchView v : child) {
			if (v.hasFocus()) {
				v.release(xt, yt);
			}
		}
		pressed = false;
	}

	public void lostFocus() {
		this.focus = false;
		for (TouchView v : child) {
			v.lostFocus();
		}
	}

	public void setOnClickListener(TouchView.onClickListener c) {
		clickListener = c;
	}

	public boolean hasFocus() {
		return focus;
	}

	public void setBackground(String str) {
		background = TextureAtlas.createImage(str);
	}

	public void setBackground(int c) {
		backgroundColor = c;
	}

	public void gainFocus() {
		this.focus = true;
		for (TouchView v : child) {
			v.gainFocus();
		}
	}

	public boolean isVisible() {
		return Visible;
	}

	public void setVisible(boolean v) {
		this.Visible = v;
	}

	/**
	 * Duplicate adds are ignored, so calling show() twice without dismiss does not paint a dialog
	 * twice.
	 */
	public void addChild(TouchView b) {
		if (!child.contains(b))
			child.add(b);
	}

	public void setAnchor(int a) {
		dirty = true;
		anchor = a;
	}

	protected int[] getInvertedPosAnchored(int[] pos) {
		if ((anchor & 1) != 0) {
			pos[0] -= getWidth() / 2;
		}

		if ((anchor & 2) != 0) {
		}

		if ((anchor & 0x20) != 0) {
			pos[1] -= getHeight();
		}

		if ((anchor & 8) != 0) {
			pos[0] -= getWidth();
		}
		return pos;
	}

	/**
	 * Example: with anchor 1 and width 100, a touch at x 250 is tested as 300, so a view at x 300
	 * is hit from 250 to 350, matching the half-width left shift in paint. Bit 2 adds half the
	 * height, 0x20 adds the full height and 8 adds the full width.
	 */
	protected int[] getPosAnchored(int[] pos) {
		if ((anchor & 1) != 0) {
			pos[0] += getWidth() / 2;
		}

		if ((anchor & 2) != 0) {
			pos[1] += getHeight() / 2;
		}

		if ((anchor & 0x20) != 0) {
			pos[1] += getHeight();
		}

		if ((anchor & 8) != 0) {
			pos[0] += getWidth();
		}
		return pos;
	}

	public void setOnDirtyCallback(TouchView.onDirtyCallback d) {
		this.dirtyCallback = d;
	}

	public void removeChild(TouchView d) {
		if (child.contains(d))
			child.remove(d);
	}

	public void setDim() {
		dimension.right = dimension.left + width;
		dimension.bottom = dimension.top + height;
	}

	/**
	 * The callback runs on every frame, not only when the view is dirty.
	 */
	public void paint(GraphicsGL g) {
		if (dirty)
			setDim();
		dirty = false;
		if (dirtyCallback != null) {
			dirtyCallback.onDirty();
		}
		for (TouchView v : child) {
			v.paint(g);
		}
	}

}
