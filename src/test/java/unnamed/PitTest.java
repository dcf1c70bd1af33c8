/*
 * Drops the hero into level 1's pit twice. It checks that play stops in state 15 and that each
 * fall adds one to `damage`. It also checks that the hero returns standing at y 280 on the pit's
 * edge, with x between 176 and 192 and attribute bit 0x100 clear. The first return is confirmed
 * with FIRE after a short wait; the second fall is only awaited back in play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PitTest {
    @Test
    public void aFallWaitsThenPutsTheHeroBackOnItsLastGround() throws Exception {
        Phone.startLevelOne();
        final Hero hero = GameCanvas.player;
        Phone.fallIntoThePit();
        assertEquals(15, GameCanvas.screenState);
        assertEquals(1, hero.damage);
        Phone.frames(8);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        assertEquals(280, hero.posY >> 8);
        final int x = hero.posX >> 8;
        assertTrue("on the pit's edge: " + x, x > 176 && x < 192);
        assertEquals(0, hero.attrs & 0x100);

        Phone.fallIntoThePit();
        Phone.waitState(10);
        Phone.frames(2);
        assertEquals("back without a key too", 280, hero.posY >> 8);
        assertEquals(2, hero.damage);
    }
}
