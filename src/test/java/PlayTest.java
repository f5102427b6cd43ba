/*
 * Drives the player on level 0 with no enemies: walking, jumping, crouching, each attack key,
 * grenades, and falling with the third weapon.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    /** Holds the key until the player takes up the action. */
    static void pressUntil(int key, int action) {
        Game.press(key);
        // Fails if the action is not reached within 2 seconds.
        Game.waitFor("action", action, 2000);
        Game.release(key);
    }

    @Test
    public void walkJumpCrouchShootAndThrow() throws Exception {
        Game.toMainMenu();
        Game.playLevel(0);
        Game.get("clearEnemies -1");
        int x = Game.get("x");
        Game.hold(Game.RIGHT, 500);
        assertTrue("walks right", Game.get("x") > x);
        x = Game.get("x");
        // '4' walks left like LEFT.
        Game.hold('4', 300);
        assertTrue("walks left", Game.get("x") < x);

        Game.tap(Game.UP);
        // The jump takes y above 320, and he comes back down to the floor at 351 and stands idle
        // in action 5.
        Game.waitUntil("y", false, 320, 2000);
        Game.waitFor("y", 351);
        Game.waitFor("action", 5);

        // Crouching lowers height to 20, and UP stands him back up to 41.
        Game.tap(Game.DOWN);
        Game.waitFor("height", 20);
        Game.tap(Game.UP);
        Game.waitFor("height", 41);

        Game.tap(Game.FIRE);
        Game.waitUntil("playerShots", true, 0, 2000);
        Game.waitFor("action", 5);
        // '1' starts action 15, '2' action 1 and '8' action 18.
        pressUntil('1', 15);
        Game.waitFor("action", 5);
        pressUntil('2', 1);
        pressUntil('8', 18);
        Game.waitFor("action", 5);

        // '9' and '7' each use one grenade, and the pixel at 154,196 shows that the HUD count is
        // redrawn.
        Game.tap('9');
        assertEquals(9, Game.get("grenades"));
        int hud = Game.get("pixel 154 196");
        Game.waitFor("action", 5);
        Game.tap('7');
        assertEquals(8, Game.get("grenades"));
        assertTrue("the count on the HUD", hud != Game.get("pixel 154 196"));

        // with the third weapon in hand he falls in its frame
        Game.get("pickup 2");
        Game.waitFor("weapon", 3);
        // Placing him at y 300 puts him in the air, so he falls in action 9 using pose 65.
        Game.get("goto 300 300");
        Game.waitFor("action", 9);
        assertEquals(65, Game.get("pose"));
    }
}
