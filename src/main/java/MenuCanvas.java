/*
 * Runs the menus and screen flow as a state machine keyed by currentState. Each repaint from the
 * game thread calls paint, which queues sprites, text and shapes into SpriteRenderer for the
 * current state and then sorts the queue by layer and draws it. keyPressed moves between states
 * through changeState, which resets stateFrame and remembers previousState so Settings, Help and
 * About can return to their caller. stateFrame is a frame counter in timed states and the cursor
 * or page index in menus. keyBits mirrors which mapped keys are held, and music uses track 0 for
 * menu states and track 1 for the others.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas {

    public static byte spareByte;
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;
    protected static final Font smallFont;
    protected static final Font mediumFont;
    protected static final Font largeFont;
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    public static final int KEY_RIGHT_ALIAS = -4;
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;
    protected static final byte STATE_FADE_RIGHT = -3;
    protected static final byte STATE_FADE_DOWN = -2;
    protected static final byte STATE_FADE_UP = -1;
    protected static final byte STATE_TITLE = 0;
    protected static final byte STATE_PRESS_ANY_KEY = 19;
    protected static final byte STATE_LOADING = 1;
    protected static final byte STATE_MAIN_MENU = 2;
    protected static final byte STATE_PAUSE_MENU = 3;
    protected static final byte STATE_SETTINGS = 4;
    protected static final byte STATE_HELP = 5;
    protected static final byte STATE_ABOUT = 6;
    protected static final byte STATE_PLAYING = 7;
    protected static final byte STATE_DEATH_PANEL = 8;
    protected static final byte STATE_PAUSED = 9;
    protected static final byte STATE_DIALOGUE = 10;
    protected static final byte STATE_CONFIRM = 11;
    protected static final byte STATE_OVERLAY = 13;
    protected static final byte STATE_TRANSITION_IN = 14;
    protected static final byte STATE_LEVEL_END = 15;
    protected static final byte STATE_PLAY_INTRO = 16;
    protected static final byte STATE_CREDITS = 17;
    protected static final byte STATE_ENDING = 18;
    protected static final byte STATE_RESUME = 20;
    /**
     * Read by paint and keyPressed; negative values are the splash fades, and showNotify and
     * hideNotify ignore any state at or below zero.
     */
    static byte currentState;
    static byte previousState;
    /**
     * Counts frames in the fade, loading, level-end, intro and ending screens, but holds the
     * highlighted option in the main, pause and death menus and the page number in Help.
     */
    static int stateFrame;
    static boolean running;
    GameWorld game;
    SoundManager soundManager;
    static MenuCanvas instance;
    static String[][] textTable;
    byte[][] tileData;
    static final byte ITEM_LIMIT = 8;
    static final byte MODE_OVERLAY = 2;
    static String currentText;
    static int scrollOffset;
    static int scrollTicks;
    static byte textRow;
    static byte textCol;
    static int menuIndex;
    boolean confirmPressed;
    private static final String[] ABOUT_LINES;
    static final String[] HELP_LINES;
    final int helpPageSize;
    private int pageCount;
    int menuSelection;
    int lastKey;
    boolean paused;
    byte stateBeforePause;
    /**
     * One bit per mapped key, set on press and cleared on release; keyCodeToBit gives the layout.
     */
    static int keyBits;

    public MenuCanvas() {
        this.soundManager = new SoundManager();
        this.tileData = new byte[][]{{0}};
        this.helpPageSize = 6;

        this.menuSelection = 0;
        this.paused = false;

        this.setFullScreenMode(true);
        instance = this;
        this.game = new GameWorld();
    }

    /**
     * Zeroing stateFrame makes every menu open on its first option and every timed screen start at
     * frame 0; callers that need another start value set stateFrame after this call.
     */
    public static void changeState(byte nextState) {
        stateFrame = 0;
        previousState = currentState;
        currentState = nextState;
    }

    /**
     * The cursor image is a vertical strip of 14-pixel rows, and stateFrame picks the row; for
     * example option 3 reads the region starting at y = 3 * 14 = 42. The six entries match the six
     * options handled in keyPressed.
     */
    private void drawMainMenu(int left, int top, int layer) {
        byte glyphHeight = 14;
        SpriteRenderer.addImageSprite(32, left, top, 16 | 4, (byte) 0, layer);
        int centerX = left + SCREEN_WIDTH / 2;
        int labelY = top + SCREEN_HEIGHT - 42;
        byte[] cursorAnim = new byte[]{0, 1, 2, 3, 4, 5};
        SpriteRenderer.addImageSprite(20, centerX, labelY, 16 | 1, (byte) 0, layer);
        SpriteRenderer.addImageRegion(26, centerX, labelY + 15, 0, cursorAnim[stateFrame] * glyphHeight, 85, glyphHeight, 16 | 1, (byte) 0, layer);
    }

    /**
     * Pause options 1 and 2 use rows 2 and 3, the same rows the main menu shows for its Help and
     * Settings entries, which lead to the same states.
     */
    private void drawPausePanel(int left, int top, int layer) {
        byte glyphHeight = 14;
        this.drawPanelFrame(left, top, layer);
        int centerX = left + SCREEN_WIDTH / 2;
        int labelY = top + SCREEN_HEIGHT - 62;
        byte[] cursorAnim = new byte[]{6, 2, 3, 7};
        SpriteRenderer.addImageSprite(20, centerX, labelY, 16 | 1, (byte) 0, layer);
        SpriteRenderer.addImageRegion(26, centerX, labelY + 15, 0, cursorAnim[stateFrame] * glyphHeight, 85, glyphHeight, 16 | 1, (byte) 0, layer);
    }

    /**
     * Fills the whole screen, then draws 42-pixel bands with thin stripes at the top and bottom.
     * The anchor values are the Graphics constants TOP|LEFT (20) and BOTTOM|LEFT (36), so the
     * lower shapes are placed by their bottom edge.
     */
    public void drawPanelFrame(int left, int top, int layer) {
        byte topAnchor = 20;
        byte bottomAnchor = 36;
        SpriteRenderer.addFilledShape((byte) 1, left, top, SCREEN_WIDTH, SCREEN_HEIGHT, true, topAnchor, 5596757, layer);
        SpriteRenderer.addFilledShape((byte) 1, left, top, SCREEN_WIDTH, 42, true, topAnchor, 2245666, layer);
        SpriteRenderer.addFilledShape((byte) 1, left, top + 42 + 5, SCREEN_WIDTH, 4, true, topAnchor, 2245666, layer);
        SpriteRenderer.addFilledShape((byte) 1, left, top + 34, SCREEN_WIDTH, 1, true, topAnchor, 5596757, layer);
        SpriteRenderer.addFilledShape((byte) 1, left, top + SCREEN_HEIGHT, SCREEN_WIDTH, 42, true, bottomAnchor, 2245666, layer);
        SpriteRenderer.addFilledShape((byte) 1, left, top + 208 - 42 - 5, SCREEN_WIDTH, 4, true, bottomAnchor, 2245666, layer);
        SpriteRenderer.addFilledShape((byte) 1, left, top + 208 - 34, SCREEN_WIDTH, 1, true, bottomAnchor, 5596757, layer);
    }

    /**
     * Drawn at the camera position because the menu states translate the Graphics by minus the
     * camera; layer 0 keeps it behind the rest of the queue.
     */
    public void drawBackdrop(int color) {
        SpriteRenderer.addFilledShape((byte) 1, LevelMap.cameraX, LevelMap.cameraY, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, color, 0);
    }

    /**
     * Runs for 25 drawn frames and then returns to the main menu. The y position is 5 pixels per
     * frame, for example 50 at frame 10, and stops at 104, half the screen height, from frame 21
     * on.
     */
    private void drawGameCompleted() {
        if (++stateFrame > 25) {
            SpriteRenderer.clearAllImages();
            changeState(STATE_MAIN_MENU);
        } else {
            // the text slides down until it reaches the middle of the screen
            SpriteRenderer.addText((byte) 4,
                    "Game Completed.",
                    SCREEN_WIDTH / 2,
                    Math.min(stateFrame * 5, 104),
                    16 | 1,
                    0x123456,
                    0);
        }
    }

    /**
     * Shows one splash image centred on a backdrop, white except for the upward fade, which uses
     * black. stateFrame is incremented first, so frames 1 to 14 are drawn.
     */
    private void drawFadeTransition(Graphics g, int transitionType) {
        int imageId = 0;
        int backgroundColor = 0xFFFFFF;

        switch (transitionType) {
        case STATE_FADE_RIGHT:
            imageId = 29;
            break;
        case STATE_FADE_DOWN:
            imageId = 43;
            break;
        case STATE_FADE_UP:
            imageId = 5;
            backgroundColor = 0x000000;
            break;
        default:
            break;
        }

        stateFrame++;
        if (stateFrame < 15) {
            this.drawBackdrop(backgroundColor);
            SpriteRenderer.addImageSprite(imageId, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 3, (byte)0, 0);
        } else {
            // After 14 frames a key press is simulated, so keyPressed advances the sequence as a
            // real key would: right fade to down fade to the press-any-key screen, and up fade
            // straight to it. A real key press skips ahead earlier.
            this.keyPressed(KEY_0);
        }
    }

    public void drawPressAnyKey(int left, int top) {
        SpriteRenderer.addImageSprite(32, left, top, 20, (byte) 0, 0);

        // blinking prompt
        if (GameMIDlet.frameCount % 4 / 2 == 0) {
            String label = "Press any key.";
            SpriteRenderer.addText((byte) 4, label, left + SCREEN_WIDTH / 2, top + SCREEN_HEIGHT - 40, 16 | 1, 0xFFFFFF, 1);
        }
    }

    /**
     * Anchors 32|4 and 32|8 are BOTTOM|LEFT and BOTTOM|RIGHT, so the labels sit 3 pixels above the
     * bottom edge in the two lower corners.
     */
    private void drawFooterButtons(String leftLabel, String rightLabel, int panelLeft, int panelTop, int layer) {
        SpriteRenderer.addText((byte) 4, leftLabel, panelLeft + 2, panelTop + SCREEN_HEIGHT - 3, 32 | 4, 0xFFFFFF, layer);
        SpriteRenderer.addText((byte) 4, rightLabel, panelLeft + SCREEN_WIDTH - 2, panelTop + SCREEN_HEIGHT - 3, 32 | 8, 0xFFFFFF, layer);
    }

    /**
     * Each call draws only what the current state queues during this call, because flushDrawQueue
     * empties the queue at the end. Menu states translate by minus the camera and pass the camera
     * position as the panel origin.
     */
    protected void paint(Graphics g) {
        g.setFont(smallFont);

        switch (currentState) {
        case STATE_FADE_RIGHT:
        case STATE_FADE_DOWN:
        case STATE_FADE_UP:
            this.drawFadeTransition(g, currentState);
            break;
        case STATE_TITLE:
            this.drawSoundPrompt();
            break;
        case STATE_LOADING:
            this.drawLoading(g);
            break;
        case STATE_MAIN_MENU:
            g.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            this.drawMainMenu(LevelMap.cameraX, LevelMap.cameraY, 0);
            break;
        case STATE_PAUSE_MENU:
            g.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            this.drawPausePanel(LevelMap.cameraX, LevelMap.cameraY, 2000);
            break;
        case STATE_SETTINGS:
            g.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            this.drawSettingsScreen(g, LevelMap.cameraX, LevelMap.cameraY);
            break;
        case STATE_HELP:
            g.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            this.drawHelpScreen(g, LevelMap.cameraX, LevelMap.cameraY);
            break;
        case STATE_ABOUT:
            g.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            this.drawAboutScreen(g, LevelMap.cameraX, LevelMap.cameraY);
            break;
        case STATE_PLAYING:
            // The world advances only here, once per repaint, so every other state freezes
            // gameplay.
            this.game.update();
            this.game.paint(g, true);
            if (this.paused) {
                // Assigned directly instead of through changeState, so stateFrame and
                // previousState are left as they were.
                currentState = STATE_PAUSED;
            }
            break;
        case STATE_DEATH_PANEL:
            g.translate(-LevelMap.cameraX, -LevelMap.cameraY);
            this.drawDeathPanel(LevelMap.cameraX, LevelMap.cameraY, 2000);
            break;
        case STATE_PAUSED:
        // The pause label uses layer 100 to draw above the world layers queued in the same frame.
        case STATE_RESUME:
            SpriteRenderer.addText((byte) 4, "Pause", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 16 | 1, 0xFF0000, 100);
            this.paused = false;
            break;
        case STATE_DIALOGUE:
            this.game.paint(g, true);
            break;
        case STATE_TRANSITION_IN:
            this.game.paint(g, false);
            this.drawIntroFade(g);
            break;
        case STATE_LEVEL_END:
            this.drawLevelEnd(g);
            break;
        case STATE_PLAY_INTRO:
            this.drawWalkIn(g);
            break;
        case STATE_ENDING:
            this.drawBackdrop(0x000000);
            this.drawGameCompleted();
            break;
        case STATE_PRESS_ANY_KEY:
            this.drawPressAnyKey(LevelMap.cameraX, LevelMap.cameraY);
            break;
        default:
            break;
        }

        this.flushDrawQueue(g);
    }

    /**
     * For levels 0 to 4 the player is kept airborne in state 11 and moved by its own update until
     * posX passes 25. Play then starts, except that level 4 calls startLevel(7) instead of
     * changing state here. The camera x offset is held at 0 during the walk-in.
     */
    private void drawWalkIn(Graphics g) {
        switch (this.game.levelIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                this.game.player.grounded = false;
                if (this.game.player.state != 11) {
                    this.game.player.setState((byte)11);
                }
                if (this.game.player.posX > 25) {
                    if (this.game.levelIndex == 4) {
                        this.game.startLevel(7);
                    } else {
                        changeState(STATE_PLAYING);
                    }

                    Player2.paused = false;
                    this.game.player.setState((byte) 5);
                }
                break;
            default:
                break;
        }

        this.game.player.update();
        this.game.level.setOffset(0, LevelMap.cameraY);
        this.game.paint(g, true);
    }

    /**
     * Three options, each a 13-pixel row of a 58-pixel-wide region, chosen by stateFrame: 0
     * retries, 1 goes to the main menu and 2 exits, as handled in keyPressed.
     */
    private void drawDeathPanel(int left, int top, int layer) {
        byte glyphHeight = 13;
        this.drawPanelFrame(left, top, layer);
        int centerX = left + SCREEN_WIDTH / 2;
        int labelY = top + SCREEN_HEIGHT - 62;
        byte[] cursorAnim = new byte[]{9, 10, 11};
        SpriteRenderer.addImageSprite(20, centerX, labelY, 16 | 1, (byte) 0, layer);
        SpriteRenderer.addImageRegion(26, centerX, labelY + 15, 0, cursorAnim[stateFrame] * glyphHeight, 58, glyphHeight, 16 | 1, (byte) 0, layer);
    }

    /**
     * Loading is spread over frames: handleEvent 0, 1 and 2 run at frames 4, 8 and 12, and at
     * frame 17 the level fade-in starts with the game track. The return skips drawing on that
     * frame.
     */
    private void drawLoading(Graphics g) {
        byte imageId = 25;
        byte frameWidth = 6;
        byte frameHeight = 5;
        byte layer = 20;

        // loading steps are spread over several frames
        switch (stateFrame) {
            case 4:
                this.game.handleEvent((byte) 0);
                break;
            case 8:
                this.game.handleEvent((byte) 1);
                break;
            case 12:
                this.game.handleEvent((byte) 2);
                break;
            case 17:
                changeState(STATE_TRANSITION_IN);
                SoundManager.play(1);
                return;
            default:
                break;
        }
        g.translate(-LevelMap.cameraX, -LevelMap.cameraY);
        this.drawPanelFrame(LevelMap.cameraX, LevelMap.cameraY, 0);
        // The bar is a 102 by 11 white outline with a 99 by 8 black inside; the progress region
        // grows 6 pixels per frame, so at frame 16 it is 96 pixels wide and still fits inside.
        int barX = LevelMap.cameraX + SCREEN_WIDTH / 2 - 51;
        int barY = LevelMap.cameraY + SCREEN_HEIGHT / 2;
        SpriteRenderer.addFilledShape((byte) 1, barX, barY, 102, 11, true, layer, 0xFFFFFF, 0);
        SpriteRenderer.addFilledShape((byte) 1, barX + 1, barY + 1, 99, 8, false, layer, 0, 0);
        SpriteRenderer.addImageRegion(imageId, barX + 3, barY + 3,
                0, 0, stateFrame * frameWidth, frameHeight, layer, (byte) 0, 0);
        stateFrame++;
    }

    /**
     * Both indices must be valid for textTable; the scroll counters restart for each new text.
     */
    static void loadText() {
        currentText = textTable[textRow][textCol];
        scrollOffset = 0;
        scrollTicks = 0;
    }

    public void returnToGame() {
        changeState(STATE_PLAYING);
    }

    /**
     * For frames 0 to 9, four quarter arcs at 0, 90, 180 and 270 degrees are drawn on the top
     * layer 9999, their growth going up 10 per frame from 0 to 90. On frame 10 the outcome is
     * chosen.
     */
    private void drawLevelEnd(Graphics g) {
        this.game.level.setOffset(0, 0);
        if (stateFrame < 10) {
            // four quarter arcs grow until they cover the screen
            for (int i = 0; i < 4; ++i) {
                int rotation = 90 * i;
                int rGrowth = stateFrame * 10;

                SpriteRenderer.addShape(
                        (byte)2,
                        this.game.level.cameraX - 200 + SCREEN_WIDTH / 2, this.game.level.cameraY - 200 + SCREEN_HEIGHT / 2,
                        400, 400,
                        rotation, rGrowth,
                        true, 20, 0, 9999);
            }
        } else {
            // Tested first, so finishing level 5 alive leads to the ending rather than to another
            // level.
            if (this.game.levelIndex == 5 && this.game.player.life > 0) {
                changeState(STATE_ENDING);
            } else if (this.game.player.life <= 0) {
                changeState(STATE_DEATH_PANEL);
                // changeState has zeroed stateFrame, and the increment at the end of this method
                // would make it 1; starting from -1 leaves the death menu cursor on its first
                // option.
                stateFrame = -1;
            } else {
                // Advances to the next level and saves, for example level 2 becomes 3, and the -1
                // below makes loading start at frame 0.
                this.game.levelIndex = (byte)((this.game.levelIndex + 1) % 6);
                this.game.saveGame();

                changeState(STATE_LOADING);
                stateFrame = -1;
            }
        }
        stateFrame++;
    }

    /**
     * The reverse of the level-end arcs: growth shrinks from (10 - 0) * 9 = 90 at frame 0 to 9 at
     * frame 9, and frame 10 hands control to play.
     */
    private void drawIntroFade(Graphics g) {
        if (stateFrame < 10) {
            // four quarter arcs shrink to reveal the level
            for (int i = 0; i < 4; ++i) {
                final int rotation = 90 * i;
                final int rGrowth = (10 - stateFrame) * 9;

                SpriteRenderer.addShape(
                        (byte)2,
                        this.game.level.cameraX - 200 + SCREEN_WIDTH / 2,
                        this.game.level.cameraY - 200 + SCREEN_HEIGHT / 2,
                        400, 400,
                        rotation, rGrowth,
                        true, 20,
                        0, 9999);
            }
        } else {
            changeState(STATE_PLAYING);
        }
        stateFrame++;
    }

    /**
     * Lines are centred and spaced 20 pixels apart, starting at y 45 below the title.
     */
    private void drawAboutScreen(Graphics g, int left, int top) {
        final String fillerText = "";

        this.drawPanelFrame(left, top, 1);
        SpriteRenderer.addText((byte) 4, "About", left + SCREEN_WIDTH / 2, top + 20, 16 | 1, 0xFFFFFF, 1);
        for (int i = 0; i < ABOUT_LINES.length; i++) {
            SpriteRenderer.addText((byte) 4, ABOUT_LINES[i], left + SCREEN_WIDTH / 2, top + 45 + i * 20, 16 | 1, 0xFFFFFF, 1);
        }

        this.drawFooterButtons(fillerText, "Return", left, top, 3000);
    }

    private void drawHelpScreen(Graphics g, int left, int top) {
        final String fillerText = "";
        final int ITEM_COUNT = 6;
        final int layer = 3000;

        this.drawPanelFrame(left, top, layer);
        // Rounds up to whole pages of six, for example 21 lines give (21 - 1) / 6 + 1 = 4 pages.
        this.pageCount = (HELP_LINES.length - 1) / ITEM_COUNT + 1;

        // Wraps an out-of-range page back into range, so -1 becomes the last page and pageCount
        // becomes the first.
        if ((stateFrame >= this.pageCount) || (stateFrame < 0)) {
            stateFrame = (stateFrame + this.pageCount) % this.pageCount;
        }

        // Page 3 of the 21 help lines starts at index 18 and shows three lines, because the loop
        // also stops at the end of the array.
        int startIndex = stateFrame * ITEM_COUNT;
        SpriteRenderer.addText((byte) 4, "Help", left + SCREEN_WIDTH / 2 + 1, top + 30, 16 | 1, 0xFFFFFF, layer);

        for (int row = 0; row < ITEM_COUNT && (startIndex + row) < HELP_LINES.length; ++row) {
            SpriteRenderer.addText((byte) 4, HELP_LINES[startIndex + row], left + SCREEN_WIDTH / 2, top + 55 + row * 20, 16 | 1, 0xFFFFFF, layer);
        }

        // The arrows only appear when there is a page in that direction.
        if (stateFrame != 0) {
            SpriteRenderer.addText((byte) 4, "<<", left + SCREEN_WIDTH / 2 - 1, top + 208 - 5, 32 | 8, 0xFFFFFF, layer);
        }

        if (stateFrame != this.pageCount - 1) {
            SpriteRenderer.addText((byte) 4, ">>", left + SCREEN_WIDTH / 2 + 1, top + 208 - 5, 32 | 4, 0xFFFFFF, layer);
        }

        this.drawFooterButtons(fillerText, "Return", left, top, layer);
    }

    /**
     * The label is anchored RIGHT|TOP at x 78 and the value LEFT|TOP at x 98, leaving a gap
     * between them; the value shows the current soundOn flag.
     */
    public void drawSettingsScreen(Graphics g, int left, int top) {
        final int layer = 3000;

        this.drawPanelFrame(left, top, layer);
        SpriteRenderer.addText((byte) 4, "Settings", 89 + left, 10 + top, 16 | 1, 0xFFFFFF, layer);
        SpriteRenderer.addText((byte) 4, "Sound", 78 + left, 40 + top, 8 | 16, 0xFFFFFF, layer);
        SpriteRenderer.addText((byte) 4, SoundManager.soundOn ? "open" : "close", 98 + left, 40 + top, 4 | 16, 0xFF0000, layer);
        this.drawFooterButtons("", "Return", left, top, layer);
    }

    /**
     * Menu-type states get track 0 and every other state gets track 1; SoundManager.play does
     * nothing while sound is off.
     */
    public void restoreMusicForState() {
        switch (currentState) {
        case STATE_LOADING:
        case STATE_MAIN_MENU:
        case STATE_SETTINGS:
        case STATE_HELP:
        case STATE_ABOUT:
        case STATE_PRESS_ANY_KEY:
            SoundManager.play(0);
            break;
        default:
            SoundManager.play(1);
            break;
        }
    }

    /**
     * Records the key and its held bit before dispatching, then acts on the current state. Menu
     * cursors live in stateFrame.
     */
    public void keyPressed(int keyCode) {
        this.lastKey = keyCode;
        pressKeyBit(this.lastKey);
        switch (currentState) {
        case STATE_FADE_RIGHT:
            // Frees the splash image before the next screen, which uses a different image.
            SpriteRenderer.clearImageSlot(29);
            changeState(STATE_FADE_DOWN);
            break;
        case STATE_FADE_DOWN:
            SpriteRenderer.clearImageSlot(43);
            changeState(STATE_PRESS_ANY_KEY);
            SoundManager.play(0);
            break;
        case STATE_FADE_UP:
            SpriteRenderer.clearImageSlot(5);
            changeState(STATE_PRESS_ANY_KEY);
            break;
        // The sound prompt: soft left, fire or 5 turns sound on and starts the menu track, soft
        // right turns it off. Any other key is ignored, so the prompt stays.
        case STATE_TITLE:
            switch (this.lastKey) {
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_5:
                SoundManager.soundOn = true;
                changeState(STATE_PRESS_ANY_KEY);
                SoundManager.play(0);
                break;
            case KEY_SOFT_RIGHT:
                SoundManager.soundOn = false;
                changeState(STATE_PRESS_ANY_KEY);
                break;
            }
            break;
        case STATE_MAIN_MENU:
            switch (keyCode) {
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_5:
                // Six options: 0 new game from level 0 with score and mode reset, 1 continue from
                // the saved game, 2 Help, 3 Settings, 4 About and 5 exit. Both options that start
                // a game clear all images and go through loading.
                if (this.stateFrame == 0) {
                    SpriteRenderer.clearAllImages();
                    this.game.levelIndex = (byte)0;
                    this.game.score = 0;
                    this.game.mode = 0;
                    changeState(STATE_LOADING);
                } else if (this.stateFrame == 1) {
                    SpriteRenderer.clearAllImages();
                    this.game.mode = 0;
                    this.game.loadGame();
                    changeState(STATE_LOADING);
                } else if (this.stateFrame == 2) {
                    changeState(STATE_HELP);
                } else if (this.stateFrame == 3) {
                    changeState(STATE_SETTINGS);
                } else if (this.stateFrame == 4) {
                    changeState(STATE_ABOUT);
                } else if (this.stateFrame == 5) {
                    GameMIDlet.exitApp();
                }
                break;
            // Moves right with wraparound, so option 5 goes back to 0; left from 0 goes to 5.
            case KEY_RIGHT:
            case KEY_6:
                if (this.stateFrame < 5) {
                    this.stateFrame++;
                } else {
                    this.stateFrame = 0;
                }
                break;
            case KEY_LEFT:
            case KEY_4:
                if (this.stateFrame > 0) {
                    this.stateFrame--;
                } else {
                    this.stateFrame = 5;
                }
                break;
            default:
                break;
            }
            break;
        case STATE_PAUSE_MENU:
            switch (keyCode) {
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_5:
                // Four options: 0 resume, 1 Help, 2 Settings and 3 main menu; the cursor wraps
                // between 0 and 3.
                if (this.stateFrame == 0) {
                    changeState(STATE_PLAYING);
                } else if (this.stateFrame == 1) {
                    changeState(STATE_HELP);
                } else if (this.stateFrame == 2) {
                    changeState(STATE_SETTINGS);
                } else if (this.stateFrame == 3) {
                    // Leaving the game clears images, resets the level offset and restarts the
                    // menu track.
                    changeState(STATE_MAIN_MENU);
                    SpriteRenderer.clearAllImages();
                    this.game.level.setOffset(0, 0);
                    SoundManager.play(0);
                }
                break;
            case KEY_RIGHT:
            case KEY_6:
                if (this.stateFrame < 3) {
                    this.stateFrame++;
                } else {
                    this.stateFrame = 0;
                }
                break;
            case KEY_LEFT:
            case KEY_4:
                if (this.stateFrame > 0) {
                    this.stateFrame--;
                } else {
                    this.stateFrame = 3;
                }
                break;
            default:
                break;
            }
            break;
        case STATE_SETTINGS:
            switch (this.lastKey) {
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_5:
                // Turning sound on restarts the track for the screen that opened Settings: the
                // menu track when that was the main menu, otherwise the game track.
                SoundManager.soundOn = !SoundManager.soundOn;
                if (SoundManager.soundOn) {
                    if (previousState == STATE_MAIN_MENU) {
                        SoundManager.play(0);
                    } else {
                        SoundManager.play(1);
                    }
                } else {
                    SoundManager.stopAll();
                }
                break;
            case KEY_SOFT_RIGHT:
                // Going back uses changeState, so previousState becomes Settings afterwards.
                changeState(previousState);
                break;
            }
            break;
        case STATE_HELP:
            switch (keyCode) {
            // Leaving Help resets the page and returns to the caller; left and right stop at the
            // first and last page instead of wrapping.
            case KEY_SOFT_RIGHT:
            case KEY_FIRE:
                this.stateFrame = 0;
                changeState(previousState);
                break;
            case KEY_LEFT:
                if (this.stateFrame > 0) {
                    this.stateFrame--;
                }
                break;
            case KEY_RIGHT:
                if (this.stateFrame < this.pageCount - 1) {
                    this.stateFrame++;
                }
                break;
            default:
                break;
            }
            break;
        case STATE_ABOUT:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
            case KEY_FIRE:
                changeState(previousState);
                break;
            default:
                break;
            }
            break;
        case STATE_PLAYING:
            // The game sees every key first, including the soft keys, before the soft keys switch
            // state here.
            this.game.keyPressed(keyCode);
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
                // Soft right pauses and silences music; soft left marks fire as held on the player
                // and opens the pause menu.
                changeState(STATE_PAUSED);
                SoundManager.stopAll();
                break;
            case KEY_SOFT_LEFT:
                this.game.player.fireHeld = true;
                changeState(STATE_PAUSE_MENU);
                break;
            default:
                break;
            }
            break;
        case STATE_DEATH_PANEL:
            switch (keyCode) {
            case KEY_LEFT:
            case KEY_4: {
                // Three options wrap both ways: left from 0 gives 2, right from 2 gives 0.
                this.stateFrame = ((this.stateFrame - 1 <= -1) ? 2 : (this.stateFrame - 1));
                break;
            }
            case KEY_RIGHT:
            case KEY_6: {
                this.stateFrame = ((this.stateFrame + 1 >= 3) ? 0 : (this.stateFrame + 1));
                break;
            }
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_5: {
                if (this.stateFrame == 0) {
                    // Retrying reloads the current levelIndex, since it was not advanced when the
                    // player died.
                    changeState(STATE_LOADING);
                } else if (this.stateFrame == 1) {
                    changeState(STATE_MAIN_MENU);
                    SoundManager.play(0);
                } else if (this.stateFrame == 2) {
                    GameMIDlet.exitApp();
                }
                break;
            }
            default:
                break;
            }
            break;
        // Only soft right leaves the pause; the state is changed first so restoreMusicForState
        // picks the game track.
        case STATE_PAUSED: {
            switch (keyCode) {
            case KEY_SOFT_RIGHT: {
                changeState(STATE_PLAYING);
                this.restoreMusicForState();
                return;
            }
            default:
                return;
            }
        }
        case STATE_RESUME: {
            switch (keyCode) {
            case KEY_SOFT_RIGHT: {
                // Restores the saved state directly instead of through changeState, so stateFrame
                // keeps the menu cursor or frame count it had before the interruption.
                this.currentState = this.stateBeforePause;
                this.paused = false;
                this.restoreMusicForState();
                return;
            }
            default:
                return;
            }
        }
        // Fire or 5 sets confirmPressed for the dialogue to read; every other key is ignored.
        case STATE_DIALOGUE: {
            switch (keyCode) {
            case KEY_5:
            case KEY_FIRE:
                switch (this.lastKey) {
                case KEY_FIRE:
                case KEY_5:
                    this.confirmPressed = true;
                    return;
                }
                break;
            default:
                return;
            }
            break;
        }
        case STATE_PRESS_ANY_KEY:
            // Any key from the press-any-key screen opens the main menu.
            changeState(STATE_MAIN_MENU);
            break;
        case STATE_ENDING:
        default:
            break;
        }
    }

    /**
     * The bit is cleared in every state, but only the playing state forwards the release to the
     * game.
     */
    public void keyReleased(int keyCode) {
        releaseKeyBit(keyCode);
        if (currentState == STATE_PLAYING) {
            this.game.keyReleased(keyCode);
        }
    }

    /**
     * Draws the queued slots in layer order, then resets the head so the next frame starts with an
     * empty queue.
     */
    private void flushDrawQueue(Graphics g) {
        this.sortDrawQueue();
        for (int i = 0; i < SpriteRenderer.recentHead; i++) {
            SpriteRenderer.drawSlot(g, SpriteRenderer.recentSlots[i]);
        }
        SpriteRenderer.recentHead = 0;
    }

    // insertion sort of the queued slots by their layer
    private void sortDrawQueue() {
        int i = 0;
        int j = 0;
        for (i = 1; i < SpriteRenderer.recentHead; i++) {
            if (SpriteRenderer.layer[SpriteRenderer.recentSlots[i]]
                    < SpriteRenderer.layer[SpriteRenderer.recentSlots[i - 1]]) {
                int currentSlot = SpriteRenderer.recentSlots[i];
                for (j = i - 1;
                        j >= 0 && (SpriteRenderer.layer[currentSlot] < SpriteRenderer.layer[SpriteRenderer.recentSlots[j]]);
                        j--) {
                    SpriteRenderer.recentSlots[j + 1] = SpriteRenderer.recentSlots[j];
                }
                SpriteRenderer.recentSlots[j + 1] = currentSlot;
            }
        }
    }

    /**
     * Both visibility callbacks do the same thing: they stop music and park the canvas in the
     * resume state. The title and fade states are skipped. The state is saved only when it is not
     * already the resume state, so a second call does not overwrite it.
     */
    public void showNotify() {
        this.lastKey = 0;
        if (currentState <= 0) {
            return;
        }

        SoundManager.stopAll();

        if (currentState != STATE_RESUME) {
            this.stateBeforePause = currentState;
        }

        this.paused = true;
        currentState = STATE_RESUME;
    }

    public void hideNotify() {
        this.lastKey = 0;
        if (currentState <= 0) {
            return;
        }

        SoundManager.stopAll();

        if (currentState != STATE_RESUME) {
            this.stateBeforePause = currentState;
        }
        this.paused = true;
        currentState = STATE_RESUME;
    }

    // maps a key code to its bit in keyBits
    public static int keyCodeToBit(int keyCode) {
        switch (keyCode) {
            case KEY_LEFT: return 4;
            case KEY_RIGHT: return 8;
            case KEY_SOFT_RIGHT: return 32;
            case KEY_SOFT_LEFT: return 16;
            case KEY_FIRE: return 64;
            case KEY_DOWN: return 2;
            case KEY_UP: return 1;

            case KEY_0: return 1 << 7;
            case KEY_1: return 1 << 8;
            case KEY_2: return 1 << 9;
            case KEY_3: return 1 << 10;
            case KEY_4: return 1 << 11;
            case KEY_5: return 1 << 12;
            case KEY_6: return 1 << 13;
            case KEY_7: return 1 << 14;
            case KEY_8: return 1 << 15;
            case KEY_9: return 1 << 16;
            default: return 0;
        }
    }

    public static boolean isKeyHeld(int keyCode) {
        int keyBit = keyCodeToBit(keyCode);
        return (keyBits & keyBit) != 0;
    }

    public static void pressKeyBit(int keyCode) {
        int keyBit = keyCodeToBit(keyCode);
        keyBits |= keyBit;
    }

    public static void releaseKeyBit(int keyCode) {
        int keyBit = keyCodeToBit(keyCode);
        keyBits &= ~keyBit;
    }

    /**
     * Drawn at fixed screen positions without a translate, all on layer 10 above the black
     * backdrop.
     */
    private void drawSoundPrompt() {
        drawBackdrop(0x000000);
        SpriteRenderer.addImageSprite(42, 75, 121, 16 | 4, (byte)0, 10);
        SpriteRenderer.addText((byte)4, "Open Sound?", 88, 157, 16 | 1, 0xFFFFFF, 10);
        SpriteRenderer.addText((byte)4, "YES", 10, 202, 32 | 4, 0xFFFFFF, 10);
        SpriteRenderer.addText((byte)4, "", 166, 202, 32 | 8, 0xFFFFFF, 10);
    }

    static {
        spareByte = 0;
        smallFont = Font.getFont(0, 0, 8);
        mediumFont = Font.getFont(0, 0, 0);
        largeFont = Font.getFont(0, 0, 16);
        currentState = 0;
        previousState = 0;
        stateFrame = 0;
        running = true;
        textTable = new String[][]{{""}};

        ABOUT_LINES = new String[]{
                "Metal Gun",
                "",
                "",
                "All rights reserved.",
                "Developed by:",
                "Brightleaf Games",
                "Help and support:",
                "",""
        };

        // Key names and actions alternate, 21 entries in all, which drawHelpScreen shows as four
        // pages of six lines.
        HELP_LINES = new String[]{
                "Controls",
                "Left Soft Key: ",
                "Confirm/In-game Menu",
                "Right Soft Key: ",
                "Resume/Pause",
                "Left/Num 4: ",
                "Move Left",
                "Right/Num 6: ",
                "Move Right",
                "Up/Num 2: ",
                "Jump",
                "Down/Num 8: ",
                "Squat",
                "Num 5: ",
                "Attack",
                "Num 1/Num 3: ",
                "Attack Upward",
                "Num 8: ",
                "Attack Downward while jumping",
                "Num 7/Num 9: ",
                "Throw Grenade"
        };
    }
}
