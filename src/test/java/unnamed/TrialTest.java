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
        Phone.canvas.keyPressed(Phone.SOFT_RIGHT);
        Phone.canvas.keyReleased(Phone.SOFT_RIGHT);
        Phone.waitFor("the MIDlet to be destroyed", new Phone.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(CMidlet.instance) == null;
            }
        });
        assertNull(MIDletBridge.getMIDletContext(CMidlet.instance));
    }
}
