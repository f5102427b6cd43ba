/*
 * Holds one level's tile grid and the camera, and hands the level's backdrop, tiles and scenery
 * objects to SpriteRenderer for drawing. loadLevel clears the previous level, reads the tile grid
 * and tile property table with loadMap, loads the sprite group named by the tile labels, then
 * fills objects and exits. Camera position, view size and tile size are static, so all instances
 * and other classes share one camera; the constructor sets the view size and resets the camera to
 * 0,0. Collision queries map a pixel point to a column-major tile index and test per-tile flag
 * bits.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LevelMap {

	// <editor-fold defaultstate="collapsed" desc="Constants">
	static final int STATE_IDLE = 0;
	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Properties">
	static int viewWidth, viewHeight;
	static byte tileWidth, tileHeight;
	/**
	 * mapSize[0] is the column count and mapSize[1] the row count; tiles are stored column by
	 * column, so index = column * mapSize[1] + row.
	 */
	int mapSize[] = new int[2];
	/**
	 * One flag word per tile id, read in loadMap; bits 13, 14 and 15 mark a tile as passable
	 * upward, downward and across.
	 */
	short tileFlags[];
	String labels[];
	static int cameraX, cameraY;
	short hotspotY, offsetX;
	byte hotspotDx, hotspotDy, tiles[], level;
	short exits[][], objects[][], movers[][], pickups[][];
	static byte shakeTimer = 0;
	/**
	 * Number of updateAnimations calls a mover waits at each end of its path.
	 */
	public static final byte ANIM_FRAMES = 10;
	/**
	 * Image ids for scenery objects, indexed by an object's kind column (0 to 4).
	 */
	public static byte[] sceneryImages = {6, 7, 8, 9, 10};
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Camera & Hit Shake">
	public void release() {
		tiles = null;
		exits = null;
		objects = null;
		movers = null;
		pickups = null;
		System.gc();
	}

	public LevelMap(int w, int h) {
		viewWidth = w;
		viewHeight = h;
		setOffset(0, 0);
	}

	public static void setOffset(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	public void updateScrollY() {
		if (shakeTimer > 0) {
			shakeTimer--;
			// While shakeTimer counts down, cameraY moves 4 pixels on alternate calls, e.g.
			// starting from 3: +4, -4, +4.
			cameraY = (short) ((shakeTimer % 2 == 0 ? cameraY + 4 : (cameraY - 4)));
		}
		
		// Clamp Y
		cameraY = (short) Math.max(cameraY, 0);
		// The clamp runs after the shake so the view stays inside the map vertically; the upper
		// bound is applied last and wins if the map is shorter than the view.
		cameraY = (short) Math.min(cameraY, (mapSize[1] * tileHeight) - viewHeight);
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Level Loading">
	public void loadLevel(int levelID) {
		level = (byte) levelID;
		// release drops the previous level's arrays, so exits stays null for any level id without
		// a case below, such as 5.
		release();
		loadMap("" + levelID + ".dat");
		// Uses the labels that loadMap just read, so it must run after loadMap.
		SpriteRenderer.loadGroup(labels, 1);
		switch(levelID){
			case 3:
				// Rows are {x, y, kind, mirror}: kind indexes sceneryImages, and drawObjects
				// passes 1 to the sprite call when the fourth value is 1, else 0.
				objects = new short[][]{
					{31*16,19*16,4,0},
					{105*16,15*16,4,0},
					{183,379,1,0},
					{1107,315,1,0},
					{2332,251,1,0},
					{2903,315,1,0},
				};
			break;
			case 4:
				objects = new short[][]{
					{42*16,371,4,0},
					{63*16,371,4,0},

					{178*16,338,4,0},
					{2896,338,4,0},
					{197*16,338,4,0},


					{862,379,1,0},
					{2810,347,1,0},
					

				};
			break;
			case 5:
				objects = new short[][]{
					{593,349,1,0},
					{989,318,1,0},
					{2813,347,1,0},
					{55*16,19*16,4,0},
					{105*16,19*16,4,0},
					{211*16,23*16,4,0},

				};
			break;
	
			default:
			// Levels without a built-in list read their object rows from deck<id>.dat.
			objects = GameWorld.loadShortTable("deck" + levelID + ".dat");
			break;
		}

		switch (levelID) {
			case 0:
				// Each exit is one row of four values.
				exits =new short[][] {{2828,402,32,128}};
				break;
			case 1:
				exits =new short[][] {{3517,407,32,128}};
				break;
			case 2:
				exits =new short[][] {{1276,392,32,128}};
				break;
			case 3:
				exits =new short[][] {{3560,392,32,128}};
				break;
			case 4:
			exits =new short[][] {{3550,392,32,128}};
		}
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Drawing">
	public void paintBackdrop(Graphics g) {
		switch (level) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				// Image 1 is tiled horizontally at the camera's Y with scroll weight 80; other
				// level ids draw no backdrop.
				drawScrollingBand(1, cameraY, 56 + 24,0);
				break;
		}
	}

	public void drawTiles() {
		// Index of the tile at the camera's top-left: column cameraX / tileWidth times the row
		// count, plus row cameraY / tileHeight.
		int x = ((cameraX / tileWidth) * mapSize[1]) + (cameraY / tileHeight);
		// Two extra columns and rows cover tiles cut at the edges when the camera is not
		// tile-aligned.
		int w = (viewWidth / tileWidth) + 2;
		int h = (viewHeight / tileHeight) + 2;
		// adds tile's sprite
		for (int p = 0; p < w; p++) {
			// Start of column p of the visible block; the inner loop walks h rows down that
			// column.
			int i = x + p * mapSize[1];
			for (int idx = i; idx < i + h; idx++) {				
				// Indices past either end of the array are skipped rather than wrapped.
				if (idx < tiles.length && idx >= 0) {
					// -1 marks an empty cell.
					if (tiles[idx]!=-1) {
						int tile = getTileId( tiles[idx]);
						int xPos = (idx / mapSize[1]) * tileHeight;
						int yPos = (idx % mapSize[1]) * tileWidth;
						byte frame = (byte) getTileType( tiles[idx]);
						// Tile ids map to image ids offset by 100, and the two type bits select
						// the frame.
						SpriteRenderer.addImageRegion(tile+100, xPos,yPos,0, 0, tileWidth, tileHeight, Graphics.TOP | Graphics.LEFT, frame,10);
					}
				}
			}
		}
	}

	public void paint(Graphics g) {
		paintBackdrop(g);
		// tiles is null before any map loads or when loadMap fails before allocating it, and tile
		// drawing is skipped then.
		if (tiles != null) {
			drawTiles();
		}
		drawScenery();
	}

	public void drawScenery() {
		drawObjects(objects);
	}

	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Camera & Hit Shake">
	public void followTarget(int x, int y, boolean facingLeft) {

		// scrollX to character
		int px = facingLeft ? 100 : 35;
		int py = 116;
		// Moves at most 10 pixels per call toward that offset, snapping once within 10: e.g. x
		// 500, cameraX 300, px 35 gives a gap of 165, so cameraX becomes 310.
		if (Math.abs((x - cameraX) - px) > 10) {
			if (((x - cameraX)) - (px) >= 10) {
				cameraX += 10;
			} else {
				cameraX -= 10;
			}

		} else {
			cameraX = (short) (x - px);
		}

		// Clamp X
		cameraX = (short) Math.max(cameraX, Player2.minScrollX);
		// Horizontal bounds come from Player2, not the map width; the upper clamp runs last and
		// wins if the range is empty.
		cameraX = (short) Math.min(cameraX, Player2.maxScrollX - viewWidth);

		// scrollY to character
		if (Math.abs((y - cameraY) - py) > 10) {
			if (((y - cameraY)) - (py) >= 10) {
				cameraY += 10;
			} else {
				cameraY -= 10;
			}

		} else {
			cameraY = (short) (y - py);
		}
		// Clamp Y
		cameraY = (short) Math.max(cameraY, 0);
		cameraY = (short) Math.min(cameraY, (mapSize[1] * tileHeight) - viewHeight);
	}

	public void snapToTarget(int x, int y, boolean facingLeft) {

		// Unlike followTarget, jumps straight to the target, uses 75 when facing right, and clamps
		// X to the map's pixel width.
		int px = facingLeft ? 100 : 75;
		int py = 116;
		cameraX = (short) (x - px);

		cameraX = (short) Math.max(cameraX, 0);
		cameraX = (short) Math.min(cameraX, (mapSize[0] * tileWidth) - viewWidth);

		cameraY = (short) (y - py);

		// Clamp Y
		cameraY = (short) Math.max(cameraY, 0);
		cameraY = (short) Math.min(cameraY, (mapSize[1] * tileHeight) - viewHeight);
	}

	public boolean canMoveUp(int x, int y) {
		// A point outside the grid or on an empty cell is passable; otherwise bit 13 of that tile
		// id's flag word decides.
		return getTileAt(x, y) == -1 || SpriteRenderer.isBitSet(tileFlags[getTileId(getTileAt(x, y))], (byte) 13);
	}

	public final boolean canMoveDown(int x, int y) {
		if (tiles == null) {
			return true;
		}
		return getTileAt(x, y) == -1 || SpriteRenderer.isBitSet(tileFlags[getTileId(getTileAt(x, y))], (byte) 14);
	}

	public boolean checkHotspot(int x, int y, int w, int h) {
		if(movers==null) return false;
		for (int i = 0; i < movers.length; i++) {
			
			// Tests a 5-pixel strip at the top of the given box against a 48 by 10 area starting
			// 10 pixels below the mover's y, and returns on the first match.
			if (SpriteRenderer.rectsOverlap(x, y, w, 5, movers[i][0],movers[i][1]+10, 48, 10)) {
				// hotspotY is one pixel above the mover; in phase 1 hotspotDx and hotspotDy hold
				// the per-call step updateAnimations applies, otherwise 0.
				hotspotY = (short) (movers[i][1]-1);
				if(movers[i][3]==1){
					hotspotDx = (byte) (movers[i][4]*movers[i][6]);
					hotspotDy =(byte) (movers[i][5]*movers[i][8]);
				}else{
					hotspotDx = 0;
					hotspotDy =0;
				}

				return true;
			}
		}
		return false;
	}

	public boolean canMoveAcross(int x, int y) {
		if (tiles == null) {
			return true;
		}
		return getTileAt(x, y) == -1 || SpriteRenderer.isBitSet(tileFlags[getTileId(getTileAt(x, y))], (byte) 15);
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Collision">
	private byte getTileAt(int x, int y) {
		// Same column-major index as drawTiles; indices outside the array report empty (-1).
		int index = ((x / tileWidth) * mapSize[1]) + (y / tileHeight);
		if (index < 0 || index >= tiles.length) {
			return -1;
		}
		int tile = tiles[index];
		return (byte) tile;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Decoding Tile Data">
	public static int getTileType(int tile) {
		// Bits 6 and 7 of the tile byte: e.g. byte 0x85 (-123) gives (-123 >> 6) & 3 = -2 & 3 = 2.
		return (tile >> 6) & 3;
	}

	public static int getTileFlag(int tile) {
		// Isolates bit 6: e.g. 64 << 1 is 128, and 128 >> 7 is 1.
		return ((tile << 1) >> 7) & 1;
	}

	public static int getTileId(int tile) {
		// Low six bits, used to index tileFlags.
		return tile & 63;
	}
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Data Tools">
	static int toUnsigned(byte b) {
		// Maps -128..-1 to 128..255, e.g. -56 becomes 200.
		int i = b;
		if (b < 0) {
			i += 256;
		}
		return i;
	}
	// </editor-fold>

	public static void drawScrollingBand(int id, int y, int weight, int frame) {

		int width = SpriteRenderer.getImage(id).getWidth();
		// Two extra copies cover the partial image at each edge.
		int count = (viewWidth / width) + 2;
		int parallaxShift = 0;
		// Offset is cameraX * weight / 100, e.g. cameraX 1000 and weight 80 give 800; whole widths
		// are then added until cameraX minus the offset is below one width, so with width 100 it
		// ends at 1000.
		parallaxShift =( cameraX * (weight)*10)/1000;
		while ((cameraX - parallaxShift) >= width) {
			parallaxShift += width;
		}
		for (int i = 0; i < count; i++) {
			SpriteRenderer.addImageSprite(id, (parallaxShift) + (i * width),y, Graphics.TOP | Graphics.LEFT,(byte)0, frame);

		}
	}

	public void drawSpriteList(int imageId, short[][] list, boolean flag, int anim, int scrollWeight) {
		short w = (short) SpriteRenderer.getImage(imageId).getWidth();
		short h = (short) SpriteRenderer.getImage(imageId).getHeight();
		// Stops at the first entry right of the view, so the list must be sorted by x ascending;
		// entries ending left of cameraX are skipped.
		for (int i = 0; i < list.length; i++) {
			int x = (list[i][0]) * scrollWeight;
			int y = (list[i][1]) * scrollWeight;
			if (x > (cameraX + viewWidth)) {
				break;
			}
			if (x + w >= cameraX) {
				SpriteRenderer.addImageRegion(imageId, x, y, 0, 0, w, h, Graphics.TOP | Graphics.LEFT, (byte) 0, anim);
			}
		}
	}

	public void drawObjects(short[][] objects) {
		if (objects == null) {
			return;
		}
		for (int i = 0; i < objects.length; i++) {

			// Level 1 hides objects of kinds 2 and 3.
			if ((level == 1) && ((objects[i][2] == 2) || (objects[i][2] == 3))) {
				continue;
			}

			int anim = 0;
			// Kinds 1 and 3 use anim 101, kinds 2 and 4 use 10, and kind 0 or any other uses 0.
			switch (objects[i][2]) {
				case 0:
					anim = 0;
					break;
				case 1:
					anim = 101;
					break;
				case 2:
					anim = 0xa;
					break;
				case 3:
					anim = 101;
					break;
				case 4:
					anim = 0xa;
					break;
			}
			
			// Objects anchor at bottom-left, so y is the bottom edge.
			SpriteRenderer.addImageSprite(sceneryImages[objects[i][2]], objects[i][0], objects[i][1], Graphics.BOTTOM | Graphics.LEFT, (byte) (objects[i][3] == 1 ? 1 : 0), anim);
		}
	}

	public void updateAnimations() {
		if(movers==null) return;
		
		// **************************************************************************
		// *		Animate Movers
		// **************************************************************************
		for (int i = 0; i < movers.length; i++) {
			// Mover rows: 0 and 1 position, 2 step counter, 3 phase, 4 and 5 step size, 6 and 8
			// direction signs, 7 steps per leg. Phase 1 moves one step per call until the counter
			// reaches column 7, then reverses both signs and enters phase 2, which waits
			// ANIM_FRAMES calls; e.g. 20 steps of 2 pixels moves 40, pauses 10 calls, then returns
			// 40.
			switch (movers[i][3]) {
				case 1:
					if (movers[i][2] == movers[i][7]) {
						movers[i][6] *= -1;
						movers[i][8] *= -1;
						movers[i][2] = 0;
						movers[i][3] = 2;
					} else {
						movers[i][0] = (short) (movers[i][0] + (movers[i][4] * movers[i][6]));
						movers[i][1] = (short) (movers[i][1] + (movers[i][5] * movers[i][8]));
						movers[i][2]++;
					}
					break;
				case 2:
					movers[i][2]++;
					if(movers[i][2]>= ANIM_FRAMES){
						movers[i][2] = 0;
						movers[i][3] = 1;
					}
					break;
			}
		}
	}

	public void loadMap(String fileName) {
		tiles = null;
		tileFlags=null;
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/mapDat/" + fileName));
		try {
			// Format: unsigned column and row counts, signed tile width and height, then
			// columns*rows tile bytes in column-major order.
			mapSize[0] = SpriteRenderer.toUnsigned(dis.readByte());
			mapSize[1] = SpriteRenderer.toUnsigned(dis.readByte());
			tileWidth = dis.readByte();
			tileHeight = dis.readByte();
			tiles = new byte[mapSize[0] * mapSize[1]];
			dis.readFully(tiles);

			// Properties
			int flags = dis.readShort();
			labels = new String[flags];
			tileFlags = new short[flags];
			for (int i = 0; i < flags; i++) {
				byte temp[] = new byte[dis.readByte()];
				dis.readFully(temp);
				labels[i] = new String(temp);
				tileFlags[i] = dis.readShort();
			}
		} catch (IOException ex) {
			// On a read error the trace is printed and fields keep what was read so far; tiles may
			// be allocated but only partly filled.
			ex.printStackTrace();
		} finally {
			try {
				// The stream is closed on both the success and error paths.
				dis.close();
			} catch (IOException ex) {
			}
		}

	}
	// </editor-fold>
}
