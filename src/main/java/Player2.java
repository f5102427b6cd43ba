/**
 * Runs one player character as a per-update state machine. update polls held keys through
 * handleInput, promotes the queued nextAction to action, integrates velocity, and then runs the
 * branch for the current action. Each branch picks an animation frame, may spawn projectiles or
 * effects in the shared GameWorld, and moves the body through moveBy against the level's collision
 * queries. handleKey and keyReleased react to single key events by queuing states with setState,
 * and these take effect only on the next update. initLevel must run before update or render,
 * because it loads the frame, size and role tables those methods index.
 */
public final class Player2 extends Entity {
    public static final byte MOVE_STEP = 6;
    public static final byte FALL_FRAME_ID = 18;
    /**
     * Pixel size of one map tile. moveBy and initLevel use it to snap positions to tile edges, and
     * initLevel uses it to turn the map size into pixel bounds.
     */
    public static final int TILE_SIZE = 32;
    /**
     * Static, so every instance shares one world, and constructing another Player2 replaces it for
     * all of them.
     */
    public static GameWorld world;
    /**
     * Horizontal clamp range for posX. moveBy applies it only while MenuCanvas is in the playing
     * state, and initLevel resets it to 0 and the map's pixel width.
     */
    public static int minScrollX, maxScrollX;
    /**
     * When true, handleKey drops single key events. The held-key polling in handleInput still
     * runs.
     */
    static boolean paused = false;
    /**
     * Index into weaponShots. Slot 0 selects the first frame set in every branch of update and any
     * other slot selects the second. The firing branches also use it to pick the projectile type.
     */
    int activeSlot = 0;
    int lives2 = 3;
    /**
     * Decremented on each throw in states 6, 7 and 8. handleKey ignores the throw keys at zero,
     * and a held throw key repeats only while it stays above zero.
     */
    int grenades = 10;
    /**
     * Static shot counts per slot, shared by all instances and not reset by initLevel. useShot
     * never decrements slot 0, so the 100 here only changes if takeWeapon(0) overwrites it.
     */
    static byte[] weaponShots = {100, 99, 99, 99};
    /**
     * Index into frameData and sizeData. Every branch of update sets it before calling moveBy, so
     * moveBy's loadFrameSize sees the frame about to be shown.
     */
    int currentFrame;
    /**
     * Frame list of the current animated state. timer indexes it, so timer has to stay below its
     * length; each branch wraps or leaves the state when timer reaches the length.
     */
    short[] frameSequence;
    /**
     * Per frame, a run of five-byte records that drawFrame reads as image id, x offset, y offset,
     * mirrored x offset and flip flag.
     */
    byte[][] frameData;
    /**
     * Per frame, loadFrameSize reads entries 0, 1 and 3 as the normal x offset, the mirrored x
     * offset and the y offset.
     */
    byte[][] sizeData;
    /**
     * Per image id, four unsigned bytes that drawFrame passes to SpriteRenderer.addImageRegion as
     * the source region.
     */
    byte[][] roleData;
    /**
     * Counts updates spent in state 5. Once it passes 30, the next completed idle cycle switches
     * to the alternate idle animation.
     */
    int stateTicks;
    /**
     * Selects the alternate idle frame list. It plays for a single cycle, after which it is
     * cleared and the counter restarts.
     */
    boolean idleVariant;
    /**
     * Only cleared here, in keyReleased.
     */
    public boolean hitPending;
    /**
     * While set, the first idle poll of a held fire key only clears this flag instead of
     * attacking.
     */
    boolean fireHeld;
    boolean grounded;

    /**
     * Only stores the world. None of the tables are loaded here, so initLevel has to follow before
     * update or render.
     */
    public Player2(GameWorld gw) {
        world = gw;
    }

    /**
     * Loads the frame tables, resets the player to idle (state 5) with gravity 4 and full life,
     * places it at the level's start and centres the level view on it. Life comes from startY,
     * which is set to 20 just before. The start snap traces as posY 362 → 362 / 32 = 11 → 352 − 1
     * = 351, so the feet sit one pixel above the top of tile row 11, which is the same rule moveBy
     * uses for landing.
     */
    public void initLevel(int i) {
        roleData = world.loadByteTable("role.dat");
        frameData = world.loadPackedBytes("frame.dat");
        sizeData = world.loadByteTable("size.dat");
        action = 5;
        nextAction = 5;
        hitBoxH = 1;
        hurtTimer = 0;
        accelerationY = 4;
        // All listed cases assign the same start point. An index outside 0 to 5 leaves posX and
        // posY at whatever they held before.
        switch (i) {
            case 0:
                posX = 14;
                posY = 362;
                break;
            case 1:
                posX = 14;
                posY = 362;
                break;
            case 2:
                posX = 14;
                posY = 362;
                break;
            case 3:
                posX = 14;
                posY = 362;
                break;
            case 4:
                posX = 14;
                posY = 362;
                break;
            case 5:
                posX = 14;
                posY = 362;
                break;
        }
        // align the start position to the tile grid
        posY = (posY / TILE_SIZE) * TILE_SIZE - 1;
        activeSlot = 0;
        width = 18;
        height = 41;
        startY = 20;
        life = startY;
        facingLeft = false;
        // Passes the player's horizontal centre, feet y and facing to the level so the view starts
        // on the player.
        world.level.snapToTarget(posX + width / 2, posY, facingLeft);
        minScrollX = 0;
        // Pixel width of the map. moveBy keeps posX at or below this minus width, so the right
        // edge can't leave the map.
        maxScrollX = world.level.mapSize[0] * TILE_SIZE;
    }

    /**
     * Sets the slot to 30 shots whatever it held before and makes it active. The slot must be a
     * valid index of weaponShots, 0 to 3.
     */
    public void takeWeapon(int slot) {
        weaponShots[slot] = 30;
        activeSlot = slot;
    }

    /**
     * Spends one shot of the active slot. The firing states call it at timer 1. When the count
     * reaches zero the player falls back to slot 0 and timer is zeroed. For example, slot 2 with 1
     * shot drops to 0, so activeSlot becomes 0.
     */
    public void useShot() {
        // Slot 0 is skipped here, so the default weapon doesn't run dry through this method.
        if (activeSlot > 0)
            weaponShots[activeSlot]--;
        if (weaponShots[activeSlot] <= 0) {
            weaponShots[activeSlot] = 0;
            activeSlot = 0;
            timer = 0;
        }
    }

    /**
     * Scans the other slots forward from activeSlot, wrapping with the modulo, and takes the first
     * one holding shots. For example, from slot 1 with slot 2 empty and slot 3 holding 5, it tries
     * i=1 (slot 2, empty) and then i=2 (slot 3) and selects 3. If every other slot is empty,
     * nothing changes.
     */
    public void selectNextSlot() {
        for (int i = 1; i < weaponShots.length; i++) {
            int next = (activeSlot + i) % weaponShots.length;
            if (weaponShots[next] > 0) {
                activeSlot = next;
                timer = 0;
                break;
            }
        }
    }

    /**
     * Picks walking or idle on landing. It only acts in the states that move by the velocity step
     * (1, 7, 9, 16, 17, 18, 20). It walks (11) if left or right is held, turning to face that way,
     * and otherwise idles (5). In any other state it leaves the state alone.
     */
    private void chooseWalkState() {
        if (action == 9 || action == 1 || action == 20 || action == 16 || action == 18 || action == 17
                || action == 7) {
            if (MenuCanvas.isKeyHeld(MenuCanvas.KEY_4) || MenuCanvas.isKeyHeld(MenuCanvas.KEY_LEFT)) {
                facingLeft = true;
                setState((byte) 11);
            } else if ((MenuCanvas.isKeyHeld(MenuCanvas.KEY_6) || MenuCanvas.isKeyHeld(MenuCanvas.KEY_RIGHT))) {
                facingLeft = false;
                setState((byte) 11);
            } else {
                setState((byte) 5);
            }
        }
    }

    /**
     * Moves horizontally first and then vertically, snapping to tile edges on contact. It starts
     * with loadFrameSize so that height, which is 20 for low frames and 41 otherwise, matches the
     * frame being shown. posY is the feet, and the body spans up to posY − height.
     */
    public void moveBy(int dx, int dy) {
        LevelMap level = world.level;
        loadFrameSize(currentFrame);
        // Offset of the leading edge that is probed. Moving left, it is the left edge (posX + dx).
        // Moving right, it is the right edge (posX + dx + width − 1). With dx 0, facing decides
        // which edge is used.
        int despX = dx + (
                dx < 0 ?
                        0 :
                        dx == 0 ?
                                facingLeft ?
                                        0 :
                                        width - 1 :
                                width - 1);
        // Probes the leading edge at the feet and at the head. If both are clear, the full step is
        // taken.
        if (level.canMoveAcross(posX + despX, posY)
                && level.canMoveAcross(posX + despX, posY - height)) {
            posX += dx;
        } else if (dx < 0 || (dx == 0 && facingLeft)) {
            posX = (short) ((posX + despX) / TILE_SIZE * TILE_SIZE + TILE_SIZE);
        } else {
            // Blocked on the right: place the right edge against the blocking tile. Example: posX
            // 108, width 18, dx 6 probes 131 in tile 4, so posX = 128 − 18 = 110.
            posX = (short) ((posX + despX) / TILE_SIZE * TILE_SIZE - width);
        }
        // When world.findRaftIndex returns an index (not −1) and that mover's entry 2 equals 2,
        // the feet are pinned 30 pixels above the mover's entry 1. The player is then carried 4
        // pixels per update, rightward when entry 3 is 0 and leftward otherwise.
        if (world.findRaftIndex(world.movers) != -1 &&
                world.movers[world.findRaftIndex(world.movers)][2] == 2) {
            posY = world.movers[world.findRaftIndex(world.movers)][1]
                    - 30;
            if (world.movers[world.findRaftIndex(world.movers)][3] == 0) {
                posX += 4;
            } else {
                posX -= 4;
            }
        }

        // A dy of zero or more is handled as downward movement. Most states pass dy 5 every
        // update, so ground contact is checked even while standing.
        if (dy >= 0) {
            // While findRaftIndex returns an index, the tile checks below are skipped. If the
            // mover's entry 2 isn't 2, the player neither falls nor lands in this update.
            if (world.findRaftIndex(world.movers) != -1) {
                if (world.movers[world.findRaftIndex(world.movers)][2] == 2) {
                    chooseWalkState();
                    world.moveRequested = true;
                }
            } else if (level.canMoveDown(posX, posY + dy)
                    && level.canMoveDown(posX + width - 1, posY + dy)) {
                // If the level reports a hotspot at the destination, the player is placed at the
                // level's hotspotY and shifted by hotspotDx instead of falling.
                if (level.checkHotspot(posX + level.hotspotDx,
                        posY + dy + level.hotspotDy, width, height)) {
                    posY = level.hotspotY;
                    posX += level.hotspotDx;
                    chooseWalkState();
                } else {
                    posY += dy;
                    // The listed states keep their animation while falling, including death (3)
                    // and state 4, so those are never interrupted. Any other state switches to
                    // falling (9).
                    if (action != 9 && action != 1
                            && action != 3 && action != 4
                            && action != 20 && action != 16
                            && action != 18 && action != 17
                            && action != 7) {
                        setState((byte) 9);
                    }
                }
            } else {
                // Landing. The feet are snapped to one pixel above the tile top. For example,
                // standing at posY 351 with dy 5 gives 356 / 32 = 11, so 352 − 1 = 351 and the
                // player stays put every update.
                chooseWalkState();
                posY = (short) (((posY + dy) / TILE_SIZE) * TILE_SIZE - 1);
            }
        } else if (dy < 0) {
            // Rising: both top corners are probed at the new head height, posY + dy − height.
            if (level.canMoveUp(posX, posY + dy - height)
                    && level.canMoveUp(posX + width - 1,
                    posY + dy - height)) {
                posY += dy;
            } else {
                // Hit a ceiling, so the head is placed at the bottom of the blocking tile and the
                // player starts falling. Example: posY 200, height 41, dy −10 probes 149 in tile
                // 4, giving 128 + 32 + 41 = 201.
                posY = (short) ((posY + dy - height) / TILE_SIZE * TILE_SIZE + TILE_SIZE + height);
                setState((byte) 9);
            }
        }
        // Outside the playing state, for example during cut scenes, the player may leave these
        // bounds. While playing, x stays in [minScrollX, maxScrollX − width] and the feet stay at
        // y 10 or below it on screen.
        if (MenuCanvas.currentState == MenuCanvas.STATE_PLAYING) {
            posX = (short) Math.max(minScrollX, posX);
            posX = (short) Math.min(posX, maxScrollX - width);
            posY = (short) Math.max(10, posY);
        }
    }

    /**
     * Uses drawX and drawY as computed at the end of the last update, so render must follow
     * update, and always draws on layer 100.
     */
    public void render() {
        drawFrame(drawX, drawY, currentFrame, facingLeft, 100);
    }

    /**
     * Adds acceleration to velocity and caps downward speed at 15 per update. The byte cast holds
     * because the cap keeps the value small.
     */
    public void applyVelocity() {
        velocityX += accelerationX;
        velocityY += accelerationY;
        velocityY = (byte) Math.min(15, velocityY);
    }

    /**
     * Velocity minus half the acceleration equals the average of the old and new velocity. For
     * example, velocityY going from −20 to −16 with acceleration 4 gives stepY −18. accelerationY
     * / 2 uses integer division.
     */
    public void updateStep() {
        stepX = velocityX - accelerationX / 2;
        stepY = velocityY - accelerationY / 2;
    }

    /**
     * The order matters. Held-key polling may queue a state, death can override it, the queued
     * state is promoted, physics runs, and only then does the per-state branch move and animate.
     * State changes queued inside the switch therefore take effect on the next update.
     */
    public void update() {
        handleInput();
        // Life at or below zero, or feet more than 10 pixels below where the map's pixel height
        // ends, starts the death sequence (3). For a 15-row map that limit is 480 − 10 = 470.
        // Skipping this while already in state 3 stops the sequence from restarting.
        if (action != 3 && (life <= 0
                || posY > world.level.mapSize[1] * TILE_SIZE - 10)) {
            life = 0;
            setState((byte) 3);
        }
        // Promotion of the queued state. timer is zeroed again here so the new state starts at its
        // first frame.
        if (nextAction != action) {
            timer = 0;
            action = nextAction;
        }
        applyVelocity();
        updateStep();
        drawX = 0;
        drawY = 0;
        // Counts down the invulnerability window set by takeDamage. takeDamage only applies damage
        // once this is back at 0.
        if (hurtTimer > 0)
            hurtTimer--;
        // Each branch sets currentFrame, which is one of two frame sets when the branch depends on
        // activeSlot, then calls moveBy. Animated branches then advance timer and, at the end of
        // their list, loop or queue the next state.
        switch (action) {
            // Static low pose. Frames 29 and 83 are in loadFrameSize's 20-pixel list, so collision
            // uses the short height.
            case 0:
                switch (activeSlot) {
                    case 0:
                        currentFrame = 29;
                        break;
                    default:
                        currentFrame = 83;
                        break;
                }
                moveBy(0, 5);
                break;
            // Airborne: moves by the velocity step each update until moveBy lands the player or
            // hits a ceiling.
            case 1:
                switch (activeSlot) {
                    case 0:
                        currentFrame = 11;
                        break;
                    default:
                        currentFrame = 65;
                        break;
                }
                moveBy(stepX, stepY);
                break;
            // Death sequence, four frames, then the game switches to the level-end screen.
            case 3:
                frameSequence = new short[]{99, 100, 101,
                        102};
                currentFrame = frameSequence[timer];
                moveBy(0, 5);
                if (++timer >= frameSequence.length) {
                    MenuCanvas.changeState(MenuCanvas.STATE_LEVEL_END);
                }
                break;
            // Second four-into-five frame sequence that also ends in the level-end screen. None of
            // the input code shown queues it.
            case 4:
                frameSequence = new short[]{103, 104, 105,
                        106, 107};
                currentFrame = frameSequence[timer];
                moveBy(0, 5);
                if (++timer >= frameSequence.length) {
                    MenuCanvas.changeState(MenuCanvas.STATE_LEVEL_END);
                }
                break;
            // Idle loops a five-frame cycle. Because stateTicks grows by one per update, the cycle
            // first ends with stateTicks above 30 at 35, after seven cycles. The alternate cycle
            // then plays once and resets the count.
            case 5:
                if (idleVariant) {
                    switch (activeSlot) {
                        case 0:
                            frameSequence = new short[]{33, 34,
                                    34, 35, 34};
                            break;
                        default:
                            frameSequence = new short[]{87, 88,
                                    88, 89, 88};
                            break;
                    }
                } else {
                    switch (activeSlot) {
                        case 0:
                            frameSequence = new short[]{0, 1,
                                    2, 3, 4};
                            break;
                        default:
                            frameSequence = new short[]{54, 55,
                                    56, 57, 58};
                            break;
                    }
                }
                currentFrame = frameSequence[timer];
                moveBy(0, 5);
                stateTicks++;
                if (++timer >= frameSequence.length) {
                    timer = 0;
                    if (idleVariant) {
                        stateTicks = 0;
                        idleVariant = false;
                    } else if (stateTicks > 30) {
                        idleVariant = true;
                    }
                }
                break;
            // Standing throw. At timer 1 it spawns projectile type 8 in front of the body centre
            // (−41 facing left, +13 facing right) and 30 pixels above the feet, with direction 1
            // for left and 0 for right. It repeats while the throw key is held and throws remain,
            // and otherwise returns to idle.
            case 6:
                switch (activeSlot) {
                    case 0:
                        frameSequence = new short[]{36, 37,
                                38, 38};
                        if (timer == 1) {
                            world.addSprite(8, posX + width
                                    / 2
                                    + (facingLeft ? -41 : 13),
                                    posY - 30,
                                    facingLeft ? 1
                                            : 0,
                                    world.playerBullets);
                            grenades--;
                        }
                        break;
                    default:
                        frameSequence = new short[]{90, 91,
                                92, 92};
                        if (timer == 1) {
                            world.addSprite(8, posX + width
                                    / 2
                                    + (facingLeft ? -41 : 13),
                                    posY - 30,
                                    facingLeft ? 1
                                            : 0,
                                    world.playerBullets);
                            grenades--;
                        }
                        break;
                }
                currentFrame = frameSequence[timer];
                moveBy(0, 5);
                if (++timer >= frameSequence.length) {
                    boolean held = MenuCanvas.isKeyHeld(MenuCanvas.KEY_7) || MenuCanvas.isKeyHeld(MenuCanvas.KEY_9);
                    if (held && grenades > 0) {
                        timer = 0;
                    } else {
                        setState((byte) 5);
                    }
                }
                break;
            // Same throw while airborne. It keeps moving by the velocity step and returns to the
            // airborne state.
            case 7:
                switch (activeSlot) {
                    case 0:
                        frameSequence = new short[]{39, 40,
                                41, 41};
                        if (timer == 1) {
                            world.addSprite(8, posX + width
                                    / 2
                                    + (facingLeft ? -41 : 13),
                                    posY - 30,
                                    facingLeft ? 1
                                            : 0,
                                    world.playerBullets);
                            grenades--;
                        }
                        break;
                    default:
                        frameSequence = new short[]{93, 94,
                                95, 95};
                        if (timer == 1) {
                            world.addSprite(8, posX + width
                                    / 2
                                    + (facingLeft ? -41 : 13),
                                    posY - 30,
                                    facingLeft ? 1
                                            : 0,
                                    world.playerBullets);
                            grenades--;
                        }
                        break;
                }
                currentFrame = frameSequence[timer];
                moveBy(stepX, stepY);
                if (++timer >= frameSequence.length) {
                    boolean held = MenuCanvas.isKeyHeld(MenuCanvas.KEY_7) || MenuCanvas.isKeyHeld(MenuCanvas.KEY_9);
                    if (held && grenades > 0) {
                        timer = 0;
                    } else {
                        setState((byte) 1);
                    }
                }
                break;
            // Throw from the low pose. The projectile starts only 20 pixels above the feet to
            // match the shorter body, and the state returns to the low pose.
            case 8:
                switch (activeSlot) {
                    case 0:
                        frameSequence = new short[]{42, 43,
                                44, 44};
                        if (timer == 1) {
                            world.addSprite(8, posX + width
                                    / 2
                                    + (facingLeft ? -41 : 13),
                                    posY - 20,
                                    facingLeft ? 1
                                            : 0,
                                    world.playerBullets);
                            grenades--;
                        }
                        break;
                    default:
                        frameSequence = new short[]{96, 97,
                                98, 98};
                        if (timer == 1) {
                            world.addSprite(8, posX + width
                                    / 2
                                    + (facingLeft ? -41 : 13),
                                    posY - 20,
                                    facingLeft ? 1
                                            : 0,
                                    world.playerBullets);
                            grenades--;
                        }
                        break;
                }
                currentFrame = frameSequence[timer];
                moveBy(0, 5);
                if (++timer >= frameSequence.length) {
                    boolean held = MenuCanvas.isKeyHeld(MenuCanvas.KEY_7) || MenuCanvas.isKeyHeld(MenuCanvas.KEY_9);
                    if (held && grenades > 0) {
                        timer = 0;
                    } else {
                        setState((byte) 0);
                    }
                }
                break;
            // Falling, with the same frames as state 1. moveBy's chooseWalkState ends it on
            // landing.
            case 9:
                switch (activeSlot) {
                    case 0:
                        currentFrame = 11;
                        break;
                    default:
                        currentFrame = 65;
                        break;
                }
                moveBy(stepX, stepY);
                break;
            // Hurt reaction queued by takeDamage. It shows one frame for two updates, then idles.
            case 10:
                currentFrame = 99;
                moveBy(0, 5);
                if (++timer >= 2) {
                    setState((byte) 5);
                }
                break;
            // Walking loops six frames and moves 6 pixels per update toward the facing side.
            // keyReleased, or moveBy starting a fall, ends it.
            case 11:
                switch (activeSlot) {
                    case 0:
                        frameSequence = new short[]{5, 6, 7,
                                8, 9, 10};
                        break;
                    default:
                        frameSequence = new short[]{59, 60,
                                61, 62, 63, 64};
                        break;
                }
                currentFrame = frameSequence[timer];
                moveBy(facingLeft ? -6 : 6, 5);
                if (++timer >= frameSequence.length)
                    timer = 0;
                break;
            // Standing fire. The slot selects the projectile type (0, 2, 4 or 6) and its spawn
            // offset, and slots 2 and 3 also spawn effect 9 at the muzzle. The list length sets
            // the fire rate while the key is held. For example, slot 1 has two frames and fires
            // every second update, while slot 0 fires every fourth.
            case 13:
                switch (activeSlot) {
                    case 0:
                        frameSequence = new short[]{14, 15,
                                16, 14};
                        if (timer == 1) {
                            world.addSprite(0, posX + width
                                            / 2
                                            + (facingLeft ? -44 : 26),
                                    posY - 27 + 4, facingLeft ? 1
                                            : 0,
                                    world.playerBullets);
                            useShot();
                        }
                        break;
                    case 1:
                        frameSequence = new short[]{69, 70};
                        if (timer == 1) {
                            // frameCount / 2 % 2 alternates the spawn height every two frames.
                            // Frames 0 and 1 give −5 and frames 2 and 3 give 0, so consecutive
                            // shots stagger vertically.
                            world.addSprite(2, posX + width
                                            / 2
                                            + (facingLeft ? -62 : 32),
                                    posY - 22 + 4 + (GameMIDlet.frameCount / 2
                                            % 2 == 0
                                            ? -5 : 0),
                                    facingLeft ? 1
                                            : 0,
                                    world.playerBullets);
                            useShot();
                        }
                        break;
                    case 2:
                        frameSequence = new short[]{68, 69,
                                69, 70, 68};
                        if (timer == 1) {
                            world.addEffect(posX + width / 2
                                            + (facingLeft ? -42
                                            : 32),
                                    posY + 18 - 22
                                            + 13, 9, facingLeft ? 1
                                            : 0, 0);
                            world.addSprite(4, posX + width
                                            / 2
                                            + (facingLeft ? -63 : 32),
                                    posY - 22
                                            + 14, facingLeft ? 1
                                            : 0,
                                    world.playerBullets);
                            useShot();
                        }
                        break;
                    case 3:
                        frameSequence = new short[]{68, 69,
                                69, 70, 68};
                        if (timer == 1) {
                            world.addEffect(posX + width / 2
                                            + (facingLeft ? -42
                                            : 32),
                                    posY + 18 - 22
                                            + 13, 9, facingLeft ? 1
                                            : 0, 0);
                            world.addSprite(6, posX + width
                                            / 2
                                            + (facingLeft ? -89 : 32),
                                    posY - 22
                                            + 5,
                                    facingLeft ? 1 : 0,
                                    world.playerBullets);
                            useShot();
                        }
                        break;
                }
                currentFrame = frameSequence[timer];
                moveBy(0, 5);
                // A held fire key replays the cycle. If useShot has just emptied the slot, the
                // replay continues with slot 0.
                if (++timer >= frameSequence.length) {
                    boolean held = MenuCanvas.isKeyHeld(MenuCanvas.KEY_5) ||
                            MenuCanvas.isKeyHeld(MenuCanvas.KEY_FIRE);
                    if (held) {
                        timer = 0;
                    } else {
                        setState((byte) 5);
                    }
                }
                break;
            // Fire from the low pose. It mirrors state 13 with the spawn y moved lower to fit the
            // shorter body, and it returns to the low pose.
            case 14:
                switch (activeSlot) {
                    case 0:
                        frameSequence = new short[]{30, 31,
                                32, 30};
                        if (timer == 1) {
                            world.addSprite(0, posX + width
                                            / 2
                                            + (facingLeft ? -44 : 26),
                                    posY - 18 + 4, facingLeft ? 1
                                            : 0,
                                    world.playerBullets);
                            useShot();
                        }
                        break;
                    case 1:
                        frameSequence = new short[]{85, 86};
                        if (timer == 1) {
                            world.addSprite(2, posX + width
                                            / 2
                                            + (facingLeft ? -62 : 32),
                                    posY - 14 + 4 + (GameMIDlet.frameCount / 2
                                            % 2 == 0
                                            ? -5 : 0),
                                    facingLeft ? 1
                                            : 0,
                                    world.playerBullets);
                            useShot();
                        }
                        break;
                    case 2:
                        frameSequence = new short[]{84, 85,
                                85, 86, 84};
                        if (timer == 1) {
                            world.addEffect(posX + width / 2
                                            + (facingLeft ? -42
                                            : 32),
                                    posY + 18 - 14
                                            + 13, 9, facingLeft ? 1
                                            : 0, 0);
                            world.addSprite(4, posX + width
                                            / 2
                                            + (facingLeft ? -63 : 32),
                                    posY - 14
                                            + 14, facingLeft ? 1
                                            : 0,
                                    world.playerBullets);
                            useShot();
                        }
                        break;
                    case 3:
                        frameSequence = new short[]{84, 85,
                                85, 86, 84};
                        if (timer == 1) {
                            world.addEffect(posX + width / 2
                                            + (facingLeft ? -42
                                            : 32),
                                    posY + 18 - 14
                                            + 13, 9, facingLeft ? 1
                                            : 0, 0);
                            world.addSprite(6, posX + width
                                            / 2
                                            + (facingLeft ? -89 : 32),
                                    posY - 14
                                            + 5,
                                    facingLeft ? 1 : 0,
                                    world.playerBullets);
                            useShot();
                        }
                        break;
                }
                currentFrame = frameSequence[timer];
                moveBy(0, 5);
                if (++timer >= frameSequence.length) {
                    boolean held = MenuCanvas.isKeyHeld(MenuCanvas.KEY_5) ||
                            MenuCanvas.isKeyHeld(MenuCanvas.KEY_FIRE);
                    if (held) {
                        timer = 0;
                    } else {
                        setState((byte) 0);
                    }
                }
                break;
            // Upward fire while standing. It uses projectile types 1, 3, 5 and 7 with direction 0
            // and spawns above the head, and slots 2 and 3 add effect 10. It repeats while key 1
            // or 3 is held.
            case 15:
                switch (activeSlot) {
                    case 0:
                        frameSequence = new short[]{23, 24, 25, 23};
                        if (timer == 1) {
                            world.addSprite(1, posX + width / 2 - 4, posY - 54, 0, world.playerBullets);
                            useShot();
                        }
                        break;
                    case 1:
                        frameSequence = new short[]{78, 79};
                        if (timer == 1) {
                            world.addSprite(3, posX + width / 2 - 4 + (GameMIDlet.frameCount / 2 % 2 == 0 ? -5 : 0), posY - 59, 0, world.playerBullets);
                            useShot();
                        }
                        break;
                    case 2:
                        frameSequence = new short[]{77, 78, 78, 79, 77};
                        if (timer == 1) {
                            world.addEffect(posX + width / 2 - 15, posY + 18 - 59, 10, 0, 0);
                            world.addSprite(5, posX + width / 2 - 15, posY - 59, 0, world.playerBullets);
                            useShot();
                        }
                        break;
                    case 3:
                        frameSequence = new short[]{77, 78, 78, 79, 77};
                        if (timer == 1) {
                            world.addEffect(posX + width / 2 - 15, posY + 18 - 59, 10, 0, 0);
                            world.addSprite(7, posX + width / 2 - 5, posY - 59, 0, world.playerBullets);
                            useShot();
                        }
                        break;
                }
                currentFrame = frameSequence[timer];
                moveBy(0, 5);
                if (++timer >= frameSequence.length) {
                    boolean held = MenuCanvas.isKeyHeld(MenuCanvas.KEY_1) ||
                            MenuCanvas.isKeyHeld(MenuCanvas.KEY_3);
                    if (held) timer = 0;
                    else setState((byte) 5);
                }
                break;
            // Forward fire while airborne. It moves by the velocity step and returns to the
            // airborne state.
            case 16:
                switch (activeSlot) {
                    case 0:
                        frameSequence = new short[]{17, 18, 19, 17};
                        if (timer == 1) {
                            world.addSprite(0, posX + width / 2 + (facingLeft ? -44 : 26), posY - 30 + 4, facingLeft ? 1 : 0, world.playerBullets);
                            useShot();
                        }
                        break;
                    case 1:
                        frameSequence = new short[]{72, 73};
                        if (timer == 1) {
                            world.addSprite(2, posX + width / 2 + (facingLeft ? -62 : 32), posY - 26 + 4 + (GameMIDlet.frameCount / 2 % 2 == 0 ? -5 : 0), facingLeft ? 1 : 0, world.playerBullets);
                            useShot();
                        }
                        break;
                    case 2:
                        frameSequence = new short[]{71, 72, 72, 73, 71};
                        if (timer == 1) {
                            world.addEffect(posX + width / 2 + (facingLeft ? -42 : 32), posY + 18 - 26 + 13, 9, facingLeft ? 1 : 0, 0);
                            world.addSprite(4, posX + width / 2 + (facingLeft ? -63 : 32), posY - 26 + 14, facingLeft ? 1 : 0, world.playerBullets);
                            useShot();
                        }
                        break;
                    case 3:
                        frameSequence = new short[]{71, 72, 72, 73, 71};
                        if (timer == 1) {
                            world.addEffect(posX + width / 2 + (facingLeft ? -42 : 32), posY + 18 - 26 + 13, 9, facingLeft ? 1 : 0, 0);
                            world.addSprite(6, posX + width / 2 + (facingLeft ? -89 : 32), posY - 26 + 5, facingLeft ? 1 : 0, world.playerBullets);
                            useShot();
                        }
                        break;
                }
                currentFrame = frameSequence[timer];
                moveBy(stepX, stepY);
                if (++timer >= frameSequence.length) {
                    boolean held = MenuCanvas.isKeyHeld(MenuCanvas.KEY_5) ||
                            MenuCanvas.isKeyHeld(MenuCanvas.KEY_FIRE);
                    if (held) timer = 0;
                    else setState((byte) 1);
                }
                break;
            // Upward fire while airborne, with spawn points 7 pixels higher than the standing
            // version.
            case 17:
                switch (activeSlot) {
                    case 0:
                        frameSequence = new short[]{26, 27, 28, 26};
                        if (timer == 1) {
                            world.addSprite(1, posX + width / 2 - 4, posY - 59, 0, world.playerBullets);
                            useShot();
                        }
                        break;
                    case 1:
                        frameSequence = new short[]{81, 82};
                        if (timer == 1) {
                            world.addSprite(3, posX + width / 2 - 4 + (GameMIDlet.frameCount / 2 % 2 == 0 ? -5 : 0), posY - 66, 0, world.playerBullets);
                            useShot();
                        }
                        break;
                    case 2:
                        frameSequence = new short[]{80, 81, 81, 82, 80};
                        if (timer == 1) {
                            world.addEffect(posX + width / 2 - 15, posY + 18 - 66, 10, 0, 0);
                            world.addSprite(5, posX + width / 2 - 15, posY - 66, 0, world.playerBullets);
                            useShot();
                        }
                        break;
                    case 3:
                        frameSequence = new short[]{80, 81, 81, 82, 80};
                        if (timer == 1) {
                            world.addEffect(posX + width / 2 - 15, posY + 18 - 66, 10, 0, 0);
                            world.addSprite(7, posX + width / 2 - 5, posY - 66, 0, world.playerBullets);
                            useShot();
                        }
                        break;
                }
                currentFrame = frameSequence[timer];
                moveBy(stepX, stepY);
                if (++timer >= frameSequence.length) {
                    boolean held = MenuCanvas.isKeyHeld(MenuCanvas.KEY_1) ||
                            MenuCanvas.isKeyHeld(MenuCanvas.KEY_3);
                    if (held) timer = 0;
                    else setState((byte) 1);
                }
                break;
            // Downward fire while airborne. Projectiles use direction 2 and spawn below the feet,
            // and the shot repeats while down is held.
            case 18:
                switch (activeSlot) {
                    case 0:
                        frameSequence = new short[]{20, 21, 22, 20};
                        if (timer == 1) {
                            world.addSprite(1, posX + width / 2 - 4, posY + 18, 2, world.playerBullets);
                            useShot();
                        }
                        break;
                    case 1:
                        frameSequence = new short[]{75, 76};
                        if (timer == 1) {
                            world.addSprite(3, posX + width / 2 - 4 + (GameMIDlet.frameCount / 2 % 2 == 0 ? -5 : 0), posY + 30, 2, world.playerBullets);
                            useShot();
                        }
                        break;
                    case 2:
                        frameSequence = new short[]{74, 75, 75, 76, 74};
                        if (timer == 1) {
                            world.addEffect(posX + width / 2 - 15, posY + 18 + 11, 10, 2, 0);
                            world.addSprite(5, posX + width / 2 - 15, posY + 39, 2, world.playerBullets);
                            useShot();
                        }
                        break;
                    case 3:
                        frameSequence = new short[]{74, 75, 75, 76, 74};
                        if (timer == 1) {
                            world.addEffect(posX + width / 2 - 15, posY + 18 + 11, 10, 2, 0);
                            world.addSprite(7, posX + width / 2 - 5, posY + 57, 2, world.playerBullets);
                            useShot();
                        }
                        break;
                }
                currentFrame = frameSequence[timer];
                moveBy(stepX, stepY);
                if (++timer >= frameSequence.length) {
                    boolean held = MenuCanvas.isKeyHeld(MenuCanvas.KEY_8) ||
                            MenuCanvas.isKeyHeld(MenuCanvas.KEY_DOWN);
                    if (held) timer = 0;
                    else setState((byte) 1);
                }
                break;
            // Melee strike, three frames and then idle. attack queues it when something is in
            // reach.
            case 19:
                frameSequence = new short[]{51, 52, 53};
                currentFrame = frameSequence[timer];
                moveBy(0, 5);
                if (++timer >= frameSequence.length) {
                    setState((byte) 5);
                }
                break;
            // Three-frame airborne sequence returning to state 1. Nothing in the input code shown
            // queues it.
            case 20:
                frameSequence = new short[]{48, 49, 50};
                currentFrame = frameSequence[timer];
                moveBy(stepX, stepY);
                if (++timer >= frameSequence.length) {
                    setState((byte) 1);
                }
                break;
            // Three-frame sequence returning to the low pose. Nothing in the input code shown
            // queues it.
            case 21:
                frameSequence = new short[]{45, 46, 47};
                currentFrame = frameSequence[timer];
                moveBy(0, 5);
                if (++timer >= frameSequence.length) {
                    setState((byte) 0);
                }
                break;
        }
        // The offsets come from the frame moveBy just loaded. Facing left uses the mirrored x
        // offset so the sprite lines up when flipped.
        drawX = posX + (facingLeft ? -mirroredOffsetX : -offsetX);
        drawY = posY + offsetY + 18;
    }

    /**
     * Handles single key presses by queuing states. Fire while idle is handled by polling in
     * handleInput instead. Unlike that polling, the fire branches here don't check shots left.
     */
    public void handleKey(int i) {
        if (paused)
            return;

        switch (i) {
            case MenuCanvas.KEY_FIRE:
            case MenuCanvas.KEY_5:
                switch (action) {
                    case 0:
                        setState((byte) 14);
                        break;
                    case 1:
                    case 9:
                        setState((byte) 16);
                        break;
                }
                break;
            case MenuCanvas.KEY_DOWN:
            case MenuCanvas.KEY_8:
                switch (action) {
                    case 0:
                        // Leaving the low pose needs 41 pixels of headroom at both top corners,
                        // the full standing height, so the player can't stand up under a low
                        // ceiling.
                        if (world.level.canMoveUp(posX, posY - 41)
                                && world.level.canMoveUp(posX + width - 1, posY - 41))
                            setState((byte) 5);
                        break;
                    case 1:
                        setState((byte) 18);
                        break;
                    case 5:
                    case 11:
                        setState((byte) 0);
                        break;
                }
                break;
            case MenuCanvas.KEY_UP:
            case MenuCanvas.KEY_2:
                switch (action) {
                    case 0:
                        if (world.level.canMoveUp(posX, posY - 41)
                                && world.level.canMoveUp(posX + width - 1, posY - 41))
                            setState((byte) 5);
                        break;
                    // Jump from idle or walking. With gravity 4, the following updates step −18,
                    // −14, −10, −6 and −2, rising 50 pixels before falling.
                    case 5:
                    case 11:
                        setState((byte) 1);
                        velocityY = -20;
                        break;
                }
                break;
            case MenuCanvas.KEY_1:
            case MenuCanvas.KEY_3:
                switch (action) {
                    // Upward fire is only started here while airborne. Standing upward fire comes
                    // from handleInput.
                    case 1:
                        setState((byte) 17);
                        break;
                }
                break;
            case MenuCanvas.KEY_7:
            case MenuCanvas.KEY_9:
                // With no throws left the key does nothing, whatever the state.
                if (grenades <= 0)
                    return;
                switch (action) {
                    case 0:
                        setState((byte) 8);
                        break;
                    case 1:
                        setState((byte) 7);
                        break;
                    case 5:
                        setState((byte) 6);
                        break;
                }
                break;
        }
    }

    /**
     * Any key release, whatever keyCode it carries, stops walking, whether walking is running or
     * only queued.
     */
    public void keyReleased(int keyCode) {
        if (action == 11 || nextAction == 11) {
            setState((byte) 5);
        }
        hitPending = false;
    }

    /**
     * Only the frames listed use the 20-pixel height; every other frame uses 41. Since moveBy
     * calls this before collision, the frame shown decides the collision height. The index must be
     * valid for sizeData.
     */
    public void loadFrameSize(int i) {
        switch (i) {
            case 29:
            case 30:
            case 31:
            case 32:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 83:
            case 84:
            case 85:
            case 86:
            case 96:
            case 97:
            case 98:
                height = 20;
                break;
            default:
                height = 41;
                break;
        }
        offsetX = sizeData[i][0];
        mirroredOffsetX = sizeData[i][1];
        offsetY = sizeData[i][3];
    }

    /**
     * Scratch values rewritten for each record inside drawFrame.
     */
    int imageId;
    byte mirrorFlag;

    /**
     * Walks the frame's five-byte records, one image region each. Mirroring reads the x offset
     * from byte 3 instead of byte 1 and flips bit 0 of the flag with XOR. Image ids are read
     * unsigned, so they range from 0 to 255 and index roleData.
     */
    public void drawFrame(int x, int y, int frame, boolean mirror, int layer) {
        for (int i = 0; i < frameData[frame].length; i += 5) {
            imageId = SpriteRenderer
                    .toUnsigned(frameData[frame][i]);
            mirrorFlag = (byte) (mirror ?
                    frameData[frame][i + 4] ^ 1 :
                    frameData[frame][i + 4]);

            SpriteRenderer.addImageRegion(
                    34,
                    x + frameData[frame]
                            [i + (mirror ? 3 : 1)],
                    y + frameData[frame][i + 2],
                    SpriteRenderer.toUnsigned(
                            roleData[imageId][0]),
                    SpriteRenderer.toUnsigned(
                            roleData[imageId][1]),
                    SpriteRenderer.toUnsigned(
                            roleData[imageId][2]),
                    SpriteRenderer.toUnsigned(
                            roleData[imageId][3]),
                    36,
                    mirrorFlag,
                    layer);
        }
    }

    /**
     * Only queues the state, and update promotes it. It also clears timer and the idle counters
     * here, because setting the state already running leaves nextAction equal to action and update
     * then won't reset timer.
     */
    public void setState(byte state) {
        timer = 0;
        nextAction = state;
        stateTicks = 0;
        idleVariant = false;
    }

    /**
     * Ignored while hurtTimer is above 0. A hit starts a 15-update window that update counts down,
     * so the next damage can land 15 updates later. It also queues the hurt state and spawns
     * effect 5 at the body's middle.
     */
    public void takeDamage(int d) {
        if (hurtTimer == 0) {
            life -= d;
            hurtTimer = 15;
            setState((byte) 10);
            world.addEffect(posX + width / 2 - 5, posY - height / 2, 5, facingLeft ? 1 : 0, 0);
        }
    }

    /**
     * Polled every update before promotion. It only acts when action and nextAction agree on idle
     * (5) or low (0), so a state queued by a key event isn't overwritten. Fire takes priority over
     * upward fire, then left, then right.
     */
    public void handleInput() {
        if (action == 5 && nextAction == 5) {
            if (MenuCanvas.isKeyHeld(MenuCanvas.KEY_5) ||
                    MenuCanvas.isKeyHeld(MenuCanvas.KEY_FIRE)) {
                // Consumes one fire poll while the flag is set.
                if (fireHeld) {
                    fireHeld = false;
                } else {
                    attack();
                }
            } else if (MenuCanvas.isKeyHeld(MenuCanvas.KEY_1) ||
                    MenuCanvas.isKeyHeld(MenuCanvas.KEY_3)) {
                setState((byte) 15);
            } else if (MenuCanvas.isKeyHeld(MenuCanvas.KEY_4) ||
                    MenuCanvas.isKeyHeld(MenuCanvas.KEY_LEFT)) {
                facingLeft = true;
                setState((byte) 11);
            } else if (MenuCanvas.isKeyHeld(MenuCanvas.KEY_6) ||
                    MenuCanvas.isKeyHeld(MenuCanvas.KEY_RIGHT)) {
                facingLeft = false;
                setState((byte) 11);
            }
        } else if (action == 0 && nextAction == 0) {
            if (MenuCanvas.isKeyHeld(MenuCanvas.KEY_5) ||
                    MenuCanvas.isKeyHeld(MenuCanvas.KEY_FIRE)) {
                // Firing from the low pose needs shots in the active slot.
                if (weaponShots[activeSlot] > 0) {
                    setState((byte) 14);
                }
            } else if (MenuCanvas.isKeyHeld(MenuCanvas.KEY_4) ||
                    MenuCanvas.isKeyHeld(MenuCanvas.KEY_LEFT)) {
                facingLeft = true;
                setState((byte) 11);
            } else if (MenuCanvas.isKeyHeld(MenuCanvas.KEY_6) ||
                    MenuCanvas.isKeyHeld(MenuCanvas.KEY_RIGHT)) {
                facingLeft = false;
                setState((byte) 11);
            }
        }

        // Horizontal velocity follows the held direction in every state, ±6 or 0. The airborne
        // states move by it through the velocity step.
        if (MenuCanvas.isKeyHeld(MenuCanvas.KEY_4) ||
                MenuCanvas.isKeyHeld(MenuCanvas.KEY_LEFT)) {
            velocityX = -6;
        } else if (MenuCanvas.isKeyHeld(MenuCanvas.KEY_6) ||
                MenuCanvas.isKeyHeld(MenuCanvas.KEY_RIGHT)) {
            velocityX = 6;
        } else {
            velocityX = 0;
        }
    }

    /**
     * Melee probe: a 20 by 30 box at the feet line, placed just ahead of the body on the facing
     * side. The first live enemy it overlaps, or any item world reports, triggers the strike (19).
     * Otherwise the player fires (13) when the active slot has shots.
     */
    public void attack() {
        for (int i = 0; i < world.enemies.length; i++) {
            // Enemies at zero life or below are skipped. Every entry in world.enemies is
            // dereferenced, so none may be null.
            if (world.enemies[i].life > 0) {
                if (SpriteRenderer.rectsOverlap(
                        posX + (facingLeft ? -20 : width),
                        posY, 20, 30,
                        world.enemies[i].posX,
                        world.enemies[i].posY,
                        world.enemies[i].width,
                        world.enemies[i].height)) {
                    setState((byte) 19);
                    return;
                }
            }
        }
        if (world.isHittingItem(
                posX + (facingLeft ? -20 : width),
                posY, 20, 30)) {
            setState((byte) 19);
            return;
        }
        if (weaponShots[activeSlot] > 0) {
            setState((byte) 13);
        }
    }
}
