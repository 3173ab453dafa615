package elements;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameMIDlet;
import tools.ImageDraw;
import tools.Screen;
import tools.Utils;

/**
 * Start-up and engine state (the static checks), and the tile map of one scene: the tiles and
 * collision of the whole map, and the view over it, drawn into GameScreen's off-screen buffer.
 */
public final class GameEngine {
	/** True while no engine is running, that is until start() has shown the canvas. */
	private static boolean stopped = true;
	/** First buffered tile, and the pixels into it (0..15): the view's top left. */
	public static int tileX = 0, tileY = 0;
	public static int offsetX = 0, offsetY = 0;

	private GameMIDlet midlet = null;
	/** Buffer size in tiles; this engine redraws the whole buffer, so its origin stays 0, 0. */
	public int cols, rows;
	public int tileWidth = 16, tileHeight = 16;
	public int bufferCol = 0, bufferRow = 0;
	/** [row][col] over the whole map. */
	public short[][] collision = null;
	private short[][] tiles = null;
	private Image tileSheet = null;

	public GameEngine(GameMIDlet midlet, int unused1, int unused2) {
		this.midlet = midlet;
	}

	public GameEngine(int cols, int rows) {
		this.cols = cols;
		this.rows = rows;
	}

	public final void start() {
		midlet.startGame();
		midlet.showCanvas();
		// stopped turns false only after the canvas is shown, so every static check returns true
		// until then.
		stopped = false;
	}

	public static boolean isInputLocked() {
		return stopped;
	}

	public static boolean isBusy() {
		return stopped;
	}

	public static boolean isEventLocked() {
		return stopped;
	}

	public static boolean isHidden() {
		return stopped;
	}

	public static boolean isStopped() {
		return stopped;
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static InputStream loadResource(Class c, String path) {
		return c.getResourceAsStream(path);
	}

	/**
	 * Reads the map: short width and height in tiles, then width*height tile numbers and
	 * width*height collision values, row by row.
	 */
	public final void load(String path) throws IOException {
		// Sizes and values are signed shorts. A negative width or height makes the array
		// allocation throw.
		DataInputStream in = new DataInputStream(loadResource(getClass(), path));
		try {
			int width = in.readShort();
			int height = in.readShort();
			tiles = new short[height][width];
			collision = new short[height][width];
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					tiles[row][col] = in.readShort();
				}
			}
			// Collision follows all the tile numbers, so both layers share the width and height
			// read first.
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					collision[row][col] = in.readShort();
				}
			}
		} finally {
			in.close();
		}
		// The sheet loads only after the map has been read without error and the stream is closed.
		tileSheet = Utils.loadImage("/map/tiles.png");
	}

	public final int getViewX() {
		return tileX * tileWidth + offsetX;
	}

	public final int getViewY() {
		return tileY * tileHeight + offsetY;
	}

	/**
	 * This splits a pixel position into a tile and an offset into it. For example, viewX 37 gives
	 * tileX 2 and offsetX 5. Callers keep the position non-negative, so the offset stays within
	 * 0..15.
	 */
	private void setView(int viewX, int viewY) {
		tileX = viewX / tileWidth;
		offsetX = viewX % tileWidth;
		tileY = viewY / tileHeight;
		offsetY = viewY % tileHeight;
	}

	/**
	 * This is negative when the map is narrower than the screen. centerOn then yields 0, and
	 * scroll refuses every move.
	 */
	private int maxViewX() {
		return tiles[0].length * tileWidth - Screen.screenWidth;
	}

	private int maxViewY() {
		return tiles.length * tileHeight - Screen.screenHeight;
	}

	/** Puts the tile at the middle of the screen, the view kept inside the map. */
	public final void centerOn(int col, int row) {
		// For example, if halfScreenWidth were 88, column 5 would give 80 + 8 - 88 = 0.
		int viewX = col * tileWidth + (tileWidth >> 1) - Screen.halfScreenWidth;
		int viewY = row * tileHeight + (tileHeight >> 1) - Screen.halfScreenHeight;
		setView(Math.max(0, Math.min(viewX, maxViewX())), Math.max(0, Math.min(viewY, maxViewY())));
	}

	/** Draws cols x rows tiles from (tileX, tileY) into the buffer; outside the map is black. */
	public final void drawTiles(Graphics g) {
		// The buffer is clipped and blanked first, so cells outside the map end up black rather
		// than keeping the old picture.
		g.setClip(0, 0, cols * tileWidth, rows * tileHeight);
		g.setColor(0);
		g.fillRect(0, 0, cols * tileWidth, rows * tileHeight);
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				int mapRow = tileY + row, mapCol = tileX + col;
				// Reads tiles[0], so the map needs at least one row.
				if (mapRow >= 0 && mapRow < tiles.length && mapCol >= 0 && mapCol < tiles[0].length) {
					ImageDraw.drawTileHorizontal(g, tileSheet, tiles[mapRow][mapCol], tileWidth, tileHeight, col * tileWidth, row * tileHeight);
				}
			}
		}
	}

	/**
	 * Moves the view by (dx, dy), redrawing the buffer when the first tile changes. Returns false,
	 * and stays, where the view would leave the map. The blocking tile is not needed here.
	 */
	public final boolean scroll(int dx, int dy, int tile, Graphics g) {
		int viewX = getViewX() + dx, viewY = getViewY() + dy;
		// The whole step is checked at once: a step that would overshoot an edge is refused, not
		// shortened.
		if (viewX < 0 || viewY < 0 || viewX > maxViewX() || viewY > maxViewY()) {
			return false;
		}
		int oldTileX = tileX, oldTileY = tileY;
		setView(viewX, viewY);
		// Only a change of the first tile redraws. A move inside a tile changes just the offsets.
		if (tileX != oldTileX || tileY != oldTileY) {
			drawTiles(g);
		}
		return true;
	}

	/**
	 * After this, drawTiles, scroll and centerOn throw NullPointerException until load runs again.
	 */
	public final void release() {
		tiles = null;
		collision = null;
		tileSheet = null;
	}
}
