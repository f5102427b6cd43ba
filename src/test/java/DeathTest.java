/*
 * Falling into the water opens the death panel, and Retry restarts the level with full life at the
 * start x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.Test;

public class DeathTest {
    @Before
    public void mainMenu() throws Exception {
        Game.toMainMenu();
    }

    @Test
    public void fallIntoTheWaterOpensThePanelAndRetryRestartsTheLevel() {
        Game.playLevel(4);
        // No enemy has index -1, so every enemy is cleared.
        Game.get("clearEnemies -1");
        Game.get("goto 1600");
        Game.waitFor("action", 3);
        Game.waitFor("state", 15);
        Game.waitFor("state", 8);
        assertEquals(0, Game.get("frame"));
        // The pixel at 88,167 changes when the selection moves off Retry and comes back when it
        // returns.
        int retry = Game.get("pixel 88 167");
        Game.tap(Game.RIGHT);
        assertNotEquals("the selected item is drawn", retry, Game.get("pixel 88 167"));
        Game.tap(Game.LEFT);
        Game.tap(Game.FIRE);
        Game.waitFor("state", 1);
        Game.waitFor("state", 7);
        assertEquals(4, Game.get("level"));
        assertEquals(20, Game.get("life"));
        assertEquals(14, Game.get("x"));
    }

    @Test
    public void lifeRunOutOnTheLastLevelOpensThePanelToo() {
        // On level 5, running out of life also opens the panel; '6' moves the selection like
        // RIGHT, and its item leads to the main menu.
        Game.playLevel(5);
        Game.get("setLife 1");
        Game.get("goto 400");
        Game.waitFor("life", 0);
        Game.waitFor("state", 15);
        Game.waitFor("state", 8);
        Game.tap('6');
        Game.tap(Game.FIRE);
        Game.waitFor("state", 2);
    }
}
