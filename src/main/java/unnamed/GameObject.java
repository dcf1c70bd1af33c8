package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One object of the pool. Its map record sits in `GameCanvas.objectData` from
 * `objectDataOffsets[mapSlot]`: 0 type, 1 attrs, 2 direction, 3 mode, 4 a per-kind value (enemy:
 * patrol distance in px), 6 to 9 its rectangle, 10 on extra fields. Field id `0x4000 | n` is
 * record field n; other ids are `props[id & 0xFF]`. Props 0x1C to 0x1F hold the box relative to
 * (posX >> 8, posY >> 8). The kind comes from `typeKinds`: 0 scenery, 1 coin, 2 enemy, 3 exit, 4
 * checkpoint, 5 route trigger, 6 banner.
 */
class GameObject {
    /** Scratch rectangle: left, top, right, bottom. */
    static short[] checkRect = new short[4];
    static int boxCount;
    /** A collision cell (row * width + column) under the last box `apply` put, or -1. */
    static int probeIndex = -1;
    /** The move of the last `pushCell`, 8.8. */
    static int pushX;
    static int pushY;
    /**
     * Second scratch rectangle shared by every object. `cellRect`, `pushCell`, `touchesHero` and
     * the enemy's attack check all overwrite it, so what it holds lasts only until the next such
     * call.
     */
    private static short[] other = new short[4];
    int slot;
    int mapSlot = -1;
    int typeId;
    int attrs;
    int layer;
    int posX;
    int posY;
    int direction;
    int mode;
    int phase;
    int routeIdx = -1;
    /**
     * Indexed by `id & 0xFF`, so a prop id's low byte must be below 32.
     */
    short[] props = new short[32];
    int flags;
    int ticks;
    int velX;
    private int sequence = -1;

    static final void clearAll() {
        checkRect[0] = checkRect[1] = checkRect[2] = checkRect[3] = 0;
        boxCount = 0;
        probeIndex = -1;
        pushX = 0;
        pushY = 0;
    }

    /**
     * Collision layer 2: 10 is solid. Outside the map it is solid left, right and above, and open
     * below (a pit).
     */
    static final int tileAt(final int tx, final int ty) {
        final int w = GameCanvas.layerWidths[2];
        // Cells left, right or above the map count as solid, so nothing walks or jumps out of it
        // that way.
        if (tx < 0 || tx >= w || ty < 0) {
            return 10;
        }
        if (ty >= GameCanvas.layerHeights[2]) {
            return 0;
        }
        return GameCanvas.layerTiles[2][ty * w + tx];
    }

    /**
     * Takes map record `mapIndex` (or none, for -1) into this pool slot. A record that is gone
     * for good (attrs 0x01) is refused unless `force`.
     */
    boolean spawn(final int slot, final int mapIndex, final boolean force) {
        // Cleared first, so `mapIndex` -1 gives type 0 at the origin with an empty box. A refused
        // record also leaves these cleared.
        for (int i = 0; i < props.length; ++i) {
            props[i] = 0;
        }
        typeId = 0;
        attrs = 0;
        direction = 0;
        mode = 0;
        posX = 0;
        posY = 0;
        if (mapIndex >= 0) {
            final int at = GameCanvas.objectDataOffsets[mapIndex];
            final short[] data = GameCanvas.objectData;
            // Attribute bit 0x01 marks a record taken for good, such as a coin. `force` spawns it
            // anyway.
            if ((data[at + 1] & 0x01) != 0 && !force) {
                return false;
            }
            typeId = data[at];
            attrs = data[at + 1];
            direction = data[at + 2];
            mode = data[at + 3];
            // Positions are 8.8 fixed point. For example, record x 48 px becomes 48 << 8 = 12288.
            posX = data[at + 6] << 8;
            posY = data[at + 7] << 8;
            // Width and height come from the rectangle; box left and top (0x1C, 0x1D) stay 0. For
            // example, rect 48,272 to 64,288 gives a box 0..16 by 0..16.
            props[0x17] = (short) (data[at + 8] - data[at + 6]);
            props[0x1E] = props[0x17];
            props[0x1F] = (short) (data[at + 9] - data[at + 7]);
        }
        this.slot = slot;
        mapSlot = mapIndex;
        layer = GameCanvas.typeFlags[typeId] & 0xF;
        phase = 0;
        routeIdx = -1;
        flags = 0;
        ticks = 0;
        velX = 0;
        sequence = -1;
        return true;
    }

    void activate() {
        // The sign bit marks the object live; 0x8 is set only for types with a frame slot.
        flags |= 0x80000000;
        if (GameCanvas.typeFrames[typeId] >= 0) {
            flags |= 0x8;
        }
        if (GameCanvas.typeKinds[typeId] == 6) {
            GameCanvas.bannerTextIndex = GameCanvas.levelIndex;
            GameCanvas.bannerTicks = 40;
        }
    }

    /**
     * All bits of `m` must be set; `m` 0 is always true.
     */
    final boolean hasFlags(final int m) {
        return (flags & m) == m;
    }

    void setFlags(final int m) {
        flags |= m;
    }

    final void setBits(final int b) {
        attrs |= b;
    }

    /**
     * Record ids need `mapSlot` >= 0; with -1 the offset lookup throws.
     */
    final int getValue(final short id) {
        if ((id & 0x4000) == 0x4000) {
            return GameCanvas.objectData[GameCanvas.objectDataOffsets[mapSlot] + (id & 0xFF)];
        }
        return props[id & 0xFF];
    }

    /**
     * Props are cut to a short. A record write without a record is dropped.
     */
    final void setProp(final short id, final int value) {
        if ((id & 0x4000) != 0x4000) {
            props[id & 0xFF] = (short) value;
        } else if (mapSlot >= 0) {
            GameCanvas.writeObjectField(mapSlot, id, value);
        }
    }

    final int getPosY() {
        return posY;
    }

    void preUpdate() {
        ++ticks;
    }

    void update() {
        switch (GameCanvas.typeKinds[typeId]) {
            case 1:
                if (touchesHero()) {
                    ++GameCanvas.coins;
                    ++CoinCounter.count;
                    deactivate(true);
                }
                break;
            case 2:
                updateEnemy();
                break;
            case 3:
                if (touchesHero()) {
                    GameCanvas.changeState(19);
                }
                break;
            case 4:
                // Bit 0x02, set by `deactivate(false)`, keeps a checkpoint from being saved twice
                // while it stays in the pool.
                if ((attrs & 0x02) == 0 && touchesHero()) {
                    deactivate(false);
                    GameCanvas.saveCheckpoint();
                }
                break;
            case 5:
                // Fires only while no route runs, so a running route is not restarted by standing
                // on its trigger.
                if ((attrs & 0x02) == 0 && GameCanvas.routeIndex < 0 && touchesHero()) {
                    final int route = GameCanvas.findRouteOf(mapSlot);
                    if (route >= 0) {
                        GameCanvas.selectedRoute = mapSlot;
                        GameCanvas.routeObject = this;
                        GameCanvas.routeIndex = route;
                    }
                }
                break;
            case 6:
                if (GameCanvas.bannerTicks == 0) {
                    // Despawned before `destroy`, which sets `slot` to -1 and would lose the pool
                    // index.
                    GameCanvas.despawnObject(slot);
                    destroy();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Patrols its distance either way of its start, turning at solid cells; walks at the hero
     * when it is near and in sight. Touching the hero hurts it; the hero's attack kills it.
     */
    private void updateEnemy() {
        final Hero hero = GameCanvas.player;
        final int x = posX >> 8;
        // Field 6 is the record rectangle's left edge, the enemy's start x. Field 4 is its patrol
        // distance either way.
        final int home = getValue((short) 0x4006);
        final int range = getValue((short) 0x4004);
        final int centreX = x + props[0x17] / 2;
        final int centreY = (posY >> 8) + props[0x1F] / 2;
        final int heroX = (hero.posX >> 8) + hero.props[0x17] / 2;
        final int heroY = (hero.posY >> 8) + hero.props[0x1F] / 2;
        // A chase sets the direction before the wall check below, so a solid cell still turns a
        // chasing enemy.
        if (GameCanvas.approxDistance(heroX - centreX, heroY - centreY) < 80 && GameCanvas.isPathClear(centreX, centreY, heroX, heroY)) {
            direction = heroX < centreX ? 1 : 0;
        } else if (x > home + range) {
            direction = 1;
        } else if (x < home - range) {
            direction = 0;
        }
        // The probe point is 1 px past the right edge or 2 px left of x. For example, x 100 with
        // width 16 probes x 117 (column 7) or x 98 (column 6).
        final int aheadX = direction == 0 ? x + props[0x17] + 1 : x - 2;
        if (tileAt(aheadX / 16, centreY / 16) == 10) {
            direction = 1 - direction;
        }
        move(direction);
        posX += velX;
        // The attack is checked before the touch, so an enemy hit in the same frame it reaches the
        // hero dies without hurting it.
        if (hero.attackBox(other) && GameCanvas.rectsOverlap(boxOf(checkRect), other)) {
            ++Hero.kills;
            deactivate(true);
        } else if (touchesHero()) {
            hero.hurt();
        }
    }

    private boolean touchesHero() {
        return GameCanvas.rectsOverlap(boxOf(checkRect), GameCanvas.player.boxOf(other));
    }

    /** Puts this object's box, in map px, into `r`. */
    final short[] boxOf(final short[] r) {
        final int x = posX >> 8;
        final int y = posY >> 8;
        r[0] = (short) (x + props[0x1C]);
        r[1] = (short) (y + props[0x1D]);
        r[2] = (short) (x + props[0x1E]);
        r[3] = (short) (y + props[0x1F]);
        return r;
    }

    /**
     * One route step from `routeData[routeIndex][routeIdx]`, 8 bytes a step: short dx, short dy
     * (px), byte direction, byte sequence. Past its data the object stands still.
     */
    final void step() {
        final byte[] data = GameCanvas.routeData[GameCanvas.routeIndex][routeIdx];
        final int at = GameCanvas.routeStep * 8;
        // A step must fit whole within the data; a short tail is ignored.
        if (at + 8 > data.length) {
            return;
        }
        // The px deltas are shifted into 8.8 before they are added.
        posX += GameCanvas.combineBytes(data[at], data[at + 1]) << 8;
        posY += GameCanvas.combineBytes(data[at + 2], data[at + 3]) << 8;
        direction = data[at + 4];
        play(data[at + 5]);
    }

    /** Faces and walks way `dir` (0 right, 1 left); -1 stops. */
    void move(final int dir) {
        if (dir < 0) {
            velX = 0;
        } else {
            direction = dir;
            // For example, speed 0x100 gives velX ±256, 1 px a frame; the hero's 0x400 gives 4 px.
            velX = (dir == 0 ? 1 : -1) * walkSpeed();
        }
    }

    int walkSpeed() {
        return 0x100;
    }

    /** Starts sequence `seq` on this object's sheet, unless it already plays it. */
    final void play(final int seq) {
        final int frameSlot = GameCanvas.typeFrames[typeId];
        // Playing the same sequence again is skipped because `playAnim` would restart its timing
        // every frame. Without a sheet, `sequence` stays -1, so a later call retries.
        if (seq != sequence && frameSlot >= 0 && GameCanvas.spriteSets[frameSlot] != null) {
            sequence = seq;
            GameCanvas.spriteSets[frameSlot].playAnim(seq, -1);
        }
    }

    /** Marks its record used (0x02), and gone for good (0x01) with `gone`, which also frees it. */
    final void deactivate(final boolean gone) {
        attrs |= gone ? 0x03 : 0x02;
        // Only bits 0x300000FF reach the record, so runtime bits such as blink 0x40000000 and
        // respawn 0x100 are not stored. For example, attrs 0x40000003 stores 0x03.
        setProp((short) 0x4001, attrs & 0x300000FF);
        if (gone) {
            // Despawned before `destroy` clears `slot`.
            GameCanvas.despawnObject(slot);
            destroy();
        }
    }

    /** Agrees to leave the pool unless it is in the running route. */
    final boolean release() {
        // True when the object is not on a route or no route is running.
        return routeIdx < 0 || GameCanvas.routeIndex < 0;
    }

    final void destroy() {
        flags = 0;
        slot = -1;
    }

    void drawObj(final Graphics g) {
        // Clip reset to the whole 240 x 320 screen so an earlier clip cannot cut the sprite.
        // Anchor 20 is TOP | LEFT.
        g.setClip(0, 0, 240, 320);
        final int frameSlot = GameCanvas.typeFrames[typeId];
        final int x = (posX >> 8) - GameCanvas.cameraX;
        final int y = (posY >> 8) - GameCanvas.cameraY;
        // 2 is the mirror transform, so left-facing objects are drawn flipped.
        final int transform = direction == 1 ? 2 : 0;
        final SpriteSheet sheet = GameCanvas.spriteSets[frameSlot];
        final Animation anim = GameCanvas.animations[frameSlot];
        if (sheet != null && anim != null && anim.frames != null) {
            sheet.drawGlyph(g, sheet.currentFrame(anim), x, y, transform, 20);
        } else if (GameCanvas.frameImages[frameSlot] != null) {
            final Image image = GameCanvas.frameImages[frameSlot];
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 20);
        }
    }

    static final GameObject create(final int type, final int direction, final int posX, final int posY, final boolean force) {
        final GameObject obj = GameCanvas.spawnObject(-1, force);
        if (obj == null) {
            return null;
        }
        obj.typeId = type;
        obj.layer = GameCanvas.typeFlags[type] & 0xF;
        obj.direction = direction;
        // `posX` and `posY` are stored as given, so callers pass 8.8 values, not px.
        obj.posX = posX;
        obj.posY = posY;
        obj.activate();
        return obj;
    }

    /**
     * Puts the box, in map px, into `checkRect`. Mode 1 then finds a solid cell under it: `cell`
     * while it is still under it, else the first found, else -1; kept in `probeIndex`.
     */
    final int apply(final int m, final int cell) {
        boxOf(checkRect);
        if (m != 1) {
            return 0;
        }
        probeIndex = -1;
        // The previous cell is kept while it is still under the box, so the probe does not jump
        // between cells the box straddles.
        if (cell >= 0 && cellRect(cell, true)) {
            probeIndex = cell;
            return cell;
        }
        final int w = GameCanvas.layerWidths[2];
        // Right and bottom are exclusive. For example, a bottom at 288 gives (287) >> 4 = row 17,
        // not row 18. The outer loop stops once a cell is found.
        for (int ty = checkRect[1] >> 4; ty <= (checkRect[3] - 1) >> 4 && probeIndex < 0; ++ty) {
            for (int tx = checkRect[0] >> 4; tx <= (checkRect[2] - 1) >> 4; ++tx) {
                if (tx >= 0 && tx < w && ty >= 0 && ty < GameCanvas.layerHeights[2] && cellRect(ty * w + tx, true)) {
                    probeIndex = ty * w + tx;
                    break;
                }
            }
        }
        return probeIndex;
    }

    /** Puts cell `cell`'s rectangle into `other`; true when it is solid and overlaps `checkRect`. */
    private static boolean cellRect(final int cell, final boolean solid) {
        final int w = GameCanvas.layerWidths[2];
        // For example, with width 30, cell 65 is column 5, row 2: rectangle 80,32 to 96,48.
        other[0] = (short) (cell % w * 16);
        other[1] = (short) (cell / w * 16);
        other[2] = (short) (other[0] + 16);
        other[3] = (short) (other[1] + 16);
        return (!solid || GameCanvas.layerTiles[2][cell] == 10) && GameCanvas.rectsOverlap(checkRect, other);
    }

    /**
     * The shortest move on one axis, 8.8 in `pushX` or `pushY`, that takes `checkRect` out of
     * `obj`'s box or, with `obj` null, out of cell `cell`. No move for cell -1 or, with `solid`, a
     * cell that is not solid.
     */
    static final void pushCell(final GameObject obj, final int cell, final boolean solid) {
        pushX = 0;
        pushY = 0;
        if (obj != null) {
            obj.boxOf(other);
        } else if (cell < 0 || !cellRect(cell, solid)) {
            return;
        }
        final int left = other[0] - checkRect[2];
        final int right = other[2] - checkRect[0];
        final int up = other[1] - checkRect[3];
        final int down = other[3] - checkRect[1];
        // `left` is negative (push left) and `right` positive; the smaller magnitude wins. For
        // example, box x 0..16 against 10..26 gives left -6 and right 26, so -6.
        final int x = -left < right ? left : right;
        final int y = -up < down ? up : down;
        // A tie goes to the vertical push. Rectangles that only touch give a zero move.
        if (Math.abs(y) <= Math.abs(x)) {
            pushY = y << 8;
        } else {
            pushX = x << 8;
        }
    }

    /** Writes `value` into cell `cell` when the 8.8 `y` is inside that cell's row. */
    static final void setCell(final int cell, final int y, final int value) {
        // For example, y 0x1200 is 18 px, row 1. A write is ignored when y is in another row.
        if (cell >= 0 && (y >> 8) >> 4 == cell / GameCanvas.layerWidths[2]) {
            GameCanvas.layerTiles[2][cell] = (byte) value;
        }
    }
}
