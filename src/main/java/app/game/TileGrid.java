package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's map, entry mapId of /res/map.bin: width and height in tiles (2 bytes each), tile
 * width and height in pixels (1 byte each), then one byte a tile, row by row: 0 open, 1 solid, 2
 * deadly to enemies, 4 deadly to the player. Tiles draw from the strip in entry tileSetId of
 * /res/tile.bin (entry 0 unless the format is 2), one piece a kind. The visible part is kept in
 * a buffer the size of the screen and drawn again only when the view moves or is cleared.
 */
public final class TileGrid {

	public int tileWidth, tileHeight;
	private int columns, rows;
	private byte[] tiles;
	private Image tileImage;
	private Image buffer;
	private int viewX, viewY;
	private boolean dirty = true;

	public TileGrid(int width, int height) {
		buffer = Image.createImage(width, height);
	}

	public final void configure(int mapId, int tileSetId, int format) {
		byte[] data = GameMIDlet.loadBytes("/res/map.bin", mapId);
		columns = GameMIDlet.readInt(data, 0, 2);
		rows = GameMIDlet.readInt(data, 2, 2);
		tileWidth = data[4] & 0xff;
		tileHeight = data[5] & 0xff;
		tiles = new byte[columns * rows];
		System.arraycopy(data, 6, tiles, 0, tiles.length);
		tileImage = GameMIDlet.loadImage("/res/tile.bin", format == 2 ? tileSetId : 0);
		reset();
	}

	/** Width of the map in pixels. */
	public final int getWidth() {
		return columns * tileWidth;
	}

	public final int getHeight() {
		return rows * tileHeight;
	}

	/** The kind of the tile under pixel x, y; outside the map counts as solid. */
	public final int tileAt(int x, int y) {
		if (x < 0 || y < 0 || x >= getWidth() || y >= getHeight()) {
			return 1;
		}
		return tiles[y / tileHeight * columns + x / tileWidth];
	}

	public final void scrollTo(int x, int y) {
		if (x != viewX || y != viewY) {
			viewX = x;
			viewY = y;
			dirty = true;
		}
	}

	public final void draw(Graphics g) {
		if (dirty) {
			clear();
			Graphics bg = buffer.getGraphics();
			int lastColumn = Math.min(columns - 1, (viewX + buffer.getWidth()) / tileWidth);
			int lastRow = Math.min(rows - 1, (viewY + buffer.getHeight()) / tileHeight);
			for (int row = Math.max(0, viewY / tileHeight); row <= lastRow; row++) {
				for (int column = Math.max(0, viewX / tileWidth); column <= lastColumn; column++) {
					int kind = tiles[row * columns + column];
					if (kind != 0) {
						bg.drawRegion(tileImage, (kind == 4 ? 3 : kind) * tileWidth, 0, tileWidth, tileHeight, 0,
								column * tileWidth - viewX, row * tileHeight - viewY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			dirty = false;
		}
		g.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Blanks the buffer; the next draw fills it again. */
	public final void clear() {
		Graphics bg = buffer.getGraphics();
		bg.setColor(0);
		bg.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		dirty = true;
	}

	/** The next draw starts afresh, at the view scrollTo last set. */
	public final void reset() {
		dirty = true;
	}

	public final void release() {
		tiles = null;
		tileImage = null;
		buffer = null;
	}
}
