/*
 * Reaches the main menu once with sound turned on, because the left soft key answers the prompt,
 * and keeps the canvas so tests can set its cursor directly. Each test forces state 7 and cursor 5
 * (start) itself, so it does not depend on where an earlier test left the menu. `choose` steps the
 * cursor with RIGHT until it reaches the wanted entry and confirms with FIRE. `showsAndReturns`
 * adds the check that the page opens and that the right soft key brings back state 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    private static GameCanvas canvas;

    @BeforeClass
    public static void toMenu() throws Exception {
        canvas = Phone.startToMenu(Phone.SOFT_LEFT);
    }

    /** From "start" (5), right moves the cursor down to `entry`. */
    private static void choose(final int entry) throws Exception {
        GameCanvas.changeState(7);
        canvas.menuSelect = 5;
        // Each `Phone.press` waits three frames, so the canvas has handled the key before
        // `menuSelect` is read again.
        while (canvas.menuSelect != entry) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    /** Menu entry `entry` opens page `state`, and the right soft key goes back to the menu. */
    private static void showsAndReturns(final int entry, final int state) throws Exception {
        choose(entry);
        Phone.waitState(state);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(7);
    }

    @Test
    public void cursorSkipsLevelSelectUntilALevelIsCleared() throws Exception {
        GameCanvas.changeState(7);
        canvas.menuSelect = 5;
        // From 5, RIGHT lands on 3, skipping 4. LEFT goes back to 5, then on to 0, then to 1, so
        // LEFT runs through the entries in the other order and wraps.
        Phone.press(Phone.RIGHT);
        assertEquals(3, canvas.menuSelect);
        Phone.press(Phone.LEFT);
        assertEquals(5, canvas.menuSelect);
        Phone.press(Phone.LEFT);
        assertEquals(0, canvas.menuSelect);
        Phone.press(Phone.LEFT);
        assertEquals(1, canvas.menuSelect);
        // Moving the cursor alone never leaves the menu state.
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void aboutShowsAndTheRightSoftKeyReturns() throws Exception {
        showsAndReturns(1, 6);
    }

    @Test
    public void helpShowsAndTheRightSoftKeyReturns() throws Exception {
        showsAndReturns(2, 22);
    }

    @Test
    public void aClickWhoseSoundSlotIsEmptyStillOpensThePage() throws Exception {
        assertTrue("the prompt turned sound on", GameCanvas.soundEnabled);
        // Slot 3 holds the menu click. Emptying it checks that FIRE still opens page 6 without a
        // player, and the finally block puts it back for later tests.
        final Player click = GameCanvas.soundPlayers[3];
        GameCanvas.soundPlayers[3] = null;
        try {
            GameCanvas.changeState(7);
            canvas.menuSelect = 1;
            Phone.press(Phone.FIRE);
            Phone.waitState(6);
        } finally {
            GameCanvas.soundPlayers[3] = click;
        }
    }

    @Test
    public void soundSettingsToggleWithTheLeftSoftKey() throws Exception {
        choose(3);
        Phone.waitState(18);
        // The toggle is checked against the current value, so the test passes whatever sound
        // setting earlier tests left behind.
        final boolean before = GameCanvas.soundEnabled;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(!before, GameCanvas.soundEnabled);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(before, GameCanvas.soundEnabled);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(7);
    }

    @Test
    public void startPlaysTheIntroAndPoundSkipsToLoading() throws Exception {
        choose(5);
        Phone.waitState(32);
        // After five painted frames the intro is still showing, so it does not leave state 32 on
        // its own that quickly.
        Phone.frames(5);
        assertEquals(32, GameCanvas.screenState);
        Phone.press(Phone.POUND);
        // Loading may finish between two polls, so either the loading state (9) or play (10)
        // counts as arrival.
        Phone.waitFor("loading or play", new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 9 || GameCanvas.screenState == 10;
            }
        });
    }
}
