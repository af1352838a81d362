/*
 * Builds a dialog that is drawn inside another view. The nested builder collects text, fonts,
 * listeners, size and background choices, and build() turns them into a sized, centred dialog with
 * a title, up to three buttons, an optional close button and a message, all laid out in
 * dialog-relative coordinates. The finished dialog starts hidden and is not yet a child of any
 * view. show() moves input focus from the view given to create() onto the dialog and adds the
 * dialog as that view's child, and dismiss() undoes this. paint() draws nothing until show() has
 * run; after that it fills one of three backgrounds and then paints the children.
 */
package com.talritia.vikings.google;

import android.graphics.Rect;

public class TouchDialog extends TouchView {

	/**
	 * The setters only store values, and nothing is laid out until build(), so they may be called
	 * in any order. All three button setters write the same font field, so the font passed to
	 * whichever of them is called last is used for every button.
	 */
	public static class Builder {
		public static int HORIZONTAL = 0, VERTICAL = 1;

		private String backGroundImage, TL, BL, BR, TR, strL, strC, strR,
				strTitle, strMsg, strClose,strClosePressed;

		private String CENTER, LC, RC, TC, BC;

		/**
		 * A width or height of -1 makes build() derive it from the parent's canvas. A buttonD of 0
		 * gives a horizontal row; only VERTICAL stacks the buttons.
		 */
		private int w = -1, h = -1, buttonH = -1, buttonD = 0,
				backGroundColor = 0;

		private TouchView.onClickListener left, center, right, close;
		FontGL title, msg, buttonF;

		boolean multiline = false;

		/**
		 * Margins shrink only the derived width and height, but the left and top margins always
		 * shift the dialog's position.
		 */
		private Rect margin = new Rect(0, 0, 0, 0);

		private TouchView view;

		public Builder setBackground(int c) {
			this.backGroundColor = c;
			return this;
		}

		public Builder setBackground(String s) {
			this.backGroundImage = s;
			return this;
		}
		
		public Builder setBackgroundTile(String tl, String tr, String bl,
				String br, String center, String lc, String rc, String tc,
				String bc) {
			this.TL = tl;
			this.TR = tr;
			this.BL = bl;
			this.BR = br;
			this.CENTER = center;
			this.LC = lc;
			this.RC = rc;
			this.TC = tc;
			this.BC = bc;
			return this;
		}

		public Builder setMargin(Rect m) {
			this.margin = m;
			return this;
		}

		public Builder setTitle(String s, FontGL f) {
			this.strTitle = s;
			this.title = f;
			return this;
		}

		public Builder setButtonDirection(int d) {
			this.buttonD = d;
			return this;
		}

		public Builder setMsg(String s, FontGL f) {
			this.strMsg = s;
			this.msg = f;
			return this;
		}

		public Builder setScrollableMsg(boolean scrollable) {

			this.multiline = scrollable;
			return this;
		}

		public Builder setNegativeButton(String s, FontGL f, TouchView.onClickListener o) {
			this.strR = s;
			this.right = o;
			this.buttonF = f;
			return this;
		}

		public Builder setNeutralButton(String s, FontGL f, TouchView.onClickListener o) {
			this.strC = s;
			this.center = o;
			this.buttonF = f;
			return this;
		}

		public Builder setPositiveButton(String s, FontGL f, TouchView.onClickListener o) {
			this.strL = s;
			this.left = o;
			this.buttonF = f;
			return this;
		}
		
		public Builder setCloseButton(String s, String sp, TouchView.onClickListener o) {
			this.strClose = s;
			this.strClosePressed = sp;
			this.close = o;
			return this;
		}

		public Builder setHeight(int hh) {
			this.h = hh;
			return this;
		}

		public Builder setWidth(int ww) {
			this.w = ww;
			return this;
		}

		public Builder setButtonHeight(int hh) {
			this.buttonH = hh;
			return this;
		}

		/**
		 * The given view becomes the dialog's parent. If the width or height is left unset, its
		 * canvas must be non-null, because build() reads the canvas size.
		 */
		public static Builder create(TouchView childView) {

			Builder b = new Builder();
			b.view = childView;
			return b;
		}

		public TouchDialog build() {
			Util u = Util.getShared();
			// Counts the buttons given a label. The count feeds every horizontal and vertical
			// offset below.
			int button = 0;
			TouchDialog t = new TouchDialog();
			// Example: on an 800-wide canvas with no margins, the width is 800 - 80 = 720, and the
			// x position set below is (800 - 720) / 2 = 40.
			if (w == -1) {
				t.setWidth(view.canvas.getWidth() - view.canvas.getWidth() / 10);
				t.setWidth(t.getWidth() - (margin.right + margin.left));
			} else {
				t.setWidth(w);
			}
			if (strL != null)
				button++;
			if (strC != null)
				button++;
			if (strR != null)
				button++;
			// The derived height subtracts a tenth of the canvas width, not of its height, and
			// then the top and bottom margins.
			if (h == -1) {
				t.setHeight(view.canvas.getHeight()
						- view.canvas.getWidth() / 10);
				t.setHeight(t.getHeight() - (margin.bottom + margin.top));
			} else {
				t.setHeight(h);
			}
			t.setPosition(
					(view.canvas.getWidth() - t.getWidth()) / 2 + margin.left,
					(view.canvas.getHeight() - t.getHeight()) / 2 + margin.top);
			{
				TouchTextView te;
				if (title != null) {
					te = new TouchTextView(t, strTitle, title);
					te.setPosition(t.getWidth() / 2, t.getHeight() / 15);
					te.setAnchor(17);
					t.addChild(te);
				}
			}
			// posx and posy are the dialog's centre. bh ends up holding the height of the last
			// button created, in the order positive, neutral, negative, and the message layout
			// later uses it to stay above the button row.
			int posx = t.getWidth() / 2;
			int posy = t.getHeight() / 2;
			int bh = 0;

			if (strClose != null) {
				t.close = new TouchButton(t, strClose, strClosePressed);
				t.close.setOnClickListener(close);
				t.close.setPosition(5,5);
				t.close.setVisible(false);
				t.addChild(t.close);
			}
			
			// In a row, the offsets use this button's own width in place of the others' widths, so
			// the spacing is even only when all widths match. Example with dialog width 600 and
			// three buttons 100 wide: positive x = 300 - (100 + 60 + 50) = 90, neutral x = 300 -
			// 50 = 250, negative x = 300 + 60 + 50 = 410, which leaves 60-pixel gaps. With two
			// buttons, the first sits at 140 and the other at 360.
			if (strL != null) {
				t.positive = new TouchButton(t, strL, buttonF);
				int poslx = posx
						- ((button == 1) ? t.positive.getWidth() / 2
								: ((button == 2) ? t.positive.getWidth()
										+ t.getWidth() / 10
										: t.positive.getWidth()
												+ t.getWidth() / 10
												+ t.positive.getWidth() / 2));
				if (buttonD == VERTICAL) {
					poslx = posx - t.positive.getWidth() / 2;
				}
				// In a row, each button's bottom edge sits one fifteenth of the dialog height
				// above the dialog's bottom.
				int posly = t.getHeight() - t.positive.getHeight()
						- t.getHeight() / 15;
				// Stacked mode uses the row formula on the vertical axis around posy, with H/40 as
				// the gap in place of W/10.
				if (buttonD == VERTICAL) {
					posly = posy
							- ((button == 1) ? t.positive.getHeight() / 2
									: ((button == 2) ? t.positive.getHeight()
											+ t.getHeight() / 40
											: t.positive.getHeight()
													+ t.getHeight() / 40
													+ t.positive.getHeight()
													/ 2));
				}
				t.positive.setOnClickListener(left);
				t.positive.setPosition(poslx, posly);
				// Buttons stay hidden until show() makes them visible.
				t.positive.setVisible(false);
				bh = t.positive.getHeight();
				t.addChild(t.positive);
			}
			if (strC != null) {
				t.neutral = new TouchButton(t, strC, buttonF);
				// With three buttons the neutral one is centred. With two, it starts W/10 right of
				// centre, which is the same slot the negative button takes.
				int posnx = posx
						- ((button == 1) ? t.neutral.getWidth() / 2
								: ((button == 2) ? -(t.getWidth() / 10)
										: t.neutral.getWidth() / 2));
				if (buttonD == VERTICAL) {
					posnx = posx - t.neutral.getWidth() / 2;
				}
				int posny = t.getHeight() - t.neutral.getHeight()
						- t.getHeight() / 15;
				if (buttonD == VERTICAL) {
					posny = posy
							- ((button == 1) ? t.neutral.getHeight() / 2
									: ((button == 2) ? -(t.getHeight() / 40)
											: t.neutral.getHeight() / 2));
				}
				t.neutral.setOnClickListener(center);
				t.neutral.setPosition(posnx, posny);
				t.neutral.setVisible(false);
				bh = t.neutral.getHeight();
				t.addChild(t.neutral);

			}
			if (strR != null) {
				t.negative = new TouchButton(t, strR, buttonF);
				// With three buttons, the negative one starts W/10 plus half its width right of
				// centre, mirroring the positive button.
				int posrx = posx
						- ((button == 1) ? t.negative.getWidth() / 2
								: ((button == 2) ? -(t.getWidth() / 10)
										: -(t.getWidth() / 10 + t.negative
												.getWidth() / 2)));
				if (buttonD == VERTICAL) {
					posrx = posx - t.negative.getWidth() / 2;
				}
				int posry = t.getHeight() - t.negative.getHeight()
						- t.getHeight() / 15;
				if (buttonD == VERTICAL) {
					posry = posy
							- ((button == 1) ? t.negative.getHeight() / 2
									: ((button == 2) ? -(t.getHeight() / 40)
											: -(t.getHeight() / 40 + t.negative
													.getHeight() / 2)));
				}
				t.negative.setOnClickListener(right);
				t.negative.setPosition(posrx, posry);
				t.negative.setVisible(false);
				bh = t.negative.getHeight();
				t.addChild(t.negative);

			}
			// Without a title font the message is laid out as if the title had no height.
			if (msg != null) {
				TouchTextView te = new TouchTextView(t, strMsg, msg);
				// The y position is the midpoint between H/5 plus the title font height and the
				// top of the button row (H - H/15 - bh).
				te.setPosition(
						t.getWidth() / 2,
						(
								(t.getHeight() / 5) + (title != null ? title.getHeight() : 0) + (
										t.getHeight() - t.getHeight() / 15 - bh)) / 2);
				te.setAnchor(3);
				te.setMultiLine(multiline);
				// A scrollable message gets a fixed box between the title and the buttons, nine
				// tenths of the dialog width wide. Example with H 600, title text 40 high and bh
				// 80: box height = 600 - (40 + 40) - (40 + 80 + 50) = 350, and its top is at 60 +
				// 40 + 20 = 120.
				if (multiline) {
					te.setAnchor(17);
					int h = t.getHeight();
					h -= t.getHeight() / 15 + (title != null ? title.stringHeight(strTitle) : 0);
					h -= t.getHeight() / 15 + bh + 50;

					te.setPosition(t.getWidth() / 2, t.getHeight() / 10
							+ (title != null ? title.stringHeight(strTitle) : 0) + 20);
					te.setWidth(t.getWidth() - t.getWidth() / 10);
					te.setHeight(h);
				}
				t.addChild(te);
			}
			// Background frames come from the "MENUGUI.png" atlas, and each frame's rectangle is
			// looked up by name through Util.getGuiPos.
			if (backGroundImage != null) {
				t.bgImage = TextureAtlas.createImage("MENUGUI.png", backGroundImage,
						u.getGuiPos(backGroundImage));
			}
			// All nine tile frames load once the top-right name is set. setBackgroundTile must
			// therefore supply every name, because getGuiPos calls replace on the name it is
			// given.
			if (TR != null) {
				t.bgTL = TextureAtlas.createImage("MENUGUI.png", TL,
						u.getGuiPos(TL));

				t.bgTR = TextureAtlas.createImage("MENUGUI.png", TR,
						u.getGuiPos(TR));

				t.bgBL = TextureAtlas.createImage("MENUGUI.png", BL,
						u.getGuiPos(BL));

				t.bgBR = TextureAtlas.createImage("MENUGUI.png", BR,
						u.getGuiPos(BR));

				t.bgCENTER = TextureAtlas.createImage("MENUGUI.png", CENTER,
						u.getGuiPos(CENTER));

				t.bgLC = TextureAtlas.createImage("MENUGUI.png", LC,
						u.getGuiPos(LC));

				t.bgRC = TextureAtlas.createImage("MENUGUI.png", RC,
						u.getGuiPos(RC));

				t.bgTC = TextureAtlas.createImage("MENUGUI.png", TC,
						u.getGuiPos(TC));

				t.bgBC = TextureAtlas.createImage("MENUGUI.png", BC,
						u.getGuiPos(BC));
			}
			t.bgColor = backGroundColor;
			// The parent is only recorded here; the dialog joins the parent's children in show().
			t.parent = view;
			t.setVisible(false);
			return t;
		}
	}

	/**
	 * paint() reads the tile sprites only when bgImage is null.
	 */
	private SpriteGL bgTL, bgTR, bgBL, bgBR, bgImage, bgCENTER, bgLC, bgRC,
			bgTC, bgBC;
	private int bgColor;
	/**
	 * Gates paint(). It is set by show() and cleared by dismiss().
	 */
	private boolean shown = false;

	private TouchButton negative;
	private TouchButton neutral;
	private TouchButton positive;
	private TouchButton close;

	@Override
	public void press(int xt, int yt) {
		super.press(xt, yt);
	}

	/**
	 * The order matters. parent.lostFocus() clears focus on the parent and, recursively, on all
	 * its children; gainFocus() then restores focus for the dialog and its children before the
	 * dialog is added. As a result, among the parent's children only the dialog receives forwarded
	 * touches.
	 */
	public void show() {
		parent.lostFocus();
		gainFocus();
		parent.addChild(this);
		shown = true;
		this.setVisible(true);
		if (positive != null)
			positive.setVisible(true);
		if (neutral != null)
			neutral.setVisible(true);
		if (negative != null)
			negative.setVisible(true);
		if (close != null)
			close.setVisible(true);
	}

	public boolean isShown() {
		return shown;
	}

	/**
	 * gainFocus recurses, so this gives focus back to the parent and all its children. Because
	 * bgImage is cleared, a later show() paints the tiled or solid-colour background instead of
	 * the single image.
	 */
	public void dismiss() {
		this.lostFocus();
		parent.removeChild(this);
		parent.gainFocus();
		shown = false;
		bgImage = null;
		positive = null;
		neutral = null;
		negative = null;
		close = null;
	}

	/**
	 * Background precedence is the single image first, then the tiles, then the solid colour.
	 * Children paint afterwards, so they appear on top.
	 */
	@Override
	public final void paint(GraphicsGL g) {
		if (shown) {
			if (bgImage != null) {
				g.setClip(getX(), getY(), getWidth(), getHeight());
				g.drawImage(bgImage, getX(), getY(), 0);
			} else if (bgTL != null) {
				// The tiled frame first clips to the dialog to fill it black. It then widens the
				// clip to the whole view, so the edge and corner tiles are not cut off at the
				// dialog bounds.
				g.setClip(getX(), getY(), getWidth(), getHeight());
				{
					g.setColor(0);
					g.fillRect(getX(), getY(), getX() + getWidth(), getY()
							+ getHeight());
				}
				g.setClip(0, 0, MainCanvas.view_width, MainCanvas.view_height);
				// The top and bottom edge tiles repeat across the width between the corners. The
				// top row is pushed down by 80 units scaled by GLRenderer.ssu.
				for (int x = getX() + bgTR.getWidth(); x < getX() + getWidth()
						- bgTR.getWidth(); x += bgTC.getWidth()) {
					g.drawImage(bgTC, x, getY()
							+ (int) (80.0F * GLRenderer.ssu), 36);
					g.drawImage(bgBC, x, getY() + getHeight(), 36);
				}
				// The side edges advance by the bottom-right corner's height on each step.
				for (int y = getY() + bgTR.getHeight(); y < getY() + getHeight()
						- bgBR.getHeight(); y += bgBR.getHeight()) {
					g.drawImage(bgLC, getX(), y, 20);
					g.drawImage(bgRC, getX() + getWidth(), y, 24);
				}

				// The corners are drawn last, over the ends of the edge runs.
				g.drawImage(bgTL, getX(), getY(), 0);

				g.drawImage(bgTR, getX() + getWidth(), getY(), 24);

				g.drawImage(bgBR, getX() + getWidth(), getY() + getHeight(),
						40);

				g.drawImage(bgBL, getX(), getY() + getHeight(), 36);
			} else {
				g.setColor(bgColor);
				g.setClip(getX(), getY(), this.getWidth(), this.getHeight());
				g.fillRect(getX(), getY(), this.getWidth(), this.getHeight());
			}
			super.paint(g);
		}
	}

	@Override
	public void release(int xt, int yt) {
		super.release(xt, yt);
	}
}
