/*
 * Tests coins, enemy contact and the hero's attack on one level that is started once. The tests
 * run in name order and share that level, so coins taken, damage done and kills made by one test
 * are still there for the next. Each test reads its starting counts first and then checks only the
 * change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order keeps the coin test first, before the enemy and attack tests move the hero and change
 * the level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoinsEnemyTest {
    @BeforeClass
    public static void play() throws Exception {
        Phone.startLevelOne();
    }

    @Test
    public void coinsCountAndAreGoneForGood() throws Exception {
        final int coins = GameCanvas.coins;
        final int counted = CoinCounter.count;
        // The hero walks at 0x400 in 8.8, which is 4 px a frame, so 11 frames carry it about 44 px
        // right of x 48 and over both coins.
        Phone.teleport(48, 280);
        Phone.hold(Phone.RIGHT);
        Phone.frames(11);
        Phone.release(Phone.RIGHT);
        Phone.frames(2);
        assertEquals(coins + 2, GameCanvas.coins);
        assertEquals(counted + 2, CoinCounter.count);
        // Picking up a coin takes it out for good, so its record gets both 0x01 and 0x02.
        assertEquals("first coin's record gone", 0x03, Phone.recordAttrs(1) & 0x03);
        assertEquals(-1, GameCanvas.objectPoolIndex[1]);
        // Going back to the same spot must not bring back the coin, because its record is marked
        // gone.
        Phone.teleport(48, 280);
        Phone.frames(3);
        assertEquals("a gone coin does not come back", -1, GameCanvas.objectPoolIndex[1]);
    }

    @Test
    public void enemyTouchHurtsOnceWithAShakeAndABlink() throws Exception {
        final Hero hero = Phone.teleport(250, 280);
        final int damage = hero.damage;
        Phone.waitFor("the enemy to touch the hero", new Phone.Condition() {
            public boolean holds() {
                return hero.damage > damage;
            }
        });
        // The shake may already have ended when the wait finishes, so the check also accepts a
        // `shakeTicks` that has run out.
        assertTrue(GameCanvas.shaking || GameCanvas.shakeTicks < 0);
        assertTrue("blinking", (hero.attrs & 0x40000000) != 0);
        Phone.frames(5);
        assertEquals("no more damage while blinking", damage + 1, hero.damage);
        // Moving away from the enemy lets the 20-tick blink end without the enemy touching the
        // hero again.
        Phone.teleport(100, 280);
        Phone.waitFor("the blink to end", new Phone.Condition() {
            public boolean holds() {
                return (hero.attrs & 0x40000000) == 0;
            }
        });
    }

    @Test
    public void heroAttackKillsTheEnemy() throws Exception {
        final int kills = Hero.kills;
        final Hero hero = Phone.teleport(244, 280);
        hero.direction = 0;
        // The hero is set blinking so the enemy cannot hurt it while the test presses fire.
        // Direction 0 puts the attack box on the right side of the hero.
        hero.setBits(0x40000000);
        for (int i = 0; i < 20 && Hero.kills == kills; ++i) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(kills + 1, Hero.kills);
        assertEquals(-1, GameCanvas.objectPoolIndex[4]);
        assertFalse(0 == (Phone.recordAttrs(4) & 0x01));
    }
}
