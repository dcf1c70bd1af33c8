/*
 * Plays level 1 until the offer state (60) appears and sends with the left soft key. `SmsSender`
 * answers from its own thread after 500 ms, unpaid unless `answerPaidForTest(true)` has been
 * called. The unpaid answer leads to state 63 with no count. After forcing state 60 again, a paid
 * answer brings `smsSentCount` to 1 and returns to state 60. Zeroing the count and calling
 * `restoreProgress` must give back 1, which shows the count was saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.legame.sms.SmsSender;

import org.junit.Test;

public class TrialPaidTest {
    @Test
    public void anUnpaidHintSendFailsAndAPaidOneIsCountedAndSaved() throws Exception {
        Phone.startLevelOne();
        Phone.waitState(60);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(63);
        assertEquals(0, GameCanvas.smsSentCount);

        GameCanvas.changeState(60);
        // The finally block resets the answer, so any later sends in the JVM answer unpaid.
        SmsSender.answerPaidForTest(true);
        try {
            Phone.press(Phone.SOFT_LEFT);
            Phone.waitFor("the count", new Phone.Condition() {
                public boolean holds() {
                    return GameCanvas.smsSentCount == 1;
                }
            });
        } finally {
            SmsSender.answerPaidForTest(false);
        }
        Phone.waitState(60);
        GameCanvas.smsSentCount = 0;
        GameCanvas.restoreProgress();
        assertEquals("saved", 1, GameCanvas.smsSentCount);
    }
}
