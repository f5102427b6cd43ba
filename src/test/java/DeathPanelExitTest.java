/*
 * At x 1600 on level 4 the player falls into the water; on the death panel, LEFT then FIRE picks
 * the item that ends the MIDlet.
 */
import org.junit.Test;

public class DeathPanelExitTest {
    @Test
    public void deathPanelExitEndsTheMidlet() throws Exception {
        Game.toMainMenu();
        Game.playLevel(4);
        Game.get("goto 1600");
        Game.waitFor("state", 8);
        Game.tap(Game.LEFT);
        Game.tap(Game.FIRE);
        Game.waitFor("alive", 0);
    }
}
