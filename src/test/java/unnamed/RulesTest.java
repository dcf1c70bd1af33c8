/*
 * Calls the collision, tile, spawn, pool and animation rules directly on level 1's data while the
 * pause menu holds the game still, so the game loop does not move things between the calls and the
 * asserts. The class shares one running game, so each test puts back what it changes: tiles in
 * place, and object attributes, `routeIndex` and `poolFree` in finally blocks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, checked on level 1 while the game stands in its pause menu. */
public class RulesTest {
    @BeforeClass
    public static void pauseInLevelOne() throws Exception {
        Phone.startLevelOne();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(11);
    }

    /** A loose object with the hero's 16x24 box at (x, y). */
    private static GameObject boxAt(final int x, final int y) {
        final GameObject obj = new GameObject();
        obj.spawn(99, GameCanvas.playerObjectIndex, true);
        // Stored in 8.8 fixed point, as the game keeps positions.
        obj.posX = x << 8;
        obj.posY = y << 8;
        return obj;
    }

    @Test
    public void collisionPushesTakeTheShortestWayOutOfASolidCell() {
        GameObject obj = boxAt(64, 283);
        // `apply(1, -1)` returns the solid cell the box overlaps, or -1, and also leaves it in
        // `probeIndex`.
        final int cell = obj.apply(1, -1);
        // Dividing a cell index by the layer width gives its row, and row 19 is the ground row.
        assertEquals("a ground cell", 19, cell / GameCanvas.layerWidths[2]);
        assertEquals(cell, GameObject.probeIndex);
        GameObject.pushCell(null, cell, true);
        // The box at y 283 is 3 px below its standing height of 280. The push moves it up 3 px (-3
        // << 8 = -768) and leaves x alone, because that is the shorter way out.
        assertEquals(-3 << 8, GameObject.pushY);
        assertEquals(0, GameObject.pushX);

        obj = boxAt(10, 200);
        GameObject.pushCell(null, obj.apply(1, -1), true);
        // A box at x 10 inside the wall column is pushed 6 px right, to x 16, the same place where
        // walking left stops.
        assertEquals("out of the wall to the right", 6 << 8, GameObject.pushX);
        assertEquals(0, GameObject.pushY);

        obj = boxAt(64, 280);
        // At y 280 the box only touches the ground, so no cell is found.
        assertEquals("standing is not overlapping", -1, obj.apply(1, -1));
        GameObject.pushCell(null, -1, true);
        assertEquals(0, GameObject.pushX | GameObject.pushY);
        // Row 10, column 5 is open, and a cell of -1 also gives a zero push.
        GameObject.pushCell(null, 10 * GameCanvas.layerWidths[2] + 5, true);
        assertEquals("an open cell pushes nothing", 0, GameObject.pushX | GameObject.pushY);
    }

    @Test
    public void tilesOutsideTheMapAreWallsAndAPitBelow() {
        // Tiles to the left, right or above the map read as 10, like solid ground. Below the last
        // row they read as 0, open, which is what lets the hero fall out of a pit.
        assertEquals(10, GameObject.tileAt(-1, 5));
        assertEquals(10, GameObject.tileAt(GameCanvas.layerWidths[2], 5));
        assertEquals(10, GameObject.tileAt(5, -1));
        assertEquals(0, GameObject.tileAt(5, GameCanvas.layerHeights[2]));
    }

    @Test
    public void setCellClearsOnlyACellInTheTargetsRow() {
        final int width = GameCanvas.layerWidths[2];
        final int cell = 20 * width + 5;
        // The target cell is in row 20. A y of 300 px leaves it at 10, while 325 px clears it. The
        // tile is then set back to 10 for later tests.
        GameObject.setCell(cell, 300 << 8, 0);
        assertEquals("another row: kept", 10, GameCanvas.layerTiles[2][cell]);
        GameObject.setCell(cell, 325 << 8, 0);
        assertEquals(0, GameCanvas.layerTiles[2][cell]);
        GameCanvas.layerTiles[2][cell] = 10;
    }

    @Test
    public void spawnRefusesAGoneRecordUnlessForced() {
        // A record's attribute word sits one past its offset, as `Phone.recordAttrs` reads it, and
        // bit 0x01 is set here as the "gone" mark.
        final int at = GameCanvas.objectDataOffsets[2] + 1;
        final short attrs = GameCanvas.objectData[at];
        GameCanvas.objectData[at] |= 0x01;
        try {
            assertNull(GameCanvas.spawnObject(2, false));
            final GameObject coin = GameCanvas.spawnObject(2, true);
            assertNotNull(coin);
            // The forced spawn takes the pool slot named by `objectPoolIndex[2]`. Despawning
            // returns the same object, and `destroy` resets that index to -1.
            assertSame(coin, GameCanvas.objectPool[GameCanvas.objectPoolIndex[2]]);
            assertSame(coin, GameCanvas.despawnObject(coin.slot));
            coin.destroy();
            assertEquals(-1, GameCanvas.objectPoolIndex[2]);
        } finally {
            GameCanvas.objectData[at] = attrs;
        }
    }

    @Test
    public void aRouteMemberStaysInThePoolWhileItsRouteRuns() {
        final GameObject obj = GameObject.create(1, 0, 0, 0, false);
        // Type 1 has the frame flag 0x8, while type 28 (the banner, below) does not.
        assertTrue("drawn: the coin has a frame slot", obj.hasFlags(0x80000008));
        obj.routeIdx = 0;
        // With its `routeIdx` equal to the running `routeIndex`, despawn returns null and keeps
        // the object. Once `routeIndex` is -1 again, despawn returns it.
        GameCanvas.routeIndex = 0;
        try {
            assertNull(GameCanvas.despawnObject(obj.slot));
        } finally {
            GameCanvas.routeIndex = -1;
        }
        assertSame(obj, GameCanvas.despawnObject(obj.slot));
        obj.destroy();

        final GameObject banner = GameObject.create(28, 1, 0, 0, false);
        assertFalse("the banner has no frame", banner.hasFlags(0x8));
        GameCanvas.despawnObject(banner.slot);
        banner.destroy();

        final int free = GameCanvas.poolFree;
        // With `poolFree` at -1, `create` returns null, and the old value is restored in the
        // finally block.
        GameCanvas.poolFree = -1;
        try {
            assertNull("a full pool", GameObject.create(1, 0, 0, 0, false));
        } finally {
            GameCanvas.poolFree = free;
        }
    }

    @Test
    public void aSheetShowsItsSequenceByTheClockAndHoldsInTransitions() throws Exception {
        final SpriteSheet sheet = GameCanvas.spriteSets[0];
        final Animation anim = GameCanvas.animations[0];
        // With parameter 0 at 300, 350 ms moves sequence 1 exactly one step, from frame 1 to frame
        // 2. Mode 1 holds the frame until mode 0 is set again. A count of 1 plays the sequence
        // once and stops on its last frame, 2. Parameter 0 at 0 keeps the sheet on its first
        // frame.
        SpriteSheet.setParam(0, 300);
        sheet.playAnim(1, -1);
        assertEquals(1, sheet.currentFrame(anim));
        Thread.sleep(350);
        assertEquals(2, sheet.currentFrame(anim));
        sheet.setAnimMode(1);
        Thread.sleep(100);
        assertEquals("held", 2, sheet.currentFrame(anim));
        sheet.setAnimMode(0);
        sheet.playAnim(1, 1);
        Thread.sleep(700);
        assertEquals("one loop ends on the last frame", 2, sheet.currentFrame(anim));
        SpriteSheet.setParam(0, 0);
        sheet.playAnim(1, -1);
        Thread.sleep(150);
        assertEquals("parameter 0 at 0 holds every sheet", 1, sheet.currentFrame(anim));
    }
}
