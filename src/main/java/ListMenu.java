/*
 * Shows a vertical list of MenuItem objects with two optional soft-key commands, a scroll arrow
 * image and an optional header icon, and turns key presses into focus moves or listener callbacks.
 * Items are added first; then refresh must be called, because it picks the first visible item,
 * sums heights, sizes the footer and fits the window of drawn items. paint and handleKey then
 * share focusIndex, the inclusive range windowStart..windowEnd, and scrollY. layoutMode 0 steps
 * focus one item at a time, 1 jumps a page at a time, and 2 scrolls by pixels with every item
 * drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu {
	Vector items;
	/**
	 * Index into items of the highlighted entry, or -1 after refresh on an empty list.
	 */
	public int focusIndex;
	/**
	 * windowStart and windowEnd are inclusive item indices of the slice that paint draws.
	 */
	private int windowStart;
	private int windowEnd;
	private int anchor;
	private int iconIndex;
	public byte kind;
	private int width, height;
	private int x;
	private int y;
	private int textOffset;
	/**
	 * Pixel offset added to every item's y; negative when scrolled down in mode 2, positive when
	 * center pads a short list.
	 */
	public int scrollY;
	private byte footerHeight;
	/**
	 * In modes 0 and 1 the sum of visible item heights; in mode 2 equal to totalHeight.
	 */
	public int contentHeight;
	public boolean wrap;
	public byte layoutMode;
	public MenuItem leftCommand;
	public MenuItem rightCommand;
	public GameCanvas listener;
	/**
	 * Only set in mode 2: every item's height plus 5, used as the scroll limit.
	 */
	private int totalHeight;
	public boolean autoCenter;

	public ListMenu(int x, int y, int menuWidth, int menuHeight, int iconIndex) {
		this.items = new Vector();
		this.focusIndex = -1;
		this.windowStart = 0;
		this.windowEnd = 0;
		this.anchor = Graphics.HCENTER | Graphics.TOP;
		this.iconIndex = -1;
		this.kind = -1;
		this.width = 128;
		this.footerHeight = 0;
		this.wrap = true;
		this.layoutMode = 0;

		this.height = menuHeight;
		this.x = 0;
		this.y = y;
		// With the anchor fixed to HCENTER | TOP, this branch sets textOffset to 64, half of the
		// 128 width, so items are drawn centred; the LEFT branch does not apply to this anchor.
		if ((this.anchor & Graphics.HCENTER) != 0) {
			this.textOffset = 64;
		}

		if ((this.anchor & Graphics.LEFT) != 0) {
			this.textOffset = 0;
		}

		// -1 means no icon.
		this.iconIndex = iconIndex;
	}

	public final void addItem(MenuItem item) {
		this.items.addElement(item);
	}

	/**
	 * Switches to paged mode 1 and appends one type-1 MenuItem per string.
	 */
	public final void addItem(byte type, String[] lines) {
		this.layoutMode = 1;

		for (int i = 0; i < lines.length; ++i) {
			this.addItem(new MenuItem((byte) 1, lines[i]));
		}
	}

	public final void refresh() {
		this.windowStart = 0;
		this.contentHeight = 0;
		if (this.layoutMode != 2) {
			if (!this.items.isEmpty()) {
				// Skips leading invisible items so focus starts on the first visible one.
				while (!((MenuItem) this.items.elementAt(this.windowStart)).isVisible()) {
					++this.windowStart;
				}

				this.focusIndex = this.windowStart;
				this.windowEnd = this.windowStart;

				for (int i = 0; i < this.items.size(); ++i) {
					MenuItem item = (MenuItem) this.items.elementAt(i);
					if (item.isVisible()) {
						this.contentHeight += item.height;
					}
				}
			} else {
				this.focusIndex = -1;
			}
		} else {
			this.focusIndex = this.windowStart;
			// Mode 2 draws every item; scrolling only changes scrollY, so the window covers the
			// whole list.
			this.windowEnd = this.items.size() - 1;
			this.totalHeight = 0;

			for (int i = 0; i < this.items.size(); ++i) {
				this.totalHeight += ((MenuItem) this.items.elementAt(i)).height;
			}

			this.totalHeight += 5;
			this.contentHeight = this.totalHeight;
		}

		// The footer only grows to the taller command and is never lowered here.
		if (this.leftCommand != null && this.leftCommand.height > this.footerHeight) {
			this.footerHeight = (byte) this.leftCommand.height;
		}

		if (this.rightCommand != null && this.rightCommand.height > this.footerHeight) {
			this.footerHeight = (byte) this.rightCommand.height;
		}

		this.fitWindow(false);
	}

	public final void paint(Graphics graphics) {
		int drawX = this.x;
		int drawY = this.y;
		if (this.iconIndex >= 0) {
			// The icon pushes the list down by its height plus 10, the same space fitWindow and
			// center subtract.
			graphics.drawImage(GameCanvas.images[this.iconIndex], drawX + (this.width >> 1), drawY + 2, this.anchor);
			drawY += GameCanvas.images[this.iconIndex].getHeight() + 10;
		}

		if (this.leftCommand != null && this.leftCommand.isVisible()) {
			this.leftCommand.paint(graphics, this.x + 1, this.y + this.height - 1, Graphics.BOTTOM | Graphics.LEFT, this.width);
		}

		if (this.rightCommand != null && this.rightCommand.isVisible()) {
			this.rightCommand
					.paint(graphics, this.x + this.width - 1, this.y + this.height - 1, Graphics.BOTTOM | Graphics.RIGHT, this.width);
		}

		boolean showDownArrow = false;

		// scroll arrows: more content above / below the visible window
		// The arrow image stacks the up arrow on top of the down arrow, and a clip shows one half.
		boolean showUpArrow = this.windowStart > 0 && ((MenuItem) this.items.elementAt(this.windowStart - 1)).isVisible()
				|| this.layoutMode == 2 && this.scrollY < 0;
		// The down arrow shows when a visible item follows the window, or while -scrollY is still
		// below the mode 2 scroll limit.
		if ((this.windowEnd < this.items.size() - 1 && ((MenuItem) this.items.elementAt(this.windowEnd + 1)).isVisible())
				|| -this.scrollY < this.totalHeight - this.height + this.footerHeight) {
			showDownArrow = true;
		}

		if (showUpArrow || showDownArrow) {
			Image arrowIcon;
			int arrowHeight;
			int arrowY;
			// Each arrow is half the image height; both sit so the image's full height ends one
			// pixel above the screen bottom.
			arrowHeight = (arrowIcon = GameCanvas.images[2]).getHeight() >> 1;
			arrowY = GameCanvas.screenHeight - (arrowHeight << 1) - 1;

			if (showUpArrow) {
				// Clipping to the top half while drawing at arrowY - 1 shows only the up arrow.
				graphics.setClip(this.x, arrowY - 1, this.width, arrowHeight);
				graphics.drawImage(arrowIcon, this.x + (this.width >> 1), arrowY - 1, Graphics.HCENTER | Graphics.TOP);
				graphics.setClip(0, 0, 128, GameCanvas.screenHeight);
			}

			if (showDownArrow) {
				// The clip starts one half lower while the image is drawn at arrowY, so only the
				// bottom half, the down arrow, shows.
				graphics.setClip(this.x, arrowY + arrowHeight, this.width, arrowHeight);
				graphics.drawImage(arrowIcon, this.x + (this.width >> 1), arrowY, Graphics.HCENTER | Graphics.TOP);
				graphics.setClip(0, 0, 128, GameCanvas.screenHeight);
			}
		}

		int textX = drawX + this.textOffset;
		int textY = drawY + this.scrollY;
		if (this.layoutMode == 2) {
			// In mode 2 the clip reaches 8 pixels above y and 4 below the space left above the
			// footer, so scrolled text stays off the command row.
			graphics.setClip(this.x, this.y - 8, this.width, this.height - this.y - this.footerHeight
					+ 8 + 4);
			TextRenderer.reset();
		}

		if (!this.items.isEmpty()) {
			for (int i = this.windowStart; i <= this.windowEnd; ++i) {
				MenuItem item;
				if ((item = (MenuItem) this.items.elementAt(i)).type == 0
						|| item.type == 4) {
					// Types 0 and 4 are drawn with style 32 when focused; the old style is
					// restored so the highlight never sticks to the item.
					if (this.focusIndex == i) {
						// draw the focused item with the highlight style
						int savedStyle = item.style;
						item.style = 32;
						item.paint(graphics, textX, textY, this.anchor, this.width);
						item.style = savedStyle;
					} else {
						item.paint(graphics, textX, textY, this.anchor, this.width);
					}
				} else {
					item.paint(graphics, textX, textY, this.anchor, this.width);
				}

				textY += item.height;
			}
		}

		if (this.layoutMode == 2) {
			graphics.setClip(0, 0, 128, GameCanvas.screenHeight);
		}
	}

	public final void handleKey(int keyCode, int gameAction) {
		MenuItem item;
		// keyCode 2, 8192 or gameAction 8 go to the left-command branch at the end; keyCode 4
		// fires the right command.
		if (keyCode != 2 && keyCode != 8192 && gameAction != 8) {
			if (keyCode == 4) {
				if ((item = this.rightCommand) != null && item.isVisible()) {
					// The listener hears of the right command before its submenu becomes current.
					this.listener.onItemSelected(this, item);
					if (item.submenu != null) {
						this.listener.currentMenu = item.submenu;
					}
				}
			} else {
				if (!this.items.isEmpty()) {
					// move until the focus lands on a visible, selectable item
					while (true) {
						// Keeps stepping in the same direction until the focus is on a visible,
						// selectable item or stays where it is, so at least one such item must exist.
						int previousFocus = this.focusIndex;
						// moveFocus(false) steps toward higher indices, moveFocus(true) toward
						// lower ones.
						if (keyCode == 65536 || gameAction == 32) {
							this.moveFocus(false);
						} else if (keyCode == 1024 || gameAction == 16) {
							this.moveFocus(true);
						}
						// Repeats only while focus moved onto an invisible or unselectable item;
						// if focus cannot move, such as at an end with wrap off, the loop stops.
						if (this.items.size() != 0 && this.focusIndex != previousFocus
								&& (!((MenuItem) this.items.elementAt(this.focusIndex)).isVisible()
								|| !((MenuItem) this.items.elementAt(this.focusIndex)).isSelectable())) {
							continue;
						}
						break;
					}
				}

				// keyCode 16384 or gameAction 128 sends 16384 to the focused item, keyCode 4096 or
				// gameAction 64 sends 0x1000; any other key returns.
				if ((keyCode != 16384 && gameAction != 128) || this.items.size() <= 0) {
					if ((keyCode != 4096 && gameAction != 64)
							|| this.items.size() <= 0) {
						return;
					}

					item = (MenuItem) this.items.elementAt(this.focusIndex);
					// The focused item gets the key first, then the listener gets the item and its
					// value.
					item.handleKey(0x1000);
					this.listener.onToggleChanged(item, item.value);
				} else {
					(item = (MenuItem) this.items
							.elementAt(this.focusIndex)).handleKey(16384);
					this.listener.onToggleChanged(item, item.value);
				}

			}
		} else if (this.leftCommand != null && this.leftCommand.isVisible()
				&& this.leftCommand.submenu != null) {
			// Here the submenu becomes current before the listener is told, the reverse of the
			// right-command order.
			this.listener.currentMenu = this.leftCommand.submenu;
			this.listener.onItemSelected(this, this.leftCommand);
		} else if (this.focusIndex >= 0 && this.leftCommand != null) {
			// A focused item with a submenu opens it without notifying the listener; otherwise the
			// item is reported.
			if ((item = (MenuItem) this.items.elementAt(this.focusIndex)).submenu != null) {
				this.listener.currentMenu = item.submenu;
			} else {
				this.listener.onItemSelected(this, item);
			}
		}

	}

	private void moveFocus(boolean up) {
		int size = this.items.size();
		if (!up) {
			// At the last index in modes 0 and 1, wrap restarts at the top with the window refit
			// forward; with wrap off nothing changes.
			if (this.focusIndex >= size - 1 && this.layoutMode != 2) {
				if (this.wrap) {
					this.windowStart = 0;

					while (!((MenuItem) this.items.elementAt(this.windowStart)).isVisible()) {
						++this.windowStart;
					}

					this.focusIndex = 0;
					this.windowEnd = 0;
					this.fitWindow(up);
				}
			} else if (this.layoutMode == 1) {
				// Mode 1 turns the page: with window 0..3 in ten items, the next page starts at 4
				// with focus on 4.
				if (this.windowEnd + 1 < size) {
					this.windowStart = this.windowEnd + 1;
					this.focusIndex = this.windowStart;
					this.fitWindow(up);
				}
			} else if (this.layoutMode == 2) {
				// Example: totalHeight 200, height 160, footer 12 gives a limit of 52, so scrollY
				// steps by 4 down to -52 and stops.
				if (-this.scrollY < this.totalHeight - this.height + this.footerHeight) {
					this.scrollY -= 4;
				}
			} else {
				++this.focusIndex;
				// Moving past windowEnd slides the window by one item and refits it forward.
				if (this.focusIndex > this.windowEnd) {
					++this.windowStart;
					this.fitWindow(up);
				}
			}
		} else if (this.focusIndex <= 0 && this.layoutMode != 2) {
			if (this.wrap) {
				// Wrapping backward puts focus and windowEnd on the last item and fits the window
				// upward from there.
				this.focusIndex = size - 1;
				this.windowEnd = size - 1;
				this.fitWindow(up);
			}
		} else if (this.layoutMode == 1) {
			if (this.windowStart - 1 >= 0) {
				// The previous page ends just before the current windowStart.
				this.windowEnd = this.windowStart - 1;
				this.focusIndex = this.windowEnd;
				this.fitWindow(up);
			}
		} else if (this.layoutMode == 2) {
			if (this.scrollY < 0) {
				this.scrollY += 4;
			}
		} else {
			--this.focusIndex;
			if (this.focusIndex < this.windowStart) {
				// Moving above windowStart drops the last item and refits the window backward so
				// the focused item is included.
				--this.windowEnd;
				this.fitWindow(up);
			}
		}

	}

	/**
	 * Grows the window from windowStart forward, or from windowEnd backward, while items fit the
	 * height left after icon and footer; mode 2 is left unchanged.
	 */
	private void fitWindow(boolean backward) {
		int size = this.items.size();
		int available = this.height;
		MenuItem item;
		int i;
		if (this.iconIndex >= 0) {
			available -= GameCanvas.images[this.iconIndex].getHeight() + 10;
		}

		if (this.footerHeight > 0) {
			// The extra 5 pixels keep a gap between the list and the command row.
			available = available - this.footerHeight - 1 - 4;
		}

		if (this.layoutMode != 2) {
			if (!backward) {
				for (i = this.windowStart; i < size; ++i) {
					item = (MenuItem) this.items.elementAt(i);
					// Example: 100 pixels left and items 30 high give window 0..2, since a fourth
					// would need 120; invisible items are counted too.
					if (available - item.height < 0) {
						return;
					}

					this.windowEnd = i;
					available -= item.height;
				}
			} else {
				for (i = this.windowEnd + 1; --i >= 0;) {
					item = (MenuItem) this.items.elementAt(i);
					if (available - item.height < 0) {
						return;
					}

					this.windowStart = i;
					available -= item.height;
				}
			}

		}
	}

	/**
	 * Resets every item and drops both commands.
	 */
	public final void dismiss() {
		for (int i = 0; i < this.items.size(); ++i) {
			((MenuItem) this.items.elementAt(i)).reset();
		}
		this.leftCommand = null;
		this.rightCommand = null;

	}

	public final void center() {
		int iconSpace = 0;
		if (this.iconIndex >= 0) {
			iconSpace = GameCanvas.images[this.iconIndex].getHeight() + 10;
		}

		// Example: height 160, no icon, contentHeight 100 gives scrollY 30, centring the list
		// vertically.
		if (this.autoCenter && this.height > this.contentHeight) {
			this.scrollY = (this.height - iconSpace - this.contentHeight) / 2;
		}

	}
}
