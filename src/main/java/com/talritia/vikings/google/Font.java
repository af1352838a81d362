/*
 * Measures text in pixels with an Android Paint configured from the font's typeface and size, and
 * builds fonts through getFont from either an asset typeface file or a default style. Each
 * measuring call reapplies fill style, typeface and text size to the shared Paint before asking
 * for text bounds, so results always reflect the current fontHeight.
 */
package com.talritia.vikings.google;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {

    public int color = 0xFF000000;
    public int style = STYLE_PLAIN;
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_UNDERLINED = 4;
    public static final int FACE_SYSTEM = 0;
    public static final int FACE_MONOSPACE = 32;
    public static final int FACE_PROPORTIONAL = 64;
    public static final int FONT_STATIC_TEXT = 0;
    public static final int FONT_INPUT_TEXT = 1;
    private int fontHeight = 12;
    Typeface currentTypeFace;
    private final Paint mPaint = new Paint();

    public Font() {
    }

    public int charWidth(char c) {
        return stringWidth("" + c);
    }

    /**
     * The appended space lies outside the measured range 0..ch.length(), so only the given text's
     * tight bounds count; the result is the bounds width, not the advance.
     */
    public int stringWidth(String ch) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(currentTypeFace);
        mPaint.setTextSize(fontHeight);
        final android.graphics.Rect bounds = new android.graphics.Rect();
        mPaint.getTextBounds(ch + " ", 0, ch.length(), bounds);
        return bounds.width();
    }

    public int stringHeight(String ch) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(currentTypeFace);
        mPaint.setTextSize(fontHeight);
        final android.graphics.Rect bounds = new android.graphics.Rect();
        mPaint.getTextBounds(ch + " ", 0, ch.length(), bounds);
        return bounds.height();
    }

    public int substringWidth(String ch, int offset, int length) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(currentTypeFace);
        mPaint.setTextSize(fontHeight);
        final android.graphics.Rect bounds = new android.graphics.Rect();
        // Here start and end are offset and offset + length, so length is a character count.
        mPaint.getTextBounds(ch + " ", offset, offset + length, bounds);
        return bounds.width();
    }

    public int charsWidth(char[] ch, int offset, int length) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(currentTypeFace);
        mPaint.setTextSize(fontHeight);
        final android.graphics.Rect bounds = new android.graphics.Rect();
        // The char[] overload takes an index and a count, so length is a count here too.
        mPaint.getTextBounds(ch, offset, length, bounds);
        return bounds.width();
    }

    public int charsHeight(char[] ch, int offset, int length) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(currentTypeFace);
        mPaint.setTextSize(fontHeight);
        final android.graphics.Rect bounds = new android.graphics.Rect();
        mPaint.getTextBounds(ch, offset, length, bounds);
        return bounds.height();
    }

    public int getBaselinePosition() {
        return fontHeight;
    }

    public int getHeight() {
        return fontHeight;
    }

    public int getSize() {
        // Returns a third of the pixel height, for example 8 for a height of 24.
        return this.fontHeight / 3;
    }

    private void setFontHeight(int height) {
        this.fontHeight = height;
    }

    /**
     * style goes straight to Typeface.create or defaultFromStyle, where 1 and 2 match Android's
     * bold and italic. type names a typeface file in the app assets, and null selects the default
     * typeface for the style. size becomes the pixel text size.
     */
    public static Font getFont(Context c, int face, int style, int size, int color, String type) {

        Font f = new Font();

        if (type != null) {
            Typeface plain = Typeface.createFromAsset(c.getAssets(), type);
            f.currentTypeFace = Typeface.create(plain, style);
        } else {
            f.currentTypeFace = Typeface.defaultFromStyle(style);
        }

        f.color = color;
        f.setFontHeight(size);
        f.style = style;

        return f;
    }
}
