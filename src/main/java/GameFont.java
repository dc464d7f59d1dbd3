/*
 * Static holder for two BitmapFont instances: font with four colour variants and outlineFont with
 * two, both loaded by loadFonts. font stays null until loadFonts runs. outlineMode 0 draws through
 * outlineFont with a built-in diagonal outline, and any other value draws through font.
 * drawOutlinedText draws the string several times around the position, with setFontIndex picking
 * the variant.
 */
import javax.microedition.lcdui.Graphics;

public final class GameFont {
	public static BitmapFont font = null;
	private static BitmapFont outlineFont = null;
	private static int outlineMode = 1;
	// palette bytes written over the PNG palette, one set per colour variant
	private static byte fontPalettes[][] = { { 0, 0, 0, -8, -8, -8, 113, -77, -118,
		60 }, { 0, 0, 0, 100, -66, -26, -39, -106, 30, 72 },
{ 0, 0, 0, -1, -1, 0, -120, -37, 112, 80 },
{ 0, 0, 0, -1, 0, 0, 27, -1, -115, 34 } };
	private static byte outlineFontPalettes[][] = { { 0, 0, 0, -1, -1, 0, -120, -37, 112, 80 },
{ 0, 0, 0, -1, 0, 0, 27, -1, -115, 34 } };
	public static void loadFonts() {
		try {
			font = new BitmapFont(fontPalettes);
			font.load("/font.png", "/font.bin");
			// Called after load so that it overrides the spacing read from the data file.
			font.setSpacing(1);
			outlineFont = new BitmapFont(outlineFontPalettes);
			outlineFont.load("/fontb.png", "/fontb.bin");
			outlineFont.setSpacing(-1);
		} catch (Exception e) {
		}
	}
	public static void setFontIndex(int index) {
		// Any index outside 0 to 3 selects variant 0.
		int i = 0;
		if (index == 0) {
			i = 0;
		} else if (index == 1) {
			i = 1;
		} else if (index == 2) {
			i = 2;
		} else if (index == 3) {
			i = 3;
		}
		font.setImageIndex(i);
	}
	public static void drawText(Graphics gr, int x, int y,
			String str) {
		// In mode 0, variant 1 is drawn at the four diagonal one-pixel offsets, then variant 0 on
		// top. Both modes shift the text up 6 pixels.
		if (outlineMode == 0) {
			// Variant 1 comes from outlineFontPalettes row 1.
			outlineFont.setImageIndex(1);
			outlineFont.drawString(gr, str, x + 1, y - 6 + 1, Graphics.TOP | Graphics.LEFT);
			outlineFont.drawString(gr, str, x + 1, y - 6 - 1, Graphics.TOP | Graphics.LEFT);
			outlineFont.drawString(gr, str, x - 1, y - 6 + 1, Graphics.TOP | Graphics.LEFT);
			outlineFont.drawString(gr, str, x - 1, y - 6 - 1, Graphics.TOP | Graphics.LEFT);
			outlineFont.setImageIndex(0);
			outlineFont.drawString(gr, str, x, y - 6, Graphics.TOP | Graphics.LEFT);
		} else {
			font.drawString(gr, str, x, y - 6, Graphics.TOP | Graphics.LEFT);
		}
	}
	/**
	 * The four orthogonal copies use outlineColour. In mode 0 it returns there, leaving out the
	 * diagonals and the centre copy in textColour.
	 */
	public static void drawOutlinedText(Graphics gr, int x, int y, String str, int textColour, int outlineColour) {
		setFontIndex(outlineColour);
		drawText(gr, x, y + 1, str);
		drawText(gr, x, y - 1, str);
		drawText(gr, x - 1, y, str);
		drawText(gr, x + 1, y, str);
		if (outlineMode == 0) return;
		drawText(gr, x + 1, y + 1, str);
		drawText(gr, x + 1, y - 1, str);
		drawText(gr, x - 1, y + 1, str);
		drawText(gr, x - 1, y - 1, str);
		setFontIndex(textColour);
		drawText(gr, x, y, str);
	}
	public static void setOutlineMode(int mode) {
		outlineMode = mode;
	}
	public static int stringWidth(String text) {
		if (text == null) return 0;
		// Always measures with font, even in mode 0, where text is drawn with outlineFont.
		return font.getStringWidth(text);
	}
	public static int measureText(String text) {
		return stringWidth(text);
	}
	public static int getLineHeight() {
		if (outlineMode == 0) {
			// In mode 0 the height is fixed, not read from outlineFont: 17 for this screenMode
			// value, 14 otherwise.
			if (GameCanvasBase.screenMode == 12294) return 17;
			return 14;
		}
		return font.getLineHeight();
	}
}
