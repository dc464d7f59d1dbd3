/*
 * Renders text from a sprite-sheet PNG. load reads the image into images[0] and builds each
 * further colour variant by patching the palette bytes of a copy. It then reads a binary table of
 * the characters, the glyph part lists, the source rectangles, the per-character advance widths
 * and the font metrics. drawString looks up each character's index in chars and blits every part
 * of its glyph by clipping to the destination rectangle and offsetting the whole image. chars and
 * the tables stay null until load has run, and setImageIndex picks the variant that is drawn.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	/**
	 * Index into images; setImageIndex turns any value above the last slot into 0.
	 */
	private int imageIndex = 0;
	private String chars;
	/**
	 * One row per character, in the same order as chars, holding flat triples; a row stays null
	 * when the data file gives -1 as its count.
	 */
	private int[][] glyphParts;
	/**
	 * Each row is source x, source y, width and height within the sheet image.
	 */
	private int[][] partRects;
	private int[] charWidths;
	private int lineHeight;
	private int spaceWidth;
	/**
	 * Added to y in drawString and subtracted again there, so it does not change where glyphs
	 * land.
	 */
	private int baselineOffset;
	private int spacing;
	private Image[] images;
	private int imageCount;
	/**
	 * One byte array per variant; row 0 is never applied, because images[0] is the unmodified PNG.
	 */
	private byte[][] palettes;
	/**
	 * The caller's clip, captured at the start of drawString so restoreClip can undo each
	 * clipRect.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	public BitmapFont() {
		this(null);
	}
	/**
	 * Null palettes gives a single image slot; otherwise there is one slot per palette row.
	 */
	public BitmapFont(byte[][] palettes) {
		if (palettes == null) {
			imageCount = 1;
		} else {
			imageCount = palettes.length;
		}
		this.palettes = palettes;
		images = new Image[imageCount];
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}
	public final void setSpacing(int value) {
		spacing = value;
	}
	public final void setImageIndex(int index) {
		if (index > imageCount - 1) {
			index = 0;
		}
		imageIndex = index;
	}
	public final int getLineHeight() {
		return lineHeight;
	}
	/**
	 * Each character adds its width plus spacing, the last spacing is removed and 1 is added:
	 * widths 5 and 4 with spacing 1 give 6 + 5 - 1 + 1 = 11.
	 */
	public final int getStringWidth(String text) {
		if ((text == null) || (text.length() == 0)) return 0;
		int width = 0;
		for (int n = 0; n < text.length(); n++) {
			width += getCharWidth(text.charAt(n)) + spacing;
		}
		return width - spacing + 1;
	}
	/**
	 * A space uses spaceWidth, and a character missing from chars gives 0.
	 */
	public final int getCharWidth(char ch) {
		int width = 0;
		int index = 0;
		if (ch == ' ') {
			width = spaceWidth;
		} else {
			index = chars.indexOf(ch);
			if (-1 != index) {
				width = charWidths[index];
			}
		}
		return width;
	}
	public final void drawString(Graphics graphics, String text,
			int x, int y, int anchor) {
		if ((text == null) || (text.length() == 0)) return;
		int penX = x;
		y += baselineOffset;
		// With y already raised by baselineOffset, top works out to the original y plus
		// lineHeight; part y offsets count from there.
		int top = y - baselineOffset + lineHeight;
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
		try {
			for (int n = 0; n < text.length(); n++) {
				char ch = text.charAt(n);
				int index = chars.indexOf(ch);
				// Space is tested first, so it advances even if chars lacks it; an unknown
				// character, or one with a null part list, moves the pen not at all.
				if (ch == ' ') {
					penX += spaceWidth + spacing;
				} else if ((-1 != index) && (null != glyphParts[index])) {
					// a glyph is a list of (rect index, x offset, y offset) triples
					for (int part = 0; part < glyphParts[index].length / 3; part++) {
						int rect = glyphParts[index][(part * 3)];
						int offsetX = glyphParts[index][(part * 3 + 1)];
						int offsetY = glyphParts[index][(part * 3 + 2)];
						int srcX = partRects[rect][0];
						int srcY = partRects[rect][1];
						int width = partRects[rect][2];
						int height = partRects[rect][3];
						Image image = images[imageIndex];
						int drawY = top + offsetY;
						int drawX = penX + offsetX;
						// clipRect only narrows the current clip, so the clip is restored after
						// every part.
						graphics.clipRect(drawX, drawY, width, height);
						// Shifts the whole image so the part's source rectangle lands at drawX,
						// drawY, and the clip hides everything else.
						graphics.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
						restoreClip(graphics);
					}
					penX += charWidths[index] + spacing;
				}
			}
		} catch (Exception e) {
		}
		// Also reached when an exception cuts the loop short, so the caller's clip is always put
		// back.
		restoreClip(graphics);
	}
	/**
	 * The image and the table load in separate try blocks, so failing to read one still leaves the
	 * other loaded.
	 */
	public final void load(String imagePath, String dataPath) {
		try {
			InputStream in = getClass().getResourceAsStream(imagePath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] data = new byte[2048];
			int read = 0;
			while ((read = in.read(data)) != -1) {
				out.write(data, 0, read);
			}
			in.close();
			data = out.toByteArray();
			images[0] = Image.createImage(data, 0, data.length);
			// Variant n is recoloured with palettes[n].
			for (int n = 1; n < imageCount; n++) {
				images[n] = createRecoloredImage(data, palettes[n]);
			}
		} catch (Exception e) {
		}
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(dataPath));
			in.readInt();
			chars = in.readUTF();
			int count = in.readShort();
			glyphParts = new int[count][];
			int n = 0;
			while (n < count) {
				int partCount;
				// The count is the number of shorts in the row, three per part.
				if ((partCount = in.readByte()) != -1) {
					glyphParts[n] = new int[partCount];
					int m = 0;
					while (m < partCount) {
						glyphParts[n][m] = in.readShort();
						m++;
					}
				}
				n++;
			}
			count = in.readShort();
			partRects = new int[count][];
			n = 0;
			while (n < count) {
				partRects[n] = new int[4];
				int m = 0;
				while (m < 4) {
					partRects[n][m] = in.readShort();
					m++;
				}
				n++;
			}
			count = in.readShort();
			charWidths = new int[count];
			n = 0;
			while (n < count) {
				charWidths[n] = in.readByte();
				n++;
			}
			lineHeight = in.readByte();
			baselineOffset = in.readByte();
			spaceWidth = in.readByte();
			// Overwrites any earlier setSpacing, so callers must set spacing after load.
			spacing = in.readByte();
			in.close();
			System.gc();
		} catch (Exception e) {
		}
	}
	// copies the PNG and writes the palette bytes right after the "PLTE" chunk type
	private static Image createRecoloredImage(byte[] png, byte[] palette) {
		// Looks for the bytes P, L, T, E ending at index n; offset becomes the first byte of the
		// chunk data.
		try {
			int offset = 0;
			int n = 16;
			while (n < png.length) {
				if ((png[(n - 3)] == 'P') && (png[(n - 2)] == 'L') && (png[(n - 1)] == 'T') && (png[n] == 'E')) {
					offset = n + 1;
					break;
				}
				n++;
			}
			byte[] copy = new byte[png.length];
			System.arraycopy(png, 0, copy, 0, png.length);
			System.arraycopy(palette, 0, copy, offset, palette.length);
			// the chunk's CRC covers its type and data, so it is written anew for the new palette
			int length = ((copy[offset - 8] & 0xFF) << 24) | ((copy[offset - 7] & 0xFF) << 16) | ((copy[offset - 6] & 0xFF) << 8) | (copy[offset - 5] & 0xFF);
			int crc = -1;
			// Bitwise CRC-32 with the reflected polynomial, as PNG uses, run over the type and
			// data and starting from all ones.
			for (int i = offset - 4; i < offset + length; i++) {
				crc ^= copy[i] & 0xFF;
				for (int bit = 0; bit < 8; bit++) {
					crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
				}
			}
			crc = ~crc;
			for (int i = 0; i < 4; i++) {
				// The CRC follows the data, most significant byte first.
				copy[offset + length + i] = (byte) (crc >>> (24 - 8 * i));
			}
			return Image.createImage(copy, 0, copy.length);
		} catch (Exception e) {
		}
		// Any failure, such as a palette running past the end of the copy, leaves that variant
		// null.
		return null;
	}
	private void restoreClip(Graphics graphics) {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
