/*
 * Draws a text string into an int pixel array through a Font, clipped to a rectangle, followed by
 * a short run of extra characters kept in digits. setText, setNumber and fillBuffer each end in
 * measure, which sets width, height and a character-sum stateHash that is mixed into the Sprite's
 * hash. wrapText turns spaces into newlines so that lines fit the current width, then sets the
 * text. allocate must run before setNumber or fillBuffer, because it creates digits.
 */
package render;

import java.io.IOException;
import java.io.InputStream;

public class TextWrapper extends Sprite {
	/**
	 * Copied from defaultFont when the object is built, so setDefaultFont has to come first.
	 */
	Font font = defaultFont;
	public static int defaultStyle;
	static Font defaultFont;

	/**
	 * Characters in reverse order; paint and measure walk the array from the end so they appear in
	 * reading order.
	 */
	byte[] digits;
	int digitCount;
	int capacity;
	String text;
	int style = defaultStyle;
	int stateHash;

    /**
     * Adds the character sum from measure, so texts with different sums give different hashes.
     */
    protected final int computeStateHash(int x, int y, int mode) {
		return super.computeStateHash(x, y, mode) + stateHash;
	}

	protected final void paint(int[] pixels, int contentX, int contentY,
			int clipLeft, int clipTop,
			int clipRight, int clipBottom) {
		int visibleLeft;
		int visibleRight;
		int x = clipRight;
		int y = clipBottom;
		// The clip is first filled with fillColor, then glyphs are drawn over it.
		blendRect(pixels, contentX, contentY, clipLeft, clipTop, x, y, fillColor);
		int textLength = text.length();
		// pen positions are fixed point with 15 fractional bits
		int cursorX = offsetX;
		int penY = offsetY;
		int lineStep = font.lineHeight << 15;
		// Lines whose pen y is at or above one line height over clipTop are not drawn.
		int topLimit = (clipTop << 15) - lineStep;
		for (int j = 0; j < textLength; j++) {
			char c = text.charAt(j);
			if (c == '\n') {
				penY += lineStep;
				cursorX = offsetX;
				// Stops once the new line starts below clipBottom.
				if (penY >> 15 > y)
					break;
				continue;
			}
			if (c == '\t') {
				// The tab receives the pixel width already on the line, as measure passes it.
				int tabStops = (cursorX - offsetX) >> 15;
				cursorX += font.tabAdvance(tabStops) << 15;
				continue;
			}
			int advance = font.charWidth(c);
			if (advance == 0)
				continue;
			if (c != ' ') {
				int penX = cursorX >> 15;
				int glyphRight = penX + advance;
				if (penX < clipLeft) {
					visibleLeft = clipLeft;
				} else {
					visibleLeft = penX;
				}
				if (glyphRight > x) {
					visibleRight = x;
				} else {
					visibleRight = glyphRight;
				}
				// Draws only glyphs that overlap the clip horizontally and lie on a line not
				// wholly above it.
				if (visibleLeft < visibleRight && penY > topLimit) {
					font.drawChar
						(c, pixels, contentX, contentY, clipLeft,
						 clipTop, x, y, cursorX, penY, style, opacity);
				}
			}
			cursorX += advance << 15;
		}

		// The extra characters continue at the pen position where the text ended, on its last
		// line.
		for (int k = digitCount - 1; k >= 0; k--) {
			char digitChar = (char)digits[k];
			int digitAdvance = font.charWidth(digitChar) << 15;
			if (digitAdvance != 0 && digitChar != ' ') {
				font.drawChar
					(digitChar, pixels, contentX, contentY,
					 clipLeft, clipTop, x, y, cursorX, penY, style, opacity);
			}
			cursorX += digitAdvance;
		}
	}

    public static final Font getDefaultFont() {
		return defaultFont;
	}

	/**
	 * Leaves width and height unchanged, with stateHash 0, when text or font is null. Height is
	 * one line plus one per newline; width is the widest line, with the extra characters counted
	 * on the last line. The text "ab" adds 97+98=195 to stateHash.
	 */
	private void measure() {
		stateHash = 0;
		if (text == null)
			return;
		if (font == null)
			return;
		int widthAccum = 0;
		int maxWidth = 0;
		int lineHeightF = font.lineHeight;
		int totalHeight = lineHeightF;
		String str = text;
		if (str != null) {
			int textLen = str.length();
			for (int k = 0; k < textLen; k++) {
				char dch = str.charAt(k);
				stateHash += dch;
				if (dch == '\n') {
					totalHeight += lineHeightF;
					if (widthAccum > maxWidth)
						maxWidth = widthAccum;
					widthAccum = 0;
					continue;
				}
				if (dch == '\t') {
					widthAccum += font.tabAdvance(widthAccum);
					continue;
				}
				widthAccum += font.charWidth(dch);
			}

		}
		for (int k1 = digitCount - 1; k1 >= 0; k1--) {
			char dch = (char)digits[k1];
			stateHash += dch;
			widthAccum += font.charWidth(dch);
		}

		if (widthAccum > maxWidth) {
			maxWidth = widthAccum;
		}
		width = maxWidth;
		height = totalHeight;
	}

	public final void fillBuffer(StringBuffer buffer) {
		digitCount = 0;
		if (buffer == null) return;
		for (int k = buffer.length() - 1; k >= 0; k--) {
			// The last capacity characters of buffer are kept: "abcd" with capacity 2 stores
			// 'd','c', drawn as "cd".
			digits[digitCount++] = (byte)buffer.charAt(k);
			if (digitCount == capacity) {
				break;
			}
		}

		measure();
	}

	public static final void setDefaultFont(Font font) {
		defaultFont = font;
	}

	/**
	 * Stores digits lowest first and stops at capacity, so 307 with capacity 2 is drawn as "07".
	 */
	public final void setNumber(int value) {
		digitCount = 0;
		int k = value;
		do {
			int d = k % 10;
			int i = 48 + d;
			digits[digitCount++] = (byte)i;
			k /= 10;
		} while (k != 0 && digitCount < capacity);
		measure();
	}

	public final void allocate(int size) {
		capacity = size;
		digits = new byte[capacity];
		// Adds room for capacity '0' glyphs to width, for example 5 slots of a 6-pixel '0' add 30;
		// a later measure replaces this width.
		width += capacity * font.charWidth('0');
	}

	/**
	 * Reads "/name" one byte per char until end of stream; on a read error the text read so far is
	 * still wrapped, and a missing resource does nothing.
	 */
	public final void loadResource(String name) {
		StringBuffer sb = new StringBuffer("/");
		sb.append(name);
		String s = sb.toString();
		InputStream is = getClass().getResourceAsStream(s);
		if (is == null) return;
		StringBuffer buf = new StringBuffer();
		try {
			do {
				int i = is.read();
				if (i == -1) {
					is.close();
					break;
				}
				buf.append((char)i);
			} while (true);
		} catch (IOException ioexception) { }
		wrapText(buf);
	}

	public final void setText(String value) {
		text = value;
		measure();
	}

	/**
	 * When a line grows past width, its last space becomes a newline and the width up to that
	 * space is subtracted. With width 10 and 3-pixel glyphs, "ab cd" breaks before "c". A line
	 * with no space overflows.
	 */
	public final void wrapText(StringBuffer buf) {
		if (font == null) font = defaultFont;
		int widthAcc = 0;
		int availWidth = width;
		int len = buf.length();
		int breakPos = -1;
		int breakWidth = 0;
		for (int k = 0; k < len; k++) {
			char ch = buf.charAt(k);
			if (ch == '\n') {
				widthAcc = 0;
				continue;
			}
			widthAcc += font.charWidth(ch);
			if (ch == ' ') {
				breakPos = k;
				breakWidth = widthAcc;
			}
			if (widthAcc > availWidth) {
				widthAcc -= breakWidth;
				if (breakPos != -1)
					buf.setCharAt(breakPos, '\n');
				breakPos = -1;
				breakWidth = 0;
			}
		}
		setText(buf.toString());
	}

	public static final void setDefaultStyle(int style) {
		defaultStyle = style;
	}

	public final String toString() {
		return text;
	}

	public TextWrapper() {
	}

	public TextWrapper(String value) {
		setText(value);
	}
}
