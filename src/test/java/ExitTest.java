/*
 * Choosing Exit from the main menu ends the MIDlet and stops its thread.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitItemEndsTheMidlet() throws Exception {
        Game.toMainMenu();
        Game.tap(Game.LEFT);
        Game.tap(Game.FIRE);
        Game.waitFor("alive", 0);
        // After a 300 ms settle, a frame count that holds for 500 more ms shows that no frame was
        // painted.
        Game.sleep(300);
        int frames = Game.get("frames");
        Game.sleep(500);
        assertEquals("the game's thread has stopped", frames, Game.get("frames"));
    }
}
