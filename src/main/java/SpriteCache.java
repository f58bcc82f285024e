import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The sprite sheets shared by sprites: the first sprite of an id loads the resource
 * <code>/p&lt;id&gt;</code> and later sprites of that id reuse it until {@link #clear()}.
 */
final class SpriteCache {

	/** The number of sheet ids (0..24). */
	private static final int COUNT = 25;
	/**
	 * The loaded headers by id: frame width, frame height, offset x, offset y, animation count,
	 * then the frame count and loop flag of each animation; null while not loaded.
	 */
	static int[][] headers = new int[COUNT][];
	/** The loaded frame strips by id; null while not loaded. */
	static Image[] images = new Image[COUNT];

	/**
	 * Loads sheet <code>id</code> unless it is held already.
	 * 
	 * @param id
	 *            the sheet id
	 * @return the sheet's header (its strip is then in {@link #images})
	 */
	static int[] load(int id) {
		if (headers[id] == null) {
			try {
				DataInputStream in = new DataInputStream(Main.instance.getClass().getResourceAsStream("/p" + id));
				int width = in.readUnsignedByte();
				int height = in.readUnsignedByte();
				int offsetX = in.readByte();
				int offsetY = in.readByte();
				int count = in.readUnsignedByte();
				int[] header = new int[5 + count * 2];
				header[0] = width;
				header[1] = height;
				header[2] = offsetX;
				header[3] = offsetY;
				header[4] = count;
				for (int i = 5; i < header.length; i++) {
					header[i] = in.readUnsignedByte();
				}
				byte[] png = new byte[in.readUnsignedShort()];
				in.readFully(png);
				in.close();
				images[id] = Image.createImage(png, 0, png.length);
				headers[id] = header;
			} catch (IOException e) {
				throw new RuntimeException("/p" + id + ": " + e);
			}
		}
		return headers[id];
	}

	/** Drops every held sheet; sprites created before keep the sheets they hold. */
	static void clear() {
		for (int i = 0; i < COUNT; i++) {
			headers[i] = null;
			images[i] = null;
		}
	}
}
