/*
 * Plays level 1 until the offer state (60) appears with `smsMode` 1. The right soft key declines
 * and leads to state 63, and a second right soft key ends the MIDlet. The end is confirmed by its
 * emulator context becoming null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialTest {
    @Test
    public void after340PlayFramesTheHintOfferComesAndDecliningEndsTheGame() throws Exception {
        Phone.startLevelOne();
        Phone.waitState(60);
        assertEquals(1, GameCanvas.smsMode);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(63);
        Phone.pressToQuit(Phone.SOFT_RIGHT);
        assertNull(MIDletBridge.getMIDletContext(CMidlet.instance));
    }
}
