/*
 * Tests the continue offer shown on a death with the last life, first when it is declined and then
 * when it is paid for.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.legame.sms.SmsSender;

import org.junit.Test;

public class ContinueTest {
    private static void dieOnTheLastLife() throws Exception {
        GameCanvas.lives = 1;
        // The first two falls each add one damage, and the level goes on. The third fall brings
        // damage up to the default `totalHealth` of 3, which is a death.
        for (int fall = 1; fall < 3; ++fall) {
            Phone.fallIntoThePit();
            Phone.waitState(10);
        }
        Phone.fallIntoThePit();
        Phone.waitState(60);
        assertEquals(2, GameCanvas.smsMode);
    }

    @Test
    public void theContinueOfferIsUnpaidAndDecliningLeavesOneLife() throws Exception {
        Phone.startLevelOne();
        dieOnTheLastLife();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(63);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(61);
        Phone.waitState(63);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(7);
        // Lives are set to another value first, so the check shows that the saved progress holds
        // one life.
        GameCanvas.lives = 5;
        GameCanvas.restoreProgress();
        assertEquals(1, GameCanvas.lives);

        // The paid answer is undone in `finally`, so a failed check does not leave later tests
        // with paid answers.
        SmsSender.answerPaidForTest(true);
        try {
            Phone.press(Phone.FIRE);
            Phone.waitState(32);
            Phone.press(Phone.POUND);
            Phone.waitState(10);
            dieOnTheLastLife();
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitState(62);
            assertEquals(8, GameCanvas.lives);
            Phone.press(Phone.FIRE);
            Phone.waitState(10);
            assertEquals(0, GameCanvas.player.damage);
        } finally {
            SmsSender.answerPaidForTest(false);
        }
    }
}
