/*
 * Hides the canvas behind a form during level 1 and checks that showing it again brings up the
 * pause state (11). It then falls into the pit three times, which leaves 2 lives, and walks right
 * from x 400 into state 19. FIRE there leads into the next level's play. Finally it overwrites the
 * statics with other values, builds a new `GameCanvas` and calls `loadRecords`, which must bring
 * back the saved lives, highest level and selected level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void hidingPausesAndProgressSurvivesARestart() throws Exception {
        Phone.startLevelOne();
        final Display display = Display.getDisplay(CMidlet.instance);
        display.setCurrent(new Form("call"));
        // Gives the emulator time to deliver the hide before the canvas is shown again.
        Thread.sleep(300);
        display.setCurrent(Phone.canvas);
        Phone.waitState(11);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);

        for (int fall = 0; fall < 3; ++fall) {
            Phone.fallIntoThePit();
            Phone.waitState(10);
        }
        assertEquals(2, GameCanvas.lives);
        Phone.teleport(400, 280);
        Phone.hold(Phone.RIGHT);
        Phone.waitState(19);
        Phone.release(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);

        // These differ from the expected saved values (2, 2, 1), so the asserts below prove that
        // `loadRecords` wrote them.
        GameCanvas.lives = 3;
        GameCanvas.maxLevelReached = 1;
        GameCanvas.selectedLevel = 0;
        new GameCanvas(CMidlet.instance);
        GameCanvas.loadRecords();
        assertEquals(2, GameCanvas.lives);
        assertEquals(2, GameCanvas.maxLevelReached);
        assertEquals(1, GameCanvas.selectedLevel);
    }
}
