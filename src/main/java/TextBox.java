import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of text lines placed by its margins from the screen edges. The lines scroll inside the
 * box, by held keys or by the caller moving scrollOffset.
 */
public final class TextBox {

	/** Left edge of the box. */
	public int x;
	/** Top edge of the box. */
	public int y;
	/** Distance from the box's bottom to the screen's bottom. */
	public int bottomMargin;
	/** Distance from the box's right to the screen's right. */
	private int rightMargin;
	/** The TextRenderer font id of the lines. */
	public int font;
	/** GameScreen hands its lines wrapped and clears this; the box never wraps them again. */
	public boolean wrap;
	/** Height of all lines, set by layout(). */
	public int contentHeight;
	/** True while the caller scrolls the content itself (the credits). */
	public boolean scrolling;
	/** Vertical offset of the content inside the box; 0 shows its top. */
	public int scrollOffset;
	/** Held keys: update() scrolls the content while one is set. */
	public boolean scrollUp, scrollDown;
	/** The lines. */
	private Vector lines = new Vector();
	/** The type of each line: 1 left-aligned, 2 centred. */
	private Vector types = new Vector();

	/**
	 * @param icon
	 *            not used (always -1)
	 */
	public TextBox(int left, int top, int right, int bottom, int icon) {
		this.x = left;
		this.y = top;
		this.rightMargin = right;
		this.bottomMargin = bottom;
	}

	/** @return the box width */
	public final int getWidth() {
		return GameCanvas.screenWidth - x - rightMargin;
	}

	/** @return the box height */
	public final int getHeight() {
		return GameCanvas.screenHeight - y - bottomMargin;
	}

	/** Adds a line: type 1 is drawn left-aligned, type 2 centred. */
	public final void addLine(byte type, String line) {
		lines.addElement(line);
		types.addElement(new Byte(type));
	}

	/** Adds lines of one type. */
	public final void addLines(byte type, String[] lines) {
		for (int i = 0; i < lines.length; i++) {
			addLine(type, lines[i]);
		}
	}

	/** Measures the content. */
	public final void layout() {
		contentHeight = lines.size() * TextRenderer.lineHeight(font);
	}

	/** Shrinks the box to the content when the content is shorter. */
	public final void fitHeight() {
		if (contentHeight < getHeight()) {
			bottomMargin += getHeight() - contentHeight;
		}
	}

	/** Scrolls 4 px while a scroll key is held, keeping the content's end inside the box. */
	public final void update() {
		if (scrollUp) {
			scrollOffset += 4;
		}
		if (scrollDown) {
			scrollOffset -= 4;
		}
		scrollOffset = Math.max(Math.min(0, getHeight() - contentHeight), Math.min(0, scrollOffset));
	}

	/** Draws the lines, clipped to the box. */
	public final void paint(Graphics g) {
		GameCanvas.pushClip(g);
		g.clipRect(x, y, getWidth(), getHeight());
		int lineHeight = TextRenderer.lineHeight(font);
		int lineY = y + scrollOffset;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (((Byte) types.elementAt(i)).byteValue() == 2) {
				TextRenderer.drawString(font, line, x + (getWidth() >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
			} else {
				TextRenderer.drawString(font, line, x, lineY, Graphics.TOP | Graphics.LEFT);
			}
			lineY += lineHeight;
		}
		GameCanvas.popClip(g);
	}

	/** Draws a thin bar at the right edge showing the visible part, when the content is taller. */
	public final void paintScrollbar(Graphics g) {
		int height = getHeight();
		if (contentHeight > height) {
			g.setColor(0x00808080);
			g.fillRect(x + getWidth() - 2, y - scrollOffset * height / contentHeight, 2,
					height * height / contentHeight);
		}
	}
}
