/**
 * Serves as the abstract base for game objects: subclasses supply update() and render(), and share
 * public fields for position, size, drawing offsets, hit box, life, timers, velocity, acceleration
 * and a kind code taken from the KIND_ constants. The constants run from 0 to 21 with 2 left
 * unassigned, and KIND_LAST equals KIND_MISC, so a loop or range check over kinds can stop there.
 * Other classes read and write the fields directly.
 */
public abstract class Entity{
    // <editor-fold defaultstate="collapsed" desc="Constants">
    public static final byte KIND_NONE = 0;

    public static final byte KIND_PLAYER = 1;

    public static final byte KIND_WALL = 3;
    public static final byte KIND_ITEM = 4;
    public static final byte KIND_DOOR = 5;
    public static final byte KIND_KEY = 6;
    public static final byte KIND_ENEMY = 7;
    public static final byte KIND_BULLET = 8;

    public static final byte KIND_TRAP = 9;
    public static final byte KIND_PLATFORM = 10;
    public static final byte KIND_SWITCH = 11;
    public static final byte KIND_CRATE = 12;
    public static final byte KIND_SPRING = 13;
    public static final byte KIND_COIN = 14;
    public static final byte KIND_EXIT = 15;

    public static final byte KIND_NPC = 16;
    public static final byte KIND_BOSS = 17;
    public static final byte KIND_PROJECTILE = 18;
    public static final byte KIND_PICKUP = 19;
    public static final byte KIND_DECOR = 20;
    public static final byte KIND_MISC =21;
    public static final byte KIND_LAST = KIND_MISC;
    // </editor-fold>
    
    public byte action;
    public byte nextAction;
    public int posX,posY,width,height,offsetX,mirroredOffsetX,offsetY;
    public short life,startX,startY,hitBoxW,hitBoxH,zOrder;
    public boolean facingLeft;
    public byte state;
    public int timer;
    byte hurtTimer;
    public short spriteId;
    public byte velocityX,velocityY;
    public byte accelerationX;
    public byte accelerationY;
    public int stepX,stepY;
    public byte type;
    int drawX,drawY;

    public abstract void update();
    public abstract void render();
}
