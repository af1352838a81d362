/*
 * Breaks a string into display lines whose width, measured with font.stringWidth, stays below the
 * given width where word breaks allow. Characters gather into a word, and finished words move into
 * a line buffer. The buffer is emitted as a line on a newline, on overflow or at the last
 * character, and an empty string gives an empty list.
 */
package com.talritia.vikings.google.util;

import com.talritia.vikings.google.FontGL;

import java.util.ArrayList;

public class TextUtils {

	public static ArrayList<String> sliceString(String str, int width, FontGL font) {
		ArrayList<String> text = new ArrayList<String>();
		StringBuffer line_buffer = new StringBuffer();

		int length = str.length();
		int loc = 0;
		String scroll_line_String;
		StringBuffer scroll_word = new StringBuffer();
		int x = 0;
		char c;
		int line_left_x = 0;
		while (loc <= length - 1) {
			c = str.charAt(loc);
			// skip characters outside the single-byte range
			if (c < 0 || c > 0xFF) {
				loc++;
				continue;
			}
			if (c != '\n') {
				scroll_word.append(c);

				x = line_left_x + font.stringWidth(scroll_word.toString());

			}
			// Space, comma and colon stay attached to the word they end, and the last character
			// also flushes so the trailing word is kept.
			if (c == ' ' || c == '\n' || c == ',' || c == ':' || loc == length - 1)
			{
				line_buffer.append(scroll_word);
				scroll_word.delete(0, scroll_word.length());
				line_left_x = x;
			}
			// With width 25 and every character 10 wide, "aa bb" flushes "aa " at the space
			// (x=30), which also overflows, so "aa " becomes a line and "bb" is emitted at the
			// end.
			if (c == '\n' || x >= width || loc == length - 1) {
				scroll_line_String = scroll_word.toString();
				// An unfinished word carries over to the next line, so x restarts at its width
				// with line_left_x at 0.
				x = font.stringWidth(scroll_line_String);
				line_left_x = 0;
				scroll_line_String = line_buffer.toString();
				text.add(scroll_line_String);
				line_buffer.delete(0, line_buffer.length());
			}
			loc++;
		}

		return text;
	}

}
