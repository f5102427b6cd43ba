/*
 * Boots the app: the constructor builds the single MenuCanvas, stores itself in a static for
 * exitApp and starts a thread that, about every frameDelayMs milliseconds, bumps frameCount and
 * asks the canvas to repaint, so each canvas paint acts as one game tick.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    MenuCanvas canvas;
    Thread gameThread;
    static short frameDelayMs = 100;
    static int frameCount;
    static GameMIDlet instance;

    public GameMIDlet() {
        this.canvas = new MenuCanvas();
        instance = this;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.gameThread = null;
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        GameMIDlet.instance = null;
    }

    /**
     * Exceptions are swallowed so a failed pass does not end the loop; clearing gameThread in
     * destroyApp ends it after the current pass.
     */
    public void run() {
        do {
            try {
                GameMIDlet.frameCount++;
                Thread.sleep(frameDelayMs);
                this.canvas.repaint();
            } catch (Exception ex) {
            }
        } while (this.gameThread != null);

    }

}
