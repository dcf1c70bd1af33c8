/*
 * Plays level 1 and works through each row of the in-game pause menu in one run: resume, restart,
 * sound, leave to the menu, and finally quit. `pauseAndChoose` opens the pause menu with the right
 * soft key, waits for state 11, moves DOWN `row` times and confirms with FIRE. Each step waits for
 * the state it should produce before the next one, because each row acts on the screen left by the
 * one before.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    private static void pauseAndChoose(final int row) throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(11);
        for (int i = 0; i < row; ++i) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void thePauseMenuResumesRestartsSetsSoundLeavesAndQuits() throws Exception {
        Phone.startLevelOne();
        // Placing the hero at (100, 280) picks up a coin, which the resume check reads as `coins
        // == 1`.
        Phone.teleport(100, 280);
        pauseAndChoose(0);
        Phone.waitState(10);
        assertEquals(1, GameCanvas.coins);

        pauseAndChoose(1);
        Phone.waitFor("the restart", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 10 && GameCanvas.coins == 0;
            }
        });
        // Positions are 8.8 fixed point, so `>> 8` gives pixels. A restart puts the hero back at x
        // 32 with the coins reset.
        assertEquals(32, GameCanvas.player.posX >> 8);

        pauseAndChoose(2);
        // Row 2 opens an inner sound screen (1) inside the pause menu. The right soft key returns
        // to screen 0, where FIRE resumes play.
        assertEquals(1, GameCanvas.inGameMenuScreen);
        final boolean sound = GameCanvas.soundEnabled;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(!sound, GameCanvas.soundEnabled);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameCanvas.inGameMenuScreen);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);

        pauseAndChoose(3);
        Phone.waitState(7);
        Phone.press(Phone.FIRE);
        Phone.waitState(32);
        Phone.press(Phone.POUND);
        Phone.waitState(10);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(11);
        // UP from the first row selects the row that quits.
        Phone.press(Phone.UP);
        Phone.pressToQuit(Phone.FIRE);
        // A null MIDlet context means the emulator has destroyed the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(CMidlet.instance));
    }
}
