/*
 * Holds the state of one level in play (map, player, enemies, hittable items, barrels, movers,
 * pickups, bullets, effects and score) and advances it each tick. handleEvent loads a level in
 * three steps: map, then player, then enemies and props. update then resolves collisions, moves
 * everything, collects pickups, scrolls the camera and checks exits in a fixed sequence. paint
 * translates to the camera and queues draw calls with SpriteRenderer; effect frames and bullet
 * ages advance only there, while in the playing state. Bullets, effects and pickups are int arrays
 * held in Vectors, items, barrels and movers are short tables read by column, and
 * saveGame/loadGame keep the level and score in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameWorld {

	MenuCanvas canvas;
	public GameWorld()
	{
		// Reads the canvas singleton at construction time, so MenuCanvas.instance must already be
		// set before a GameWorld is built.
		canvas = MenuCanvas.instance;
		// The 208 here matches paintHud's call in paint, which places the HUD at cameraY + 208 and
		// then puts the score 208 - 20 pixels above that point.
		level = new LevelMap (176, 208);
	}
	LevelMap level;
	/**
	 * player is null until handleEvent(1) creates it, so key events must not reach this method or
	 * keyPressed before that step.
	 */
	public void keyReleased(int keyCode)
	{
		player.keyReleased(keyCode);
	}
	/**
	 * Rebuilds the enemy array for the given level. Every row holds {x, y, type}, and those three
	 * values go straight to Enemy.init.
	 */
	public void loadEnemies(int level)
	{
		  // Cleared first, so a failed load leaves enemies null rather than keeping the previous
		  // level's enemies; updateEnemies and paintEnemies both return early on null.
		  enemies = null;
          short[][] array = null;
        // Levels 3, 4 and 5 carry their tables inline. Every other level number is read from a
        // resource file.
        switch (level) {
         case 3:
                        array =new short[][] {
{200,362,0},
{690,298,5},
{1250,298,0},
{1420,266,5},
{2340,234,0},
{2730,298,5},
{3215,234,0},
{3450,362,0},
{1467,274, 0},
{2234,242, 0},
{282,366,5},
{1077,312,0},
{1377,209,5},
{2321,245,0},
{2654,241,5},
{3163,240,0},
{3227,241,5},
{3434,274,0},
{197,306,5},
{615,313,0},
{644,313,5},
{1141,242,0},
{1275,207,5},
{1639,246,5},
{2353,179,0},
{2602,310,0},
{187,365,5},
{346,334,0},
{1028,306,5},
{1856,242,0},
{3145,341,5},
{3396,367,0},
{3461,365,5},

};
            break;
        case 4:
                        array =new short[][] {
{1331,395,3},
{1368,396,3},
{1582,399,3},
{1619,400,3},
{1798,400,3},
{1835,401,3},
{1748,400,3},
{1983,402,3},
{2019,403,3},
{1995,402,3},
{2165,406,3},
{2197,405,3},
{1450,383,4},
{1650,383,4},
{1850,383,4},
{2050,383,4},
{2250,383,4},
{248,300,3},
{915,306,3},
{2834,274,3},
{2556,303,3},
{3139,343,3},
{1089,300,3},
{3488,375,3},
{3299,300,3},
{187,379,3},
{370,380,3},
{523,378,3},
{680,304,3},
{2724,341,3},
{2961,343,3},
{889,374,3},
{962,374,3},
{3404,373,3},
{3221,378,3},
{3453,375,3},

};
            break;
        case 5:
                        array =new short[][] {
{3365,362,1},
{3375,362,1},
{3385,362,1},
{3408,362,1},
{3428,362,1},
{3448,362,1},
{3468,362,1},
{3525,362,1},
{3548,362,1},
{3463,362,1},
{3511,362,1},
{3450,362,7},
{2100,383,4},
{2300,383,4},
{2500,383,4},
{473,366,1},
{1016,306,1},
{3005,340,1},
{359,305,1},
{651,274,1},
{933,303,1},
{1623,238,1},
{2820,277,1},
{1474,207,1},
{1289,304,1},
{212,379,1},

};
            break;
        default:
                        // For level 0 this reads "/dat/emy0.dat" through loadShortTable, which
                        // returns null when the resource is missing or a read fails.
                        array = loadShortTable("emy" + level + ".dat");
            break;
    }
            if (array != null) {
                // One Enemy is built per row, and each gets this world so it can reach the shared
                // state.
                enemies = new Enemy[array.length];
                for (int i = 0; i < array.length; i++) {
                    enemies[i] = new Enemy(this);
                    enemies[i].init(array[i][0], array[i][1], array[i][2]);
                }
            } else {
                // enemies stays null here, so the level runs with no enemy updates or drawing from
                // this class.
                System.out.println("Load Enemy Data Fail");
            }
    }

	public void updateEnemies()
	{
		if (enemies == null) {
              return;
          }
          for (int i = 0; i < enemies.length; i++) {
              enemies[i].update();
          }
	}

	/**
	 * The Graphics argument is not passed on; each enemy's render() is called with no arguments.
	 */
	public void paintEnemies(Graphics g)
	{
		 if (enemies == null) {
             return;
         }
         for (int i = 0; i < enemies.length; i++) {
             enemies[i].render();
         }
	}

	/**
	 * Item rows are {x, y, state, frame counter, pickup type, sprite index}. Column 2 drives the
	 * state machine in updateItems, column 4 is the pickup released when the item opens, and
	 * column 5 is written each tick for paintItems. If levelIndex is outside 0 to 5, items stays
	 * null.
	 */
	public void loadItems()
	{
		 items = null;
		 switch (levelIndex) {

        case 0:
        // Rows start with state 0 or 1, and the counter and sprite columns start at 0. For
        // example, {494, 202, 0, 0, 0, 0} is a state-0 item at (494, 202) that releases pickup
        // type 0.
        items = new short[][]
{

{494, 202, 0, 0,  0, 0},
{1921, 192, 0, 0, 2, 0},
{434, 338, 1, 0, 3, 0},
{584, 338, 1, 0, 4, 0},
{1146, 225, 1, 0, 1, 0},
{2455, 338, 1, 0, 5, 0},
};
            break;
        
        case 1:
        items = new short[][]
                    {
                {372, 240, 0, 0, 0, 0},
                {409, 263, 0, 0, 4, 0},
                {3148, 239, 0, 0, 4, 0},
				{648, 353, 1, 0, 3, 0},
				{1517, 350, 1, 0, 1, 0},
				{2004, 290, 1, 0, 2, 0},
                {3197, 348, 1, 0, 5, 0},

            };
            break;
        case 2:

        items = new short[][]
                    {
				{620, 218, 0, 0, 1, 0},
                {673, 228, 0, 0, 4, 0},
                {725, 199, 0, 0, 4, 0},
				{302, 357, 1, 0, 3, 0},
				{396, 355, 1, 0, 0, 0},
				{496, 354, 1, 0, 3, 0},
				{676, 320, 1, 0, 3, 0},
				{1080, 351, 1, 0, 2, 0},
				{1188, 352, 1, 0, 5, 0},
            };
            break;
        case 3:
        items = new short[][]
                    {
				{1422, 126, 0, 0, 1, 0},
				{1352, 140, 0, 0, 6, 0},
				{2763, 211, 0, 0, 7, 0},
				{2847, 206, 0, 0, 2, 0},
				{496, 274, 1, 0, 3, 0},
				{1680, 210, 1, 0, 4, 0},
            };
            break;
        case 4:
        items = new short[][]
                    {
				{672, 338, 1, 0, 0, 0},
				{1008, 338, 1, 0, 6, 0},
				{2848, 306, 1, 0, 7, 0},
				{2896, 306, 1, 0, 4, 0},
				{3152, 306, 1, 0, 1, 0},
				{587, 250, 0, 0, 3, 0},
				{3051, 250, 0, 0, 4, 0},
				{806, 250, 0, 0, 5, 0},

            };
            break;
        case 5:
        items = new short[][]
                    {
			{880, 274, 1, 0, 1, 0},
			{1680, 274, 1, 0, 5, 0},
			{3376, 338, 1, 0, 2, 0},
			{445, 259, 0, 0, 3, 0},
			{2940, 254, 0, 0, 7, 0},
            };
            break;

    }

	}

	public void updateItems()
	{
		 // Each tick this picks the sprite index for every item and advances its counter. A hit
		 // from checkPlayerHits or resolveCollisions moves state 0 to 2 and state 1 to 7. From
		 // there the path is 7 to 2, 2 to 3, 3 to 4, 4 to 5 and 5 to 6, and state 6 is final.
		 for (int i = 0; i < items.length; i++) {
              switch (items[i][2]) {
                  case 0:
                      // State 0 stands still and always shows sprite 0; paintItems draws the extra
                      // vertical line only for this sprite.
                      items[i][5] = 0;
                      break;

                  case 1:
                  {
                      // State 1 loops over sprites 8, 8, 9, 9, so each sprite shows for two ticks.
                      // The counter wraps at 4 and the state does not change.
                      byte[] frames = new byte[]{8, 8, 9, 9};
                      items[i][5] = (short) frames[items[i][3]];
                      items[i][3]++;
                      if (items[i][3] >= frames.length) {
                          items[i][3] = 0;
                      }
                      break;
                  }
                  case 2:
                    // State 2 falls 10 pixels per tick. When the map blocks downward movement, y
                    // snaps to a multiple of tileWidth and the item moves on to state 3.
                    items[i][1] += 10;
                      items[i][5] = 1;
                      if (!level.canMoveDown(items[i][0], items[i][1])) {
                          // Integer division floors y to the tile grid. With a tileWidth of 16, a
                          // y of 205 becomes 12 * 16 = 192.
                          items[i][1] = (short) ((items[i][1] / level.tileWidth) * level.tileWidth);
                          items[i][2] = 3;
                      }
                      break;
                  case 3:
                  {
                      // State 3 alternates sprites 2 and 3 in blocks of four ticks for 16 ticks,
                      // then starts state 4 with the counter reset to 0.
                      byte[] frames = new byte[]{2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3};
                      items[i][5] = (short) frames[items[i][3]];
                      ++items[i][3];
                      if (items[i][3] >= frames.length) {
                          items[i][3] = 0;
                          items[i][2] = 4;
                      }
                      break;
                  }
                  case 4:
                  {
                      // State 4 plays sprites 2 through 7, two ticks each, then a final 2, 2 (14
                      // ticks). Only on its last tick does it release the pickup and switch to
                      // state 5.
                      byte[] frames = new byte[]{2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 2, 2};
                      items[i][5] = (short) frames[items[i][3]];
                      ++items[i][3];
                      if (items[i][3] >= frames.length) {
                          items[i][3] = 0;
                          items[i][2] = 5;
                          // The pickup type comes from column 4. The pickup is placed 18 pixels
                          // left of the item's x, at the same y.
                          addPickup(items[i][4], items[i][0] - 18, items[i][1]);
                      }
                      break;
                  }
                  // State 5 runs for 15 ticks. The sprite alternates between 2 on even counts and
                  // -1 (not drawn) on odd counts, then the item settles in state 6.
                  case 5:
                      if (items[i][3] >= 5) {
                          items[i][5] = 2;
                      }
                      items[i][5] = (short) (items[i][3] % 2 == 0 ? 2 : -1);
                      items[i][3]++;
                      if (items[i][3] >= 15) {
                          items[i][3] = 0;
                          items[i][2] = 6;
                      }
                      break;
                  case 6:
                      // A sprite index of -1 makes paintItems skip the item, so a state-6 item
                      // stays invisible until the level reloads.
                      items[i][5] = -1;
                      break;
                  case 7:
                  {
                      // State 7 plays sprites 10, 11 and 12 once, then falls like a state-0 item
                      // by changing to state 2 with the counter reset.
                      byte[] frames = new byte[]{10, 11, 12};
                      items[i][5] = (short) frames[items[i][3]];
                      ++items[i][3];
                      if (items[i][3] >= frames.length) {
                          items[i][3] = 0;
                          items[i][2] = 2;
                      }
                      break;
                  }
              }
          }
	}
	/**
	 * Draws each item whose sprite index is not negative. mapRects column 0 is subtracted from x
	 * and column 3 is added to y. Sprite 9 is {9, 15, 45, -3}, so that item draws at (x - 9, y - 3
	 * + 18).
	 */
	public void paintItems()
	{
		for (int i = 0; i < items.length; ++i)
        {
            if (items[i][5] >= 0)
            {
                drawSprite(items[i][0] - mapRects[items[i][5]][0], items[i][1] + mapRects[items[i][5]][3] + 18, items[i][5], false);

                if (items[i][5] == 0)
                {
                    // Sprite 0 also gets a three-pixel-wide vertical primitive from the map top
                    // down to y - 41: a coloured middle column between two black ones.
                    int[] light = {0x000000, 0xC0B898, 0x000000};
                    for (int j = 0; j < 3; ++j)	SpriteRenderer.addPrimitive((byte) 3, items[i][0] - 2 + j, 0, items[i][0] - 2 + j, items[i][1] - 59 + 18, 20, light[j], 10);
                }
            }
        }
	}

	public void keyPressed(int keyCode)
	{
		player.handleKey(keyCode);
	}

	/**
	 * data is read in groups of five bytes: {spriteRects index, x offset when unflipped, y offset,
	 * x offset when flipped, transform}. Most types use one group, and types 7, 10, 11 and 12 use
	 * two. When flipped, the transform's low bit is toggled with XOR 1.
	 */
	private void drawSprite(int x, int y, int type, boolean flip)
    {
        byte[] data = null;
        switch (type)
        {

            case 0:
                data = new byte[]{0, 0, 0, 0, 0};
                break;
            case 1:
                data = new byte[]{1, 0, 0, 0, 0};
                break;
            case 2:
                data = new byte[]{4, 0, 0, 0, 0};
                break;
            case 3:
                data = new byte[]{5, 0, 0, 0, 0};
                break;
            case 4:
                data = new byte[]{6, 0, 0, 0, 0};
                break;
            case 5:
                data = new byte[]{7, 0, 0, 0, 0};
                break;
            case 6:
                data = new byte[]{8, 0, 0, 0, 0};
                break;
            case 7:
                data = new byte[]{4, 6, 0, 0, 0, 9, 0, 0, 8, 0};
                break;
            case 8:
                data = new byte[]{2, 0, 0, 0, 0};
                break;
            case 9:
                data = new byte[]{3, 0, 0, 0, 0};
                break;
            case 10:
                data = new byte[]{1, 8, 0, 10, 0, 10, 0, -9, 0, 0};
                break;
            case 11:
                data = new byte[]{1, 9, 0, 10, 0, 11, 0, -7, 0, 0};
                break;
            case 12:
                data = new byte[]{1, 8, 0, 11, 0, 12, 0, -7, 0, 0};
                break;
        }
        for (int i = 0; i < data.length; i += 5)
        {
            // Each group queues one region of image 21 at anchor 36 and priority 10. The region
            // comes from spriteRects, so data[i] must stay below that table's 13 rows.
            SpriteRenderer.addImageRegionShorts(21, x + data[i + (flip ? 3 : 1)], y + data[i + 2], spriteRects[data[i]], 36, (byte) (flip ? data[i + 4] ^ 1 : data[i + 4]), 10);
        }
    }
	
	/**
	 * Limits the player's scroll range through Player2's static fields. The maximum gets 40 extra
	 * pixels, so setPlayerBounds(100, 500) allows x from 100 to 540.
	 */
	public void setPlayerBounds(int mix, int max)
	{
		Player2.minScrollX = mix;
		Player2.maxScrollX = max+40;
	}

	/**
	 * Restores the full map width, which is mapSize[0] tiles times tileWidth pixels.
	 */
	public void resetPlayerBounds()
	{
		Player2.minScrollX = 0;
		Player2.maxScrollX = level.mapSize[0] * level.tileWidth;
	}

	/**
	 * Barrel rows are {x, y, state}, where state 0 is intact and 1 is used up. Levels 0 to 2 get
	 * empty arrays and any level past 5 gets null; the users of barrels handle both.
	 */
	public void loadBarrels()
	{
		 short[][] array = null;
		  switch (levelIndex)
          {
              case 0:
				  array = new short[0][];
                  break;
              case 1:
                  array = new short[0][];
              break;
          case 2:
              array = new short[0][];
              break;

				case 3:
				array = new short[][]
			{
			{1248, 304, 0},
			{1568, 240, 0},
			{2560, 304, 0},
			};
				break;  
				case 4:
				array = new short[][]
				{
			{480, 368, 0},
			{880, 307, 0},
			{2688, 336, 0},
			{2912, 275, 0},
			{3280, 304, 0},
			};
				break;  
				case 5:
				array = new short[][]
				{
			{976, 304, 0},
			{1616, 304, 0},
			{2848, 336, 0},
			};
				break;  
				default:
				  break;

}
		  barrels = array;

	}

	/**
	 * Only barrels whose state is not 1 are queued. resolveCollisions sets state 1 when a barrel
	 * is shot.
	 */
	public void paintBarrels()
	{
		 if (barrels == null)
        {
            return;
        }

		for (int i = 0; i < barrels.length; ++i)
        {
			if (barrels[i][2] != 1)
            SpriteRenderer.addImageSprite(47, barrels[i][0], barrels[i][1], 36, (byte) 0, 10);
			}
		
	}

	/**
	 * Mover rows are {x, y, kind, direction, origin x, range}. Only levels 4 and 5 have one, a
	 * kind-2 mover; every other level leaves movers null.
	 */
	public void loadMovers()
	{
		 movers = null;
         short[][] aqua = null;
		 switch(levelIndex)
		 {
			 case 4:
				 // This mover travels from x 1260 to about 1260 + 1060 and back, as traced in
				 // updateMovers.
				 aqua= new short[][]
				 {
			 {1260, 383, 2, 0, 1260,1060},
                };
				 break;
			case 5:
					 aqua= new short[][]
					 {
			{1930,383,2, 0, 1930,520},
                };
					 break;	 
			default:
				 break;
		 }
		 movers = aqua;
	}

	/**
	 * Kind 0 is a lethal zone, and kind 2 shuttles between origin and origin + range. Kind 2 moves
	 * only while moveRequested is set, which is cleared each time it reaches an end.
	 */
	public void updateMovers()
	{
		 if (movers == null)
        {
            return;
        }
        for (int i = 0; i < movers.length; ++i)
        {
            switch (movers[i][2])
            {
                case 0:
                    // The zone is a 52 by 135 box starting 46 pixels right of the mover's x. It
                    // lines up with the gap between the two image pieces that paintMovers draws.
                    if (SpriteRenderer.rectsOverlap(movers[i][0] + 46, movers[i][1], 52, 135, player.posX, player.posY, player.width, player.height))
                    {
                        // Deals 1000 damage on every tick of overlap.
                        player.takeDamage(1000);
                    }
                    break;
                case 2:
                    // Direction 0 moves right at 4 px per tick and direction 1 moves left. With
                    // origin 1260 and range 1060, x passes 2320 at 2324 and turns there; going
                    // back, it stops once x drops below 1260, at 1256.
                    switch (movers[i][3])
                    {
                        case 0:
                            if (moveRequested)
                            {
                                if (movers[i][0] > movers[i][4] + movers[i][5])
                                {
                                    movers[i][3] = 1;
                                    moveRequested = false;
                                    // This break leaves only the inner switch. The mover does not
                                    // move on the tick it turns around.
                                    break;
                                }
                                movers[i][0] += 4;
                            }
                            break;
                        case 1:
                            if (moveRequested)
                            {
                                if (movers[i][0] < movers[i][4])
                                {
                                    movers[i][3] = 0;
                                    moveRequested = false;
                                    break;
                                }
                                movers[i][0] -= 4;
                            }
                            break;
                    }
            }
        }
	}

	/**
	 * Kinds 0 and 1 draw a 55-wide left piece at x and a 33-wide right piece at x + 92 from image
	 * 11. The right piece uses priority 100, the left one 10.
	 */
	public void paintMovers()
	{
		if (movers == null)
        {
            return;
        }
        for (int i = 0; i < movers.length; ++i)
        {
            switch (movers[i][2])
            {
                case 0:
                    SpriteRenderer.addImageRegion(11, movers[i][0], movers[i][1], 0, 0, 55, 135, 36, (byte) 0, 10);
                    SpriteRenderer.addImageRegion(11, movers[i][0] + 92, movers[i][1], 92, 0, 33, 135, 36, (byte) 0, 100);
                    for (int j = 0; j < 5; ++j)
                    {
                        // Five primitives span the gap in kind 0, and all five switch between red
                        // and white on alternate frames.
                        SpriteRenderer.addPrimitive((byte) 3, movers[i][0] + 46, movers[i][1] - 98 + 13 * j, movers[i][0] + 95, movers[i][1] - 110 + 19 * j, 20, GameMIDlet.frameCount % 2 == 0 ? 0xff0000 : 0xffffff, 100);
                    }
                    break;
                case 1:
                    SpriteRenderer.addImageRegion(11, movers[i][0], movers[i][1], 0, 0, 55, 135, 36, (byte) 0, 10);
                    SpriteRenderer.addImageRegion(11, movers[i][0] + 92, movers[i][1], 92, 0, 33, 135, 36, (byte) 0, 100);
                    break;
                case 2:
                    // The index frameCount % 6 maps through {0, 0, 1, 1, 2, 2}, so each of the
                    // three laneRects frames is shown for two frames in a row.
                    byte[] template = new byte[]{0,0, 1,1,2,2};
                    SpriteRenderer.addImageRegionBytes(30, movers[i][0], movers[i][1], laneRects[template[GameMIDlet.frameCount % 6]], 36, (byte) 0, 10);
                    break;
            }
        }
	}

	/**
	 * Returns the index of the first kind-2 row that the player is standing on, or -1 if there is
	 * none or others is null. Only kind 2 is tested; other kinds are skipped.
	 */
	public int findRaftIndex(short[][] others)
	{
		if (others == null)
        {
            return -1;
        }
        for (int i = 0; i < others.length; ++i)
        {
            switch (others[i][2])
            {
                case 2:
                    // The platform surface is a 100 by 10 strip ending at the row's y. The
                    // player's box is shifted down 18 pixels, the same vertical offset the drawing
                    // code adds.
                    if (SpriteRenderer.rectsOverlap(player.posX, player.posY + 18, player.width, player.height, others[i][0], others[i][1] - 10, 100, 10))
                    {
                        return i;
                    }
                    break;
            }
        }
        return -1;
	}

	/**
	 * Pickups are int[]{x, y, type}. Types 0 to 7 are handled by collectPickups.
	 */
	public void addPickup(int type, int x, int y)
	{
		pickups.addElement(new int[]{x, y, type});
	}

	public void collectPickups()
	{
        // Walks backwards so that removing the current element does not skip the next one.
        for (int i = pickups.size() - 1; i >= 0; --i)
        {
            int pts = 0;
            int[] o = (int[]) pickups.elementAt(i);
            // Pickups use a fixed 20 by 20 box at their stored x and y.
            if (SpriteRenderer.rectsOverlap(o[0], o[1],  20, 20, player.posX,
                    player.posY, player.width, player.height))
            {
                switch (o[2])
                {
                    case 0:
                    case 1:
                    case 2:
                        // Types 0, 1 and 2 hand weapon 1, 2 or 3 to the player and show a floating
                        // 30 without changing the score. Types 3 to 7 add 100, 300, 500, 700 or
                        // 900 points and show that value.
                        player.takeWeapon(o[2] + 1);
                        addEffect(player.posX + player.width / 2, player.posY - 30, 13, 0, 30);
                        break;
                    case 3:
                        pts = 100;
                        addEffect(player.posX + player.width / 2, player.posY - 30, 13, 0, pts);
                        break;
                    case 4:	
                        pts = 300;
                        addEffect(player.posX + player.width / 2, player.posY - 30, 13, 0, pts);
                        break;
                    case 5:	
                        pts = 500;
                        addEffect(player.posX + player.width / 2, player.posY - 30, 13, 0, pts);
                        break;
                    case 6:	
                        pts = 700;
                        addEffect(player.posX + player.width / 2, player.posY - 30, 13, 0, pts);
                        break;
                    case 7:	
                        pts = 900;
                        addEffect(player.posX + player.width / 2, player.posY - 30, 13, 0, pts);
                        break;

                }
                // pts stays 0 for weapon pickups, so only types 3 to 7 change the score.
                score += pts;
                pickups.removeElement(o);
            }
        }
	}

	public void paintPickups()
	{
		 int i = pickups.size() - 1;
         int[] o;
         while (i >= 0)
         {
             o = (int[]) pickups.elementAt(i);
             // Each type takes a 20-pixel column of image 22: type 4 reads from x 80. Drawing uses
             // priority 100.
             SpriteRenderer.addImageRegion(22, o[0], o[1] + 18, 20 * o[2], 0, 20, 20, 36, (byte) 0, 100);
             --i;
         }
	}

	public void paint(Graphics g, boolean hero)
  	{
			// From here on, the drawing code uses world coordinates. The HUD is given camera
			// coordinates so it stays fixed on screen.
			g.translate(-level.cameraX, -level.cameraY);
            level.paint(g);
            // When hero is false, the player is not drawn but everything else still is.
            if(hero)
			player.render();
        
		paintMovers();
        paintBarrels();
        paintPickups();

        paintEnemies(g);
		paintItems();
		// updateEffects both draws and advances effects, and paintSprites ages and culls bullets.
		// Outside the playing state, effects and bullets are neither drawn nor advanced.
		if (MenuCanvas.currentState == MenuCanvas.STATE_PLAYING)
            {
                updateEffects();
                paintSprites(playerBullets);
                paintSprites(enemyBullets);
            }
        
        // The HUD's reference point is the bottom-left of the view, and priority 1000 is passed to
        // every HUD draw call.
        paintHud(g, level.cameraX, level.cameraY + 208, 1000);
	}

	/**
	 * Exit rows are {x, y, w, h}. If the player overlaps several exits, changeState is called once
	 * for each of them in the same tick.
	 */
	public void checkExits()
	{
		if (level.exits == null)
        {
            return;
        }
        for (int i = 0; i < level.exits.length; ++i)
        {
            if (SpriteRenderer.rectsOverlap(player.posX, player.posY, player.width, player.height, level.exits[i][0], level.exits[i][1], level.exits[i][2], level.exits[i][3]))
            {
				MenuCanvas.changeState(MenuCanvas.STATE_LEVEL_END);
            }
        }
	}

	/**
	 * Collisions run first, against positions from the previous tick. Enemies, bullets, the map
	 * animation and the player move next. After that come pickups, movers and items, then the
	 * camera follows the moved player, and exits are checked last.
	 */
	public void update()
	{
		
		checkCollisions();
		updateEnemies();
		updateSprites(playerBullets);
		updateSprites(enemyBullets);
		level.updateAnimations();
		player.update();
		collectPickups();
		updateMovers();
		updateItems();
		// The camera target is the player's horizontal centre and y, along with the facing
		// direction.
		level.followTarget(player.posX + player.width / 2, player.posY, player.facingLeft);
		checkExits();
		level.updateScrollY();
	}
	
	/**
	 * The level number is used as the dialogue text row, so each level opens with its own text
	 * before play. The player is put in state 5 meanwhile.
	 */
	public void startLevel(int lev)
	{
		MenuCanvas.textRow = (byte)lev;
		MenuCanvas.textCol = (byte)0;
		MenuCanvas.loadText();		
		MenuCanvas.changeState(MenuCanvas.STATE_DIALOGUE);
		player.setState((byte) 5);
	}
	
	public void checkCollisions()
	    {
	        checkPlayerHits();
	        resolveCollisions();
	    }
	    
	    /**
	     * During the player's attack frames 46, 49 and 52, a 20 by 30 box in front of the player
	     * hurts enemies and knocks items loose. Separately, two enemy attack poses hurt the
	     * player.
	     */
	    public void checkPlayerHits()
	    {
	        
	        if (player.currentFrame == 46 || player.currentFrame == 49 || player.currentFrame == 52)
	        {
	            for (int i = 0; i < enemies.length; ++i)
	            {
	                if (enemies[i].life > 0 && enemies[i].type != 6 && enemies[i].type != 7)
	                if (SpriteRenderer.rectsOverlap(player.posX + (player.facingLeft ? -20 : player.width), player.posY, 20, 30, enemies[i].posX, enemies[i].posY, enemies[i].width, enemies[i].height))
	                {
	                    enemies[i].takeDamage(2);
	                }
	            }
	            if (items != null){
	            for (int i = 0; i < items.length; ++i)
                {
	                if (items[i][2] <= 1 && SpriteRenderer.rectsOverlap(items[i][0] - 12, items[i][1], 24, 46, player.posX + (player.facingLeft ? -20 : player.width), player.posY, 20, 30))
                    {
	                	// Matches the bullet path in resolveCollisions: state 0 starts falling
	                	// (state 2), and state 1 plays its three-frame lead-in (state 7), with the
	                	// counter reset for either.
	                	items[i][2] = (short) (items[i][2] == 0 ? 2 : 7);
	                    items[i][3] = 0;
	                }
	            }
	            }
	        }
	        
	        
	        for (int i = 0; i < enemies.length; ++i)
	        {
	            if (enemies[i].life > 0)
	            {
	                // A type-1 enemy in sub-state 11 uses the mirror of the player's box, 20 by 30
	                // in front of itself, and deals 2.
	                if (enemies[i].type == 1 && enemies[i].subState == 11)
	                {
	                    if (SpriteRenderer.rectsOverlap(player.posX, player.posY, player.width, player.height, enemies[i].posX + (enemies[i].facingLeft ? -20 : enemies[i].width), enemies[i].posY, 20, 30))
	                    {
	                        player.takeDamage(2); 
	                    }
	                }
	                // A type-4 enemy in sub-state 3 hurts with a 36 by 25 box at its own position,
	                // dealing 1.
	                if (enemies[i].type == 4 && enemies[i].subState == 3)
	                {
	                    if (SpriteRenderer.rectsOverlap(player.posX, player.posY, player.width, player.height, enemies[i].posX, enemies[i].posY, 36, 25))
	                    {
	                        player.takeDamage(1);
	                    }
	                }
	            }
	        }
	    }

	    /**
	     * Bullet records are int[10]: {x, y, w, h, vx, vy, direction, age, type, spent}. Here only
	     * enemy bullets of type 10 that are not spent can be shot down. The first unspent player
	     * bullet touching one destroys it and is itself used up.
	     */
	    public void checkBulletHits()
	    {
	        for (int i = enemyBullets.size() - 1; i >= 0; --i)
            {
                int[] e = (int[]) enemyBullets.elementAt(i);
                if (e[9] == 0 && e[8] == 10)
                {
                    for (int s = playerBullets.size() - 1; s >= 0; --s)
                    {
                        int[] p = (int[]) playerBullets.elementAt(s);
                        if (p[9] == 0 && SpriteRenderer.rectsOverlap(p[0], p[1], p[2], p[3], e[0], e[1], e[2], e[3]))
                        {
                            // The enemy bullet is removed before its hit effect is queued. e stays
                            // usable afterwards because only the Vector entry is dropped.
                            enemyBullets.removeElement(e);
                            addEffect(p[0] + p[2] / 2 - 24, p[1] - p[3] / 2 + 24 + 18, 12, 0, 0);
                            switch (p[8])
                            {
                                // Types 4 and 5 are kept but marked spent, so they stop hitting
                                // things and still play out until cullSprites removes them at age
                                // 4. Type 8 explodes on contact.
                                case 4:
                                case 5:
                                    p[9] = 1;
                                    break;
                                case 8:
                                    spawnExplosion(p[0] + p[2]/2, p[1], true);
                                    playerBullets.removeElement(p);
                                    break;
                                default:
                                    playerBullets.removeElement(p);
                                    break;
                            }
                            // One player bullet is enough to stop each enemy bullet, so the inner
                            // loop ends at the first hit.
                            break;
                        }
                    }
                }
            }
	    }
	    
	    /**
	     * Runs bullet-versus-bullet first. Then player bullets hit barrels, enemies and items in
	     * that order, and the last step lets enemy bullets hit the player.
	     */
	    public void resolveCollisions()
	    {
	        checkBulletHits();
	        if (barrels != null)
	        {
	            for (int i = 0; i < barrels.length; ++i)
	            {
	                if (barrels[i][2] == 0)
	                {
	                    for (int s = playerBullets.size() - 1; s >= 0; --s)
	                    {
	                        int[] b = (int[]) playerBullets.elementAt(s);
	                        // A barrel's box is 32 by 32, placed 18 pixels above its stored y.
	                        if (b[9] == 0 && SpriteRenderer.rectsOverlap(barrels[i][0], barrels[i][1] - 18, 32, 32, b[0], b[1], b[2], b[3]))
	                        {
	                            addEffect(barrels[i][0], barrels[i][1], 11, 0, 0);
	                            addEffect(barrels[i][0] + 16, barrels[i][1], 11, 0, 0);
	                            // The blast hits every live enemy inside a 48 by 48 box starting 8
	                            // pixels left of the barrel, for 2 damage each.
	                            for (int j = 0; j < enemies.length; ++j)
	                            {
	                                if (enemies[j].life > 0 && SpriteRenderer.rectsOverlap(enemies[j].posX, enemies[j].posY, enemies[j].width, enemies[j].height, barrels[i][0] - 8, barrels[i][1], 48, 48))
	                                {
	                                    enemies[j].takeDamage(2);
	                                }
	                            }
	                            playerBullets.removeElement(b);
	                            // marks the barrel as used so it is no longer painted
	                            barrels[i][2] = 1;
	                            level.shakeTimer = 10;
	                            // One bullet uses up a barrel; any remaining bullets are left for
	                            // enemies and items.
	                            break;
	                        }
	                    }
	                }
	            }
	        }        
	        for (int i = 0; i < enemies.length; ++i)
	        {
	            if (enemies[i].life > 0)
	                for (int s = playerBullets.size() - 1; s >= 0; --s)
	                {
	                    int[] b = (int[]) playerBullets.elementAt(s);
	                    if (b[9] == 0 && SpriteRenderer.rectsOverlap(enemies[i].posX, enemies[i].posY, enemies[i].width, enemies[i].height, b[0], b[1], b[2], b[3]))
	                    {	
	                    	// A type-8 bullet explodes first, which already deals 2 to every enemy
	                    	// in its box. The struck enemy then takes damageFor(8) = 3 more, so it
	                    	// can take 5 in total.
	                    	switch (b[8])
	                        {
	                            case 4:
	                            case 5:
	                                b[9] = 1;
	                                break;
	                            case 8:
	                            	spawnExplosion(b[0] + b[2]/2, b[1], true);
	                                playerBullets.removeElement(b);
	                                break;
	                            default:
	                                playerBullets.removeElement(b);
	                                break;
	                        }
	                    	// damageFor reads the type from b, which is still readable even when b
	                    	// has just been removed from the Vector.
	                    	enemies[i].takeDamage(damageFor(b[8]));
	                        // Each live enemy takes at most one player bullet per tick.
	                        break;
	                    }
	                }
	        }
	        
	        if (items != null)
	        {
	        for (int i = 0; i < items.length; ++i)
                {
				if (items[i][2] <= 1)
				{
				for (int s = playerBullets.size() - 1; s >= 0; --s)
                    {
                        int[] b = (int[]) playerBullets.elementAt(s);
                        // Items use a 24 by 46 box centred on their x. Only states 0 and 1 can be
                        // hit, the same test isHittingItem uses.
                        if (b[9] == 0 && SpriteRenderer.rectsOverlap(items[i][0] - 12, items[i][1], 24, 46, b[0], b[1], b[2], b[3]))
                        {
                            items[i][2] = (short) (items[i][2] == 0 ? 2 : 7);
	                    items[i][3] = 0;
                                switch (b[8])
                                {
                                    case 4:
                                    case 5:
                                        b[9] = 1;
                                        break;
                                    case 8:
                                    	// A type-8 bullet that hits an item shows an explosion
                                    	// effect and shakes the screen, but unlike the enemy case
                                    	// it does not call spawnExplosion, so nearby enemies are
                                    	// not hurt.
                                    	addEffect(b[0] - 13, b[1] + 18, 11, 0, 0);
 	                                level.shakeTimer = 10;
                                        playerBullets.removeElement(b);
                                        break;
                                    default:
                                        playerBullets.removeElement(b);
                                        break;
                                }
                                break;
                         }
                     }
			}
                }
	        }        
	        // The first enemy bullet overlapping the player deals damageFor(type). Then return
	        // ends the method, so the player takes at most one enemy bullet per tick.
	        for (int i = enemyBullets.size() - 1; i >= 0; --i)
            {
                int[] b = (int[]) enemyBullets.elementAt(i);                
			if (SpriteRenderer.rectsOverlap(player.posX, player.posY, player.width, player.height, b[0], b[1], b[2], b[3]))
                    {
                    player.takeDamage(damageFor(b[8]));
                    switch (b[8])
                    {
                        case 4:
                        case 5:
                            b[9] = 1;
                            break;
                        case 9:
	                            // A type-9 bullet also explodes against the player.
	                            // spawnExplosion's own test can add 2 more damage if the player is
	                            // inside its 36 by 50 box.
	                            spawnExplosion(b[0] + b[2]/2, b[1], false);
                            enemyBullets.removeElement(b);
                            break;
                        	case 10:
                            	addEffect(b[0] + b[2] / 2 - 24, b[1] - b[3] / 2 + 24 + 18, 12, 0, 0);
                            	enemyBullets.removeElement(b);
                            	break;
                        default:
                            enemyBullets.removeElement(b);
                            break;
                    }
                    return;
                }
            }
	    }
	    
	    /**
	     * Reports whether a box overlaps any item still in state 0 or 1, using the same 24 by 46
	     * item box as the collision code.
	     */
	    public boolean isHittingItem(int x,int y, int w, int h)
	    {
	    	 if (items == null)
	            {
	                return false;
	            }
	            for (int i = 0; i < items.length; ++i) 
	            {
	                if (items[i][2] <= 1 && SpriteRenderer.rectsOverlap(items[i][0] - 12, items[i][1], 24, 46, x, y, w, h))
	                {	                    
	                	return true;
	                }
	            }
	        return false;
	    }
	    
	    /**
	     * Maps a bullet type to its damage. Any type not listed, including negatives, deals 0.
	     */
	    public int damageFor(int type) 
	    {
	        switch (type) 
	        {
	            case 0:
	            case 1:
	                return 1;
	            case 2:
	            case 3:
	                return 2;
	            case 4:
	            case 5:
	                return 5;
	            case 6:
	            case 7:
	                return 3;
	            case 8:
	            case 9:
	                return 3;
	            case 10:
	                return 5;
	            case 11:
	                return 1;
	            case 12:
	                return 2;
	            case 13:
	                return 3;
	        }
	        return 0;
	    }
	    
		/**
		 * Draws the HUD bar from sprite 45 at (x, y). Numbers use drawNumberAligned with align 1,
		 * so each value ends at its given x and grows leftward as digits are added.
		 */
		final void paintHud(Graphics g, int x, int y, int priority)
	    {
	        SpriteRenderer.addImageSprite(45, x, y, 36, (byte) 0, priority);
	        // Life uses digit strip 23 and ends at x + 73.
	        drawNumberAligned((byte) 23, player.life, x + 73, y - 7, 1, 0, priority);

	        // Slot 0 shows sprite 24 in place of a shot count. Any other slot shows that slot's
	        // remaining shots from Player2.weaponShots.
	        if (player.activeSlot == 0)
	        {
	            SpriteRenderer.addImageSprite(24, x + 113, y - 10, 36, (byte) 0, priority);
	        }
	        else
	        {
	            drawNumberAligned((byte) 46, Player2.weaponShots[player.activeSlot], x + 113, y - 7, 1, 0, priority);
	        }
	        drawNumberAligned((byte) 46, player.grenades, x + 152, y - 7, 1, 0, priority);
	        // The score uses strip 35 and is placed 20 pixels below the top of the view, since y
	        // is the view's bottom.
	        drawNumberAligned((byte) 35, score, x + 1, y - 208 + 20, 1, 0, priority);
	    }    

		/**
		 * Loads a level in three steps that must run in order 0, 1, 2 before update: update and
		 * checkPlayerHits read player, and they read enemies without a null check.
		 */
		public void handleEvent(byte evt)
	    {
			switch(evt)
			{
			case 0:
				// Step 0 drops the loaded images and every effect, bullet and pickup left from the
				// previous level, then loads the map for levelIndex.
				SpriteRenderer.clearAllImages();			
				effects.removeAllElements();
				playerBullets.removeAllElements();
				enemyBullets.removeAllElements();
				pickups.removeAllElements();
				level.loadLevel(levelIndex);
				break;
			case 1:
				// Step 1 builds a fresh player, so health and weapons come from Player2's own
				// setup.
				player = new Player2(this);
				player.initLevel(levelIndex);
				break;
			case 2:
				// Step 2 loads enemies, movers, barrels and items, and clears moveRequested so no
				// mover starts moving on its own.
				loadEnemies(levelIndex);
				loadMovers();
				this.moveRequested = false;
				loadBarrels();
				loadItems();
				break;
			}
	    }
		
/**
 * Effect records are int[]{x, y, frame, type, flip, value}. Each call draws the current frame and
 * advances it, and removes the effect after its last frame. Walking backwards keeps removals from
 * skipping entries.
 */
public void updateEffects()
    {
        for (int i = effects.size() - 1; i >= 0; --i)
        {
            int[] fx = (int[]) effects.elementAt(i);
            int image = -1;
            byte[] template = null;

            byte[][] rects = null;
            byte[] offX = null;
            byte[] altOffX = null;
            byte[] offY = null;
            byte[] altOffY = null;
            int priority = 200;
            boolean useReg = false;
            // Each case chooses the image, the rect table, a template mapping frame to rect, and
            // per-frame offsets. Effect type 11 has seven frames: at frame 4 it draws rect {38,
            // 72, 37, 62} at (x - 6, y - 21) when flip is 0.
            switch (fx[3])
            {
                case 5:
                    rects = new byte[][]{{0, 0, 12, 8}, {12, 0, 12, 17}, {24, 0, 14, 19}, {38, 0, 11, 15}};
                    template = new byte[]{0, 1, 2, 3};
                    offY = new byte[]{0, 0, -3, -6};
                    altOffY = new byte[]{0, 0, 0, 0};
                    offX = new byte[]{0, -9, -2, -5};
                    altOffX = new byte[]{0, 2, 2, 9};
                    image = 2;
                    break;
                case 9:
                    rects = frameRects;
                    template = new byte[]{0, 1, 2, 3};
                    offY = new byte[]{0, 3, 9, 11};
                    altOffY = new byte[]{0, 3, 7, 8};
                    offX = new byte[]{0, 0, 0, -2};
                    altOffX = new byte[]{0, -2, -4, -5};
                    image = 17;
                    break;
                case 10:
                    rects = frameRects;
                    template = new byte[]{4, 5, 6, 7};
                    offY = new byte[]{0, 1, 2, 4};
                    altOffY = new byte[]{0, 0, 1, 1};
                    offX = new byte[]{0, -2, -7, -8};
                    altOffX = new byte[]{0, -4, -9, -12};
                    image = 17;
                    break;
                case 11:
                    rects = new byte[][]
            {
                {0, 0, 26, 44},
                {38, 0, 37, 71},
                {77, 0, 36, 76},
                {76, 77, 37, 76},
                {38, 72, 37, 62},
                {0, 45, 37, 55},
                {0, 102, 38, 48}
            };
                    template = new byte[]{0, 1, 2, 3, 4, 5, 6};
                    offY = new byte[]{0, -1, -1, -5, -21, -32, -44};
                    altOffY = new byte[]{0, 0, 0, 0, 0, 0, 0};
                    offX = new byte[]{0, -7, -7, -7, -6, -7, -6};
                    altOffX = new byte[]{0, -4, -3, -4, -5, -4, -6};
                    image = 4;
                    break;
                case 12:
                    rects = new byte[][]
                {
                    {0, 0, 48, 48},
                    {0, 48, 48, 48},
                    {48, 0, 60, 54},
                    {48, 55, 52, 57},
                    {101, 55, 40, 39}
                };
                    template = new byte[]{0, 1, 2, 3, 4};
                    offY = new byte[]{0, 0, 2, -2, -26};
                    altOffY = new byte[]{0, 0, 0, 0, 0};
                    offX = new byte[]{0, 0, -8, -1, 2};
                    altOffX = new byte[]{0, 0, -4, -3, 6};
                    image = 28;
                    break;
                // Type 13 shows fx[5] as a number for 10 frames, alternating digit images 36 and
                // 37 every frame. continue skips the generic drawing below.
                case 13:
					{  template = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    drawNumber(GameMIDlet.frameCount % 2 == 0 ? (byte) 36 : (byte) 37, fx[5], fx[0], fx[1], 7, 36, priority);
                    if (++fx[2] == template.length)
                    {
                        effects.removeElementAt(i);
                    }
                    continue;}
            }
            if (!useReg)
            {
                // A flip of 1 uses the alternate x offsets and a flip of 2 the alternate y
                // offsets. The flip is also passed on as the draw transform.
                SpriteRenderer.addImageRegionBytes(image, fx[0] + (fx[4] == 1 ? altOffX[fx[2]] : offX[fx[2]]), fx[1] + (fx[4] == 2 ? altOffY[fx[2]] : offY[fx[2]]), rects[template[fx[2]]], 36, (byte) fx[4], priority);
            }
            if (++fx[2] == template.length)
            {
                effects.removeElementAt(i);
            }
        }
    }

	/**
	 * Static because effects is a static Vector. Every new effect starts at frame 0.
	 */
	public static void addEffect(int x, int y, int type, int flip, int value)
    {
        effects.addElement(new int[]{x, y, 0, type, flip, value});
    }

	/**
	 * Uses the same five-byte groups as drawSprite, but reads only the rect index and the x and y
	 * offsets. Each group draws a digitRects region of image 0.
	 */
	public void paintLabel(int x, int y, int type, int priority)
    {
        byte[] data = null;
        switch (type)
        {
           
            case 0:
                data = new byte[]{0, 0, 0, 0, 0};
                break;
            case 1:
                data = new byte[]
                        {
                    2, 32, -2, 0, 0,
                    2, 28, -2, 4, 0,
                    1, 18, -1, 11, 0,
                    1, 12, -1, 17, 0,
                    0, 0, 0, 26, 0
                };
                break;
            case 2:
                data = new byte[]
                        {
                    2, 54, -2, 0, 0,
                    2, 42, -2, 12, 0,
                    1, 26, -1, 25, 0,
                    1, 13, -1, 38, 0,
                    0, 0, 0, 48, 0
                };
                break;
        }
        for (int i = 0; i < data.length; i += 5)
        {
                SpriteRenderer.addImageRegionBytes(0, x + data[i + 1], y + data[i + 2], digitRects[data[i]], 36, (byte) 0, priority);
        }
    }

	/**
	 * Type-9 sprites read these two values in addSprite, so they must be set before such a sprite
	 * is added.
	 */
	public void setThrowVelocity(int x, int y)
    {
        throwVelocityX = x;
        throwVelocityY = y;
    }

	
    /**
     * Builds a bullet record and appends it to r, which is playerBullets or enemyBullets. For
     * horizontal types, direction 0 means moving right and any other value left. For vertical
     * types, direction 2 means moving down. direction is also stored as the draw transform.
     */
    public void addSprite(int type, int x, int y, int direction, Vector r)
    {
        int[] m = new int[10];
        m[0] = x;
        m[1] = y;
        switch (type)
        {
            case 0:
                m[2] = 18;
                m[3] = 7;
                m[4] = (direction == 0 ? 10 : -10);
                m[5] = 0;
                break;
            case 1:
                m[2] = 7;
                m[3] = 18;
                m[4] = 0;
                m[5] = (direction == 2 ? 15 : -15);
                break;
            case 2:
                m[2] = 30;
                m[3] = 7;
                m[4] = (direction == 0 ? 15 : -15);
                m[5] = 0;
                break;
            case 3:
                m[2] = 7;
                m[3] = 30;
                m[4] = 0;
                m[5] = (direction == 2 ? 15 : -15);
                break;
            // Types 4 and 5 do not travel. updateSprites reshapes them over four frames, and
            // cullSprites removes them at age 4.
            case 4:
                m[2] = 63;
                m[3] = 47;
                m[4] = 0;
                m[5] = 0;
                break;
            case 5:
                m[2] = 47;
                m[3] = 63;
                m[4] = 0;
                m[5] = 0;
                break;
            case 6:
                m[2] = 57;
                m[3] = 10;
                m[4] = (direction == 0 ? 10 : -10);
                m[5] = 0;
                break;
            case 7:
                m[2] = 10;
                m[3] = 57;
                m[4] = 0;
                m[5] = (direction == 2 ? 10 : -10);
                break;
            // Type 8 starts upward at -8 with 6 px of sideways speed, and updateSprites then adds
            // gravity to it.
            case 8:
                m[2] = 28;
                m[3] = 22;
                m[4] = (direction == 0 ? 6 : -6);
                m[5] = -8;
                break;
            case 9:
                m[2] = 28;
                m[3] = 22;
                m[4] = throwVelocityX;
                m[5] = throwVelocityY;
                break;
            // Type 10 falls straight down at 4 px per tick.
            case 10:
                m[2] = 12;
                m[3] = 25;
                m[4] = 0;
                m[5] = 4;
                break;
            case 11:
                m[2] = 8;
                m[3] = 8;
                m[4] = (direction == 0 ? 10 : -10);
                m[5] = 0;
                break;
            case 12:
                m[2] = 8;
                m[3] = 8;
                m[4] = (direction == 0 ? 15 : -15);
                m[5] = 0;
                break;
            case 13:
                m[2] = 8;
                m[3] = 8;
                m[4] = direction == 0 ? 5 : -5;
                m[5] = 0;
                break;
        }        
        m[6] = direction;
        // Age and the spent flag start at 0. Age is incremented only by cullSprites.
        m[7] = 0;
        m[8] = type;
        m[9] = 0;
        r.addElement(m);
    }

    /**
     * Moves every record by its velocity, then applies per-type changes that depend on age, m[7].
     */
    public void updateSprites(Vector r)
    {
        for (int i = r.size() - 1; i >= 0; --i)
        {
            int[] m = (int[]) r.elementAt(i);
            m[0] += m[4];
            m[1] += m[5];
            switch (m[8])
            {
                case 4:
                    byte[] lox = new byte[]{0, 3, 2, 31};
                    byte[] hix = new byte[]{0, -27, -5, -1};
                    byte[] oy = new byte[]{0, 8, -1, -14};
                    byte[] w = new byte[]{39, 63, 66, 36};
                    byte[] h = new byte[]{31, 47, 43, 28};
                    // Types 4 and 5 step their box through four sizes indexed by age. Type 4 at
                    // age 1 facing direction 0 shifts x by 3 more and y by 8 and becomes 63 by 47.
                    // The four-entry tables rely on cullSprites removing these types once their
                    // age reaches 4.
                    m[0] += (m[6] == 0 ? lox[m[7]] : hix[m[7]]);
                    m[1] += oy[m[7]];
                    m[2] = w[m[7]];
                    m[3] = h[m[7]];
                    break;
                case 5:
                    byte[] lox2 = new byte[]{0, -6, 0, 6};
                    byte[] loy2 = new byte[]{0, -4, 2, -34};
                    byte[] oy2 = new byte[]{0, 28, 1, 4};
                    byte[] w2 = new byte[]{31, 47, 43, 28};
                    byte[] h2 = new byte[]{39, 63, 66, 36};
                    m[0] += lox2[m[7]];
                    m[1] += (m[6] == 0 ? loy2[m[7]] : oy2[m[7]]);
                    m[2] = w2[m[7]];
                    m[3] = h2[m[7]];
                    break;
                case 8:
                case 9:
                    // Gravity is 2 per tick with a cap of 20. A type-8 record's vy goes -6, -4,
                    // -2, 0, then keeps rising by 2 until it reaches 20 on the 14th update.
                    m[5] += 2;
                    m[5] = Math.min(20, m[5]);
                    break;
            }
        }
    }

    /**
     * Queues every bullet at priority 100 with y shifted down 18 pixels, then calls cullSprites.
     * That means drawing is also what ages and removes bullets.
     */
    public void paintSprites(Vector r)
    {
        int size = r.size();
        for (int i = 0; i < size; ++i)
        {
            int[] m = (int[]) r.elementAt(i);
            switch (m[8])
            {
                case 0:
                    SpriteRenderer.addImageRegionBytes(38, m[0], m[1] + 18, walkerFrames[0], 36, (byte) m[6], 100);
                    break;
                case 1:
                    SpriteRenderer.addImageRegionBytes(38, m[0], m[1] + 18, walkerFrames[1], 36, (byte) m[6], 100);
                    break;
                case 2:
                    SpriteRenderer.addImageRegionBytes(39, m[0], m[1] + 18, flyerFrames[0], 36, (byte) m[6], 100);
                    break;
                case 3:
                    SpriteRenderer.addImageRegionBytes(39, m[0], m[1] + 18, flyerFrames[1], 36, (byte) m[6], 100);
                    break;
                case 4:
					{ byte[] ttemplate = new byte[]{0, 1, 2, 3};
                    // Types 4 and 5 pick frame 0 to 3 or 4 to 7 of bigFrames by age. This matches
                    // the boxes set in updateSprites.
                    SpriteRenderer.addImageRegionShorts(40, m[0], m[1] + 18, bigFrames[ttemplate[m[7]]], 36, (byte) m[6], 100);
                    break;}
                case 5:
					{ byte[] ttemplate = new byte[]{4, 5, 6, 7};
                    SpriteRenderer.addImageRegionShorts(40, m[0], m[1] + 18, bigFrames[ttemplate[m[7]]], 36, (byte) m[6], 100);
                    break;}
                case 6:
                    SpriteRenderer.addImageRegionShorts(41, m[0], m[1] + 18, trapFrames[m[7] % 2], 36, (byte) m[6], 100);
                    break;
                case 7:
                    SpriteRenderer.addImageRegionShorts(41, m[0], m[1] + 18, trapFrames[2 + (m[7] % 2)], 36, (byte) m[6], 100);
                    break;
                case 8:
                case 9:
					{ byte[] ttemplate = new byte[]{0, 6, 4, 11, 13, 13, 17, 15};
                    byte[] ttemplat = new byte[]{0, -1, 3, -8, -11, -7, -12, -2};
                    byte[] oy = new byte[]{0, -10, -10, -10, -14, -12, -1, -1};
                    SpriteRenderer.addImageRegionShorts(3, m[0] + (m[6] == 0 ? ttemplate[m[7] % 8] : ttemplat[m[7] % 8]), m[1] + oy[m[7] % 8] + 18, beamFrames[m[7] % 8], 36, (byte) m[6], 100);     
                    break;}
                case 10:
                    SpriteRenderer.addImageSprite(27, m[0], m[1] + 18, 36, (byte) m[6], 100);
                    break;
                case 11:
                case 12:
                case 13:
                    SpriteRenderer.addImageRegion(19, m[0], m[1] + 18, 113, 27, 8, 8, 36, (byte) m[6], 100);
                    break;
            }
        }
        cullSprites(r);
    }

    /**
     * Ages each record by one. Travelling types are removed 50 pixels beyond the view on any side,
     * or when the map blocks them in the direction they move. m[1] is taken as the bottom edge and
     * m[1] - m[3] as the top.
     */
    public void cullSprites(Vector r)
    {
        for (int i = r.size() - 1; i >= 0; --i)
        {
            int[] m = (int[]) r.elementAt(i);
            ++m[7];
            switch (m[8])
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
				{
                    if (m[0] + m[2] < level.cameraX - 50 || m[0] > level.cameraX + level.viewWidth + 50 || m[1] < level.cameraY - 50 || m[1] - m[3] > level.cameraY + level.viewHeight + 50)
					{
                        r.removeElement(m);
                    }
                    else if (m[5] > 0)
                    {
                        // A falling record tests the point below its bottom centre. Types 8, 9 and
                        // 10 explode on landing, and the explosion is friendly when r equals
                        // playerBullets.
                        if (!level.canMoveDown(m[0] + m[2] / 2, m[1]))
                        {
							if ((m[8] == 8 || m[8] == 9 ||  m[8] == 10 ))
                            spawnExplosion(m[0] + m[2] / 2, m[1], r.equals(playerBullets));
                            r.removeElement(m);
                        }
                    }
                    else if (m[5] < 0)
                    {
                        // A rising record tests its top centre. Only type 8 explodes on hitting a
                        // ceiling; the others are simply removed.
                        if (!level.canMoveUp(m[0] + m[2] / 2, m[1] - m[3]))
                        {
							if (m[8] == 8)
                            spawnExplosion(m[0] + m[2] / 2, m[1], r.equals(playerBullets));
                            r.removeElement(m);
                        }
                    }
                    else
                    {
                        // A horizontal record tests its leading edge at mid-height: the left edge
                        // when vx < 0, otherwise the right edge.
                        if (!level.canMoveAcross(m[0] + (m[4] < 0 ? 0 : m[2]), m[1] - m[3] / 2))
						{
							if (m[8] == 8)
                            spawnExplosion(m[0] + m[2] / 2, m[1], r.equals(playerBullets));
                            r.removeElement(m);
                        }
                    }
                }
                break;

                // Types 4 and 5 skip the map and camera tests. Their life ends at age 4 no matter
                // where they are.
                case 4:
                case 5:
                    if (m[7] >= 4)
                    {
                        r.removeElement(m);
                    }
                    break;
            }
        }
    }
    
    /**
     * Shakes the screen for 10 ticks and shows explosion effect 11. A friendly blast deals 2 to
     * every live enemy in a 36 by 50 box starting 18 left of x. A hostile one deals 2 to the
     * player if inside that box.
     */
    public void spawnExplosion(int x, int y, boolean friendly)
    {
        level.shakeTimer = 10;
        addEffect(x - 13, y + 18, 11, 0, 0);
        if (friendly)
        {
            if (enemies == null)
            {
                return;
            }
            for (int i = 0; i < enemies.length; ++i)
            {
                if (enemies[i].life > 0 && SpriteRenderer.rectsOverlap(enemies[i].posX, enemies[i].posY, enemies[i].width, enemies[i].height, x - 18, y, 36, 50))
                {
                    enemies[i].takeDamage(2);
                }
            }
        }
        else if (SpriteRenderer.rectsOverlap(player.posX, player.posY, player.width, player.height, x - 18, y, 36, 50))
        {
            player.takeDamage(2);
        }
    }
    /**
     * Reads a big-endian short row count, then four signed bytes per row, from /dat/. If an
     * IOException occurs partway, the table is returned with the rows read so far and the rest
     * left zero.
     */
    public byte[][] loadByteTable(String filename)
    {
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream("/dat/" + filename));
        byte[][] table = null;
        try
        {
			int size = is.readShort();
            table = new byte[size][4];
            
			for (int j = 0; j < table.length; ++j)
			{
			table[j][0] = is.readByte();
            table[j][1] = is.readByte();
            table[j][2] = is.readByte();
            table[j][3] = is.readByte();
				
			}
            is.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return table;
    }
    
    /**
     * The format is a signed byte row count, then for each row a byte n followed by n * 5 bytes. A
     * row with n = 3 holds 15 bytes.
     */
    public byte[][] loadPackedBytes(String filename)
    {
        InputStream stream = this.getClass().getResourceAsStream("/dat/" + filename);
        DataInputStream is = new DataInputStream(stream);
        byte[][] table = null;
        try
        {
            table = new byte[is.readByte()][];
            for (int j = 0; j < table.length; ++j)
            {
                table[j] = new byte[is.readByte() * 5];
                for (int k = 0; k < table[j].length; ++k)
                {
                    table[j][k] = is.readByte();
                }
            }
            is.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return table;
    }
    
    /**
     * The format is two big-endian shorts, rows and columns, followed by rows * columns shorts in
     * row order. Returns null if the resource is missing or any read fails.
     */
    public static short[][] loadShortTable(String filename)
    {
        // Static context has no this, so an empty string's class is used for the resource lookup.
        InputStream is = "".getClass().getResourceAsStream("/dat/" + filename);
        if (is == null)
        {
            return null;
        }
        DataInputStream dis = new DataInputStream(is);
        short[][] table = null;
        try
        {
            int s0 = dis.readShort();
            int s1 = dis.readShort();

            table = new short[s0][s1];
            for (int j = 0; j < s0; ++j)
            {
                for (int k = 0; k < s1; ++k)
                {
                    table[j][k] = dis.readShort();
                }
            }
            dis.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        return table;
    }

    /**
     * Draws num left to right in fixed cells w wide and 11 high. Digit d is read from x = d * w in
     * the image, so 42 with w 7 draws source 28 and then 14. num must not be negative, since the
     * loop stops as soon as num / 10 is not positive.
     */
    public static void drawNumber(byte image, int num, int x, int y, int w, int anchor, int priority)
    {
        int[] n = new int[10];
        int idx = 0;
        do
        {
            n[idx++] = num % 10;
        }
        while ((num = num / 10) > 0);
        for (int i = 0; i < idx; ++i)
            SpriteRenderer.addImageRegion(image, x + i * w, y, n[idx - 1 - i] * w, 0, w, 11, anchor, (byte) 0, priority);
    }

    /**
     * Splits num into digits, least significant first. The ten-slot buffer covers every
     * non-negative int, whose largest value has 10 digits.
     */
    public static void drawNumberAligned(byte image, int num, int x, int y, int pad, int align, int priority)
    {
        int l = 10;
        int[] n = new int[l];
        int idx = 0;
        do
        {
            n[idx++] = num % 10;
        }
        while ((num = num / 10) > 0);
        // The image is taken as a strip of ten equal digit cells, 0 to 9, so each cell is a tenth
        // of its width.
        int s = SpriteRenderer.getImage(image).getWidth() / l;
        int h = SpriteRenderer.getImage(image).getHeight();
        // Align 0 draws the most significant digit first and moves right by pad + s. Align 1 draws
        // the least significant digit first at x with anchor 40 and moves left. With 305 the order
        // is 5, 0, 3. Any other align draws nothing.
        switch (align)
        {
            case 0:
                for (int i = idx - 1; i >= 0; --i)
                {
                    SpriteRenderer.addImageRegion(image, x, y, n[i] * s, 0, s, h, 36, (byte) 0, priority);
                    x += pad + s;
                }
                break;
            case 1:
                for (int i = 0; i <= idx - 1; ++i)
                {
                    SpriteRenderer.addImageRegion(image, x, y, n[i] * s, 0, s, h, 40, (byte) 0, priority);
                    x -= pad + s;
                }
                break;
        }
    }
    
/**
 * Closes then deletes the "SHOT" store. Either step may fail, for example when nothing is open
 * yet; the errors are printed and ignored so saving can go on.
 */
private void deleteSaveStore()
    {
        try
        {
            saveStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            RecordStore.deleteRecordStore("SHOT");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void openSaveStore()
    {
        try
        {
            // The true flag creates the store if it does not exist.
            saveStore = RecordStore.openRecordStore("SHOT", true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Deleting and recreating the store makes the new record the first in a fresh store, which
     * MIDP numbers 1, the id loadGame reads. The record is five bytes: the level index as a byte,
     * then the score as a big-endian int.
     */
    public void saveGame()
    {
        deleteSaveStore();
        openSaveStore();
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);
            os.writeByte(levelIndex);
            os.writeInt(score);
            byte[] data = baos.toByteArray();
            baos.close();
            os.close();
            saveStore.addRecord(data, 0, data.length);
            saveStore.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    

    public boolean loadGame()
    {
        openSaveStore();
        try
        {
            // A missing store record or short data throws, and this method then returns false
            // without changing anything it had not yet read.
            ByteArrayInputStream bais = new ByteArrayInputStream(saveStore.getRecord(1));
            DataInputStream is = new DataInputStream(bais);
            this.levelIndex = is.readByte();
            score = is.readInt();
            bais.close();
            is.close();
            saveStore.closeRecordStore();
            return true;
        }
        catch (Exception ex)
        {
            // The store is closed on the failure path too; an error from that close is ignored.
            try
            {
                saveStore.closeRecordStore();
            }
            catch (Exception ex2)
            {
            }
            ex.printStackTrace();
        }
        return false;
    }
    
	/**
	 * Barrel rows are {x, y, state}; may be null or empty depending on the level.
	 */
	short[][] barrels;
	/**
	 * Mover rows are {x, y, kind, direction, origin x, range}; null on levels without movers.
	 */
	short[][] movers;

Player2 player;

public static final byte ITEM_SMALL = 0;
    public static final byte ITEM_LARGE = 1;
    public static final byte ITEM_SHIELD = 2;
    public static final byte ITEM_BOMB = 3;
    public static final byte ITEM_SHOT = 4;
    public static final byte ITEM_EXTRA = 5;
    /**
     * Item rows are {x, y, state, counter, pickup type, sprite index}; see loadItems and
     * updateItems.
     */
    short[][] items;

Enemy[] enemies;

int throwVelocityX;

    int throwVelocityY;

/**
 * Both bullet lists are static and shared by every GameWorld, and only handleEvent(0) clears them.
 */
static Vector playerBullets = new Vector();
    static Vector enemyBullets = new Vector();
    /**
     * Public and static, so other classes can add effects through addEffect without a GameWorld
     * reference.
     */
    public static Vector effects = new Vector();
    /**
     * Holds int[]{x, y, type} records added by items and removed by collectPickups.
     */
    Vector pickups = new Vector();

    /**
     * The current level number. It selects the tables in the load methods and is stored by
     * saveGame.
     */
    byte levelIndex = 0;
    RecordStore saveStore;

    /**
     * {x, y, w, h} frames in image 30, cycled by paintMovers for kind-2 movers.
     */
    byte[][] laneRects =
    {
        {0, 0, 100, 20},
        {0, 20, 100, 20},
        {0, 40, 100, 20}
    };
    /**
     * Set outside this class; each kind-2 mover moves only while it is true and clears it when it
     * reaches either end.
     */
    boolean moveRequested;
static Random random = new Random();
    
    /**
     * Points added by collectPickups, shown in the HUD and kept by saveGame.
     */
    int score = 0;

    byte mode = 0;

    byte spare;

    byte[][] hudRects =
    {
        {0, 0, 23, 16},
        {23, 0, 22, 16},
        {45, 0, 24, 21},
        {0, 16, 23, 17},
        {23, 16, 10, 5},
        {24, 22, 9, 9},
        {35, 17, 5, 10},};    

	public static final byte PLAT_CLOUD = 0;
    public static final byte PLAT_BRICK = 1;
    public static final byte PLAT_STONE = 2;
    public static final byte PLAT_PIPE = 3;
    public static final byte PLAT_GROUND = 4;
    public static final byte PLAT_BLOCK = 5;
    public static final byte PLAT_FLAG = 6;
    public static final byte TILE_COIN              = 0x09;
    public static final byte TILE_QUESTION          = 0x0a;
    public static final byte TILE_PIPE_TOP          = 0x0b;
    public static final byte TILE_PIPE_BODY         = 0x0c;
    public static final byte TILE_CASTLE            = 0x0d;

byte[][] spriteRectsA =
    {
        {0, 0, 13, 9},
        {0, 9, 17, 11},
        {0, 21, 13, 5},
        {17, 4, 9, 13},
        {26, 0, 11, 17},
        {38, 4, 5, 13},
    };
    /**
     * {x, y, w, h} regions in image 17 used by effect types 9 (rows 0 to 3) and 10 (rows 4 to 7).
     */
    byte[][] frameRects =
    {
        {0, 0, 10, 30},
        {10, 0, 12, 36},
        {22, 0, 14, 46},
        {37, 0, 18, 49},
        {55, 43, 29, 11},
        {55, 31, 35, 12},
        {55, 17, 45, 14},
        {55, 0, 49, 16}
    };
    
    /**
     * Regions of image 0 drawn by paintLabel, as {x, y, w, h}.
     */
    byte[][] digitRects =
    {
        {0, 0, 22, 21},
        {22, 0, 19, 18},
        {41, 0, 16, 16}
    };
    byte[][] bulletRects =
    {
        {0, 0, 22, 20},
        {0, 20, 69, 31},
        {0, 51, 54, 33},
        {69, 0, 62, 34},
        {69, 34, 51, 26},
        {55, 64, 45, 20}
    };
    byte[][] jitterTable =
    {
        {-11, -9, -10, -14},
        {18, 20, 11, 7},
        {5, 7, 11, 11},
        {9, 11, 11, 13},
        {3, 6, 5, 7},
        {3, 3, 2, 5}
    };
    byte[][] explosionRects =
        {
            {0, 0, 25, 25},
            {25, 6, 19, 19},
            {44, 10, 15, 15},};
    byte[][] bossRects =
    {
        {0, 0, 53, 54},
        {53, 0, 37, 36},
        {53, 36, 28, 28},
    };

    public static final byte ENEMY_GOOMBA           = 0x00;
    public static final byte ENEMY_KOOPA            = 0x01;
    public static final byte ENEMY_PIRANHA          = 0x02;
	public static final byte ENEMY_SHELL          = 3;
	public static final byte ENEMY_FLYER          = 4;
    public static final byte ENEMY_CANNON           = 5;
    public static final byte ENEMY_SPIKE            = 6;
    public static final byte ENEMY_HAMMER           = 7;
    public static final byte ENEMY_BOSS              = 8;
    public static final byte ENEMY_BULLET           = 9;
    public static final byte ENEMY_FIRE = 10;
	public static final byte ENEMY_ROCK          		= 11;
    public static final byte ENEMY_WIND          		= 12;
    public static final byte ENEMY_GHOST          		= 13;


	/**
	 * Bullet types 0 and 1 use these frames from image 38; their sizes match the boxes set in
	 * addSprite.
	 */
	public static byte[][] walkerFrames =
    {
        {0, 0, 18, 7},
        {18, 0, 7, 18},
    };
    public static byte[][] flyerFrames =
    {
        {0, 0, 30, 7},
        {30, 0, 7, 30},
    };
    /**
     * Eight frames in image 40: rows 0 to 3 for type 4 and rows 4 to 7 for type 5, matching the w
     * and h tables in updateSprites.
     */
    public static short[][] bigFrames =
    {
        {0, 0, 39, 31},
        {39, 0, 63, 47},
        {0, 47, 66, 43},
        {66, 54, 36, 28},
        {102, 63, 31, 39},
        {104, 0, 45, 63},
        {149, 36, 43, 66},
        {156, 0, 28, 36},
    };
    /**
     * Image 41 frames for types 6 and 7, two per type, chosen by age % 2.
     */
    public static short[][] trapFrames =
    {
        {4, 0, 57, 10},
        {0, 10, 61, 14},
        {61, 0, 10, 57},
        {71, 0, 14, 61},
    };
    /**
     * The eight image 3 frames cycled by types 8 and 9.
     */
    public static short[][] beamFrames =
    {
        {0, 0, 28, 22},
        {28, 0, 23, 15},
        {51, 0, 21, 26},
        {72, 0, 25, 25},
        {97, 0, 26, 22},
        {123, 0, 22, 14},
        {145, 0, 23, 25},
        {168, 0, 15, 25},
    };
    /**
     * Per-sprite placement for paintItems: column 0 is subtracted from x and column 3 is added to
     * y. The index is the item's sprite column.
     */
    public byte[][] mapRects =
    {
        {9, 9, 59, 0},
        {13, 14, 56, 0},
        {12, 10, 40, 0},
        {12, 9, 40, 0},
        {10, 10, 37, 0},
        {17, 9, 39, 0},
        {19, 9, 42, 0},
        {18, 10, 40, 0},
        {9, 15, 46, 0},
        {9, 15, 45, -3},
        {21, 24, 56, 0},
        {22, 24, 56, 0},
        {21, 25, 56, 0},
    };
    /**
     * {x, y, w, h} regions in image 21, chosen by the first byte of each drawSprite group.
     */
    short[][] spriteRects =
    {
        {0, 0, 18, 59},
        {18, 0, 27, 56},
        {45, 0, 24, 46},
        {69, 0, 24, 42},
        {93, 0, 22, 40},
        {105, 41, 21, 40},
        {84, 43, 20, 37},
        {58, 46, 26, 39},
        {100, 82, 28, 42},
        {38, 56, 20, 20},
        {0, 76, 45, 24},
        {0, 100, 46, 28},
        {52, 100, 46, 28},
    };
}
