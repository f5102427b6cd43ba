import org.junit.Test;

public class ExitTest {
    @Test
    public void exitItemEndsTheMidlet() throws Exception {
        Game.toMainMenu();
        Game.tap(Game.LEFT);
        Game.tap(Game.FIRE);
        Game.waitFor("alive", 0);
    }
}
