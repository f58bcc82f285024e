import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One entry of a ListMenu: a menu entry (type 0), a text line (1), a text block (2), an image
 * command (3), a toggle (4) or a high-score row (5).
 */
public final class MenuItem {

	/** Labels of the sound volume values 0..4; GameCanvas sets [0] to the "off" string. */
	static String[] soundLabels = { "", "25%", "50%", "75%", "100%" };

	/** The item type, 0 to 5. */
	public byte type;
	/** Command id the listener acts on. */
	public int id;
	/** The chosen label of a toggle. */
	public byte value;
	/** 1 frames a text block. */
	public int mode;
	/** The TextRenderer font id the item paints with. */
	public int style = 1;
	/** Height in the list, in pixels. */
	public int height;
	/** The menu that becomes current when the item is chosen, or null. */
	public ListMenu submenu;
	/** The text of a menu entry or a text line. */
	private String text;
	/** The lines of a text block, the labels of a toggle or the two columns of a high-score row. */
	private String[] lines;
	/** The icon of an image command. */
	private Image image;
	/** False hides the item. */
	private boolean enabled = true;

	/** A menu entry showing GameCanvas.strings[textId]. */
	public MenuItem(int textId) {
		this((byte) 0, GameCanvas.strings[textId]);
	}

	/** A text item of one line; type 0 is a menu entry. */
	public MenuItem(byte type, String text) {
		this.type = type;
		this.text = text;
		this.height = textHeight();
	}

	/** An image command. */
	public MenuItem(byte type, Image image) {
		this.type = type;
		this.image = image;
		this.height = image.getHeight();
	}

	/** A toggle with these labels (type 4) or a text block with these lines (type 2). */
	public MenuItem(byte type, String[] lines) {
		this.type = type;
		this.lines = lines;
		this.height = type == 2 ? lines.length * TextRenderer.lineHeight(style) : textHeight();
	}

	/** A toggle whose labels are the strings with these ids. */
	public MenuItem(byte type, int[] textIds) {
		this.type = type;
		this.lines = new String[textIds.length];
		for (int i = 0; i < textIds.length; i++) {
			this.lines[i] = GameCanvas.strings[textIds[i]];
		}
		this.height = textHeight();
	}

	/** A high-score row of two columns. */
	public MenuItem(String[] columns) {
		this.type = 5;
		this.lines = columns;
		this.height = textHeight();
	}

	/**
	 * @return the height of one text line; types 0 and 4 fit the focused font (0x20) as well
	 */
	private int textHeight() {
		int lineHeight = TextRenderer.lineHeight(style);
		if (type == 0 || type == 4) {
			return Math.max(lineHeight, TextRenderer.lineHeight(0x20));
		}
		return lineHeight;
	}

	/** Sets the command id. */
	public final void setId(int id) {
		this.id = id;
	}

	/** A disabled item is hidden and skipped by the focus. */
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** @return whether the item is enabled; a disabled item is hidden */
	public final boolean isVisible() {
		return enabled;
	}

	/** @return false for image commands, which the focus skips */
	public final boolean isSelectable() {
		return type != 3;
	}

	/** On a toggle, 0x1000 (left) steps back and 0x4000 (right) forward, wrapping around. */
	public final void handleKey(int key) {
		if (type == 4) {
			if (key == 0x1000) {
				value = (byte) ((value + lines.length - 1) % lines.length);
			} else if (key == 0x4000) {
				value = (byte) ((value + 1) % lines.length);
			}
		}
	}

	/** Sets value back to the first label. */
	public final void reset() {
		value = 0;
	}

	/**
	 * Paints the item at x, y with the anchor. The list is width wide; for a text block frame and
	 * a high-score row, x is its centre.
	 */
	public final void paint(Graphics g, int x, int y, int anchor, int width) {
		if (!enabled) {
			return;
		}
		switch (type) {
		case 2: {
			int lineHeight = TextRenderer.lineHeight(style);
			for (int i = 0; i < lines.length; i++) {
				TextRenderer.drawString(style, lines[i], x, y + i * lineHeight, anchor);
			}
			if (mode == 1) {
				g.setColor(0x00FFFFFF);
				g.drawRect(x - (width >> 1), y, width - 1, height - 1);
			}
			break;
		}
		case 3:
			g.drawImage(image, x, y, anchor);
			break;
		case 4:
			TextRenderer.drawString(style, lines[value], x, y, anchor);
			break;
		case 5:
			TextRenderer.drawString(style, lines[0], x - (width >> 1) + 4, y, Graphics.TOP | Graphics.LEFT);
			TextRenderer.drawString(style, lines[1], x + (width >> 1) - 4, y, Graphics.TOP | Graphics.RIGHT);
			break;
		default:
			TextRenderer.drawString(style, text, x, y, anchor);
			break;
		}
	}
}
