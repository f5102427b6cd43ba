import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PickupTest {
    @Test
    public void freedHostageGivesPointsAndShotCrateGivesWeapon() throws Exception {
        Game.toMainMenu();
        Game.playLevel(0);
        // With no enemy left, the hostage can be freed.
        Game.get("clearEnemies -1");
        // level 0, item 2: a hostage at x 434 holding 100 points, freed by the knife with no enemy left
        Game.get("goto 410");
        // Holds fire until he takes up the knife, action 19, beside the hostage.
        PlayTest.pressUntil(Game.FIRE, 19);
        Game.waitUntil("item 2", true, 1, 2000);
        Game.waitFor("score", 100, 10000);
        // The points are credited directly; nothing is left lying as a pickup.
        assertEquals(0, Game.get("pickups"));

        // item 0: a crate hanging at x 494 holding the first weapon
        Game.get("goto 485");
        Game.waitFor("action", 5);
        Game.tap('3');
        // The '3' key hits the hanging crate, whose state turns 2.
        Game.waitFor("item 0", 2, 2000);
        Game.waitFor("weapon", 1, 10000);
        // The first weapon comes with 30 shots, and each shot spends one.
        assertEquals(30, Game.get("weaponShots"));
        Game.waitFor("action", 5);
        Game.tap(Game.FIRE);
        Game.waitUntil("weaponShots", false, 30, 1000);
    }
}
