import java.util.Vector;

/**
 * Neither lines nor wrapped is allocated in this class; both must be set before any method
 * here is used.
 */
public final class TextBox {
	public static String[] lines;
	public static Vector wrapped;
	public static int lastMessageIndex;
	/**
	 * lines must hold at least offset plus the section length entries.
	 */
	public static void copySection(ConfigFile config, String name, int offset) {
		String[] sectionLines;
		if (((sectionLines = config.getSection(name)) == null) || (sectionLines.length == 0)) return;
		for (int i = 0; i < sectionLines.length; i++) {
			lines[(offset + i)] = sectionLines[i];
		}
	}
	public static String getLine(int index) {
		if (index >= lines.length) return "";
		return lines[index];
	}
	public static int wrapText(Vector lines, String text, int maxWidth) {
		if ((lines == null) || (text == null)) return 0;
		lines.removeAllElements();
		int length = text.length();
		int pos = 0;
		int lineStart = 0;
		int breakPos = 0;
		int width = 0;
		int breakLine;
		// '|' forces a line break; the end of the text is handled as one
		while (pos <= length) {
			breakLine = 0;
			char c = '|';
			if (pos < length) {
				c = text.charAt(pos);
			}
			// A space or hyphen in the last two characters, or one followed by ':', '?' or '!', is
			// not a break point, so that punctuation stays with the word before it. A break at a
			// hyphen falls after it, keeping the hyphen on the first line.
			if (((c == ' ') || (c == '-')) && (pos < length - 2) && (text.charAt(pos + 1) != ':') && (text.charAt(pos + 1) != '?') && (text.charAt(pos + 1) != '!')) {
				breakPos = pos;
				if (c == '-') {
					breakPos++;
				}
			}
			if (c == '|') {
				breakLine = 1;
			} else {
				// Each character adds its glyph width plus one pixel.
				width += GameFont.font.getCharWidth(c) + 1;
				if (width > maxWidth) {
					breakLine = 1;
				}
			}
			if (breakLine != 0) {
				// With no break point on this line, it is cut at the current character.
				if ((breakPos == lineStart) || (c == '|')) {
					breakPos = pos;
				}
				if (breakPos != lineStart) {
					pos = breakPos;
				}
				// only the space that the line breaks at is skipped, not a letter after a hyphen
				if ((c == '|') || ((c == ' ') && (text.charAt(pos) == ' '))) {
					pos++;
				}
				if (lineStart > breakPos) {
					lineStart = pos + 1;
					breakPos = pos + 1;
				} else {
					lines.addElement(text.substring(lineStart, breakPos).trim());
					lineStart = pos;
					breakPos = lineStart;
				}
				width = 0;
			} else {
				pos++;
			}
		}
		return lines.size();
	}
	public static void drawLine(int x, int y, int index) {
		drawString(x, y, getLine(index));
	}
	public static void drawString(int x, int y, String text) {
		drawWrappedText(x, y, text, GameCanvasBase.screenWidth - x + 2, GameFont.getLineHeight(), true);
	}
	public static void drawMessage(int x, int y, int index, int maxWidth, int lineHeight) {
		// drawWrappedText resets lastMessageIndex to -1, and it is set to index only after that call.
		// Repeated messages with the same index therefore reuse wrapped, and any other text
		// drawn in between forces a rewrap.
		boolean rewrap = index != lastMessageIndex;
		drawWrappedText(x, y, getLine(index), maxWidth, lineHeight, rewrap);
		lastMessageIndex = index;
	}
	public static void drawWrappedText(int x, int y, String text, int maxWidth, int lineHeight, boolean rewrap) {
		int count = 0;
		// Text with no '|' that is narrower than maxWidth is drawn in one call, and wrapped
		// is left untouched.
		if ((text.indexOf('|') != -1) || (GameFont.measureText(text) >= maxWidth)) {
			if ((rewrap) || (wrapped.size() <= 0)) {
				count = wrapText(wrapped, text, maxWidth);
			} else {
				count = wrapped.size();
			}
		} else {
			GameCanvasBase.drawText(x, y, text);
		}
		for (int j = 0; j < count; j++) {
			GameCanvasBase.drawText(x, y + j * lineHeight, (String) wrapped.elementAt(j));
		}
		lastMessageIndex = -1;
	}
}
