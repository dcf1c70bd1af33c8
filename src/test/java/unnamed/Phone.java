package unnamed;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Starts the real `CMidlet` in MicroEmulator's headless mode, once per test JVM, and plays it
 * through `GameCanvas`'s own key handlers.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /**
     * 35 is the code of '#', as MIDP's KEY_POUND.
     */
    static final int POUND = 35;
    static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet and waits for the main menu, answering the sound prompt with `key`. */
    static GameCanvas startToMenu(final int key) throws Exception {
        start();
        soundPrompt();
        press(key);
        waitState(7);
        return canvas;
    }

    /** Waits for the sound prompt that follows the logos. */
    static void soundPrompt() throws Exception {
        waitFor("the sound prompt", new Condition() {
            public boolean holds() {
                // State 0 also covers the logos; past frame 30 the prompt is up.
                return GameCanvas.screenState == 0 && GameCanvas.frameCounter > 30;
            }
        });
    }

    /** Presses a key that ends the MIDlet and waits until the emulator has destroyed it. */
    static void pressToQuit(final int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        waitFor("the MIDlet to be destroyed", new Condition() {
            public boolean holds() {
                // The context is gone only once the emulator has destroyed the MIDlet.
                return MIDletBridge.getMIDletContext(CMidlet.instance) == null;
            }
        });
    }

    /** Starts the MIDlet and plays from the menu through the intro into level 1. */
    static void startLevelOne() throws Exception {
        startToMenu(SOFT_RIGHT);
        press(FIRE);
        waitState(32);
        press(POUND);
        waitState(10);
    }

    /** The attrs of map record `object`, as the level data holds them now. */
    static int recordAttrs(final int object) {
        return GameCanvas.objectData[GameCanvas.objectDataOffsets[object] + 1];
    }

    /** Puts the hero at (x, y) in map px, as if it had walked there. */
    static Hero teleport(final int x, final int y) throws Exception {
        final Hero hero = GameCanvas.player;
        // Positions are fixed point with 8 fraction bits: x 100 is posX 25600.
        hero.posX = x << 8;
        hero.posY = y << 8;
        frames(1);
        // Set again after one frame, since that frame's update can move the hero away from where
        // it was put.
        hero.posX = x << 8;
        hero.posY = y << 8;
        frames(2);
        return hero;
    }

    /** Walks the hero right into the pit and waits until it has left play. */
    static void fallIntoThePit() throws Exception {
        // Starts on the ground left of the pit; PitTest expects the hero back between x 176 and
        // 192.
        teleport(170, 280);
        hold(RIGHT);
        waitFor("the fall", new Condition() {
            public boolean holds() {
                // Any state other than play ends the wait; PitTest sees 15 here.
                return GameCanvas.screenState != 10;
            }
        });
        release(RIGHT);
    }

    static void start() throws Exception {
        new Thread(new Runnable() {
            public void run() {
                // Runs on its own thread so that the test thread can go on to poll.
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/resources/game.jad", "unnamed.CMidlet"});
            }
        }).start();
        waitFor("the MIDlet", new Condition() {
            public boolean holds() {
                return CMidlet.instance != null && Display.getDisplay(CMidlet.instance).getCurrent() instanceof GameCanvas;
            }
        });
        canvas = (GameCanvas) Display.getDisplay(CMidlet.instance).getCurrent();
    }

    static void waitFor(final String what, final Condition condition) throws Exception {
        // Gives up after 40 s, and the failure message names the state it stopped in.
        final long end = System.currentTimeMillis() + 40000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + GameCanvas.screenState + ")");
            }
            Thread.sleep(10);
        }
    }

    static void waitState(final int state) throws Exception {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == state;
            }
        });
    }

    /** Waits for `n` more painted frames. */
    static void frames(final int n) throws Exception {
        for (int i = 0; i < n; ++i) {
            // The snapshot of the counter taken before the wait; one paint more ends it.
            final int ticks = paints;
            waitFor("a frame", new Condition() {
                public boolean holds() {
                    return paints != ticks;
                }
            });
        }
    }

    private static int paints;

    static {
        // Samples frameCounter every 5 ms, so two frames that fall within one sample count once;
        // frames(n) therefore waits for at least n frames.
        final Thread counter = new Thread(new Runnable() {
            public void run() {
                int last = -1;
                while (true) {
                    // canvas stays null until start() finds the GameCanvas, so no paints are
                    // counted before then.
                    if (canvas != null && GameCanvas.frameCounter != last) {
                        last = GameCanvas.frameCounter;
                        ++paints;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        });
        // A daemon thread, so that this endless loop does not keep the JVM alive.
        counter.setDaemon(true);
        counter.start();
    }

    /** A press and release, then two frames to see it. */
    static void press(final int key) throws Exception {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frames(3);
    }

    static void hold(final int key) {
        canvas.keyPressed(key);
    }

    static void release(final int key) {
        canvas.keyReleased(key);
    }
}
