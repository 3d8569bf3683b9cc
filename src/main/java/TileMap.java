import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * The tile map of a screen: tiles of 20 x 10 pixels, row 0 at the top,
 * drawn through a shared off-screen buffer and scrolled towards the camera
 * target.
 */
public final class TileMap {

	private static final int TILE_WIDTH = 20;

	public static GameCanvas canvas;
	public static Image sharedBuffer;

	/* Per tile: 0 free floor, 2 a wall step, anything else blocks. */
	public byte[] tileTypes = new byte[256];
	/* Per tile: 8 hurts, 16 breaks under fire, 32/64 wall layers. */
	public byte[] tileColor = new byte[256];
	/**
	 * Masks the signed grid byte to 0–255, matching the 256-entry kind tables.
	 */
	public int tileMask = 0xFF;
	public int rowHeight = 10;
	public byte[][] tileGrid;
	public int mapRows;
	public int mapCols;
	/* Map size in pixels. */
	public int width;
	public int mapPixelHeight;
	/* Most pixels the view moves in one frame. */
	public int scrollStep = 6;
	/* Row and column of the tile that findFreeTile found. */
	public int[] freeRow = new int[1];
	public int[] freeColumn = new int[1];

	private final int viewLeft;
	private final int viewTop;
	private final int viewWidth;
	private final int viewHeight;
	private Image tiles;
	/* Map pixel at the view's top left corner; -1 until the first focus. */
	private int viewX = -1;
	private int viewY = -1;
	private int drawnX = -1;
	private int drawnY = -1;
	private int offsetX;
	private int offsetY;
	private boolean dirty = true;

	/* The view's place and size on the screen; the map is always drawn through the shared buffer. */
	public TileMap(int left, int top, int viewWidth, int viewHeight, boolean buffered, boolean wrapX, boolean wrapY) {
		viewLeft = left;
		viewTop = top;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}

	/* Tile kinds from the shared tile data, then the map's own set; images from the map's strip, else the base strip. */
	public void loadTileset(byte[] tileData, byte[] tileSet, byte mapId, String baseImage, String mapImage) {
		// The map's own set is read second, so it overwrites the first entries of the shared
		// kinds.
		readKinds(tileData);
		if (tileSet != null)
			readKinds(tileSet);
		try {
			// Any failure, or a null image, falls back to the base strip. A blank image is the
			// last resort, so drawing still works.
			tiles = Image.createImage(mapImage);
		} catch (Exception e) {
			tiles = null;
		}
		if (tiles == null) {
			try {
				tiles = Image.createImage(baseImage);
			} catch (java.io.IOException e) {
				tiles = Image.createImage(TILE_WIDTH, rowHeight);
			}
		}
	}

	private void readKinds(byte[] data) {
		// The layout is a count byte (0–255), then count types, then count colours. With count 3,
		// types are bytes 1–3 and colours bytes 4–6.
		int count = data[0] & 0xFF;
		System.arraycopy(data, 1, tileTypes, 0, count);
		System.arraycopy(data, 1 + count, tileColor, 0, count);
	}

	/* Map data: map id, rows, columns, then the tiles row by row. */
	public void loadMap(byte[] data) {
		// Rows and columns are signed bytes, so at most 127 each. Byte 0, the map id, is not read
		// here.
		mapRows = data[1];
		mapCols = data[2];
		tileGrid = new byte[mapRows][mapCols];
		for (int row = 0; row < mapRows; row++)
			System.arraycopy(data, 3 + row * mapCols, tileGrid[row], 0, mapCols);
		width = mapCols * TILE_WIDTH;
		mapPixelHeight = mapRows * rowHeight;
		// The next focus() jumps straight to its target instead of sliding there.
		viewX = viewY = -1;
		dirty = true;
	}

	public boolean isTileBlocked(int row, int col) {
		// Outside the map counts as blocked, so findFreeTile never returns a tile off the map.
		if (row < 0 || col < 0 || row >= mapRows || col >= mapCols)
			return true;
		return tileTypes[tileGrid[row][col] & tileMask] != 0;
	}

	/* Finds the free tile nearest to (row, col) into freeRow[0], freeColumn[0]. */
	public void findFreeTile(int row, int col) {
		// Each pass scans the whole square of the given half-width, row by row, and takes the
		// first free tile. If no tile is free, freeRow and freeColumn keep their old values.
		for (int distance = 1; distance < mapCols + mapRows; distance++)
			for (int r = row - distance; r <= row + distance; r++)
				for (int c = col - distance; c <= col + distance; c++)
					if (!isTileBlocked(r, c)) {
						freeRow[0] = r;
						freeColumn[0] = c;
						return;
					}
	}

	public void markDirty(int row, int col) {
		// Any change redraws the whole view on the next refresh.
		dirty = true;
	}

	public void redrawAll() {
		dirty = true;
	}

	public void release() {
		// The buffer is static and shared by every map. The next refresh recreates it at this
		// map's view size.
		sharedBuffer = null;
	}

	/* The view keeps map pixel (px, py) at its centre plus the scroll offset, within the map. */
	public void scroll(int dx, int dy) {
		offsetX = dx;
		offsetY = dy;
	}

	public void focus(int px, int py) {
		// Keeps the point at the centre of the view, clamped to 0..width - viewWidth. With a
		// 176-pixel view and px 100, targetX is 12.
		int targetX = clamp(px - (viewWidth >> 1) - offsetX, width - viewWidth);
		int targetY = clamp(py - (viewHeight >> 1) - offsetY, mapPixelHeight - viewHeight);
		// The first focus after a load jumps with no scrolling.
		if (viewX < 0) {
			viewX = targetX;
			viewY = targetY;
		}
		// Limits the move to ±scrollStep. With step 6: a distance of 20 gives clamp(26, 12) - 6 =
		// 6, and -3 gives -3.
		viewX += clamp(targetX - viewX + scrollStep, scrollStep << 1) - scrollStep;
		viewY += clamp(targetY - viewY + scrollStep, scrollStep << 1) - scrollStep;
	}

	private static int clamp(int value, int max) {
		// A negative max means the map is smaller than the view, so the view stays at 0.
		return value < 0 ? 0 : value > max ? (max < 0 ? 0 : max) : value;
	}

	public int toScreenX(int px) {
		return px - viewX + viewLeft;
	}

	public int toScreenY(int py) {
		return py - viewY + viewTop;
	}

	/* Draws the visible tiles into the shared buffer when the view moved or a tile changed. */
	public void refresh(boolean all) {
		if (sharedBuffer == null) {
			sharedBuffer = Image.createImage(viewWidth, viewHeight);
			all = true;
		}
		if (!all && !dirty && drawnX == viewX && drawnY == viewY)
			return;
		Graphics g = sharedBuffer.getGraphics();
		// The black fill shows wherever the view reaches past the map.
		g.setColor(0);
		g.fillRect(0, 0, viewWidth, viewHeight);
		int x0 = viewX < 0 ? 0 : viewX;
		int y0 = viewY < 0 ? 0 : viewY;
		for (int row = y0 / rowHeight; row < mapRows && row * rowHeight < y0 + viewHeight; row++)
			for (int col = x0 / TILE_WIDTH; col < mapCols && col * TILE_WIDTH < x0 + viewWidth; col++) {
				int tile = tileGrid[row][col] & tileMask;
				// Tile n is taken from x = n * 20 of the strip, wrapping at its width: in a
				// 200-pixel strip, tile 12 comes from x = 40.
				g.drawRegion(tiles, (tile * TILE_WIDTH) % tiles.getWidth(), 0, TILE_WIDTH, rowHeight, Sprite.TRANS_NONE,
						col * TILE_WIDTH - x0, row * rowHeight - y0, Graphics.TOP | Graphics.LEFT);
			}
		drawnX = viewX;
		drawnY = viewY;
		dirty = false;
	}

	public void draw(Graphics g) {
		if (sharedBuffer == null)
			refresh(true);
		// Only the buffer is drawn; the view shows a move only after refresh().
		g.drawImage(sharedBuffer, viewLeft, viewTop, Graphics.TOP | Graphics.LEFT);
	}
}
