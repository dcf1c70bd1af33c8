/*
 * Starts the MIDlet itself and waits until the logo state (0) has painted frame 29. By then the
 * hero and coin sprite sets and their animations are loaded, and text 31 holds the version string.
 * The sound prompt is then answered twice: the right soft key reaches the menu with sound off, and
 * after forcing state 0 again, FIRE reaches it with sound on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosLoadTheSharedFramesThenTheSoundPromptReachesTheMenu() throws Exception {
        Phone.start();
        Phone.waitState(0);
        Phone.waitFor("frame 29", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.frameCounter >= 29;
            }
        });
        // The polling can see `frameCounter` only after it has passed 29, so either the count is
        // still below 30 or the loading value is back at 0.
        assertTrue(GameCanvas.frameCounter < 30 || GameCanvas.loadProgress == 0);
        assertNotNull("hero sheet", GameCanvas.spriteSets[0]);
        assertNotNull("coin sheet", GameCanvas.spriteSets[1]);
        assertEquals(4, GameCanvas.animations[0].frames.length);
        assertEquals(2, GameCanvas.animations[1].frames[0].length);
        assertEquals("|VERSION:1.0.0|", GameCanvas.texts[31]);
        Phone.soundPrompt();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(7);
        assertFalse(GameCanvas.soundEnabled);

        GameCanvas.changeState(0);
        Phone.soundPrompt();
        Phone.press(Phone.FIRE);
        Phone.waitState(7);
        assertTrue(GameCanvas.soundEnabled);
    }
}
