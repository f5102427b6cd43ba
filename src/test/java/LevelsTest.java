/*
 * Walks through every level exit and checks each next level's number, life, floor and scenery, and
 * rides the raft on level 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LevelsTest {
    /**
     * The x of each exit on levels 0 to 4.
     */
    static final int[] EXITS = {2828, 3517, 1276, 3560, 3550};

    @Before
    public void mainMenu() throws Exception {
        Game.toMainMenu();
    }

    @Test
    public void eachExitLoadsTheNextLevelWithThePlayerOnItsFloorAndItsScenery() {
        Game.playLevel(0);
        for (int level = 0; level < 5; level++) {
            assertTrue("scenery of level " + level, Game.get("scenery") > 0);
            // The player lands at y 351 on each level's floor before walking.
            Game.waitFor("y", 351);
            // Starting 40 pixels before the exit, holding RIGHT reaches it.
            Game.get("goto " + (EXITS[level] - 40));
            Game.press(Game.RIGHT);
            Game.waitFor("state", 15);
            Game.release(Game.RIGHT);
            Game.waitFor("state", 7);
            assertEquals(level + 1, Game.get("level"));
            assertEquals(20, Game.get("life"));
        }
        assertTrue("scenery of level 5", Game.get("scenery") > 0);
        Game.waitFor("y", 351);
        Game.waitFor("action", 5);
    }

    @Test
    public void raftCarriesThePlayerOverTheWater() {
        Game.playLevel(4);
        Game.get("clearEnemies -1");
        Game.get("goto 1230");
        Game.hold(Game.RIGHT, 600);
        // y 353 is the player's height standing on the raft.
        Game.waitFor("y", 353);
        Game.waitUntil("raftX", true, 1400, 20000);
        assertEquals("standing on the raft", 353, Game.get("y"));
        assertEquals(7, Game.get("state"));
        // Once the raft passes 1400, the player passes it within a second, so he is being carried.
        Game.waitUntil("x", true, 1400, 1000);
    }
}
