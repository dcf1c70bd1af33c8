package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player, pool slot 0 and the camera target. Keys as the help screen gives them: left (4)
 * and right (8) walk, 1 jumps, 32 and 64 jump up-left and up-right, all jumps from the ground
 * only; fire (16384) attacks one body wide in front for 4 frames.
 */
final class Hero extends GameObject {
    static int kills;
    static int totalHealth = 3;
    static int levelCounter;
    static Hero input;
    static GameObject followTarget;
    int damage;
    private int velY;
    private int pendingAction = -1;
    private int blinkTicks;
    private int attackTicks;
    private int respawnX;
    private int respawnY;

    Hero() {
        input = this;
    }

    final boolean spawn(final int slot, final int mapIndex, final boolean force) {
        final boolean taken = super.spawn(slot, mapIndex, force);
        // The respawn point starts at the spawn position, until the hero first stands somewhere.
        respawnX = posX;
        respawnY = posY;
        velY = 0;
        attackTicks = 0;
        return taken;
    }

    final void activate() {
        super.activate();
        damage = 0;
        focusOnCentre();
    }

    /**
     * `saveCheckpoint` sets flag 0x2: the hero then writes its box, where it stands, into its
     * record's rectangle, so `startLevel` spawns it there after a death.
     */
    final void setFlags(final int m) {
        super.setFlags(m);
        if ((m & 0x2) != 0) {
            boxOf(GameObject.checkRect);
            for (int i = 0; i < 4; ++i) {
                // Fields 6 to 9 are left, top, right and bottom. `spawn` reads its position from 6
                // and 7 and its size from the differences.
                setProp((short) (0x4006 + i), GameObject.checkRect[i]);
            }
        }
    }

    final void preUpdate() {
        super.preUpdate();
        // Blink lasts 20 ticks; the counter runs only while blinking.
        if ((attrs & 0x40000000) != 0 && ++blinkTicks >= 20) {
            attrs &= ~0x40000000;
            blinkTicks = 0;
        }
        if (attackTicks > 0) {
            --attackTicks;
        }
    }

    final void update() {
        // Bit 0x100 asks for a respawn, which takes this frame instead of play.
        if ((attrs & 0x100) != 0) {
            respawn();
            return;
        }
        // Ground is measured before moving, so jumps use where the hero stood at the start of the
        // frame.
        final boolean grounded = onGround();
        // Left wins when both walk keys are held.
        if (GameCanvas.isKeyDown(4)) {
            move(1);
        } else if (GameCanvas.isKeyDown(8)) {
            move(0);
        } else {
            move(-1);
        }
        if (grounded) {
            if (GameCanvas.isKeyPressed(32)) {
                move(1);
                action(1);
            } else if (GameCanvas.isKeyPressed(64)) {
                move(0);
                action(1);
            } else if (GameCanvas.isKeyPressed(1)) {
                action(1);
            }
        }
        if (GameCanvas.isKeyPressed(16384)) {
            action(2);
        }
        finishAction();
        // Gravity is 1 px a frame², falls are capped at 8 px a frame. A jump at -0xB00 already
        // moves -10 px this frame, then -9 and so on, rising 55 px in all.
        velY += 0x100;
        if (velY > 0x800) {
            velY = 0x800;
        }
        posX += velX;
        GameCanvas.applyCameraMove(0);
        posY += velY;
        GameCanvas.applyCameraMove(0);
        // A vertical push left by the collision step stops a fall or a jump.
        if (GameObject.pushY != 0) {
            velY = 0;
        }
        // The respawn point moves only while standing, so a respawn always lands on ground the
        // hero stood on.
        if (onGround()) {
            respawnX = posX;
            respawnY = posY;
            // Sequences: 0 stand, 1 walk, 2 in the air, 3 attack.
            play(attackTicks > 0 ? 3 : velX != 0 ? 1 : 0);
        } else {
            play(attackTicks > 0 ? 3 : 2);
        }
        // Falling past the map bottom costs one damage even while blinking.
        if ((posY >> 8) > GameCanvas.layerPixelH[2]) {
            if (++damage >= totalHealth) {
                die();
            } else {
                GameCanvas.changeState(15);
            }
        }
        focusOnCentre();
    }

    final int walkSpeed() {
        return 0x400;
    }

    private void focusOnCentre() {
        GameCanvas.setFocus((posX >> 8) + props[0x17] / 2, (posY >> 8) + props[0x1F] / 2);
    }

    /** True when a solid cell is right under either bottom corner of the box. */
    private boolean onGround() {
        boxOf(GameObject.checkRect);
        final int below = GameObject.checkRect[3] >> 4;
        // The bottom must sit exactly on a cell edge. For example, bottom 288 tests row 18; right
        // - 1 keeps a box ending on a column edge from testing the next column.
        return (GameObject.checkRect[3] & 15) == 0 && (GameObject.tileAt(GameObject.checkRect[0] >> 4, below) == 10 || GameObject.tileAt((GameObject.checkRect[2] - 1) >> 4, below) == 10);
    }

    /**
     * One body wide in front of the hero while an attack lasts; false when it does not attack.
     */
    final boolean attackBox(final short[] r) {
        if (attackTicks <= 0) {
            return false;
        }
        boxOf(r);
        final int width = props[0x17];
        r[0] += direction == 0 ? width : -width;
        r[2] += direction == 0 ? width : -width;
        return true;
    }

    /**
     * Ignored while blinking. Else one damage, a short shake and a blink; damage reaching
     * `totalHealth` is a death.
     */
    final void hurt() {
        if ((attrs & 0x40000000) != 0) {
            return;
        }
        ++damage;
        GameCanvas.shaking = true;
        GameCanvas.shakeTicks = 4;
        setBits(0x40000000);
        blinkTicks = 0;
        if (damage >= totalHealth) {
            die();
        }
    }

    /** On the last life the continue offer, else a life is taken. */
    private void die() {
        if (GameCanvas.lives == 1) {
            GameCanvas.smsMode = 2;
            GameCanvas.changeState(60);
        } else {
            GameCanvas.changeState(24);
        }
    }

    /** Back to the last spot it stood on, standing. */
    final void respawn() {
        posX = respawnX;
        posY = respawnY;
        velY = 0;
        move(-1);
        attrs &= ~0x100;
        focusOnCentre();
    }

    /** Queues 0 stand, 1 jump or 2 attack for `finishAction`. */
    final void action(final int a) {
        pendingAction = a;
    }

    /**
     * The queued action is applied once, then cleared.
     */
    final void finishAction() {
        switch (pendingAction) {
            case 0:
                velY = 0;
                break;
            case 1:
                velY = -0xB00;
                break;
            case 2:
                attackTicks = 4;
                break;
            default:
                break;
        }
        pendingAction = -1;
    }

    final void drawObj(final Graphics g) {
        // While blinking, the hero is skipped on odd ticks, so it is drawn every other frame.
        if ((attrs & 0x40000000) != 0 && (ticks & 1) != 0) {
            return;
        }
        super.drawObj(g);
    }
}
