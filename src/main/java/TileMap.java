import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map of 24 px tiles, scrolled by the centre of the view. Resource "/m" + index holds the column
 * and row counts (unsigned bytes) and a tile byte per cell, row by row (0 is empty). A level map
 * goes on with its objects, read by GameScreen.loadLevel, and its path nodes: an unsigned byte
 * count, then per node x and y (shorts), a link count (unsigned byte) and the links.
 */
public final class TileMap {
	/** Tile size in pixels. */
	private static final int TILE = 24;
	/** The view in pixels, and its halves. */
	static int viewWidth, viewHeight, halfWidth, halfHeight;
	/** The tile pictures, side by side, shared by all maps. */
	static Image tileCache;
	/** The map the level is played on; its ground actor reads and draws it. */
	static TileMap level;
	/** Centre of the view. */
	int scrollX, scrollY;
	/** Top left of the view. */
	int offsetX, offsetY;
	private int cols, rows;
	private byte[] tiles;
	/** True for a background map, which fills the view with the sky first. */
	private boolean background;

	/**
	 * Reads map mapIndex; with objects, GameScreen.loadLevel reads them and the path nodes fill
	 * PathNode.nodes.
	 */
	TileMap(GameScreen screen, int mapIndex, boolean background, boolean withObjects) throws IOException {
		this.background = background;
		DataInputStream stream = new DataInputStream(Main.instance.getClass().getResourceAsStream("/m" + mapIndex));
		cols = stream.readUnsignedByte();
		rows = stream.readUnsignedByte();
		tiles = new byte[cols * rows];
		GameCanvas.readFully(stream, tiles);
		if (withObjects) {
			screen.loadLevel(stream);
			PathNode[] nodes = new PathNode[stream.readUnsignedByte()];
			for (int i = 0; i < nodes.length; i++) {
				nodes[i] = new PathNode();
				nodes[i].x = stream.readShort();
				nodes[i].y = stream.readShort();
				nodes[i].links = new byte[stream.readUnsignedByte()];
				GameCanvas.readFully(stream, nodes[i].links);
			}
			PathNode.nodes = nodes;
			level = this;
		}
		stream.close();
		if (tileCache == null) {
			tileCache = Image.createImage("/t");
		}
	}

	/** Sets the view size, no larger than maxW x maxH. */
	static void setViewSize(int w, int h, int maxW, int maxH) {
		viewWidth = Math.min(w, maxW);
		viewHeight = Math.min(h, maxH);
		halfWidth = viewWidth >> 1;
		halfHeight = viewHeight >> 1;
	}

	/** Drops the loaded level map and its path nodes. */
	static void release() {
		level = null;
		PathNode.nodes = null;
	}

	/** @return the width in pixels */
	int getWidth() {
		return cols * TILE;
	}

	/** @return the height in pixels */
	int getHeight() {
		return rows * TILE;
	}

	/** @return x as a view centre that keeps the view inside the map */
	int clampScrollX(int x) {
		return Math.max(halfWidth, Math.min(x, getWidth() - viewWidth + halfWidth));
	}

	/** @return y as a view centre that keeps the view inside the map */
	int clampScrollY(int y) {
		return Math.max(halfHeight, Math.min(y, getHeight() - viewHeight + halfHeight));
	}

	/** Centres the view on x, y, kept inside the map. */
	void scrollTo(int x, int y) {
		scrollX = clampScrollX(x);
		scrollY = clampScrollY(y);
	}

	/** Sets the view's top left from its centre. */
	void refresh(boolean full) {
		offsetX = scrollX - halfWidth;
		offsetY = scrollY - halfHeight;
	}

	/** Fits the view again after the view size changed. */
	void invalidate() {
		scrollTo(scrollX, scrollY);
		refresh(true);
	}

	/** @return true when a tile lies in the rectangle (right and bottom excluded) */
	boolean isSolid(int left, int top, int right, int bottom) {
		for (int row = Math.max(0, top / TILE); row < rows && row * TILE < bottom; row++) {
			for (int col = Math.max(0, left / TILE); col < cols && col * TILE < right; col++) {
				if (tiles[row * cols + col] != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/** Draws the tiles in the view. */
	void paint(Graphics g) {
		if (background) {
			g.setColor(0x00204060);
			g.fillRect(0, 0, viewWidth, viewHeight);
		}
		int lastRow = Math.min(rows - 1, (offsetY + viewHeight - 1) / TILE);
		int lastCol = Math.min(cols - 1, (offsetX + viewWidth - 1) / TILE);
		for (int row = Math.max(0, offsetY / TILE); row <= lastRow; row++) {
			for (int col = Math.max(0, offsetX / TILE); col <= lastCol; col++) {
				int tile = tiles[row * cols + col];
				if (tile != 0) {
					g.drawRegion(tileCache, (tile - 1) * TILE, 0, TILE, TILE, 0, col * TILE - offsetX,
							row * TILE - offsetY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
