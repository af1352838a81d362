/*
 * Bitmap font whose per-character metrics come from a raw resource, with glyph images in a
 * TextureAtlas built from the same metrics. Widths and heights are glyph sizes from charList
 * multiplied by GLRenderer.ssu. getFont selects the metrics resource by image name and sets the
 * fixed height returned by the height queries.
 */
package com.talritia.vikings.google;

import android.content.Context;

import java.util.HashMap;

public class FontGL {

    TextureAtlas atlas;
    /**
     * Keyed by character code; a missing key falls back to the defaults below.
     */
    HashMap<Integer, pngChar> charList = new HashMap<Integer, pngChar>();

    private int fontHeight = 1;
    private int charWidth = 64;

    public FontGL() {
    }

    public int charWidth(char c) {
        int v = c;
        int ret;
        // A space is half the default width, 32, and any character without metrics gets the full
        // 64; neither is scaled.
        if (v == 32) {
            ret = charWidth / 2;
        } else if (charList.containsKey(v)) {
            ret = (int) (charList.get(v).w * GLRenderer.ssu);
        } else {
            ret = charWidth;
        }
        return ret;
    }

    public int getLineHeight() {
       int v = charHeight('A');
        // Line height is one and a half times the height of 'A': a scaled height of 20 gives 20 +
        // 10 = 30.
        return v + (int) (v / 2.0f);
    }

    public int charHeight(char c) {
        int v = c;
        return (charList.containsKey(v)) ? (int) (charList.get(v).h * GLRenderer.ssu) : fontHeight;
    }

    public int stringWidth(String ch) {
        int w=0;
        for (int i = 0; i < ch.length(); i++) {
         w+= charWidth(ch.charAt(i));
        }
        return w;
    }

    public int stringHeight(String ch) {

        return fontHeight;
    }

    public int substringWidth(String ch, int offset, int length) {
        int w=0;
          // The loop runs from offset up to but not including length, so length acts as an end
          // index: offset 2 and length 5 sum characters 2, 3 and 4.
          for (int i = offset; i < length; i++) {
         w+= charWidth(ch.charAt(i));
        }
        return w;
    }

    public int charsWidth(char[] ch, int offset, int length) {
         int w=0;
        // As in substringWidth, length is an end index here rather than a count.
        for (int i = offset; i < length; i++) {
         w+= charWidth(ch[i]);
        }
      return w;
    }

    public int charsHeight(char[] ch, int offset, int length) {

        return fontHeight;
    }

    public int getBaselinePosition() {
        return fontHeight;
    }

    public int getHeight() {
        return fontHeight;

    }

    public static FontGL getFont(Context c, int size, String name) {

        FontGL f = new FontGL();

        // Only the exact name menuFnt.png selects the menu metrics; every other name uses the
        // vikings metrics.
        if (name.equals("menuFnt.png")) {
            f.charList = Util.getShared().loadFontPos(R.raw.menufnt);
        } else {
            f.charList = Util.getShared().loadFontPos(R.raw.vikingsfnt);
        }
        f.atlas = TextureAtlas.createImageFont(name, f.charList);

        f.fontHeight = size;

        return f;
    }

    public static class pngChar {

        int x;
        int y;
        int w;
        int h;
        int ox;
        int oy;

    }
}
