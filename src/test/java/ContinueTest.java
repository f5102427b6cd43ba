/*
 * Continue with no save keeps level 0. After level 0 is finished with 700 points, a New game
 * resets the score to 0, and Continue then brings back level 1 and the 700 points.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    /**
     * RIGHT moves the selection from New game to Continue before FIRE picks it.
     */
    static void continueGame() throws Exception {
        Game.toMainMenu();
        Game.tap(Game.RIGHT);
        Game.tap(Game.FIRE);
        Game.waitFor("state", 1);
        Game.waitFor("state", 7);
    }

    @Test
    public void continueStartsAsIsWithoutSaveThenTheSavedLevelAndScore() throws Exception {
        continueGame();
        assertEquals("no save yet", 0, Game.get("level"));
        Game.get("setScore 700");
        // x 2790 is just before level 0's exit at 2828, so walking right finishes the level.
        Game.get("goto 2790");
        Game.press(Game.RIGHT);
        Game.waitFor("state", 15);
        Game.release(Game.RIGHT);
        Game.waitFor("level", 1);

        Game.toMainMenu();
        Game.tap(Game.FIRE);
        Game.waitFor("state", 7);
        assertEquals(0, Game.get("score"));
        continueGame();
        assertEquals(1, Game.get("level"));
        assertEquals(700, Game.get("score"));
    }
}
