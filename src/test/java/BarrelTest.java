/*
 * Shooting barrel 2 on level 4 with only its neighbouring enemy left should set the barrel's state
 * to 1 and shake the screen. The blast should kill that enemy and leave barrel 1 at state 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BarrelTest {
    @Test
    public void shotBarrelBlowsUpHurtsEnemiesNearAndShakesTheScreen() throws Exception {
        Game.toMainMenu();
        Game.playLevel(4);
        // level 4, barrel 2 at x 2688, y 336, beside an enemy at x 2724
        int enemy = Game.get("enemyAt 2724");
        Game.get("clearEnemies " + enemy);
        Game.get("goto 2695");
        Game.tap('1');
        Game.waitFor("barrel 2", 1, 2000);
        Game.waitUntil("shake", true, 0, 1000);
        assertEquals(0, Game.get("enemy " + enemy));
        assertEquals("the others stand", 0, Game.get("barrel 1"));
    }
}
