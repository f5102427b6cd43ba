/*
 * Caches the game's images with their mirrored and rotated variants, and queues shapes, text and
 * image regions in a fixed ring of 300 draw slots to be painted later. Images load lazily by their
 * index into IMAGE_NAMES, or in numbered groups whose codes start at GROUP_SIZE, and both paths
 * keep four variants per image indexed by the FLIP_* values. Every add* method except addText
 * first culls against a 176 by 208 view at LevelMap.cameraX/cameraY, then writes one slot across
 * the parallel arrays and advances through pushSlot. drawSlot later reads a slot back and paints
 * it; image slots go through drawBankImage, which clips to the region and then restores the view
 * clip.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer {
  // Image codes at or above this value address a loaded group: code / GROUP_SIZE is the group, code % GROUP_SIZE the image
  public static final int GROUP_SIZE = 100;
  /**
   * Each name is loaded by loadImage as "/images/<name>.png", and its position in this array is
   * the image type that indexes the imageCache rows.
   */
  public static final String[] IMAGE_NAMES = new String[] { "ah", "bg0",
    "blood", "bomb", "bombFog", "cp", "d0", "d1", "d2", "d3", "d4", "door",
    "enemy_0", "enemy_1", "enemy_2", "enemy_3", "enemy_boss", "fireEff2",
    "fish", "flower", "frame", "hostage", "item", "lifeNum", "limit",
    "loading", "menu1", "missile", "missileEff", "monternet", "mufa", "on_off",
    "open", "plane", "role", "score", "scoreNum", "scoreNum2", "shot1",
    "shot2", "shot3", "shot4", "sound", "sp", "tank", "ui", "uiNum", "yt" };

  // Indices into IMAGE_NAMES
  public static final byte IMAGE_AH = (byte) 0;
  public static final byte IMAGE_BG0 = (byte) 1;
  public static final byte IMAGE_BLOOD = (byte) 2;
  public static final byte IMAGE_BOMB = (byte) 3;
  public static final byte IMAGE_BOMB_FOG = (byte) 4;
  public static final byte IMAGE_CP = (byte) 5;
  public static final byte IMAGE_D0 = (byte) 6;
  public static final byte IMAGE_D1 = (byte) 7;
  public static final byte IMAGE_D2 = (byte) 8;
  public static final byte IMAGE_D3 = (byte) 9;
  public static final byte IMAGE_D4 = (byte) 10;
  public static final byte IMAGE_DOOR = (byte) 11;
  public static final byte IMAGE_ENEMY_0 = (byte) 12;
  public static final byte IMAGE_ENEMY_1 = (byte) 13;
  public static final byte IMAGE_ENEMY_2 = (byte) 14;
  public static final byte IMAGE_ENEMY_3 = (byte) 15;
  public static final byte IMAGE_ENEMY_BOSS = (byte) 16;
  public static final byte IMAGE_FIRE_EFF2 = (byte) 17;
  public static final byte IMAGE_FISH = (byte) 18;
  public static final byte IMAGE_FLOWER = (byte) 19;
  public static final byte IMAGE_FRAME = (byte) 20;
  public static final byte IMAGE_HOSTAGE = (byte) 21;
  public static final byte IMAGE_ITEM = (byte) 22;
  public static final byte IMAGE_LIFE_NUM = (byte) 23;
  public static final byte IMAGE_LIMIT = (byte) 24;
  public static final byte IMAGE_LOADING = (byte) 25;
  public static final byte IMAGE_MENU1 = (byte) 26;
  public static final byte IMAGE_MISSILE = (byte) 27;
  public static final byte IMAGE_MISSILE_EFF = (byte) 28;
  public static final byte IMAGE_MONTERNET = (byte) 29;
  public static final byte IMAGE_MUFA = (byte) 30;
  public static final byte IMAGE_ON_OFF = (byte) 31;
  public static final byte IMAGE_OPEN = (byte) 32;
  public static final byte IMAGE_PLANE = (byte) 33;
  public static final byte IMAGE_ROLE = (byte) 34;
  public static final byte IMAGE_SCORE = (byte) 35;
  public static final byte IMAGE_SCORE_NUM = (byte) 36;
  public static final byte IMAGE_SCORE_NUM2 = (byte) 37;
  public static final byte IMAGE_SHOT1 = (byte) 38;
  public static final byte IMAGE_SHOT2 = (byte) 39;
  public static final byte IMAGE_SHOT3 = (byte) 40;
  public static final byte IMAGE_SHOT4 = (byte) 41;
  public static final byte IMAGE_SOUND = (byte) 42;
  public static final byte IMAGE_SP = (byte) 43;
  public static final byte IMAGE_TANK = (byte) 44;
  public static final byte IMAGE_UI = (byte) 45;
  public static final byte IMAGE_UI_NUM = (byte) 46;
  public static final byte IMAGE_YT = (byte) 47;

  /**
   * drawSlot compares a slot's anchor against ANCHOR_TOP_LEFT, and any other anchor makes a
   * shape's y its bottom edge.
   */
  public static final int ANCHOR_TOP_LEFT = Graphics.LEFT | Graphics.TOP;
  public static final int ANCHOR_BOTTOM_LEFT = Graphics.LEFT | Graphics.BOTTOM;
  /**
   * One row per image type: entry 0 is the loaded image and entries 1 to 3 are its
   * FLIP_HORIZONTAL, FLIP_VERTICAL and FLIP_BOTH variants, each filled on first request.
   */
  private static Image[][] imageCache = new Image[IMAGE_NAMES.length][4];
  private static Image[] baseImages = new Image[IMAGE_NAMES.length];
  /**
   * Ten group slots, each laid out as [image][variant], with all four variants built when the
   * group loads; group indices must stay within 0..9.
   */
  private static Image[][][] groupImages = new Image[10][][];

  /**
   * Loads on first use and keeps the result; if loading yields null the slot stays empty, so each
   * later call tries the load again.
   */
  public static Image getImage(int imageType) {
    Image image = imageCache[imageType][0];
    if (image == null) {
      imageCache[imageType][0] = loadImage(IMAGE_NAMES[imageType]);
      image = imageCache[imageType][0];
    }

    return image;
  }

  /**
   * Builds a new image of the same size, mirrored left to right.
   */
  public static Image flipHorizontal(Image sourceImage) {
    return Image.createImage(sourceImage, 0, 0, sourceImage.getWidth(),
      sourceImage.getHeight(), Sprite.TRANS_MIRROR);
  }

  /**
   * A mirror followed by a half turn leaves the image flipped top to bottom.
   */
  public static Image flipVertical(Image sourceImage) {
    return Image.createImage(sourceImage, 0, 0, sourceImage.getWidth(),
      sourceImage.getHeight(), Sprite.TRANS_MIRROR_ROT180);
  }

  /**
   * Equivalent to flipping both horizontally and vertically, which is the variant index 3 this
   * serves.
   */
  public static Image rotate180(Image sourceImage) {
    return Image.createImage(sourceImage, 0, 0, sourceImage.getWidth(),
      sourceImage.getHeight(), Sprite.TRANS_ROT180);
  }

  /**
   * variant must be 0..3; any other value throws ArrayIndexOutOfBoundsException on the lookup
   * below.
   */
  public static Image getVariant(int imageType, int variant) {
    Image sourceImage = getImage(imageType);
    if (imageCache[imageType][variant] == null) {
      switch (variant) {
      // Reached only when the base image failed to load, because a loaded base already fills slot
      // 0 and skips the switch; it returns that missing image without caching anything.
      case 0:
        return sourceImage;
      case 1:
        imageCache[imageType][variant] = flipHorizontal(sourceImage);
        break;
      case 2:
        imageCache[imageType][variant] = flipVertical(sourceImage);
        break;
      case 3:
        imageCache[imageType][variant] = rotate180(sourceImage);
      }
    }

    return imageCache[imageType][variant];
  }

  /**
   * For example, code 205 gives group 2 and image 5; the group must already have been filled by
   * loadGroup or loadGroupRegions.
   */
  public static Image getGroupImage(int code, int variant) {
    int groupIndex = code / GROUP_SIZE;
    int imageIndex = code % GROUP_SIZE;
    return groupImages[groupIndex][imageIndex][variant];
  }

  /**
   * Replaces whatever the group slot held, reads each name from "/images/map/<name>.png" and
   * precomputes all four variants, so the images are then reached through getGroupImage with codes
   * groupIndex * GROUP_SIZE + imageIndex.
   */
  public static Image[] loadGroup(String[] imageNames, int groupIndex) {
    groupImages[groupIndex] = null;
    groupImages[groupIndex] = new Image[imageNames.length][4];

    // The try wraps a single image, so one failed read leaves only that image's four entries null
    // and the loop goes on with the next name.
    for (int imageIndex = 0; imageIndex < imageNames.length; ++imageIndex)
      try {
        groupImages[groupIndex][imageIndex][0] =
          Image.createImage("/images/map/" + imageNames[imageIndex] + ".png");
        groupImages[groupIndex][imageIndex][1] =
          flipHorizontal(groupImages[groupIndex][imageIndex][0]);
        groupImages[groupIndex][imageIndex][2] =
          flipVertical(groupImages[groupIndex][imageIndex][0]);
        groupImages[groupIndex][imageIndex][3] =
          rotate180(groupImages[groupIndex][imageIndex][0]);
      }
      catch (IOException ignored) {
        // images that fail to load are left empty
      }

    return null;
  }

  /**
   * Any failure is printed and turned into a null result instead of an exception.
   */
  public static Image loadImage(String imageName) {
    try {
      return Image.createImage("/images/" + imageName + ".png");
    }
    catch (Exception exception) {
      exception.printStackTrace();
      return null;
    }
  }

  /**
   * Cuts each region out of one loaded sheet into its own group image with four variants; each row
   * of regionBounds holds x, y, width and height as unsigned bytes, so each value runs 0..255.
   */
  public static void loadGroupRegions(int sourceImageType,
    byte[][] regionBounds, int groupIndex) {
    groupImages[groupIndex] = new Image[regionBounds.length][4];

    for (int regionIndex = 0; regionIndex < regionBounds.length; ++regionIndex) {
      groupImages[groupIndex][regionIndex][0] =
        Image.createImage(getImage(sourceImageType),
          toUnsigned(regionBounds[regionIndex][0]),
          toUnsigned(regionBounds[regionIndex][1]),
          toUnsigned(regionBounds[regionIndex][2]),
          toUnsigned(regionBounds[regionIndex][3]), 0);
      groupImages[groupIndex][regionIndex][1] =
        flipHorizontal(groupImages[groupIndex][regionIndex][0]);
      groupImages[groupIndex][regionIndex][2] =
        flipVertical(groupImages[groupIndex][regionIndex][0]);
      groupImages[groupIndex][regionIndex][3] =
        rotate180(groupImages[groupIndex][regionIndex][0]);
    }

    // The cut images are separate images, so the sheet's cache row can be dropped; a later
    // getImage of that type loads it again.
    clearImageSlot(sourceImageType);
  }

  /**
   * A fresh four-entry row drops the base image and every variant, and the next getImage or
   * getVariant rebuilds them.
   */
  public static void clearImageSlot(int imageType) {
    imageCache[imageType] = null;
    imageCache[imageType] = new Image[4];
  }

  public static void clearAllImages() {
    for (int imageType = 0; imageType < imageCache.length; ++imageType) {
      clearImageSlot(imageType);
    }
  }

  /**
   * Fills one slot for a round rectangle or arc, which need corner or angle values in
   * cornerArcW/H, but only when isOnScreen passes; a culled shape consumes no slot.
   */
  public static void addShape(byte renderKind, int x, int y, int width,
    int height, int cornerArcWidth, int cornerArcHeight, boolean filled,
    int anchor, int color, int layer) {
    if (isOnScreen(x, y, width, height, anchor)) {
      kind[nextSlot] = renderKind;
      posX[nextSlot] = (short) x;
      posY[nextSlot] = (short) y;
      shapeWidth[nextSlot] = (short) width;
      shapeHeight[nextSlot] = (short) height;
      cornerArcW[nextSlot] = (short) cornerArcWidth;
      cornerArcH[nextSlot] = (short) cornerArcHeight;
      SpriteRenderer.filled[nextSlot] = filled;
      SpriteRenderer.anchor[nextSlot] = anchor;
      SpriteRenderer.color[nextSlot] = color;
      SpriteRenderer.layer[nextSlot] = (short) layer;
      pushSlot();
    }

  }

  /**
   * Same as addShape without the corner values or fill flag; the DRAW_LINE branch of drawSlot
   * reads width and height as the line's end point.
   */
  public static void addPrimitive(byte renderKind, int x, int y, int width,
    int height, int anchor, int color, int layer) {
    if (isOnScreen(x, y, width, height, anchor)) {
      kind[nextSlot] = renderKind;
      posX[nextSlot] = (short) x;
      posY[nextSlot] = (short) y;
      shapeWidth[nextSlot] = (short) width;
      shapeHeight[nextSlot] = (short) height;
      SpriteRenderer.anchor[nextSlot] = anchor;
      SpriteRenderer.color[nextSlot] = color;
      SpriteRenderer.layer[nextSlot] = (short) layer;
      pushSlot();
    }

  }

  /**
   * Text is never culled because its size is not known here; every call uses a slot.
   */
  public static void addText(byte renderKind, String textValue, int x, int y,
    int anchor, int color, int layer) {
    text[nextSlot] = textValue;
    kind[nextSlot] = renderKind;
    posX[nextSlot] = (short) x;
    posY[nextSlot] = (short) y;
    SpriteRenderer.anchor[nextSlot] = anchor;
    SpriteRenderer.color[nextSlot] = color;
    SpriteRenderer.layer[nextSlot] = (short) layer;
    pushSlot();
  }

  public static void addFilledShape(byte renderKind, int x, int y, int width,
    int height, boolean filled, int anchor, int color, int layer) {
    if (isOnScreen(x, y, width, height, anchor)) {
      kind[nextSlot] = renderKind;
      posX[nextSlot] = (short) x;
      posY[nextSlot] = (short) y;
      shapeWidth[nextSlot] = (short) width;
      shapeHeight[nextSlot] = (short) height;
      SpriteRenderer.anchor[nextSlot] = anchor;
      SpriteRenderer.color[nextSlot] = color;
      SpriteRenderer.filled[nextSlot] = filled;
      SpriteRenderer.layer[nextSlot] = (short) layer;
      pushSlot();
    }

  }

  /**
   * The whole image is drawn, so its width and height serve as both the cull size and the source
   * region, and getImage forces the image to load before the check.
   */
  public static void addImageSprite(int imageType, int x, int y, int anchor,
    byte flipTransform, int layer) {
    if (isOnScreen(x, y, getImage(imageType).getWidth(),
      getImage(imageType).getHeight(), anchor)) {
      imageId[nextSlot] = (short) imageType;
      posX[nextSlot] = (short) x;
      posY[nextSlot] = (short) y;
      srcX[nextSlot] = 0;
      srcY[nextSlot] = 0;
      srcWidth[nextSlot] = (short) getImage(imageType).getWidth();
      srcHeight[nextSlot] = (short) getImage(imageType).getHeight();
      SpriteRenderer.anchor[nextSlot] = anchor;
      SpriteRenderer.flipMode[nextSlot] = flipTransform;
      SpriteRenderer.layer[nextSlot] = (short) layer;
      kind[nextSlot] = DRAW_IMAGE;
      pushSlot();
    }

  }

  /**
   * regionX/regionY/regionWidth/regionHeight select the source rectangle within the untransformed
   * image; drawBankImage mirrors them when a flip is requested.
   */
  public static void addImageRegion(int imageType, int x, int y,
    int regionX, int regionY, int regionWidth, int regionHeight, int anchor,
    byte flipTransform, int layer) {
    if (isOnScreen(x, y, regionWidth, regionHeight, anchor)) {
      imageId[nextSlot] = (short) imageType;
      posX[nextSlot] = (short) x;
      posY[nextSlot] = (short) y;
      srcX[nextSlot] = (short) regionX;
      srcY[nextSlot] = (short) regionY;
      srcWidth[nextSlot] = (short) regionWidth;
      srcHeight[nextSlot] = (short) regionHeight;
      SpriteRenderer.anchor[nextSlot] = anchor;
      SpriteRenderer.flipMode[nextSlot] = flipTransform;
      SpriteRenderer.layer[nextSlot] = (short) layer;
      kind[nextSlot] = DRAW_IMAGE;
      pushSlot();
    }

  }

  /**
   * region holds x, y, width, height as signed bytes, so each field reads in -128..127 here,
   * unlike the unsigned reading in addSpriteFrames.
   */
  public static void addImageRegionBytes(int imageType, int x, int y,
    byte[] region, int anchor, byte flipTransform, int layer) {
    if (isOnScreen(x, y, region[2], region[3], anchor)) {
      imageId[nextSlot] = (short) imageType;
      posX[nextSlot] = (short) x;
      posY[nextSlot] = (short) y;
      srcX[nextSlot] = (short) region[0];
      srcY[nextSlot] = (short) region[1];
      srcWidth[nextSlot] = (short) region[2];
      srcHeight[nextSlot] = (short) region[3];
      SpriteRenderer.anchor[nextSlot] = anchor;
      SpriteRenderer.flipMode[nextSlot] = flipTransform;
      SpriteRenderer.layer[nextSlot] = (short) layer;
      kind[nextSlot] = DRAW_IMAGE;
      pushSlot();
    }

  }

  public static void addImageRegionShorts(int imageType, int x, int y,
    short[] region, int anchor, byte flipTransform, int layer) {
    if (isOnScreen(x, y, region[2], region[3], anchor)) {
      imageId[nextSlot] = (short) imageType;
      posX[nextSlot] = (short) x;
      posY[nextSlot] = (short) y;
      srcX[nextSlot] = region[0];
      srcY[nextSlot] = region[1];
      srcWidth[nextSlot] = region[2];
      srcHeight[nextSlot] = region[3];
      SpriteRenderer.anchor[nextSlot] = anchor;
      SpriteRenderer.flipMode[nextSlot] = flipTransform;
      SpriteRenderer.layer[nextSlot] = (short) layer;
      kind[nextSlot] = DRAW_IMAGE;
      pushSlot();
    }

  }

  /**
   * Int variant of addImageRegionBytes; each value is cut to a short when stored.
   */
  public static void addImageRegionInts(int imageType, int x, int y,
    int[] region, int anchor, byte flipTransform, int layer) {
    if (isOnScreen(x, y, region[2], region[3], anchor)) {
      imageId[nextSlot] = (short) imageType;
      posX[nextSlot] = (short) x;
      posY[nextSlot] = (short) y;
      srcX[nextSlot] = (short) region[0];
      srcY[nextSlot] = (short) region[1];
      srcWidth[nextSlot] = (short) region[2];
      srcHeight[nextSlot] = (short) region[3];
      SpriteRenderer.anchor[nextSlot] = anchor;
      SpriteRenderer.flipMode[nextSlot] = flipTransform;
      SpriteRenderer.layer[nextSlot] = (short) layer;
      kind[nextSlot] = DRAW_IMAGE;
      pushSlot();
    }

  }

  /**
   * Draws a region of an image that the caller has already transformed; transform only tells how
   * to move the region to its spot in that image.
   */
  public static void drawImageWithAnchor(Graphics graphics, Image sourceImage,
    int x, int y, int regionX, int regionY, int regionWidth,
    int regionHeight, int anchor, int transform) {
    // mirror the source region to match the transformed image
    switch (transform) {
    // A horizontal flip moves the region to the mirrored x: with image width 100, regionX 10 and
    // width 20, the region starts at 100 - 30 = 70.
    case 1:
      regionX =
        sourceImage.getWidth() - (regionX + regionWidth);
      break;
    case 2:
      regionY =
        sourceImage.getHeight() - (regionY + regionHeight);
      break;
    case 3:
      regionX =
        sourceImage.getWidth() - (regionX + regionWidth);
      regionY =
        sourceImage.getHeight() - (regionY + regionHeight);
    }

    // Each case clips to the destination rectangle and draws the whole image offset so only the
    // region shows; an anchor not listed draws nothing. For HCENTER|TOP with regionWidth 30 the
    // rectangle starts at x - 15.
    switch (anchor) {
    case Graphics.TOP | Graphics.LEFT:
      graphics.setClip(x, y, regionWidth, regionHeight);
      graphics.drawImage(sourceImage, x - regionX, y - regionY,
        Graphics.TOP | Graphics.LEFT);
      break;
    case Graphics.HCENTER | Graphics.TOP:
      graphics.setClip(x - (regionWidth >>> 1), y, regionWidth,
        regionHeight);
      graphics.drawImage(sourceImage,
        x - regionX - (regionWidth >>> 1), y - regionY,
        Graphics.TOP | Graphics.LEFT);
      break;
    case Graphics.TOP | Graphics.RIGHT:
      graphics.setClip(x - regionWidth, y, regionWidth, regionHeight);
      graphics.drawImage(sourceImage, x - regionX - regionWidth, y
        - regionY, Graphics.TOP | Graphics.LEFT);
      break;
    case Graphics.BOTTOM | Graphics.LEFT:
      graphics.setClip(x, y - regionHeight, regionWidth,
        regionHeight);
      graphics.drawImage(sourceImage, x - regionX, y - regionY
        - regionHeight, Graphics.TOP | Graphics.LEFT);
      break;
    case Graphics.BOTTOM | Graphics.RIGHT:
      graphics.setClip(x - regionWidth, y - regionHeight, regionWidth,
        regionHeight);
      graphics.drawImage(sourceImage, x - regionX - regionWidth, y
        - regionY - regionHeight, Graphics.TOP | Graphics.LEFT);
      break;
    case Graphics.BOTTOM | Graphics.HCENTER:
      graphics.setClip(x - (regionWidth >>> 1), y - regionHeight,
        regionWidth, regionHeight);
      graphics.drawImage(sourceImage,
        x - regionX - (regionWidth >>> 1), y - regionY - regionHeight,
        Graphics.TOP | Graphics.LEFT);
      break;
    case Graphics.VCENTER | Graphics.HCENTER:
      graphics.setClip(x - (regionWidth >>> 1), y - (regionHeight >>> 1),
        regionWidth, regionHeight);
      graphics.drawImage(sourceImage,
        x - regionX - (regionWidth >>> 1),
        y - regionY - (regionHeight >>> 1), Graphics.TOP | Graphics.LEFT);
    }

    // Puts back the 176 by 208 clip at the camera position that later drawing expects.
    graphics.setClip(LevelMap.cameraX, LevelMap.cameraY, 176, 208);
  }

  /**
   * Codes at or above GROUP_SIZE read a pre-flipped group image and lower codes read a lazily
   * built imageCache variant; the region is then mirrored and drawn the same way as in
   * drawImageWithAnchor.
   */
  public static void drawBankImage(Graphics graphics, int imageType, int x,
    int y, int regionX, int regionY, int regionWidth, int regionHeight,
    int anchor, int transform) {
    Image sourceImage =
      imageType >= GROUP_SIZE ?
        getGroupImage(imageType, transform) :
        getVariant(imageType, transform);
    // The region coordinates are given for the untransformed image, so they are moved to where the
    // flipped copy holds those pixels.
    switch (transform) {
    case 1:
      regionX = sourceImage.getWidth() - (regionX + regionWidth);
      break;
    case 2:
      regionY = sourceImage.getHeight() - (regionY + regionHeight);
      break;
    case 3:
      regionX = sourceImage.getWidth() - (regionX + regionWidth);
      regionY = sourceImage.getHeight() - (regionY + regionHeight);
    }

    switch (anchor) {
    case Graphics.TOP | Graphics.LEFT:
      graphics.setClip(x, y, regionWidth, regionHeight);
      graphics.drawImage(sourceImage, x - regionX, y - regionY,
        Graphics.TOP | Graphics.LEFT);
      break;
    case Graphics.HCENTER | Graphics.TOP:
      graphics.setClip(x - (regionWidth >>> 1), y, regionWidth,
        regionHeight);
      graphics.drawImage(sourceImage,
        x - regionX - (regionWidth >>> 1), y - regionY,
        Graphics.TOP | Graphics.LEFT);
      break;
    case Graphics.TOP | Graphics.RIGHT:
      graphics.setClip(x - regionWidth, y, regionWidth, regionHeight);
      graphics.drawImage(sourceImage, x - regionX - regionWidth, y
        - regionY, Graphics.TOP | Graphics.LEFT);
      break;
    case Graphics.BOTTOM | Graphics.LEFT:
      graphics.setClip(x, y - regionHeight, regionWidth,
        regionHeight);
      graphics.drawImage(sourceImage, x - regionX, y - regionY
        - regionHeight, Graphics.TOP | Graphics.LEFT);
      break;
    case Graphics.BOTTOM | Graphics.RIGHT:
      graphics.setClip(x - regionWidth, y - regionHeight, regionWidth,
        regionHeight);
      graphics.drawImage(sourceImage, x - regionX - regionWidth, y
        - regionY - regionHeight, Graphics.TOP | Graphics.LEFT);
      break;
    case Graphics.BOTTOM | Graphics.HCENTER:
      graphics.setClip(x - (regionWidth >>> 1), y - regionHeight,
        regionWidth, regionHeight);
      graphics.drawImage(sourceImage,
        x - regionX - (regionWidth >>> 1), y - regionY - regionHeight,
        Graphics.TOP | Graphics.LEFT);
      break;
    case Graphics.VCENTER | Graphics.HCENTER:
      graphics.setClip(x - (regionWidth >>> 1), y - (regionHeight >>> 1),
        regionWidth, regionHeight);
      graphics.drawImage(sourceImage,
        x - regionX - (regionWidth >>> 1),
        y - regionY - (regionHeight >>> 1), Graphics.TOP | Graphics.LEFT);
    }

    // Restores the camera clip so the region clip above does not limit later drawing.
    graphics.setClip(LevelMap.cameraX, LevelMap.cameraY, 176, 208);
  }

  /**
   * Culls against the 176 by 208 view at the camera position; only TOP|LEFT and BOTTOM|LEFT are
   * tested. With the camera at 0, x = -10 and width 20, -10 > -20 holds, so a partly visible
   * rectangle passes.
   */
  public static final boolean isOnScreen(int x, int y, int width,
    int height, int anchor) {
    switch (anchor) {
    case Graphics.TOP | Graphics.LEFT:
      if (x - LevelMap.cameraX > -width
        && x - LevelMap.cameraX < 176
        && y - LevelMap.cameraY > -height
        && y - LevelMap.cameraY < 208) {
        return true;
      }
      break;
    // y is the bottom edge here, and the check is that bottom edge against the view bounds widened
    // by height.
    case Graphics.BOTTOM | Graphics.LEFT:
      if (x - LevelMap.cameraX > -width
        && x - LevelMap.cameraX < 176
        && y - LevelMap.cameraY > 0
        && y - LevelMap.cameraY < 208 + height) {
        return true;
      }
      break;
    // Any other anchor is treated as visible, so the slot is always queued.
    default:
      return true;
    }

    return false;
  }

  /**
   * x runs right from x, while y is a bottom edge with the box spanning y - height to y, for both
   * boxes; edges that only touch do not count as overlap.
   */
  public static boolean rectsOverlap(int x, int y, int width, int height,
    int otherX, int otherY, int otherWidth, int otherHeight) {
    return x < otherX + otherWidth && x + width > otherX
      && y > otherY - otherHeight && y - height < otherY;
  }

  public static void drawColoredText(Graphics graphics, String stringValue,
    int x, int y, int anchor, int color) {
    graphics.setColor(color);
    graphics.drawString(stringValue, x, y, anchor);
  }

  // records the filled slot and advances the ring of SLOT_COUNT slots
  private static void pushSlot() {
    // recentHead advances with no bound here, so more than SLOT_COUNT pushes without resetting it
    // would index past recentSlots; nextSlot instead wraps, so the 301st slot overwrites slot 0.
    recentSlots[(recentHead++)] = nextSlot;
    ++nextSlot;
    if (nextSlot == 300) {
      nextSlot = 0;
    }
  }

  /**
   * Paints one queued slot by its kind, reading only the arrays that kind's add method filled.
   */
  public static void drawSlot(Graphics graphics, int slotIndex) {
    switch (kind[slotIndex]) {
    case DRAW_ROUND_RECT:
      int adjustedY = posY[slotIndex];
      // Any anchor other than top-left treats the stored y as the bottom edge: y 100 with height
      // 20 draws from y 80.
      if (anchor[slotIndex] != ANCHOR_TOP_LEFT) {
        adjustedY = posY[slotIndex] - shapeHeight[slotIndex];
      }

      graphics.setColor(color[slotIndex]);
      if (filled[slotIndex]) {
        graphics.fillRoundRect(posX[slotIndex], adjustedY,
          shapeWidth[slotIndex], shapeHeight[slotIndex],
          cornerArcW[slotIndex], cornerArcH[slotIndex]);
      }
      else {
        graphics.drawRoundRect(posX[slotIndex], adjustedY,
          shapeWidth[slotIndex], shapeHeight[slotIndex],
          cornerArcW[slotIndex], cornerArcH[slotIndex]);
      }
      break;
    case DRAW_RECT:
      adjustedY = posY[slotIndex];
      if (anchor[slotIndex] != ANCHOR_TOP_LEFT) {
        adjustedY = posY[slotIndex] - shapeHeight[slotIndex];
      }

      graphics.setColor(color[slotIndex]);
      if (filled[slotIndex]) {
        graphics.fillRect(posX[slotIndex], adjustedY,
          shapeWidth[slotIndex], shapeHeight[slotIndex]);
      }
      else {
        graphics.drawRect(posX[slotIndex], adjustedY, shapeWidth[slotIndex],
          shapeHeight[slotIndex]);
      }
      break;
    case DRAW_ARC:
      adjustedY = posY[slotIndex];
      if (anchor[slotIndex] != ANCHOR_TOP_LEFT) {
        adjustedY = posY[slotIndex] - shapeHeight[slotIndex];
      }

      graphics.setColor(color[slotIndex]);
      if (filled[slotIndex]) {
        graphics.fillArc(posX[slotIndex], adjustedY, shapeWidth[slotIndex],
          shapeHeight[slotIndex], cornerArcW[slotIndex],
          cornerArcH[slotIndex]);
      }
      else {
        graphics.drawArc(posX[slotIndex], adjustedY, shapeWidth[slotIndex],
          shapeHeight[slotIndex], cornerArcW[slotIndex],
          cornerArcH[slotIndex]);
      }
      break;
    // The width and height fields carry the second end point rather than a size.
    case DRAW_LINE:
      graphics.setColor(color[slotIndex]);
      graphics.drawLine(posX[slotIndex], posY[slotIndex],
        shapeWidth[slotIndex], shapeHeight[slotIndex]);
      break;
    case DRAW_TEXT:
      drawColoredText(graphics, text[slotIndex], posX[slotIndex],
        posY[slotIndex], anchor[slotIndex], color[slotIndex]);
      // Dropping the string lets it be collected, since slots are reused around the ring.
      text[slotIndex] = null;
      break;
    // flipMode is passed as drawBankImage's transform, so it must be one of the FLIP_* values
    // 0..3.
    case DRAW_IMAGE:
      drawBankImage(graphics, imageId[slotIndex], posX[slotIndex],
        posY[slotIndex], srcX[slotIndex], srcY[slotIndex],
        srcWidth[slotIndex], srcHeight[slotIndex], anchor[slotIndex], flipMode[slotIndex]);
    }

  }

  /**
   * Shifts the wanted bit down to position 0: flags 0b0101 with bitIndex 2 gives 1, so true.
   */
  public static boolean isBitSet(short flags, byte bitIndex) {
    return (flags >> bitIndex & 1) == 1;
  }

  /**
   * Maps a signed byte to 0..255: -1 becomes 255 and 100 stays 100.
   */
  public static int toUnsigned(byte value) {
    int temp = value;
    if (value < 0) {
      temp = value + 256;
    }

    return temp;
  }

  // frameData holds 5 bytes per part: region index, x offset, y offset, mirrored x offset, transform
  public static void addSpriteFrames(
    byte imageType,
    int baseX,
    int baseY,
    boolean flipFrames,
    byte[][] frameRegions,
    byte[] frameData,
    int layer) {
    // Each part queues one region with a bottom-left anchor. When flipFrames is set the mirrored x
    // offset at index 3 replaces the one at index 1, and XOR with 1 toggles the horizontal bit of
    // the transform, so 0 becomes 1 and 2 becomes 3.
    for (int frameIndex = 0; frameIndex < frameData.length; frameIndex += 5) {
      int regionIndex = toUnsigned(frameData[frameIndex]);
      addImageRegion(imageType, baseX + frameData[frameIndex + (flipFrames ? 3 : 1)], baseY
        + frameData[frameIndex + 2], toUnsigned(frameRegions[regionIndex][0]), toUnsigned(frameRegions[regionIndex][1]),
        toUnsigned(frameRegions[regionIndex][2]), toUnsigned(frameRegions[regionIndex][3]),
        ANCHOR_BOTTOM_LEFT, flipFrames ? (byte) (frameData[frameIndex + 4] ^ 1) : frameData[frameIndex + 4],
        layer);
    }

  }

  /**
   * Transform values, matching the variant indices of imageCache and groupImages.
   */
  public static final byte FLIP_NONE = (byte) 0;
  public static final byte FLIP_HORIZONTAL = (byte) 1;
  public static final byte FLIP_VERTICAL = (byte) 2;
  public static final byte FLIP_BOTH = (byte) 3;
  /**
   * Slot kinds that drawSlot switches on.
   */
  public static final byte DRAW_ROUND_RECT = (byte) 0;
  public static final byte DRAW_RECT = (byte) 1;
  public static final byte DRAW_ARC = (byte) 2;
  public static final byte DRAW_LINE = (byte) 3;
  public static final byte DRAW_TEXT = (byte) 4;
  public static final byte DRAW_IMAGE = (byte) 5;
  public static final int SLOT_COUNT = 300;
  /**
   * Next ring slot the add methods write, wrapping from 299 back to 0 in pushSlot.
   */
  static int nextSlot = 0;
  /**
   * Slot indices in the order they were filled, written at recentHead by pushSlot.
   */
  public static int[] recentSlots = new int[SLOT_COUNT];
  public static short recentHead = 0;
  /**
   * Parallel per-slot arrays, all indexed by the same slot number; a slot keeps its older values
   * in fields its current kind does not set.
   */
  static short[] srcX = new short[SLOT_COUNT];
  static short[] srcY = new short[SLOT_COUNT];
  static short[] srcWidth = new short[SLOT_COUNT];
  static short[] srcHeight = new short[SLOT_COUNT];
  static short[] posX = new short[SLOT_COUNT];
  static short[] posY = new short[SLOT_COUNT];
  static short[] shapeWidth = new short[SLOT_COUNT];
  static short[] shapeHeight = new short[SLOT_COUNT];
  static short[] cornerArcW = new short[SLOT_COUNT];
  static short[] cornerArcH = new short[SLOT_COUNT];
  static short[] layer = new short[SLOT_COUNT];
  static short[] imageId = new short[SLOT_COUNT];
  static int[] anchor = new int[SLOT_COUNT];
  static byte[] flipMode = new byte[SLOT_COUNT];
  static boolean[] filled = new boolean[SLOT_COUNT];
  static int[] color = new int[SLOT_COUNT];
  static String[] text = new String[SLOT_COUNT];
  static byte[] kind = new byte[SLOT_COUNT];
  public static final byte ANCHOR_15 = (byte) 15;
  public static final byte ANCHOR_14 = (byte) 14;
  public static final byte ANCHOR_13 = (byte) 13;
}
