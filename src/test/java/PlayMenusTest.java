/*
 * Pausing, the in-game menu and its Help, Settings and Main menu items, and interruptions while
 * playing level 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.Test;

public class PlayMenusTest {
    @Before
    public void playing() throws Exception {
        Game.toMainMenu();
        Game.playLevel(0);
    }

    @Test
    public void rightSoftPausesAndResumes() {
        // Right soft pauses the game, and while it is paused, holding RIGHT does not move the
        // player.
        Game.tap(Game.SOFT_RIGHT);
        Game.waitFor("state", 9);
        int x = Game.get("x");
        Game.hold(Game.RIGHT, 500);
        assertEquals("nothing moves while paused", x, Game.get("x"));
        Game.tap(Game.SOFT_RIGHT);
        Game.waitFor("state", 7);
        Game.hold(Game.RIGHT, 500);
        assertNotEquals(x, Game.get("x"));
    }

    @Test
    public void inGameMenuOpensHelpAndSettingsAndResumes() {
        // Left soft opens the in-game menu, and RIGHT moves the selection from Resume to Help.
        Game.tap(Game.SOFT_LEFT);
        Game.waitFor("state", 3);
        int resume = Game.get("pixel 88 168");
        Game.tap(Game.RIGHT);
        assertNotEquals("the selected item is drawn", resume, Game.get("pixel 88 168"));
        Game.tap(Game.FIRE);
        Game.waitFor("state", 5);
        Game.tap(Game.FIRE);
        Game.waitFor("state", 3);
        // '6' moves right like RIGHT, and two moves land on Settings.
        Game.tap('6');
        Game.tap('6');
        Game.tap(Game.FIRE);
        Game.waitFor("state", 4);
        Game.tap(Game.SOFT_RIGHT);
        Game.waitFor("state", 3);
        assertEquals("back on Resume", 0, Game.get("frame"));
        Game.tap(Game.FIRE);
        Game.waitFor("state", 7);
    }

    @Test
    public void inGameMenuReturnsToMainMenu() {
        Game.tap(Game.SOFT_LEFT);
        Game.waitFor("state", 3);
        Game.tap(Game.LEFT);
        assertEquals("left from Resume wraps to Main menu", 3, Game.get("frame"));
        Game.tap(Game.FIRE);
        Game.waitFor("state", 2);
    }

    @Test
    public void interruptionPausesUntilRightSoft() {
        // Hiding the canvas pauses the game in state 20, where FIRE does nothing.
        Game.get("hide");
        Game.waitFor("state", 20);
        Game.tap(Game.FIRE);
        assertEquals(20, Game.get("state"));
        // hidden and shown again on the Pause screen, the state before it is kept
        Game.get("hide");
        Game.get("show");
        // Only right soft resumes play.
        Game.tap(Game.SOFT_RIGHT);
        Game.waitFor("state", 7);
    }
}
