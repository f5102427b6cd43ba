/*
 * From a fresh start, FIRE on the sound prompt turns the sound on and leads to the press-any-key
 * screen, where any key opens the main menu on New game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundPromptThenPressAnyKeyThenMainMenu() throws Exception {
        Game.start();
        Game.tap(Game.FIRE);
        Game.waitFor("state", 19);
        assertEquals("fire turns the sound on", 1, Game.get("sound"));
        Game.tap(Game.LEFT);
        Game.waitFor("state", 2);
        assertEquals("the menu opens on New game", 0, Game.get("frame"));
    }
}
