import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class EnemyTest {
    @Before
    public void mainMenu() throws Exception {
        Game.toMainMenu();
    }

    /** Leaves only the first enemy of the type on the level and puts the player at x. */
    static int faceOnly(int level, int type, int x) {
        Game.playLevel(level);
        int enemy = Game.get("findEnemy " + type);
        Game.get("clearEnemies " + enemy);
        Game.get("goto " + x);
        return enemy;
    }

    @Test
    public void shotsStrikesGrenadesLeapsAndBombsHurtThePlayer() {
        // {level, enemy type, player x}: bullets, strike, grenades, the fish's leap (from the raft), the boss
        int[][] cases = {{0, 0, 300}, {0, 1, 600}, {1, 5, 1200}, {4, 4, 1270}, {5, 7, 3300}};
        for (int[] c : cases) {
            faceOnly(c[0], c[1], c[2]);
            // Waits up to 20 seconds for life to drop below the full 20.
            Game.waitUntil("life", false, 20, 20000);
            // Returning to the main menu lets the next case load its level afresh.
            Game.get("menu");
        }
        // bullets from the water at the player riding the raft: he faces back, so that the camera keeps
        // the enemy that he has passed in play until it fires
        faceOnly(4, 3, 1100);
        Game.tap(Game.LEFT);
        Game.get("goto 1270");
        Game.waitUntil("life", false, 20, 20000);
    }

    @Test
    public void enemiesDieFromBulletsKnifeAndGrenades() {
        Game.playLevel(0);
        Game.get("goto 300");
        Game.press(Game.FIRE);
        Game.waitFor("enemy 0", 0);
        Game.release(Game.FIRE);
        // Holding fire keeps him in action 13 while shooting. Action 5 is where he settles after.
        assertEquals("shots", 13, Game.get("action"));
        Game.waitFor("action", 5);

        // one tap fires one shot (1 point) but stabs (2 points) when close: only the knife kills
        Game.get("goto 975");
        Game.tap(Game.FIRE);
        Game.waitFor("enemy 2", 0);
        Game.waitFor("action", 5);

        Game.get("goto 1710");
        Game.tap('7');
        // Killing that enemy took one grenade, leaving nine.
        Game.waitFor("enemy 4", 0);
        assertEquals(9, Game.get("grenades"));
    }

    @Test
    public void bossDeathCompletesTheGame() {
        int boss = faceOnly(5, 7, 3300);
        // Enough life that the boss's attacks cannot end a long fight first.
        Game.get("setLife 300");
        Game.press(Game.FIRE);
        Game.waitFor("enemy " + boss, 0, 30000);
        Game.release(Game.FIRE);
        Game.waitFor("state", 15);
        // State 15 leads to state 18 and then back to the main menu, with the player alive.
        Game.waitFor("state", 18);
        Game.waitFor("state", 2);
        assertTrue(Game.get("life") > 0);
    }
}
