import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class that implements a bitmap font, with specific glyph widths.
 */
public class BitmapFont {	
	
	/** Drawing anchor */
	private int anchor = Graphics.LEFT | Graphics.TOP;

	/** Font bitmap with the glyphs */
	private Image sheet;
	
	/** Characters codes */
	private char[] glyphs;
	
	/** Horizontal offset of each glyph in the font bitmap */
	private int[] glyphOffsets;
	
	/** Width of each glyph */
	private int[] glyphWidths;
	
	/** Common height of all the glyphs */	
	private int glyphHeight;

	/** Spacing between each glyph */
	private int spacing = 1;

	/** If set, the glyph background is filled with the specified fill color */
	private boolean fillBackground;
	
	/** Color used to fill the glyph background */
	private int fillColor;
	
	/**
	 * Create the font	
	 * @param fileName binary font file
	 */
	public BitmapFont(String fileName, boolean fillBackground) {
		load(fileName);
		this.fillBackground = fillBackground;
		fillColor = 0xffffff;
	}

	/**
	 * Load a binary font file
	 * @param fileName binary font file
	 */
	public void load(String fileName) {
		DataInputStream input = null;
		
		try {
			// The file starts with the sheet image path as a length-prefixed string, then the
			// glyph characters, then one int offset and one int width per glyph.
			input = new DataInputStream(getClass().getResourceAsStream(fileName));
			StringBuffer buf = new StringBuffer(15);
			
			// Load the image with the glyphs
			readString(input, buf);
			sheet = Image.createImage(buf.toString());
			// All glyphs share the sheet height as their height.
			glyphHeight = sheet.getHeight();
			
			// Load glyph sequence
			readString(input, buf);
			glyphs = new char[buf.length()];
			buf.getChars(0, buf.length(), glyphs, 0);
			
			// Load glyph offsets and widths
			glyphOffsets = new int[buf.length()];
			glyphWidths = new int[buf.length()];
			for (int i = 0; i < buf.length(); ++i) {
				glyphOffsets[i] = input.readInt();
				glyphWidths[i] = input.readInt();
			}
			
			input.close();
			
		} catch (IOException ex) {
			// On failure the font is left partly loaded and any later field may still be null.
			ex.printStackTrace();		
		}
	}
	
	/**
	 * Read a string from a binary file
	 * @param input binary input stream
	 * @param buf result buffer
	 * @return It returns true upon successful read, else false
	 */
	private boolean readString(DataInputStream input, StringBuffer buf) {
		boolean ok = true;
		
		try {
			// Cleared first so a failed read never leaves the previous string in the buffer.
			buf.setLength(0);
			
			// Read length			
			int length = input.readInt();
			
			// Read string
			for (int i = 0; i < length && ok; ++i) {
				// Each byte becomes one char, so only single-byte characters can be stored.
				int c = input.read();
				if (c == -1)
					ok = false;
				else 
					buf.append((char)c);
			}			
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		return ok;
	}

	/**
	 * Get the width of a message
	 * @param message message text
	 * @return message width in pixels
	 */
	public int measure(StringBuffer message) {
		// Spacing is counted between characters only: three glyphs of widths 4, 5, 4 give 2 + 13 =
		// 15.
		int width = (message.length() - 1) * spacing;
		
		for (int m = 0; m < message.length(); ++m) {
			char messageChar = message.charAt(m);
			// Characters missing from the font add no width but still add spacing.
			for (int g = 0; g < glyphs.length; ++g)
				// If character found, add glyph width
				if (messageChar == glyphs[g])
					width += glyphWidths[g];
		}
		
		return width;
	}
	
	/**
	 * Get the next glyph 
	 * @param c current character
	 * @return next glyph character, or '/' if not found
	 */
	public char nextGlyph(char c) {
		char next = '/';
		
		for (int i = 0; i < glyphs.length; ++i) {
			if (c == glyphs[i]) {
				// Cycling wraps from the last glyph to the first, and previousGlyph wraps the
				// other way.
				if (i < glyphs.length - 1)
					next = glyphs[i + 1];
				else
					next = glyphs[0];
			}
		}
		
		return next;
	}
	
	/**
	 * Get the previous glyph
	 * @param c current character
	 * @return previous glyph character, or '/' if not found
	 */
	public char previousGlyph(char c) {
		char pred = '/';
		
		for (int i = 0; i < glyphs.length; ++i) {
			if (c == glyphs[i]) {
				if (i > 0)
					pred = glyphs[i - 1];
				else
					pred = glyphs[glyphs.length - 1];
			}
		}
		
		return pred;
	}
	
	/**
	 * Get the height of all the glyphs
	 * @return glyph height
	 */
	public int getHeight() {
		return glyphHeight;
	}
	
	/** 
	 * Set the color used to fill the glyph background
	 * @param color 24-bit color
	 */
	public void setFillColor(int color) {
		fillColor = color;
	}
	
	/**
	 * Draw a message in the specified position
	 * @param g graphics context
	 * @param message message text
	 * @param x horizontal position
	 * @param y vertical position
	 */
	public void draw(Graphics g, StringBuffer message, int x, int y) {
		drawAligned(g, message, x, y, 0);
	}
	
	/**
	 * Draw an aligned message in the specified position
	 * @param g graphics context
	 * @param message message text
	 * @param x horizontal position
	 * @param y vertical position
	 * @param alignment alignment (0 left, 1 centered, 2 right)
	 */
	public void drawAligned(Graphics g, StringBuffer message, int x, int y, int alignment) {
		int drawX = 0;
		int xOffset = 0;
		
		switch (alignment) {
		case 1:
			// Centre alignment shifts left by half the measured width, e.g. 15 pixels gives an
			// offset of 7.
			xOffset = measure(message) >> 1;
			drawX = x - xOffset;
			break;
		case 0:
			drawX = x;
			break;
		case 2:
			xOffset = measure(message);
			drawX = x - xOffset;
			break;
		}
		
		// Set fill color if needed
		if (fillBackground)
			g.setColor(fillColor);
		
		// Draw each glyph
		for (int m = 0; m < message.length(); ++m) {
			char messageChar = message.charAt(m);
			for (int g2= 0; g2 < glyphs.length; ++g2) {
				// If character found, draw it
				if (messageChar == glyphs[g2]) {
					// Set the clipping area and draw the glyph
					g.setClip(drawX, y, glyphWidths[g2], glyphHeight);
					if (fillBackground)
						g.fillRect(drawX, y, glyphWidths[g2], glyphHeight);
					g.drawImage(sheet, drawX - glyphOffsets[g2], y, anchor);
					drawX += glyphWidths[g2] + spacing;
				}
			}
		}
		
		// Restore the clipping area
		g.setClip(0, 0, PuzzleCanvas.screenWidth, PuzzleCanvas.screenHeight);
	}
	
	/**
	 * Release the font
	 */
	public void release() {
		sheet = null;
		glyphs = null;
		glyphOffsets = null;
		glyphWidths = null;
	}
}
