/*
 * Checks that dying after a checkpoint costs one life and restarts from the checkpoint. Coins
 * taken before the checkpoint stay taken, and coins taken after it come back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {
    @Test
    public void losingAllHealthTakesALifeAndRestartsFromTheCheckpoint() throws Exception {
        Phone.startLevelOne();
        Phone.teleport(60, 280);
        Phone.teleport(236, 280);
        // Touching the checkpoint marks its record used. `Hero.setFlags` also writes the hero's
        // box into its own record, which is where the restart puts it.
        assertEquals("checkpoint used", 0x02, Phone.recordAttrs(5) & 0x02);
        Phone.teleport(124, 280);
        assertEquals(2, GameCanvas.coins);
        final int lives = GameCanvas.lives;

        for (int fall = 1; fall < 3; ++fall) {
            Phone.fallIntoThePit();
            Phone.waitState(10);
        }
        Phone.fallIntoThePit();
        Phone.waitFor("the restart", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 10 && GameCanvas.player.damage == 0;
            }
        });
        assertEquals(lives - 1, GameCanvas.lives);
        assertEquals("the coin taken before the checkpoint stays taken", 0x01, Phone.recordAttrs(1) & 0x01);
        assertEquals("the coin taken after it is back", 0, Phone.recordAttrs(3) & 0x01);
        assertEquals(0x02, Phone.recordAttrs(5) & 0x02);
        // The checkpoint was touched at x 236, so a restart there puts the hero at x 224 or more.
        assertTrue("the hero is back past the pit, at the checkpoint", GameCanvas.player.posX >> 8 >= 224);
    }
}
