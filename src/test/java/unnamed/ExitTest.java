/*
 * Checks that picking the exit entry on the menu ends the MIDlet. Its emulator context is there
 * before the press and gone after it.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void theExitEntryClosesTheMidlet() throws Exception {
        final GameCanvas canvas = Phone.startToMenu(Phone.SOFT_RIGHT);
        canvas.menuSelect = 5;
        Phone.press(Phone.LEFT);
        assertNotNull(MIDletBridge.getMIDletContext(CMidlet.instance));
        Phone.pressToQuit(Phone.FIRE);
        assertNull(MIDletBridge.getMIDletContext(CMidlet.instance));
    }
}
