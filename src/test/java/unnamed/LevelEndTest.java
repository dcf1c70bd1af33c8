/*
 * Plays both levels to their exits, then checks the saved best score, the level reached, the
 * ending and level select.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {
    /**
     * Holds right until the exit's touch changes the state to 19.
     */
    private static void walkToTheExit(final int x) throws Exception {
        Phone.teleport(x, 280);
        Phone.hold(Phone.RIGHT);
        Phone.waitState(19);
        Phone.release(Phone.RIGHT);
    }

    @Test
    public void exitsLeadThroughLevelTwoToTheEndingAndLevelSelect() throws Exception {
        Phone.startLevelOne();
        walkToTheExit(400);
        assertTrue(GameCanvas.bestScores[0] != 0);
        final int best = GameCanvas.bestScores[0];
        // The score is set to zero before `loadRecords` runs, so the assert can only pass if the
        // stored value is read back.
        GameCanvas.bestScores[0] = 0;
        GameCanvas.loadRecords();
        assertEquals("best score saved", best, GameCanvas.bestScores[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("level 2", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 10 && GameCanvas.levelIndex == 1;
            }
        });
        assertEquals(2, GameCanvas.maxLevelReached);
        walkToTheExit(120);
        Phone.press(Phone.FIRE);
        Phone.waitState(30);
        Phone.press(Phone.FIRE);
        Phone.waitState(7);

        Phone.canvas.menuSelect = 5;
        // Pressing right from entry 5 lands on entry 4 only when level select is offered, which it
        // is now that both levels are done.
        Phone.press(Phone.RIGHT);
        assertEquals("level select is offered now", 4, Phone.canvas.menuSelect);
        Phone.press(Phone.FIRE);
        Phone.waitState(8);
        // Down moves the choice to the second level, so index 1 is expected.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the chosen level", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 10;
            }
        });
        assertEquals(1, GameCanvas.levelIndex);
    }
}
