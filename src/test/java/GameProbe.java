/*
 * Answers one space-separated query about the running game, or changes the game as asked, and
 * returns an int. It reads the canvas, world and player through static instances. Each query word
 * is checked in turn, and the first match returns.
 */
import java.util.function.ToIntFunction;

import javax.microedition.lcdui.Image;

/**
 * Test helper, loaded by the MIDlet class loader beside the game: answers a
 * query about the running game, or arranges it, and returns an int.
 */
public class GameProbe implements ToIntFunction<String> {

    public int applyAsInt(String query) {
        String[] word = query.split(" ");
        MenuCanvas canvas = MenuCanvas.instance;
        GameWorld game = canvas.game;
        Player2 player = game.player;
        // The second word is parsed as n, or n is 0 when there is none; a non-number throws, and
        // Game.get reports the throw as an assertion error.
        int n = word.length > 1 ? Integer.parseInt(word[1]) : 0;
        if ("state".equals(word[0])) return MenuCanvas.currentState;
        if ("frame".equals(word[0])) return MenuCanvas.stateFrame;
        if ("sound".equals(word[0])) return SoundManager.soundOn ? 1 : 0;
        if ("level".equals(word[0])) return game.levelIndex;
        if ("score".equals(word[0])) return game.score;
        if ("life".equals(word[0])) return player.life;
        if ("x".equals(word[0])) return player.posX;
        if ("y".equals(word[0])) return player.posY;
        if ("height".equals(word[0])) return player.height;
        if ("pose".equals(word[0])) return player.currentFrame;
        if ("action".equals(word[0])) return player.action;
        if ("grenades".equals(word[0])) return player.grenades;
        if ("weapon".equals(word[0])) return player.activeSlot;
        if ("weaponShots".equals(word[0])) return Player2.weaponShots[player.activeSlot];
        if ("playerShots".equals(word[0])) return GameWorld.playerBullets.size();
        if ("shake".equals(word[0])) return LevelMap.shakeTimer;
        if ("scenery".equals(word[0])) return game.level.objects == null ? 0 : game.level.objects.length;
        if ("raftX".equals(word[0])) return game.movers[0][0];
        if ("barrel".equals(word[0])) return game.barrels[n][2];
        if ("item".equals(word[0])) return game.items[n][2];
        if ("pickups".equals(word[0])) return game.pickups.size();
        if ("enemy".equals(word[0])) return game.enemies[n].life;
        if ("pixel".equals(word[0])) {
            // paints the current screen off-screen, as the MIDlet's thread does, and reads one pixel
            Image image = Image.createImage(MenuCanvas.SCREEN_WIDTH, MenuCanvas.SCREEN_HEIGHT);
            canvas.paint(image.getGraphics());
            int[] rgb = new int[1];
            // The pixel is read at x n and y taken from the third word; the mask drops the alpha
            // byte.
            image.getRGB(rgb, 0, 1, n, Integer.parseInt(word[2]), 1, 1);
            return rgb[0] & 0xFFFFFF;
        }
        // arrangements
        if ("goto".equals(word[0])) {
            player.posX = n;
            if (word.length > 2) player.posY = Integer.parseInt(word[2]);
            // The camera is snapped to the player's centre at once, so the view follows the jump
            // without scrolling over.
            game.level.snapToTarget(player.posX + player.width / 2, player.posY, player.facingLeft);
            return 0;
        }
        if ("startLevel".equals(word[0])) {
            // Setting levelIndex before the loading state makes loading build that level.
            game.levelIndex = (byte) n;
            MenuCanvas.changeState(MenuCanvas.STATE_LOADING);
            return 0;
        }
        // An assignment's value is returned, so the reply echoes the new value.
        if ("setLife".equals(word[0])) return player.life = (short) n;
        if ("setScore".equals(word[0])) return game.score = n;
        if ("clearEnemies".equals(word[0])) {
            // leaves only enemy n standing
            for (int i = 0; i < game.enemies.length; i++) {
                if (i != n) game.enemies[i].life = 0;
            }
            // Bullets already in flight are dropped too, so hits on the player come only from the
            // enemy left standing; n = -1 clears every enemy.
            GameWorld.enemyBullets.removeAllElements();
            return 0;
        }
        if ("findEnemy".equals(word[0])) {
            // the first enemy of type n
            for (int i = 0; i < game.enemies.length; i++) {
                if (game.enemies[i].type == n) return i;
            }
            // -1 means that no enemy of that type exists.
            return -1;
        }
        if ("enemyAt".equals(word[0])) {
            for (int i = 0; i < game.enemies.length; i++) {
                if (game.enemies[i].posX == n) return i;
            }
            return -1;
        }
        if ("menu".equals(word[0])) {
            // back to the main menu as the in-game menu's Main menu item goes there
            MenuCanvas.changeState(MenuCanvas.STATE_MAIN_MENU);
            // Images are freed and the map offset reset, as the in-game menu's exit would leave
            // them.
            SpriteRenderer.clearAllImages();
            LevelMap.setOffset(0, 0);
            return 0;
        }
        if ("hide".equals(word[0])) {
            // hide and show call the canvas's lifecycle hooks, as an incoming interruption would.
            canvas.hideNotify();
            return 0;
        }
        if ("show".equals(word[0])) {
            canvas.showNotify();
            return 0;
        }
        if ("pickup".equals(word[0])) {
            // a pickup of kind n dropped where the player stands
            game.addPickup(n, player.posX, player.posY);
            return 0;
        }
        if ("alive".equals(word[0])) return GameMIDlet.instance == null ? 0 : 1;
        if ("frames".equals(word[0])) return GameMIDlet.frameCount;
        // An unknown query throws, so a misspelled word fails the test.
        throw new IllegalArgumentException(query);
    }
}
