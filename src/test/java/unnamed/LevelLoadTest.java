/*
 * Drives the game once for the class from the main menu through the intro into level 1, and
 * records the highest partial loading value seen on the way. The tests then check the loaded
 * level: its tile layers, the map buffer, the camera bounds, the hero's pool slot, the banner and
 * the frames chosen for this level. One test then moves on to level 2 to see which sprite sets are
 * dropped and which are kept. The last test swaps in a resource stream that returns at most 64
 * bytes per call, to check that skipping and reading loop until the whole count is done.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelLoadTest {
    /**
     * Stays 0 unless the polling condition catches a loading value strictly between 0 and 100
     * while the screen is in state 9.
     */
    private static int highestProgressSeen;

    @BeforeClass
    public static void startLevelOne() throws Exception {
        // The right soft key answers the sound prompt, so this class plays with sound off.
        Phone.startToMenu(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(32);
        Phone.press(Phone.POUND);
        Phone.waitFor("play", new Phone.Condition() {
            public boolean holds() {
                // `Phone.waitFor` calls this every 10 ms, so the condition also samples the bar. A
                // reading of 100 is ignored, so only a value from a load still in progress counts.
                if (GameCanvas.screenState == 9 && GameCanvas.loadProgress < 100) {
                    highestProgressSeen = Math.max(highestProgressSeen, GameCanvas.loadProgress);
                }
                return GameCanvas.screenState == 10;
            }
        });
    }

    @Test
    public void loadingReachesPlayWithTheMapDrawnAndTheCameraInside() throws Exception {
        assertTrue("the bar moved", highestProgressSeen > 0);
        assertEquals(0, GameCanvas.levelIndex);
        assertEquals(3, GameCanvas.layerCount);
        assertNotNull(GameCanvas.layerSprites[0]);
        assertSame("layer 1 shares layer 0's tile sheet", GameCanvas.layerSprites[0], GameCanvas.layerSprites[1]);
        final int width = GameCanvas.layerWidths[2];
        // Tiles are stored row by row, so row 19, column 5 of layer 2 sits at 19 * width + 5. With
        // a width of 40, for example, that is index 765.
        assertEquals("ground read as solid", 10, GameCanvas.layerTiles[2][19 * width + 5]);
        assertEquals("the pit is open", 0, GameCanvas.layerTiles[2][19 * width + 12]);
        final int[] pixel = new int[1];
        // Reads the single pixel at (8, 8) of the map buffer. The mask below drops the alpha byte
        // before the colour is compared.
        GameCanvas.mapBuffer.getRGB(pixel, 0, 1, 8, 8, 1, 1);
        assertEquals("a tile in the ring buffer", 0x6EAAE6, pixel[0] & 0xFFFFFF);
        // 240 by 320 is the screen size used elsewhere for a full frame. The camera window must
        // lie wholly inside layer 1's pixel size.
        assertTrue(GameCanvas.cameraX >= 0 && GameCanvas.cameraX + 240 < GameCanvas.layerPixelW[1]);
        assertTrue(GameCanvas.cameraY >= 0 && GameCanvas.cameraY + 320 < GameCanvas.layerPixelH[1]);
    }

    @Test
    public void theHeroTakesPoolSlotZeroAndTheBannerOpens() {
        // `objectPoolIndex` maps a map record to its pool slot. The hero's record maps to slot 0,
        // and that pool entry is the player.
        assertSame(GameCanvas.player, GameCanvas.objectPool[GameCanvas.objectPoolIndex[GameCanvas.playerObjectIndex]]);
        assertEquals(0, GameCanvas.objectPoolIndex[GameCanvas.playerObjectIndex]);
        assertEquals(GameCanvas.playerObjectIndex, GameCanvas.player.mapSlot);
        assertNotNull(GameCanvas.bannerSprite);
        assertEquals(28, GameCanvas.bannerSprite.typeId);
        assertEquals(GameCanvas.levelIndex, GameCanvas.bannerTextIndex);
    }

    @Test
    public void levelFramesFollowTheLevelMask() throws Exception {
        assertNotNull("level 1 loads the enemy sheet", GameCanvas.spriteSets[2]);
        assertEquals(2, GameCanvas.animations[2].frames[0].length);
        // Frame 3 has a 32-pixel-high image but no animation frames, which shows that it is loaded
        // as a plain image.
        assertEquals("the exit is a raw image", 32, GameCanvas.frameImages[3].getHeight());
        assertNull(GameCanvas.animations[3].frames);

        // State 19 followed by FIRE advances the game to level index 1. The wait ends only once
        // play has started with that level.
        GameCanvas.changeState(19);
        Phone.press(Phone.FIRE);
        Phone.waitFor("level 2", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 10 && GameCanvas.levelIndex == 1;
            }
        });
        // After level 2 loads, set 2 and its animation are cleared, while frame image 3 and set 0
        // are kept.
        assertNull("level 2 leaves the enemy unloaded", GameCanvas.spriteSets[2]);
        assertNull(GameCanvas.animations[2]);
        assertNotNull(GameCanvas.frameImages[3]);
        assertNotNull("shared frames stay", GameCanvas.spriteSets[0]);
    }

    /** A pack entry from a stream that, like an inflating jar entry, hands out 64 bytes a call. */
    @Test
    public void aPackThatArrivesInPiecesIsSkippedAndReadWhole() throws Exception {
        // Each byte holds its own index truncated to a byte, so position 399 holds (byte) 399,
        // which is 143.
        final byte[] pack = new byte[600];
        for (int i = 0; i < pack.length; ++i) {
            pack[i] = (byte) i;
        }
        // Both overrides cap each call at 64 bytes. `skipResource(100)` therefore needs at least
        // two skips (64 + 36), and filling 300 bytes needs five reads (4 * 64 + 44). A single call
        // would leave the position or the array short.
        GameCanvas.setResourceStream(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(pack)) {
            public int read(final byte[] b, final int off, final int len) throws IOException {
                return super.read(b, off, Math.min(len, 64));
            }

            public long skip(final long n) throws IOException {
                return super.skip(Math.min(n, 64));
            }
        }));
        GameCanvas.skipResource(100);
        final byte[] entry = new byte[300];
        GameCanvas.readBytesInto(entry);
        assertEquals(100, entry[0]);
        assertEquals((byte) 399, entry[299]);
        // The stream position is now 100 skipped + 300 read = 400.
        assertEquals("the next read starts after the entry", (byte) 400, GameCanvas.readByte());
        // Clears the stream so later tests cannot read from this array.
        GameCanvas.setResourceStream(null);
    }
}
