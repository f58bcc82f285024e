import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and wraps text. Each font id stands for a MIDP font and a colour: 0 medium plain white, 1
 * small plain white, 2 small plain black, 4 large bold white, 0x20 small bold yellow.
 */
public final class TextRenderer {

	/** The graphics the text is drawn on, set by GameCanvas.paint each frame. */
	static Graphics graphics;
	/** Fonts, indexed by font id. */
	private static Font[] fonts;
	/** Text colours, indexed by font id. */
	private static int[] colours;
	/** The lines of the last wrap, reused by every wrap. */
	private static final Vector lines = new Vector();

	/** Builds the font table. */
	static void init() {
		fonts = new Font[0x21];
		colours = new int[0x21];
		setFont(0, Font.SIZE_MEDIUM, Font.STYLE_PLAIN, 0x00FFFFFF);
		setFont(1, Font.SIZE_SMALL, Font.STYLE_PLAIN, 0x00FFFFFF);
		setFont(2, Font.SIZE_SMALL, Font.STYLE_PLAIN, 0);
		setFont(4, Font.SIZE_LARGE, Font.STYLE_BOLD, 0x00FFFFFF);
		setFont(0x20, Font.SIZE_SMALL, Font.STYLE_BOLD, 0x00FFFF00);
	}

	/** Puts a MIDP font and its colour under a font id. */
	private static void setFont(int font, int size, int style, int colour) {
		fonts[font] = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
		colours[font] = colour;
	}

	/**
	 * Breaks a text into lines no wider than width in the given font, at spaces; a '|' always
	 * breaks a line, so "||" gives an empty line. A word wider than width gets a line of its own.
	 * 
	 * @return the lines
	 */
	static String[] wrap(String text, int width, int font) {
		clear();
		Font f = fonts[font];
		int length = text.length();
		String line = "";
		for (int start = 0; start <= length;) {
			int end = start;
			while (end < length && text.charAt(end) != ' ' && text.charAt(end) != '|') {
				end++;
			}
			String word = text.substring(start, end);
			if (word.length() > 0) {
				if (line.length() == 0) {
					line = word;
				} else if (f.stringWidth(line + ' ' + word) <= width) {
					line = line + ' ' + word;
				} else {
					lines.addElement(line);
					line = word;
				}
			}
			// The end of the text or a '|' closes the line, even an empty one.
			if (end == length || text.charAt(end) == '|') {
				lines.addElement(line);
				line = "";
			}
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Empties the line store of wrap. */
	static void clear() {
		lines.removeAllElements();
	}

	/** Puts the default font (id 0) and its colour back on graphics. */
	static void reset() {
		graphics.setFont(fonts[0]);
		graphics.setColor(colours[0]);
	}

	/** Draws a text on graphics in the font and colour of a font id. */
	static void drawString(int font, String text, int x, int y, int anchor) {
		graphics.setFont(fonts[font]);
		graphics.setColor(colours[font]);
		graphics.drawString(text, x, y, anchor);
	}

	/** @return the height of a line in the given font */
	static int lineHeight(int font) {
		return fonts[font].getHeight();
	}

	/** @return the height of a line in the default font (id 0) */
	static int defaultLineHeight() {
		return lineHeight(0);
	}
}
