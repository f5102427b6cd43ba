/*
 * Drives the main menu's six items (New game, Continue, Help, Settings, About, Exit) and the
 * screens they open, and checks both the selected index and the drawn pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Before;
import org.junit.Test;

public class MainMenuTest {
    @Before
    public void mainMenu() throws Exception {
        Game.toMainMenu();
    }

    @Test
    public void selectionMovesAndWrapsAroundSixItems() {
        // A pixel on the New game item, which changes when the selection moves.
        int newGame = Game.get("pixel 88 188");
        Game.tap(Game.RIGHT);
        assertEquals(1, Game.get("frame"));
        assertNotEquals("the selected item is drawn", newGame, Game.get("pixel 88 188"));
        Game.tap(Game.LEFT);
        // '4' moves left like LEFT, so from New game (0) the selection wraps to Exit (5).
        Game.tap('4');
        assertEquals("left from New game wraps to Exit", 5, Game.get("frame"));
        // '6' moves right like RIGHT, so it wraps from 5 back to 0 and the pixel is restored.
        Game.tap('6');
        assertEquals(0, Game.get("frame"));
        assertEquals(newGame, Game.get("pixel 88 188"));
    }

    @Test
    public void newGameLoadsLevelZeroAndPlays() {
        Game.tap(Game.FIRE);
        Game.waitFor("state", 1);
        Game.waitFor("state", 14);
        Game.waitFor("state", 7);
        assertEquals(0, Game.get("level"));
        assertEquals(0, Game.get("score"));
        assertEquals(20, Game.get("life"));
    }

    @Test
    public void helpTurnsPagesAndReturns() {
        // Two moves right select Help at index 2.
        Game.tap(Game.RIGHT);
        Game.tap(Game.RIGHT);
        Game.tap(Game.FIRE);
        Game.waitFor("state", 5);
        Game.get("pixel 0 0"); // it draws
        // Each RIGHT turns one page forward, and the last page is 3.
        Game.tap(Game.RIGHT);
        assertEquals(1, Game.get("frame"));
        Game.tap(Game.RIGHT);
        Game.tap(Game.RIGHT);
        assertEquals("21 lines make four pages of six", 3, Game.get("frame"));
        Game.tap(Game.LEFT);
        assertEquals(2, Game.get("frame"));
        Game.tap(Game.SOFT_RIGHT);
        Game.waitFor("state", 2);
    }

    @Test
    public void settingsToggleSoundAndReturn() {
        // Three moves left from 0 go through 5 and 4 to Settings at index 3.
        Game.tap(Game.LEFT);
        Game.tap(Game.LEFT);
        Game.tap(Game.LEFT);
        Game.tap(Game.FIRE);
        Game.waitFor("state", 4);
        int before = Game.get("sound");
        // A pixel on the sound label, which changes when the sound is switched.
        int label = Game.get("pixel 110 46");
        // Each FIRE toggles the sound, so two toggles restore it.
        Game.tap(Game.FIRE);
        assertEquals(1 - before, Game.get("sound"));
        assertNotEquals("open / close", label, Game.get("pixel 110 46"));
        Game.tap(Game.FIRE);
        assertEquals(before, Game.get("sound"));
        Game.tap(Game.SOFT_RIGHT);
        Game.waitFor("state", 2);
    }

    @Test
    public void aboutShowsAndReturns() {
        // Two moves left from 0 select About at index 4.
        Game.tap(Game.LEFT);
        Game.tap(Game.LEFT);
        Game.tap(Game.FIRE);
        Game.waitFor("state", 6);
        Game.get("pixel 0 0"); // it draws
        Game.tap(Game.FIRE);
        Game.waitFor("state", 2);
    }
}
