/**
 * Places an enemy on the level and runs it one frame at a time against the shared world's level
 * map and player. init fixes its size and life by type, lifts it out of the floor and decides
 * whether it swims. update lets a grounded enemy fall until it lands and waits until it is within
 * 40 pixels of the screen. It then turns the enemy toward the player and runs its type's behavior,
 * which for shooters calls fire to add sprites to the world's enemy bullet list. takeDamage clamps
 * life at zero and starts a death effect, and render draws only living enemies.
 */
public final class Enemy extends Entity {
    // image of each enemy type: 0 enemy_0, 1 enemy_1, 3 enemy_3, 4 fish, 5 enemy_2, 7 enemy_boss
    static final byte[] IMAGES = {12, 13, 14, 15, 18, 14, 14, 16};
    public static final byte TYPE_RUNNER = 1;
    public static final byte TYPE_FISH = 4;
    public static final byte TYPE_GRENADIER = 5;
    public static final byte TYPE_BOSS = 7;
    GameWorld world;
    int subState;
    boolean swimming;

    public Enemy(GameWorld gw) {
        world = gw;
    }

    public void init(int x, int y, int type) {
        LevelMap level = world.level;
        this.type = (byte) type;
        // The boss is 60 by 70 and the fish 36 by 25, and every other type is 20 by 40; life is
        // likewise 20 for the boss and 2 for the rest.
        width = type == TYPE_BOSS ? 60 : type == TYPE_FISH ? 36 : 20;
        height = type == TYPE_BOSS ? 70 : type == TYPE_FISH ? 25 : 40;
        life = (short) (type == TYPE_BOSS ? 20 : 2);
        posX = x;
        posY = y;
        // feet inside the floor are lifted above it
        while (!level.canMoveDown(posX, posY)) {
            posY -= Player2.TILE_SIZE;
        }
        // startY is the height a fish comes back to after each leap.
        startY = (short) posY;
        // no floor below: it starts in the water and keeps its height
        swimming = true;
        // The loop steps down one tile row at a time to the bottom of the map, and one row with
        // floor below makes swimming false.
        for (int row = posY; row < level.mapSize[1] * Player2.TILE_SIZE; row += Player2.TILE_SIZE) {
            swimming &= level.canMoveDown(posX, row);
        }
        // A random start between 0 and -19 staggers when the enemies first act.
        timer = -GameWorld.random.nextInt(20);
    }

    public void update() {
        LevelMap level = world.level;
        Player2 player = world.player;
        if (life <= 0) {
            // the boss's end is the game's end: a hit meanwhile does not undo it
            if (type == TYPE_BOSS && player.nextAction != 4) {
                player.setState((byte) 4);
            }
            return;
        }
        if (!swimming) {
            // Both bottom corners are tested, so it falls only while nothing is under either foot,
            // and a falling step ends the frame.
            if (level.canMoveDown(posX, posY + 8) && level.canMoveDown(posX + width - 1, posY + 8)) {
                posY += 8;
                return;
            }
            // On landing, posY + 8 is rounded down to a tile boundary and posY is set one pixel
            // above it, so the feet rest on the floor tile.
            posY = (posY + 8) / Player2.TILE_SIZE * Player2.TILE_SIZE - 1;
        }
        // waits until it is near the screen
        if (posX + width < LevelMap.cameraX - 40 || posX > LevelMap.cameraX + LevelMap.viewWidth + 40) {
            return;
        }
        if (subState == 0) {
            // It turns only while subState is 0, so a strike (11) or a leap (3) keeps its
            // direction.
            facingLeft = player.posX + player.width / 2 < posX + width / 2;
        }
        // gap counts the pixels between its front edge and the player's near edge, and it goes
        // negative once they overlap.
        int gap = facingLeft ? posX - player.posX - player.width : player.posX - posX - width;
        // Only frames near the screen are counted, because off-screen frames return above.
        timer++;
        switch (type) {
            case TYPE_RUNNER:
                // A strike ends once timer passes 5 after it began, and within 10 pixels a new
                // strike starts once timer passes 10.
                if (subState == 11) {
                    if (timer > 5) {
                        subState = 0;
                        timer = 0;
                    }
                } else if (gap < 10) {
                    if (timer > 10) {
                        subState = 11;
                        timer = 0;
                    }
                } else {
                    int step = facingLeft ? -4 : 4;
                    // stops at the floor's edge
                    if (!level.canMoveDown(posX + step + (facingLeft ? 0 : width - 1), posY + 1)) {
                        posX += step;
                    }
                }
                break;
            case TYPE_FISH:
                // A leap starts with velocity -14 and adds 2 per frame. It rises 56 pixels over
                // seven frames, and the 15th step brings posY exactly back to startY.
                if (subState == 3) {
                    posY += velocityY;
                    velocityY += 2;
                    if (posY >= startY) {
                        posY = startY;
                        subState = 0;
                        timer = 0;
                    }
                } else if (timer > 20 && gap < 60) {
                    subState = 3;
                    velocityY = -14;
                }
                break;
            default:
                // timer restarts at -r, with r from 0 to 19, and fires at 26, so shots come 26 to
                // 45 frames apart.
                if (timer > 25) {
                    timer = -GameWorld.random.nextInt(20);
                    fire(player);
                }
                break;
        }
    }

    void fire(Player2 player) {
        // dir is 1 when facing left, and the muzzle is 8 pixels before the left edge or at the
        // right edge.
        int dir = facingLeft ? 1 : 0;
        int muzzleX = posX + (facingLeft ? -8 : width);
        switch (type) {
            case TYPE_GRENADIER:
                // The horizontal speed is a sixteenth of the distance to the player, so 160 pixels
                // gives 10; the grenade starts at the middle, height pixels above posY.
                world.setThrowVelocity((player.posX - posX) / 16, -12);
                world.addSprite(9, posX + width / 2, posY - height, dir, GameWorld.enemyBullets);
                break;
            case TYPE_BOSS:
                if (GameWorld.random.nextInt(2) == 0) {
                    // a bomb falls on the player from the top of the screen
                    world.addSprite(10, player.posX + player.width / 2 - 6, LevelMap.cameraY + 25, dir, GameWorld.enemyBullets);
                } else {
                    world.addSprite(13, muzzleX, posY - 30, dir, GameWorld.enemyBullets);
                }
                break;
            default:
                // from the water it aims at the player's height (on the raft), as a soldier on his floor does
                world.addSprite(type == 3 ? 12 : 11, muzzleX, (swimming ? player.posY : posY) - 25, dir, GameWorld.enemyBullets);
                break;
        }
    }

    public void takeDamage(int n) {
        // Life is clamped at zero, so a kill always reads as 0.
        life -= n;
        if (life <= 0) {
            life = 0;
            GameWorld.addEffect(posX + width / 2 - 13, posY + 18, 11, 0, 0);
        }
    }

    public void render() {
        if (life > 0) {
            SpriteRenderer.addImageSprite(IMAGES[type], posX, posY + 1, 36, (byte) (facingLeft ? 1 : 0), 100);
        }
    }
}
