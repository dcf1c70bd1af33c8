/*
 * Walks the hero right from x 330 into a level-1 trigger until a route is running, with
 * `routeIndex` and `routeStep` both non-negative. The test checks that skip is pending and that
 * the hero is route member 1. The right soft key then skips the route without pausing and moves
 * the hero through its steps. The trigger's record gets bit 0x02, so a second walk over it starts
 * nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RouteTest {
    @Test
    public void theTriggerPlaysItsCutsceneOnceAndASoftKeySkipsIt() throws Exception {
        Phone.startLevelOne();
        final Hero hero = Phone.teleport(330, 280);
        Phone.hold(Phone.RIGHT);
        Phone.waitFor("the route", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.routeIndex >= 0 && GameCanvas.routeStep >= 0;
            }
        });
        Phone.release(Phone.RIGHT);
        assertTrue("letterbox", GameCanvas.skipPending);
        assertEquals(1, hero.routeIdx);
        final int x = hero.posX;
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(-1, GameCanvas.routeIndex);
        assertEquals("skipping does not pause", 10, GameCanvas.screenState);
        assertNull(GameCanvas.routeObject);
        // The skip applies the route's movement at once: at least 4 steps of 4 px, that is (4 <<
        // 8) * 4 = 4096 in fixed point, or 16 px.
        assertTrue("the hero walked its steps", hero.posX >= x + (4 << 8) * 4);
        // `recordAttrs(6)` reads map record 6's attribute word from the level data, where bit 0x02
        // marks the trigger as used.
        assertEquals("trigger used", 0x02, Phone.recordAttrs(6) & 0x02);

        Phone.teleport(330, 280);
        Phone.hold(Phone.RIGHT);
        Phone.frames(12);
        Phone.release(Phone.RIGHT);
        // Twelve frames of walking back over the trigger leave `routeIndex` at -1.
        assertEquals("it does not fire again", -1, GameCanvas.routeIndex);
    }
}
