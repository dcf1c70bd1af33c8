/*
 * Enters level 1 once for the class and checks movement, collision, the camera, the attack window,
 * the banner and the lives display. Positions are 8.8 fixed point, so `teleport(64, 280)` stores
 * 64 << 8 = 16384, and `>> 8` reads pixels back. Each movement test teleports first, so its start
 * does not depend on where the previous test left the hero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    private static int bannerTicksAtStart;

    @BeforeClass
    public static void play() throws Exception {
        Phone.startLevelOne();
        // Read right after play begins, before the banner's countdown can reach 0.
        bannerTicksAtStart = GameCanvas.bannerTicks;
    }

    @Test
    public void theHeroWalksJumpsFromTheGroundOnlyAndStopsAtWalls() throws Exception {
        final Hero hero = Phone.teleport(64, 280);
        Phone.hold(Phone.RIGHT);
        Phone.frames(5);
        Phone.release(Phone.RIGHT);
        Phone.frames(2);
        assertTrue(hero.posX >> 8 > 74);
        // After walking right `direction` is 0, and after walking left (below) it is 1.
        assertEquals(0, hero.direction);
        Phone.hold(Phone.LEFT);
        Phone.frames(25);
        Phone.release(Phone.LEFT);
        // Twenty-five frames of walking left are enough to reach the wall, which holds the hero at
        // x 16.
        assertEquals("stopped by the wall column", 16, hero.posX >> 8);
        assertEquals(1, hero.direction);
        assertEquals("standing on the ground", 280, hero.posY >> 8);

        Phone.press(Phone.UP);
        assertTrue("jumped", hero.posY >> 8 < 270);
        Phone.frames(8);
        // Pressed again while still in the air after the first jump. Since a smaller y is higher,
        // the loop fails if y ever decreases from one frame to the next.
        Phone.press(Phone.UP);
        int lowest = hero.posY;
        for (int i = 0; i < 12; ++i) {
            Phone.frames(1);
            assertTrue("no second jump in the air", hero.posY >= lowest);
            lowest = hero.posY;
        }
        Phone.frames(10);
        assertEquals("landed", 280, hero.posY >> 8);
    }

    @Test
    public void theHeroStandsOnThePlatformAndTheCameraFollows() throws Exception {
        final Hero hero = Phone.teleport(270, 232);
        Phone.frames(10);
        assertEquals(232, hero.posY >> 8);
        assertTrue(GameCanvas.cameraX > 100);
        Phone.teleport(420, 280);
        Phone.frames(15);
        assertTrue(GameCanvas.cameraX > 250 && GameCanvas.cameraX + 240 < GameCanvas.layerPixelW[1]);
        // Puts the hero back on the ground near the start for the tests that follow.
        Phone.teleport(64, 280);
    }

    @Test
    public void fireAttacksInFrontForAFewFrames() throws Exception {
        final Hero hero = Phone.teleport(64, 280);
        final short[] box = new short[4];
        assertFalse(hero.attackBox(box));
        Phone.hold(Phone.FIRE);
        Phone.frames(1);
        Phone.release(Phone.FIRE);
        assertTrue(hero.attackBox(box));
        // The box starts 16 px in front of the hero: at x 64 that is 80 facing right or 48 facing
        // left.
        assertEquals((hero.posX >> 8) + (hero.direction == 0 ? 16 : -16), box[0]);
        Phone.frames(6);
        assertFalse(hero.attackBox(box));
    }

    @Test
    public void theTitleBannerOpensThenLeavesAndTheHeartsShowTheLives() throws Exception {
        assertTrue(bannerTicksAtStart > 0);
        Phone.waitFor("the banner to close", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.bannerTicks == 0 && GameCanvas.bannerSprite.slot == -1;
            }
        });
        // Pausing freezes the world, so drawing it into an offscreen 240x320 image gives a stable
        // picture to sample.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(11);
        final Image screen = Image.createImage(240, 320);
        GameCanvas.drawWorld(screen.getGraphics());
        final int[] pixel = new int[1];
        // Heart i is sampled at (36 + 16i, 15). Only i below `lives` must show the heart red, so
        // with 3 lives x 36, 52 and 68 are red and x 84 is not.
        for (int i = 0; i <= GameCanvas.lives; ++i) {
            screen.getRGB(pixel, 0, 1, 32 + i * 16 + 4, 15, 1, 1);
            assertEquals("heart " + i, i < GameCanvas.lives, (pixel[0] & 0xFFFFFF) == 0xDC1E28);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
    }
}
