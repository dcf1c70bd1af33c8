/*
 * Runs the whole game on one full-screen canvas. paint is a state machine keyed on screenState.
 * run is started once by startGame and then requeues itself through callSerially; it repaints at
 * most once per 80 ms and reads the yes and no keys of the SMS prompt. Packed resource files are
 * read through one shared static stream, which stepped loaders open and close in turn, using
 * loadProgress to pick their next step. Levels keep their objects in a fixed pool of 39 linked
 * slots, scroll through a wrapping tile buffer, and snapshot object data for checkpoints. Progress
 * and scores persist in two record stores.
 */
package unnamed;

import com.legame.sms.SenderListener;
import com.legame.sms.SmsSender;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, SenderListener {
    /**
     * Remaining lives, drawn as hearts by drawWorld and saved with smsSentCount and bonusCount by
     * saveProgress. State 24 takes one away, a successful kind-2 send sets it to 8, and declining
     * the mode-2 failure screen sets it to 1.
     */
    public static int lives = 3;
    public static Image heartImage = null;
    public static Image uiImage = null;
    /**
     * When set, frames 1 to 9 of state 0 show the logo drawn into mapBuffer; otherwise a plain
     * text placeholder is drawn.
     */
    public static boolean useLogoImage = true;
    public static boolean altCredits = false;
    public static boolean bonusStage = false;
    /**
     * Read only by drawIntro: when it is set and hasSavedGame is false, the # key jumps straight
     * to screen 50 instead of loading the level.
     */
    public static boolean canSkipIntro = false;
    /**
     * Gates saveProgress and restoreProgress as a whole. It also gates the play-time SMS hint in
     * state 10 and the bonus-stage branch of state 19.
     */
    public static boolean saveEnabled = true;
    /**
     * Counts frames spent in state 10 since the last prompt; at 340 it wraps to 0 and opens the
     * mode-1 SMS prompt. At the 80 ms pace that run keeps, that is about 27 seconds of play.
     */
    public static int hintTimer = 0;
    /**
     * Counts successful mode-1 sends, from 0 to 4. It picks which of smsShow1 to smsShow4 the
     * prompt shows. Once it reaches 4 the hint timer stops counting, so play opens no further
     * mode-1 prompts.
     */
    public static int smsSentCount = 0;
    public static int bonusCount = 0;
    /**
     * Selects which texts states 60, 62 and 63 show and which send kind run starts. Value 1 comes
     * from the play-time hint timer, and 2 from running out of time in timed mode with one life
     * left.
     */
    public static int smsMode = 0;
    public static boolean canOpenUrl = true;
    /**
     * initSms sets hasSavedGame when saveSlot equals 1. hasSavedGame then picks the bonus-stage
     * path, the intro-skip path and the music started after loading.
     */
    protected static int saveSlot;
    protected static boolean hasSavedGame = false;
    /**
     * Opened by openMoreGames through a platform request, only while canOpenUrl is set.
     */
    public static String homePageUrl = "http://wap.yunfan.example/game/home.do?fr=yxzx";
    /**
     * Hold the lines of the nine prompt texts, split on '/' by splitLines from the UTF-16 files
     * read in loadTextResources; drawLines prints one element per row.
     */
    Vector smsShow1;
    Vector smsShow2;
    Vector smsShow3;
    Vector smsShow4;
    Vector smsOk;
    Vector smsFail;
    Vector sendShow;
    Vector sendOk;
    Vector sendFail;
    /**
     * Top y of the about text. State 6 uses 8 when altCredits is set and 20 otherwise.
     */
    private int optionY = 20;
    private int helpY = 25;
    Image splashImage;
    static boolean showCoins = false;
    Random random;
    /**
     * Current screen for the paint state machine. Change it only through changeState, which also
     * keeps the pause clock, the score tally and the frame counter in step. It starts at 1, the
     * asset-loading step.
     */
    static int screenState = 1;
    static int levelIndex = 0;
    static boolean skipPending;
    /**
     * Paint frames since the last changeState, which zeroes it. Logo timing, blinking text and the
     * respawn wait in state 15 count on it.
     */
    static int frameCounter;
    /**
     * Two-step exit flag. The first requestExit sets it; the next run pass sees it and calls
     * requestExit again, which destroys the MIDlet.
     */
    static boolean exitRequested;
    static int lastProgress;
    static int coins;
    /**
     * Start of the level clock in milliseconds. Elapsed play time is now minus this value, so
     * paused spans are added to it to keep them out of the time score.
     */
    static long playTimeOffset;
    /**
     * Moment the current pause began; read when leaving state 11 and in showNotify.
     */
    static long pauseStartTime;
    /**
     * Normal-mode result. Slots 0 to 4 are coins, health left, two counters saved with
     * checkpoints, and kills; slot 5 is seconds played and slot 6 the total built in changeState.
     */
    static int[] scoreParts = new int[7];
    /**
     * Weights for scoreParts slots 0 to 5. changeState skips slot 5 and adds getTimeBonus of the
     * seconds instead. Example: 3 coins, 20 health, slots 2 and 3 at 2 and 1, and 5 kills give
     * -300 - 100 + 100 + 100 + 50 = -150, plus 3000 for a middling time, so 2850.
     */
    static final int[] scoreWeights = {-100, -5, 50, 100, 10, -1};
    /**
     * Best normal-mode total per level. accessRecords allocates it when loading, and it is stored
     * from byte 15 of record store "r".
     */
    static int[] bestScores;
    static int totalScore;
    /**
     * Result breakdown for timed mode. Slots 0 to 3 are weighted by `timedScoreWeights` and slot 4
     * holds the total.
     */
    static int[] timedScoreParts = new int[5];
    /**
     * Example: timedScoreA 4, timedScoreB 2, 3 kills and 95 seconds give 40 + 40 + 30 + 95 = 205.
     */
    static final int[] timedScoreWeights = {10, 20, 10, 1};
    /**
     * Best timed-mode totals: A for the last level, B for any other level, as chosen in
     * changeState.
     */
    static int bestScoreA;
    static int bestScoreB;
    /**
     * Set when changeState turns a timed death into the result screen. The rest of that state-10
     * frame then resets the level and enters 19 again.
     */
    static boolean pendingRestart;
    static SmsSender smsSender;
    long frameStartTime;
    /**
     * Time of the last accepted pass. run does its work only once the clock is 80 ms past this
     * value, or has gone back before it.
     */
    long nextUpdateTime;
    static boolean needRedraw = false;
    static GameObject bannerSprite;
    /**
     * Glyph indices of '0', 'A' and 'a' in the charset string, which let drawGlyphs map letters
     * and digits without a search; charsetSize is the glyph count of one bank.
     */
    static final int digitBase;
    static final int upperBase;
    static final int lowerBase;
    static final int charsetSize;
    /**
     * Glyph bank chosen by drawWrappedText. A code is offset by textSpacing * charsetSize, and a
     * nonzero bank also adds one pixel after each glyph.
     */
    static int textSpacing;
    /**
     * Glyph codes of the line being drawn, indexed from the line start. It has 50 entries, so a
     * single line handed to drawGlyphs may hold at most 50 characters.
     */
    static short[] textCodes;
    static int subMenuIndex;
    static Graphics mainGraphics;
    static boolean isPainting;
    static int returnState;
    static int panelSlide;
    static int panelDirection;
    static Random gameRandom;
    /**
     * The one open resource file. setResourceStream closes the previous stream, so every read
     * helper works on whichever file was opened last, and a loader must finish one file before
     * opening the next.
     */
    static DataInputStream resourceStream;
    /**
     * Step counter shared by advanceLoader, advanceLoaderBlock and drawLoading. Each range of
     * values selects one loading step, and the value also drives the loading bar.
     */
    static int loadProgress;
    static int loadIndex;
    /**
     * Byte position inside the current file's entry data. Loaders that read only some entries use
     * it to skip forward by an entry's offset minus this position.
     */
    static int resourcePos;
    static int resourceCount;
    /**
     * Entry i starts at index i and ends at index i + 1, counted from the end of the offset table;
     * entry 0 starts at 0.
     */
    static int[] resourceOffsets;
    static String[] texts;
    static Animation[] animations;
    static Image[] frameImages;
    static SpriteSheet[] spriteSets;
    /**
     * Per-level index of the map entry in /m, read in step 33 of advanceLoaderBlock.
     */
    static byte[] levelFlags;
    static byte[] typeFrames;
    static byte[] typeKinds;
    static byte[] typeFlags;
    static int levelCount;
    static int imageCount;
    static int sharedFrameCount;
    /**
     * Per-level bit set of the frame indices a level needs; bit f selects global frame f in the
     * level loader.
     */
    static int[] levelMasks;
    static SpriteSheet spriteSheet;
    /**
     * Lookup tables filled from /c as big-endian shorts. There are 33 arctangent entries, for the
     * octant of the 256-step circle that getAngle looks up, and 65 entries each for the
     * quarter-circle tables used by sinScaled and cosScaled.
     */
    static short[] atanTable;
    static short[] cosTable;
    static short[] sinTable;
    /**
     * Key bit sets, all computed once per paint by updateKeys. keysDown holds what is held this
     * frame, keysPressed what went down since the last frame, and keysDoubleTap a set pressed
     * again within 4 frames.
     */
    static int keysDown;
    static int keysPressed;
    static int keysDoubleTap;
    static int lastPressedKeys;
    static int pressFrames;
    /**
     * Live held-key mask, changed by keyPressed and keyReleased on the event side; popKey falls
     * back to it when the queue is empty.
     */
    static int keyState;
    /**
     * Ring buffer of key snapshots passed from the event callbacks to updateKeys. With 6 slots and
     * one kept empty it holds 5 pending snapshots, so a press and release inside one frame still
     * show up on two frames.
     */
    private static int[] keyQueue;
    private static int queueTail;
    private static int queueHead;
    /**
     * When false, drawMapBuffer paints the view black; state 15 clears it for its first 5 frames.
     */
    static boolean mapReady;
    /**
     * Set by setInTransition so that the next updateMapBuffer call in updateGame redraws the whole
     * buffer; cleared right after that call.
     */
    static boolean cameraDirty;
    /**
     * Tile window last drawn into mapBuffer. updateMapBuffer compares it with the new window to
     * find the columns and rows that scrolled in.
     */
    static int lastTileX0;
    static int lastTileX1;
    static int lastTileY0;
    static int lastTileY1;
    static int mapBufWidth;
    static int mapBufHeight;
    /**
     * Wrapping 256 x 352 tile cache of 16 x 22 cells, each 16 pixels. That is one column and two
     * rows more than the 240 x 320 view, so the view plus the edge being scrolled in always fits.
     * State 0 also borrows it for the logo pictures.
     */
    static Image mapBuffer;
    static Graphics mapBufferGraphics;
    static int layerCount;
    static int[] layerWidths;
    static int[] layerHeights;
    static int[] layerPixelW;
    static int[] layerPixelH;
    /**
     * Row-major tile bytes per layer. The low 7 bits pick a frame, with 127 meaning empty, and bit
     * 0x80 selects the flipped draw in redrawMapRegion.
     */
    static byte[][] layerTiles;
    static int[] layerCols;
    /**
     * Entry of /l that holds each layer's graphics. Layers with equal values share one loaded
     * sheet or image through findFirstLayer.
     */
    static int[] layerSourceIndex;
    static byte[][] layerImageData;
    static Image[] layerImages;
    static SpriteSheet[] layerSprites;
    static TiledLayer[] tiledLayers;
    /**
     * True for non-tiled maps, whose layers are drawn from SpriteSheets into mapBuffer; tiled maps
     * use Images and TiledLayers instead.
     */
    static boolean useSpriteLayers;
    static int cameraX;
    static int cameraY;
    /**
     * Camera rectangle as left, top, right, bottom in map pixels. updateCamera rewrites it, and
     * updateGame tests it to choose which objects are live.
     */
    static short[] viewRect;
    /**
     * Fixed set of 39 reusable objects. Slot 0 holds the Hero instance, and each slot is on either
     * the active list starting at poolHead or the free list starting at poolFree.
     */
    static GameObject[] objectPool;
    static final int MAX_OBJECTS = 39;
    /**
     * Double links of both lists, indexed by slot, with -1 ending a list.
     */
    static int[] poolNext;
    static int[] poolPrev;
    static int poolHead;
    static int poolFree;
    /**
     * Scratch links of the layer-sorted draw list that drawWorld rebuilds each frame.
     */
    static int[] sortNext;
    /**
     * Next node to visit, saved before an object's update or draw so that despawning the current
     * object inside that call does not lose the walk. Both updateGame and drawWorld use it.
     */
    static int sortCursor;
    static int mapFlags;
    static int timeLimitLow;
    static int timeLimitHigh;
    static int objectCount;
    /**
     * Flat per-level object records stored as shorts. Record i starts at objectDataOffsets[i];
     * word 1 holds attribute bits and words 6 to 9 the rectangle. The whole array must fit the
     * 4000-short copies checkpointData and initialData.
     */
    static short[] objectData;
    static short[] objectDataOffsets;
    /**
     * Pool slot of each map object, or -1 while the object is not spawned.
     */
    static short[] objectPoolIndex;
    /**
     * Per-object coarse mask of the 256-pixel map cells its rectangle covers. startLevel computes
     * it once, and updateGame ANDs it with the view's mask before the exact overlap test.
     */
    static long[] objectMasks;
    static int playerObjectIndex;
    static Hero player;
    static int frameTicks;
    /**
     * Vertical shift applied around world drawing in states 10, 15 and 27; startLevel zeroes it.
     */
    static int yOffset;
    static boolean timedMode;
    /**
     * Timed-mode frame countdown, set to 300 at level start; reaching 0 ends the run.
     */
    static int timeLeft;
    static int timeElapsed;
    static int timedScoreA;
    static int timedScoreB;
    static int timedBonus;
    /**
     * Object data saved at the last checkpoint and at level start; restoreLevel copies one of them
     * back into objectData.
     */
    static short[] checkpointData;
    static short[] initialData;
    /**
     * Checkpoint side data. Tiled maps keep scroll indices and offsets in the low slots; slots 20
     * to 23 hold the two score slots, the level counter and kills.
     */
    static short[] savedPlayerState;
    static int bannerTextIndex;
    /**
     * Frames left on the top banner. At 20 or more state 10 draws an 80-pixel bar, at 19 a
     * 160-pixel bar, and below that a full-width bar with the banner text.
     */
    static int bannerTicks;
    static boolean shaking;
    static int shakeTicks;
    /**
     * Shake offset in pixels; on non-tiled maps drawWorld flips its sign every frame.
     */
    static int shakeAmount;
    /**
     * Map point the camera centres on. updateCamera clamps it, and a non-smooth update writes the
     * clamped centre back.
     */
    static int focusX;
    static int focusY;
    /**
     * Route being played, or -1. While routeStep is -1, the next updateGame starts the route.
     */
    static int routeIndex;
    static int routeStep;
    static int routeTicks;
    static int routeCount;
    static short[] routeLength;
    static byte[] routeSize;
    static short[][] routeNodes;
    /**
     * Step bytes per route and per node, 8 bytes per step, read from /s.
     */
    static byte[][][] routeData;
    static int selectedRoute;
    static GameObject routeObject;
    static boolean forceRefresh;
    static boolean inTransition;
    static int transitionTicks;
    static boolean isTiledMap;
    static int scrollColumns;
    /**
     * Tiled maps only: 6 bytes per scroll column, with the low nibble of byte 0 naming the layer
     * drawn there.
     */
    static byte[] scrollColumnData;
    static int scrollIndexA;
    static int scrollIndexB;
    static int scrollOffsetA;
    static int scrollOffsetB;
    static int scrollIndexC;
    static int scrollOffsetC;
    static boolean[] layerVisible;
    static int[] layerOffsetX;
    static int[] layerOffsetY;
    static int[] layerSpeed;
    static int[] layerCursorX;
    static int[] layerCursorY;
    static int objectActiveCount;
    static GameObject cameraTarget;
    /**
     * Thirty particles for the respawn burst in state 15; particlesInit flips to 1 once they have
     * random starting values.
     */
    static int[] particleLife;
    static int[] particleVelX;
    static int[] particleVelY;
    static int particlesInit;
    /**
     * Number of levels unlocked, at least 1. The main menu offers level select only when it is
     * above 1.
     */
    static int maxLevelReached;
    static int selectedLevel;
    static boolean soundEnabled;
    /**
     * One realized MIDI player per entry of /sou, null for empty entries. The code plays sound 3
     * on menu moves, 4 to 7 as the music of levels 0 to 3, and 1 once after loading when no save
     * exists.
     */
    static Player[] soundPlayers;
    private int soundOptionX;
    private int soundOptionY;
    Image smallStartImage;
    Image levelImage;
    Image numberImage;
    public static byte mainMenuScreen;
    public static byte inGameMenuScreen;
    public static int settingsY;
    public static int quitY;
    public static int returnGameY;
    public static int restartY;
    public static int returnMenuY;
    public static int softRightX;
    public static int softY;
    /**
     * Positions of the two cursor pictures beside the pause-menu entries. cursorOffsetY steps by
     * 36 from 0 to 144, one entry per step.
     */
    int cursorXLeft;
    int cursorXRight;
    int cursorBaseY;
    int cursorWidth;
    int cursorHeight;
    int cursorOffsetY;
    /**
     * Main-menu entry under the cursor, 0 to 5. It starts on 5, the entry that starts the game.
     */
    int menuSelect;
    static Image cg1Image;
    static Image cg2Image;
    static Image cg3Image;
    static Image cg11Image;
    static Image cg21Image;
    static Image cg31Image;
    Image menuBackground;
    Image menuCursor;
    private int slideAlpha;
    private int pictureAlpha;
    private int introTick;
    private int introX;
    static Image loaderImage1;
    static Image loaderImage2;
    /**
     * Level-select layout: rows sit 30 pixels apart and the digit strip is cut into 19 x 25 cells.
     * selectedRow is the 1-based row under the cursor.
     */
    int rowSpacing;
    int digitWidth;
    int digitHeight;
    int selectedRow;
    static int skipHintFlag;

    /**
     * Callback from SmsSender once a send ends; kind is the value run passed to send. On success,
     * kind 1 counts the send, saves, and returns to prompt 60 with the next text until four sends
     * have gone out, then shows success screen 62. On success, kind 2 refills lives to 8 and shows
     * 62. Any failure shows 63.
     */
    public final void sendFinish(boolean ok, int kind) {
        System.out.println("sdfsdfsd11111111111111111");
        switch (kind) {
            case 1:
                if (ok) {
                    smsSentCount++;
                    saveProgress();
                    if (smsSentCount < 4) {
                        changeState(60);
                    } else {
                        changeState(62);
                    }
                } else {
                    changeState(63);
                }
                break;
            case 2:
                if (ok) {
                    lives = 8;
                    saveProgress();
                    changeState(62);
                } else {
                    changeState(63);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restores the saved counters at construction, then records whether a save exists.
     */
    private void initSms() {
        if (saveEnabled) {
            restoreProgress();
            if (saveSlot == 1) {
                hasSavedGame = true;
            } else {
                hasSavedGame = false;
            }
        }
    }

    /**
     * Loads each UTF-16 file, whose lines end in '/', once at construction.
     */
    private void loadTextResources() {
        smsShow1 = splitLines(readTextFile("sms_show1.txt"));
        smsShow2 = splitLines(readTextFile("sms_show2.txt"));
        smsShow3 = splitLines(readTextFile("sms_show3.txt"));
        smsShow4 = splitLines(readTextFile("sms_show4.txt"));
        smsOk = splitLines(readTextFile("sms_ok.txt"));
        smsFail = splitLines(readTextFile("sms_fail.txt"));
        sendShow = splitLines(readTextFile("send_state_show.txt"));
        sendOk = splitLines(readTextFile("send_state_ok.txt"));
        sendFail = splitLines(readTextFile("send_state_fail.txt"));
    }

    /**
     * Draws each element on its own row, lineHeight apart from y. It then resets the clip to the
     * full screen for the soft-key labels the callers draw next.
     */
    private void drawLines(Graphics g, Vector lines, int anchor, int x, int y, int lineHeight) {
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(lines.elementAt(i).toString(), x, y + i * lineHeight, anchor);
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Cuts the string at each '/' and keeps the text before it; anything after the last '/' is not
     * returned. Example: "a/bc/d" gives ["a", "bc"], and a string without '/' gives an empty
     * vector.
     */
    final Vector splitLines(String s) {
        Vector v = new Vector();
        int start = 0;
        int end = 0;

        int i = 0;
        while (i < s.length()) {
            if ('/' == s.charAt(i)) {
                end = i;
                v.addElement(s.substring(start, end));
                start = end + 1;
            }
            ++i;
        }
        return v;
    }

    /**
     * Reads a resource as little-endian UTF-16 after a two-byte mark. Example: bytes FF FE 41 00
     * 5B 4E give "A" followed by U+4E5B. Any exception is printed and null is returned.
     */
    public final String readTextFile(String filename) {
        InputStream is = null;
        int r1, r2, currbyte;
        String data = null;
        is = getClass().getResourceAsStream(filename);
        StringBuffer stringBuff = new StringBuffer();
        try {
            // Skip the two-byte BOM
            r1 = is.read();
            r2 = is.read();

            // Read little-endian UTF-16 characters
            while (true) {
                r1 = is.read();
                if (r1 < 0) {
                    break;
                }
                r2 = is.read();
                // Low byte first, so r2 supplies the high byte.
                currbyte = (r2 << 8) | r1;
                stringBuff.append((char) currbyte);
            }
            is.close();
            data = stringBuff.toString();
        } catch (Exception e) {
            System.out.println("get txt file error");
        }
        return data;

    }

    /**
     * Writes lives, smsSentCount and bonusCount as three big-endian ints, 12 bytes in all, into
     * store "myGame_pop3". The first save adds the record; later saves overwrite record 1, the id
     * that the store's first added record receives. Errors are only printed.
     */
    public static final void saveProgress() {
        if (saveEnabled) {
            try {
                RecordStore rs = null;
                rs = RecordStore.openRecordStore("myGame_pop3", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = null;
                dos = new DataOutputStream(baos);
                dos.writeInt(lives);
                dos.writeInt(smsSentCount);
                dos.writeInt(bonusCount);
                dos.flush();
                byte[] data = baos.toByteArray();
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
                baos.close();
                dos.close();
                dos = null;
                rs.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the three counters that saveProgress wrote, in the same order. When the store has no
     * record yet, it sets 3, 0 and 0 instead.
     */
    public static final void restoreProgress() {
        if (saveEnabled) {
            try {
                RecordStore rs = null;
                rs = RecordStore.openRecordStore("myGame_pop3", true);
                if (rs.getNumRecords() == 0) {
                    lives = 3;
                    smsSentCount = 0;
                    bonusCount = 0;
                } else {
                    byte[] rec = rs.getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(rec);
                    DataInputStream dis = new DataInputStream(bais);
                    lives = dis.readInt();
                    smsSentCount = dis.readInt();
                    bonusCount = dis.readInt();
                    bais.close();
                    bais = null;
                    dis.close();
                    dis = null;
                    rec = null;
                    rs.closeRecordStore();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Asks the platform to open homePageUrl. State 3 calls requestExit right after this, and a
     * missing handler is only printed.
     */
    public final void openMoreGames() {
        if (canOpenUrl) {
            try {
                CMidlet.instance.platformRequest(homePageUrl);
            } catch (ConnectionNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Builds a canvas without images, SMS or saved counters; only the constructor that takes a
     * MIDlet sets those up.
     */
    public GameCanvas() {
        soundOptionX = 120;
        soundOptionY = 120;
        cursorXLeft = 10;
        cursorXRight = 146;
        cursorBaseY = 24;
        cursorWidth = 23;
        cursorHeight = 23;
        cursorOffsetY = 0;
        menuSelect = 5;
        slideAlpha = 0;
        pictureAlpha = 0;
        introTick = 0;
        introX = 240;
        rowSpacing = 30;
        digitWidth = 19;
        digitHeight = 25;
        selectedRow = 1;
    }

    /**
     * Sets the same layout as the other constructor. It then loads the heart and panel pictures (a
     * failure leaves them null), registers this canvas as the SmsSender listener, reads the prompt
     * texts and restores the saved counters.
     */
    public GameCanvas(MIDlet midlet) {
        soundOptionX = 120;
        soundOptionY = 120;
        cursorXLeft = 10;
        cursorXRight = 146;
        cursorBaseY = 24;
        cursorWidth = 23;
        cursorHeight = 23;
        cursorOffsetY = 0;
        menuSelect = 5;
        slideAlpha = 0;
        pictureAlpha = 0;
        introTick = 0;
        introX = 240;
        rowSpacing = 30;
        digitWidth = 19;
        digitHeight = 25;
        selectedRow = 1;
        try {
            heartImage = Image.createImage("/heart.png");
            uiImage = Image.createImage("/ui.png");
        } catch (Exception ex) {
        }
        smsSender = new SmsSender(midlet);
        smsSender.SetListener(this);
        loadTextResources();
        initSms();
    }

    /**
     * Switches to full screen and starts run on a new thread. From then on run requeues itself
     * through callSerially, so the loop continues in the display's serial call queue.
     */
    final void startGame() {
        setFullScreenMode(true);
        loadProgress = 0;
        new Thread(this).start();
    }

    /**
     * The first call only raises exitRequested. run sees the flag on its next pass and calls here
     * again, which destroys the MIDlet.
     */
    final void requestExit() {
        if (!exitRequested) {
            exitRequested = true;
        } else {
            CMidlet.instance.notifyDestroyed();
        }
    }

    /**
     * Called when the canvas is hidden. Notes the pause start, so that `showNotify` can move
     * `playTimeOffset` forward and keep paused time out of the level clock. In the pause menu
     * (11) the pause already started, and leaving the menu counts the hidden span with it.
     */
    protected final void hideNotify() {
        if (screenState != 11) {
            pauseStartTime = System.currentTimeMillis();
        }
        System.gc();
        // Stops the music of the current level, sounds 4 to 7 for levels 0 to 3; nothing here
        // restarts it.
        if (levelIndex == 0) {
            stopSound(4);
        } else if (levelIndex == 1) {
            stopSound(5);
        } else if (levelIndex == 2) {
            stopSound(6);
        } else if (levelIndex == 3) {
            stopSound(7);
        }
    }

    /**
     * Called when the canvas is shown again. It forces a redraw, closes the pause span opened in
     * hideNotify, sends live play to the pause menu, and drops keys that were held across the
     * hide.
     */
    protected final void showNotify() {
        needRedraw = true;
        if (screenState != 11) {
            playTimeOffset += System.currentTimeMillis() - pauseStartTime;
        }
        // changeState(11) restarts pauseStartTime after the span has been added above, so time
        // spent in the menu is counted again when the menu closes.
        if (screenState == 10) {
            changeState(11);
        }
        resetKeyState();
        System.gc();
    }

    /**
     * One tick of the loop. The body runs only when at least 80 ms have passed since
     * nextUpdateTime, or when the clock reads earlier than it. Every pass, accepted or not, queues
     * the next one through callSerially until an exit is requested.
     */
    public final void run() {
        frameStartTime = System.currentTimeMillis();
        if (!exitRequested) {
            if (frameStartTime >= nextUpdateTime + 80 || frameStartTime < nextUpdateTime) {
                loadLoaderImages();
                // While loading, nextUpdateTime is set 75 ms in the past, so the next tick is due
                // after 5 ms and loading steps run faster than play frames. Example: at 1000 ms it
                // becomes 925, and the body runs again from 1005 ms.
                if (screenState == 9) {
                    nextUpdateTime = (System.currentTimeMillis() + 5) - 80;
                } else {
                    nextUpdateTime = System.currentTimeMillis();
                }
                // The prompt's keys are handled only here; paint state 60 only draws. Mask 20480
                // is fire (16384) together with the 4096 key, whose label is drawn at the left,
                // and 8192 declines. The state moves to 61 before send so the waiting text shows
                // during the send.
                if (screenState == 60) {
                    switch (smsMode) {
                        case 1:
                            if (isKeyPressed(20480)) {
                                changeState(61);
                                smsSender.send(1);
                            }
                            if (isKeyPressed(8192)) {
                                changeState(63);
                            }
                            break;
                        case 2:
                            if (isKeyPressed(8192)) {
                                changeState(63);
                            } else if (isKeyPressed(20480)) {
                                changeState(61);
                                smsSender.send(2);
                            }
                            break;
                    }
                }
                repaint();
            }
            // Requeued on every pass, including ones skipped by the 80 ms check, so the loop keeps
            // polling; only the exit path stops it.
            Display.getDisplay(CMidlet.instance).callSerially(this);
        } else {
            requestExit();
        }
    }

    /**
     * The single place where screens change. Besides setting screenState, it zeroes frameCounter,
     * keeps the pause clock, turns a timed-mode death into the result screen, computes and saves
     * the result on entry to 19, and records the chosen level on entry to 9.
     */
    static final void changeState(int newState) {
        frameCounter = 0;
        // subMenuIndex survives only transitions into or out of state 3.
        if (newState != 3 && screenState != 3) {
            subMenuIndex = 0;
        }
        // A pause request coming from the death-restart state is dropped.
        if (screenState == 24 && newState == 11) {
            return;
        }
        // Leaving the pause menu adds the paused span to playTimeOffset, so menu time is not
        // scored; entering the menu starts that span below.
        if (screenState == 11) {
            playTimeOffset += System.currentTimeMillis() - pauseStartTime;
        }
        if (newState == 11) {
            pauseStartTime = System.currentTimeMillis();
        }
        // In timed mode a death ends the run: result screen 19 is shown instead, and
        // pendingRestart asks the caller in state 10 to reset the level.
        if (timedMode && newState == 24) {
            newState = 19;
            pendingRestart = true;
        }
        // Result tally. Both modes weight their parts, and the time is whole seconds since
        // playTimeOffset. A better total replaces the stored best and is saved at once.
        if (newState == 19) {
            if (timedMode) {
                timedScoreParts[0] = timedScoreA;
                timedScoreParts[1] = timedScoreB;
                timedScoreParts[2] = Hero.kills;
                timedScoreParts[3] = (int) ((System.currentTimeMillis() - playTimeOffset) / 1000);
                timedScoreParts[4] = 0;
                for (int i = 0; i < 4; ++i) {
                    timedScoreParts[4] += timedScoreParts[i] * timedScoreWeights[i];
                }
                // The last level's timed best is kept separately in bestScoreA; every other level
                // shares bestScoreB.
                if (levelIndex == levelCount - 1) {
                    if (bestScoreA < timedScoreParts[4]) {
                        bestScoreA = timedScoreParts[4];
                        saveRecords();
                    }
                } else if (bestScoreB < timedScoreParts[4]) {
                    bestScoreB = timedScoreParts[4];
                    saveRecords();
                }
            } else {
                scoreParts[0] = coins;
                // Health left is the Hero's total minus the damage it has taken.
                scoreParts[1] = Hero.totalHealth - player.damage;
                scoreParts[4] = Hero.kills;
                scoreParts[5] = (int) ((System.currentTimeMillis() - playTimeOffset) / 1000);
                scoreParts[6] = 0;
                for (int i = 0; i < 6; ++i) {
                    if (i != 5) {
                        scoreParts[6] += scoreParts[i] * scoreWeights[i];
                    }
                }
                scoreParts[6] += getTimeBonus(scoreParts[5]);
                // totalScore rises only by the improvement, so it stays the sum of the per-level
                // bests. Example: a best of 2000 beaten by 2850 adds 850.
                if (bestScores[levelIndex] < scoreParts[6]) {
                    totalScore += scoreParts[6] - bestScores[levelIndex];
                    bestScores[levelIndex] = scoreParts[6];
                    saveRecords();
                }
            }
        }
        screenState = newState;
        // Entering loading outside timed mode stores levelIndex as the selected level and saves
        // the records.
        if (screenState == 9 && !timedMode) {
            selectedLevel = levelIndex;
            saveRecords();
        }
    }

    /**
     * Bonus for the seconds taken, measured against the level's two limits from /s. Example: with
     * limits 60 and 120, 45 s gives 5000, 90 s (or exactly 60 or 120) gives 3000, and 150 s gives
     * 2000.
     */
    final static int getTimeBonus(final int time) {
        if (time < timeLimitLow) {
            return 5000;
        }
        if (time > timeLimitHigh) {
            return 2000;
        }
        return 3000;
    }

    /**
     * Rectangles are given as left, top, right, bottom. A rectangle with equal left and right
     * never overlaps, and edges that only touch do not count. Example: [0,0,10,10] and
     * [10,0,20,10] do not overlap, but [0,0,11,10] and [10,0,20,10] do.
     */
    final static boolean rectsOverlap(final short[] ra, final short[] rb) {
        return (ra[0] != ra[2] && rb[0] != rb[2]) && ra[0] < rb[2] && ra[2] > rb[0] && ra[1] < rb[3] && ra[3] > rb[1];
    }

    /**
     * Shifts both corners by the same amount, so the size is kept.
     */
    final static void moveRect(final short[] rect, final int dx, final int dy) {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Inclusive on all four edges, unlike rectsOverlap: a point on the right or bottom edge counts
     * as inside.
     */
    final static boolean rectContains(final short[] rect, final int x, final int y) {
        return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
    }

    // Fast integer approximation of the vector length
    final static int approxDistance(final int dxIn, final int dyIn) {
        final int absX = (dxIn >= 0) ? dxIn : (-dxIn);
        final int absY = (dyIn >= 0) ? dyIn : (-dyIn);
        final int small = (absX > absY) ? absY : absX;
        // The result is the longer side plus 3/8 of the shorter, built from halves, quarters and
        // eighths by shifts. Example: (30, 40) gives 70 - 15 - 7 + 3 = 51 against an exact 50, and
        // (10, 0) gives exactly 10.
        return (absX + absY) - (small >> 1) - (small >> 2) + (small >> 3);
    }

    /**
     * Walks from (x1, y1) toward (x2, y2) in 8.8 fixed point, sampling about every 8 pixels, and
     * fails at the first sample that GameObject.tileAt reports as tile 10. Example: dx 64, dy 0
     * gives 8 samples at x1 + 8 through x2; the start point itself is not tested. Points closer
     * than 16 pixels on both axes still get one sample, at the end point.
     */
    final static boolean isPathClear(final int x1, final int y1, final int x2, final int y2) {
        final int dx = x2 - x1;
        final int dy = y2 - y1;
        final int steps = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1;
        final int count = (steps < 1) ? 1 : steps;
        final int stepX = ((dx << 8) / count);
        final int stepY = ((dy << 8) / count);
        int curX = x1 << 8;
        int curY = y1 << 8;
        for (int step = 0; step < count; ++step) {
            curX += stepX;
            curY += stepY;
            if (10 == GameObject.tileAt((curX >> 8) / 16, (curY >> 8) / 16)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prints the coin count only when showCoins is set, and only on frames that need a full redraw
     * or fall in a transition.
     */
    final void drawCoinCount(Graphics g) {
        String txt = null;
        if ((needRedraw || inTransition) && showCoins) {
            g.setColor(0);
            txt = new StringBuffer().append("金币：  ").append(CoinCounter.count).toString();
            g.drawString(txt, 108, 270, 0);
        }
    }

    /**
     * Creates the banner object through GameObject.create and requests a full redraw.
     */
    final void initBanner() {
        bannerSprite = GameObject.create(28, 1, 22272, 0, false);
        needRedraw = true;
    }

    /**
     * Draws text with the bitmap font in rows 26 pixels apart. With lineBreak, rows end at each
     * '|'; otherwise each row advances xStep characters and backs up to just after the last space.
     * A row below 320 stops the call with false. Rows at y 0 or less are laid out but not drawn.
     * The result is true only when the text or the rows run out while y is still negative.
     */
    final static boolean drawWrappedText(final String text, int start, final int x, final int yIn, final int anchor, int maxRows, final int xStep, final boolean lineBreak, final int spacing, final int mode) {
        textSpacing = spacing;
        GameCanvas.mainGraphics.setClip(0, 0, 240, 320);
        spriteSheet.setAnimMode(mode);
        int pos = start;
        int y = yIn;
        final int length = text.length();
        for (; maxRows > 0; --maxRows) {
            if (lineBreak) {
                while (pos < length && text.charAt(pos) != '|') {
                    ++pos;
                }
            } else {
                // Example with xStep 8 on "HELLO WORLD FOO": position 8 backs up to the space at 5
                // and steps past it, so the row is "HELLO ". The next row, starting at 6, backs up
                // from 14 to 11 and gives "WORLD ". The third reaches the end and draws "FOO".
                if ((pos += xStep) < length) {
                    while (pos > start && text.charAt(pos) != ' ') {
                        --pos;
                    }
                    if (pos > start) {
                        ++pos;
                    }
                } else {
                    pos = length;
                }
            }
            if (y > 320) {
                return false;
            }
            if (y > 0) {
                drawGlyphs(text, start, pos, x, y, anchor);
            }
            if (pos == length) {
                return y < 0;
            }
            // Rows have a fixed height. The '|' separator is skipped afterwards so the next row
            // starts on its first character.
            y += 26;
            if (lineBreak) {
                ++pos;
            }
            start = pos;
        }
        return y < 0;
    }

    /**
     * Converts the slice from start to end into glyph codes in textCodes and measures its width
     * unless the anchor is 4. It then draws each glyph at an advancing x. Anchor 8 right-aligns on
     * x, anchor 1 centres on it, and any other anchor starts at x.
     */
    final static void drawGlyphs(final String text, final int start, final int end, final int x, final int y, final int anchor) {
        int at = x;
        int width = 0;
        for (int i = start; i < end; ++i) {
            int code = -1;
            final char ch = text.charAt(i);
            if (ch >= 'a' && ch <= 'z') {
                code = lowerBase + (ch - 'a');
            } else if (ch >= 'A' && ch <= 'Z') {
                code = upperBase + (ch - 'A');
            } else if (ch >= '0' && ch <= '9') {
                code = digitBase + (ch - '0');
            } else {
                // Characters outside the three ranges are looked up in the full charset. Unknown
                // ones become 0, the space, which takes up width but is not drawn.
                code = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-àáâãäèéêìíîòóôõöùúûüÄÖÜß¡¿çÎÈÀÉÓÃñÇï{}[]^#~$".indexOf(ch);
            }
            if (code < 0) {
                code = 0;
            }
            // Example: with charsetSize n and textSpacing 1, code c is stored as c + n, which
            // picks the same glyph from the second bank.
            textCodes[i - start] = (short) (code + textSpacing * charsetSize);
            if (code >= 0 && anchor != 4) {
                // charWidths holds two entries per glyph, and the width is the first of them.
                width += spriteSheet.charWidths[(code + textSpacing * charsetSize) * 2];
                if (textSpacing > 0) {
                    ++width;
                }
            }
        }
        if (anchor == 8) {
            at = x - width;
        } else if (anchor == 1) {
            at = x - width / 2;
        }
        for (int i = start; i < end; ++i) {
            final short code = textCodes[i - start];
            // Codes that are multiples of charsetSize are the space of some bank; they advance x
            // without drawing anything.
            if (code % charsetSize != 0) {
                spriteSheet.drawGlyph(GameCanvas.mainGraphics, code, at, y, 0, 36);
            }
            if (code >= 0) {
                at += spriteSheet.charWidths[code << 1];
                if (textSpacing > 0) {
                    ++at;
                }
            }
        }
    }

    /**
     * Draws one label at the bottom-left and one at the bottom-right corner, each limited to a
     * single row of up to 36 characters.
     */
    final void drawTwoLines(final String line1, final String line2) {
        drawWrappedText(line1, 0, 0, 320, 4, 1, 36, false, 1, 0);
        drawWrappedText(line2, 0, 240, 320, 8, 1, 36, false, 1, 0);
    }

    /**
     * Frame body. The isPainting guard drops a paint that arrives while another is running.
     * updateKeys turns the queued key snapshots into this frame's edges, and the state switch
     * draws and reacts. Any exception ends the frame silently, and the guard is cleared after the
     * catch so the next paint still runs.
     */
    protected final void paint(Graphics g) {
        System.out.println(new StringBuffer().append("id_id:").append(hintTimer).toString());
        if (isPainting) {
            return;
        }
        isPainting = true;
        mainGraphics = g;
        frameCounter++;
        updateKeys();
        try {
            switch (screenState) {
                case 0:
                    // Boot screens: frames 1 to 9 show the first logo, frames 10 to 29 the second,
                    // then the sound question follows. While progress is below 100, each frame
                    // also runs one advanceLoader step.
                    fillBand(g, 0, 0, 320);
                    if (loadProgress < 100) {
                        loadProgress = advanceLoader();
                    }
                    if (frameCounter < 10) {
                        // The logo is drawn into mapBuffer once, on frame 1, and only blitted on
                        // later frames, so the PNG is decoded a single time.
                        if (frameCounter == 1) {
                            Image image = Image.createImage("/logo.png");
                            mapBufferGraphics.setColor(-1);
                            mapBufferGraphics.fillRect(0, 0, 240, 320);
                            mapBufferGraphics.drawImage(image, 120, 160, 3);
                        }
                        if (useLogoImage) {
                            g.drawImage(mapBuffer, -1, 0, 20);
                            break;
                        }
                        g.setColor(-1);
                        g.drawString("LOGO 1", 120, 160, 17);
                        break;
                    }
                    if (frameCounter < 30) {
                        // The second picture replaces the buffer on frame 15, so frames 10 to 14
                        // still show the first logo.
                        if (frameCounter == 15) {
                            Image image = Image.createImage("/ubi.png");
                            fillBand(mapBufferGraphics, 1, 0, 320);
                            mapBufferGraphics.drawImage(image, 120, 160, 3);
                        }
                        g.drawImage(mapBuffer, 0, 0, 20);
                        break;
                    }
                    // loadProgress is zeroed on every frame of the sound question.
                    loadProgress = 0;
                    fillBand(mapBufferGraphics, 0, 0, 320);
                    g.setColor(0xffffff);
                    g.drawString("是否开启音乐", 120, 160, 17);
                    g.drawString("是", 0, softY, 20);
                    g.drawString("否", 220, softY, 20);
                    // Masks 4096 and 16384 answer yes and 8192 answers no. Both answers refresh
                    // all frames and go to main menu 7.
                    if (!isKeyPressed(4096) && !isKeyPressed(16384)) {
                        if (isKeyPressed(8192)) {
                            soundEnabled = false;
                            changeState(7);
                            refreshAllFrames(200);
                        }
                        break;
                    }
                    soundEnabled = true;
                    changeState(7);
                    refreshAllFrames(200);
                    break;

                case 1:
                    // First state: loads the texts and the font, then the sound players. A sound
                    // failure is only printed, and the logo screens follow.
                    loadAssets();
                    try {
                        loadSounds();
                    } catch (Exception ex) {
                        System.out.println("LoadSound----error");
                    }
                    changeState(0);
                    frameCounter = 0;
                    break;

                case 3:
                    // Exit prompt: 4096 opens the home page and then exits, while 8192 exits
                    // without opening it.
                    fillBand(g, 0, 0, 320);
                    g.setColor(0xffffff);
                    g.drawString("是否登陆云帆游戏中心", 120, 160, 17);
                    g.drawString("是", 0, softY, 20);
                    g.drawString("否", 217, softY, 20);
                    if (isKeyPressed(4096)) {
                        openMoreGames();
                        requestExit();
                        break;
                    }
                    if (isKeyPressed(8192)) {
                        requestExit();
                    }
                    break;

                case 6:
                    // About screen; 8192 returns to the main menu.
                    fillBand(g, 0, 0, 320);
                    g.setColor(0xffffff);
                    if (altCredits) {
                        optionY = 8;
                    }
                    drawAbout(g, optionY);
                    g.drawString("返回", 240, 320, 40);
                    if (isKeyPressed(8192)) {
                        if (altCredits) {
                            optionY = 8;
                        } else {
                            optionY = 20;
                        }
                        changeState(7);
                    }
                    break;

                case 7:
                    // Main menu. Setting returnState to 7 makes help return here.
                    skipPending = false;
                    drawMainMenu(g);
                    returnState = 7;
                    break;

                case 8:
                    // Level select. It draws one row per unlocked level, and up (1) and down (2)
                    // move the cursor row between 1 and maxLevelReached.
                    if (null == smallStartImage) {
                        try {
                            smallStartImage = Image.createImage("/smallstart.png");
                        } catch (Exception ex) {
                            System.out.println(" samll start foto wrong");
                        }
                    }
                    fillBand(g, 0, 0, 320);
                    if (loadStartImages()) {
                        g.setColor(0xffffff);
                        g.drawString("确定", 0, softY, 20);
                        g.drawString("返回", softRightX, softY, 20);
                    }
                    g.drawImage(smallStartImage, 50, 110 + rowSpacing * selectedRow - 45, 17);
                    for (int i = 0; i < maxLevelReached; i++) {
                        // Each row shows its number by clipping numberImage to one 19-pixel cell
                        // and shifting the image left by i cells. Example: row 2 shows pixels 38
                        // to 56 of the strip.
                        g.drawImage(levelImage, 80, 140 + rowSpacing * i - 45, 20);
                        g.setClip(115, 140 + rowSpacing * i - 45, digitWidth, digitHeight);
                        g.drawImage(numberImage, 115 - digitWidth * i, 140 + rowSpacing * i - 45, 20);
                        g.setClip(0, 0, 240, 320);
                    }
                    if (isKeyPressed(2)) {
                        playSound(3, 1);
                        if (selectedRow < maxLevelReached) {
                            selectedRow++;
                        }
                    } else if (isKeyPressed(1)) {
                        playSound(3, 1);
                        if (selectedRow > 1) {
                            selectedRow--;
                        }
                    }
                    // Confirm (20480) loads the chosen level in normal mode; 8192 goes back to the
                    // main menu with level 0.
                    if (isKeyPressed(20480)) {
                        levelIndex = selectedRow - 1;
                        selectedRow = 1;
                        subMenuIndex = 0;
                        loadLoaderImages();
                        changeState(9);
                        returnState = 8;
                        timedMode = false;
                        saveRecords();
                        break;
                    }
                    if (isKeyPressed(8192)) {
                        subMenuIndex = 0;
                        if (levelIndex != 0) {
                            levelIndex = 0;
                        }
                        changeState(7);
                    }
                    break;

                case 9:
                    drawLoading(g);
                    break;

                case 10: {
                    if (skipHintFlag != 0) {
                        skipHintFlag = 0;
                    }
                    // inRoute is sampled before updateGame, so a route that ends during this frame
                    // still blocks the pause key and hides the coin count for the rest of the
                    // frame.
                    boolean inRoute = routeIndex >= 0;
                    updateGame();
                    g.translate(0, yOffset);
                    drawWorld(g);
                    g.translate(0, -yOffset);
                    // Banner: at 20 ticks or more an 80-pixel bar, at 19 a 160-pixel bar, and
                    // below that a full-width bar with texts[bannerTextIndex] centred on it.
                    if (bannerTicks > 0) {
                        if (bannerTicks >= 20) {
                            g.fillRect(0, yOffset, 80, 26);
                        } else if (bannerTicks >= 19) {
                            g.fillRect(0, yOffset, 160, 26);
                        } else {
                            g.fillRect(0, yOffset, 240, 26);
                            drawWrappedText(texts[bannerTextIndex], 0, 120, 26 + yOffset, 1, 1, 23, false, 0, 0);
                        }
                        bannerTicks--;
                    }
                    // Draws the '#' glyph in the bottom-right corner on every play frame.
                    drawWrappedText("#", 0, 237, 317, 8, 1, 23, false, 0, 0);
                    if (skipPending) {
                        drawPanelBars();
                    }
                    // The skip label shows only for a route whose object reads 0 for field 16394,
                    // and only while the route was running at the start of the frame.
                    if (routeObject != null && routeObject.getValue((short) 16394) == 0 && inRoute) {
                        mainGraphics.setColor(-1);
                        mainGraphics.drawString("跳过", softRightX, 295, 20);
                        // Mask 24576 is fire (16384) or the right soft key (8192), under the
                        // label. Either one skips the route by running it to the end within this
                        // frame.
                        if (isKeyPressed(24576)) {
                            runRouteUntilDone();
                        }
                    }
                    // Hint timer: counts play frames while fewer than four mode-1 sends have
                    // succeeded. At 340 it stops sound 1 and opens the mode-1 prompt.
                    if (saveEnabled && smsSentCount < 4 && hintTimer < 340) {
                        hintTimer++;
                        if (hintTimer == 340) {
                            hintTimer = 0;
                            smsMode = 1;
                            stopSound(1);
                            changeState(60);
                        }
                    }
                    // Pause is refused while a route runs.
                    if (isKeyPressed(8192) && !inRoute) {
                        changeState(11);
                        break;
                    }
                    // Set when a timed death inside updateGame became the result screen earlier in
                    // this frame; the level is reset and state 19 is entered again.
                    if (pendingRestart) {
                        resetLevel();
                        pendingRestart = false;
                        changeState(19);
                    }
                    // The coin count is shown only outside routes.
                    if (!inRoute) {
                        drawCoinCount(g);
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                    }
                    break;
                }

                case 11:
                    // Pause menu. The level music is stopped on every frame this screen is shown.
                    if (levelIndex == 0) {
                        stopSound(4);
                    } else if (levelIndex == 1) {
                        stopSound(5);
                    } else if (levelIndex == 2) {
                        stopSound(6);
                    } else if (levelIndex == 3) {
                        stopSound(7);
                    }
                    fillBand(g, 0, 0, 320);
                    if (loadSmallStart()) {
                        drawInGameMenu(g);
                    }
                    break;

                case 12:
                    // Restarts from the level start. restoreLevel(1) empties the pool and restores
                    // the initial data before startLevel spawns the player into slot 0.
                    restoreLevel(1);
                    startLevel();
                    initBanner();
                    resetKeyState();
                    // Level music loops for levels 0 to 3 through sounds 4 to 7.
                    switch (levelIndex) {
                        case 0:
                            playSound(4, -1);
                            break;
                        case 1:
                            playSound(5, -1);
                            break;
                        case 2:
                            playSound(6, -1);
                            break;
                        case 3:
                            playSound(7, -1);
                            break;
                        default:
                            break;
                    }
                    changeState(10);
                    break;

                case 15:
                    // Respawn wait. The map is black for frames 1 to 5; after that any key, or
                    // reaching frame 21, returns to play. Only the key path clears the transition
                    // and calls respawn.
                    if (frameCounter < 6) {
                        mapReady = false;
                    } else {
                        Hero.input.setBits(1073742080);
                        if (anyKeyPressed()) {
                            mapReady = true;
                            setInTransition(false);
                            changeState(10);
                            player.respawn();
                        } else if (frameCounter > 20) {
                            mapReady = true;
                            changeState(10);
                            break;
                        }
                    }
                    g.translate(0, yOffset);
                    drawWorld(mainGraphics);
                    // Player positions are 8.8 fixed point, so shifting right by 8 gives pixels
                    // before the camera offset is subtracted.
                    drawParticles(g, (player.posX >> 8) - cameraX, (player.posY >> 8) - cameraY + (player.getValue((short) 8221) + player.getValue((short) 8223)) / 2);
                    g.translate(0, -yOffset);
                    drawCoinCount(g);
                    break;

                case 18:
                    drawSoundOptions(g, 0);
                    break;

                case 19:
                    // Level cleared. Confirm continues to the next level, except on a bonus stage:
                    // there a save must already exist (otherwise screen 50 opens), and nothing
                    // happens when saving is off.
                    fillBand(g, 0, 0, 320);
                    g.setColor(0xffffff);
                    g.drawString("恭喜过关", 120, 100, 17);
                    g.drawString("按确认键继续", 120, 130, 17);
                    if (isKeyPressed(20480)) {
                        if (bonusStage) {
                            if (saveEnabled) {
                                if (!hasSavedGame) {
                                    changeState(50);
                                    break;
                                }
                                advanceLevel();
                            }
                            break;
                        }
                        advanceLevel();
                    }
                    break;

                case 22:
                    // Help text drawn from helpY; 8192 returns to whichever screen opened it.
                    fillBand(g, 0, 0, 320);
                    g.setColor(0xffffff);
                    g.drawString("返回", softRightX, softY, 20);
                    g.drawString("按键控制", 120, helpY, 17);
                    g.drawString("游戏中玩家按下", 120, helpY + 50, 17);
                    g.drawString("方向键左右，数", 120, helpY + 75, 17);
                    g.drawString("字键4，6控制", 120, helpY + 100, 17);
                    g.drawString("人物移动。1，2", 120, helpY + 125, 17);
                    g.drawString("3键斜上方跳跃", 120, helpY + 150, 17);
                    g.drawString("5键/中键攻击", 120, helpY + 175, 17);
                    g.drawString("左软键确定", 120, helpY + 200, 17);
                    g.drawString("右软键返回", 120, helpY + 225, 17);
                    if (isKeyPressed(8192)) {
                        helpY = 20;
                        changeState(returnState);
                    }
                    break;

                case 24:
                    // Death: one life is spent and saved, then restoreLevel(0) restarts the level
                    // from the last checkpoint.
                    lives--;
                    saveProgress();
                    restoreLevel(0);
                    startLevel();
                    initBanner();
                    resetKeyState();
                    changeState(10);
                    break;

                case 26:
                    // Splash screen with a blinking prompt, visible on 4 of every 8 frames; any
                    // key opens the main menu.
                    if (null == splashImage) {
                        try {
                            splashImage = Image.createImage("/splash.png");
                        } catch (Exception ex) {
                            System.out.println("game_logo error ");
                        }
                    }
                    g.drawImage(splashImage, 0, 0, 0);
                    g.setColor(0xffffff);
                    if (frameCounter % 8 >= 4) {
                        g.drawString("按任意键继续", 120, 290, 17);
                    }
                    if (anyKeyPressed()) {
                        changeState(7);
                    }
                    break;

                case 27:
                    // Shows the world with closed bars and two labels. 8192 unloads the level and
                    // returns to the main menu, and 4096 opens the pause menu.
                    g.translate(0, yOffset);
                    drawWorld(g);
                    g.translate(0, -yOffset);
                    drawCoinCount(g);
                    drawPanelBars();
                    drawWrappedText(texts[34], 0, 120, 307, 1, 1, 36, false, 1, 0);
                    drawTwoLines(texts[24], texts[22]);
                    if (isKeyPressed(8192)) {
                        resetLevel();
                        refreshAllFrames(200);
                        changeState(7);
                        break;
                    }
                    if (isKeyPressed(4096)) {
                        changeState(11);
                    }
                    break;

                case 30:
                    // Game completed; any key returns to the main menu.
                    fillBand(g, 0, 0, 320);
                    g.setColor(0xffffff);
                    g.drawString("通关", 120, 160, 17);
                    g.drawString("任意键返回主菜单", 120, 185, 17);
                    if (anyKeyPressed()) {
                        changeState(7);
                    }
                    break;

                case 32:
                    drawIntro(g);
                    break;

                case 60:
                    // Shows the prompt text for the current mode. Mode 1 shows the text matching
                    // the number of sends so far, and mode 2 stops the level music first. The keys
                    // are read in run.
                    fillBand(g, 0, 0, 320);
                    g.setColor(0xff0000);
                    switch (smsMode) {
                        case 1:
                            switch (smsSentCount) {
                                case 0:
                                    drawLines(g, smsShow1, 17, 120, 20, 25);
                                    break;
                                case 1:
                                    drawLines(g, smsShow2, 17, 120, 20, 25);
                                    break;
                                case 2:
                                    drawLines(g, smsShow3, 17, 120, 20, 25);
                                    break;
                                case 3:
                                    drawLines(g, smsShow4, 17, 120, 20, 25);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            stopCurrentMusic();
                            fillBand(g, 0, 0, 320);
                            g.setColor(0xff0000);
                            System.out.println("GAME_STATE_SHOW");
                            drawLines(g, sendShow, 17, 120, 20, 25);
                            break;
                        default:
                            break;
                    }
                    g.drawString("是", 0, 320, 36);
                    g.drawString("否", 240, 320, 40);
                    break;

                case 61:
                    // Waiting screen shown while SmsSender works; sendFinish moves on from it.
                    fillBand(g, 0, 0, 320);
                    g.setColor(0xff0000);
                    g.drawString("短信发送中...", 120, 160, 17);
                    break;

                case 62:
                    // Success screen. In mode 1, confirm resumes play; in mode 2, confirm restarts
                    // the level from the checkpoint with its music. The music call after the
                    // switch runs on every frame this screen is shown.
                    fillBand(g, 0, 0, 320);
                    g.setColor(0xff0000);
                    switch (smsMode) {
                        case 1:
                            drawLines(g, smsOk, 17, 120, 20, 25);
                            if (isKeyPressed(20480)) {
                                changeState(10);
                            }
                            break;
                        case 2:
                            drawLines(g, sendOk, 17, 120, 20, 25);
                            if (isKeyPressed(20480)) {
                                restoreLevel(0);
                                startLevel();
                                initBanner();
                                resetKeyState();
                                changeState(10);
                                switch (levelIndex) {
                                    case 0:
                                        playSound(4, -1);
                                        break;
                                    case 1:
                                        playSound(5, -1);
                                        break;
                                    case 2:
                                        playSound(6, -1);
                                        break;
                                    case 3:
                                        playSound(7, -1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    switch (levelIndex) {
                        case 0:
                            playSound(4, -1);
                            break;
                        case 1:
                            playSound(5, -1);
                            break;
                        case 2:
                            playSound(6, -1);
                            break;
                        case 3:
                            playSound(7, -1);
                            break;
                        default:
                            break;
                    }
                    g.drawString("确定", 0, 320, 36);
                    break;

                case 63:
                    // Failure screen. In mode 1, 8192 exits the game. In mode 2, 8192 unloads the
                    // level, goes to the main menu and saves lives as 1, while confirm returns to
                    // the prompt.
                    fillBand(g, 0, 0, 320);
                    g.setColor(0xff0000);
                    switch (smsMode) {
                        case 1:
                            drawLines(g, smsFail, 17, 120, 20, 25);
                            if (isKeyPressed(8192)) {
                                requestExit();
                            }
                            break;
                        case 2:
                            drawLines(g, sendFail, 17, 120, 20, 25);
                            if (isKeyPressed(8192)) {
                                resetLevel();
                                refreshAllFrames(200);
                                changeState(7);
                                lives = 1;
                                saveProgress();
                                break;
                            }
                            if (isKeyPressed(20480)) {
                                changeState(60);
                            }
                            break;
                        default:
                            break;
                    }
                    g.drawString("发送", 0, 320, 36);
                    g.drawString("取消", 240, 320, 40);
                    break;

                default:
                    break;
            }
        } catch (Exception exception) {
        }
        isPainting = false;
    }

    /**
     * Draws black bars at the top and bottom that close over the view. panelDirection 1 opens them
     * by one step per frame down to 0, -1 closes them by two steps, and 0 holds them at their
     * smallest, 64 and 32 pixels. Example: slide 4 gives a 112-pixel top bar and a 96-pixel bottom
     * bar; at the cap of 8 both are 161 and meet. Nothing is drawn on level index 2.
     */
    static final void drawPanelBars() {
        int topHeight = 0;
        int barHeight = 0;
        if (GameCanvas.panelDirection == 1) {
            --GameCanvas.panelSlide;
            if (GameCanvas.panelSlide < 0) {
                GameCanvas.panelSlide = 0;
                GameCanvas.panelDirection = 0;
            }
        } else if (GameCanvas.panelDirection == -1) {
            GameCanvas.panelSlide += 2;
        } else {
            GameCanvas.panelSlide = 0;
        }
        final int slide = (GameCanvas.panelSlide > 8) ? 8 : GameCanvas.panelSlide;
        topHeight = 64 + slide * 97 / 8;
        barHeight = 32 + slide * 129 / 8;
        if (GameCanvas.levelIndex != 2) {
            GameCanvas.mainGraphics.setClip(0, 0, 240, 320);
            GameCanvas.mainGraphics.setColor(0);
            GameCanvas.mainGraphics.fillRect(0, 0, 240, topHeight);
            GameCanvas.mainGraphics.fillRect(0, 320 - barHeight, 240, barHeight);
            // The two grey edge lines are drawn only while the bars have not yet met.
            if (slide != 8) {
                GameCanvas.mainGraphics.setColor(4276545);
                GameCanvas.mainGraphics.drawLine(0, topHeight, 240, topHeight);
                GameCanvas.mainGraphics.drawLine(0, 320 - barHeight - 1, 240, 320 - barHeight - 1);
                GameCanvas.mainGraphics.setColor(6974058);
                GameCanvas.mainGraphics.drawLine(0, topHeight + 1, 240, topHeight + 1);
                GameCanvas.mainGraphics.drawLine(0, 320 - barHeight - 2, 240, 320 - barHeight - 2);
            }
        }
    }

    /**
     * Fills a full-width band and leaves the clip set to it. A caller that filled a band shorter
     * than the screen must reset the clip before drawing elsewhere.
     */
    public static final void fillBand(final Graphics g, final int colour, final int y, final int h) {
        g.setClip(0, y, 240, h);
        g.setColor(colour);
        g.fillRect(0, y, 240, h);
    }

    /**
     * Inclusive at both ends. Example: randomRange(3, 5) takes the random value mod 3 and adds 3,
     * giving 3, 4 or 5.
     */
    static final int randomRange(final int lo, final int hi) {
        return Math.abs(GameCanvas.gameRandom.nextInt()) % (hi - lo + 1) + lo;
    }

    // Returns an angle in 0..255 for the vector (x, y)
    static final int getAngle(final int x, final int y) {
        int a = 0;
        if (x == 0 && y == 0) {
            return 0;
        }
        final int absX = (x >= 0) ? x : (-x);
        final int absY = (y >= 0) ? y : (-y);
        // Looks up the smaller-over-larger ratio scaled by 4096, so the table index runs from 0 to
        // 32. When y dominates, the result is mirrored about 64, a quarter turn.
        if (absX >= absY) {
            a = (atanLookup((absY << 12) / absX));
        } else {
            a = (64 - atanLookup((absX << 12) / absY));
        }
        // Quadrants: (+,+) keeps a, (+,-) gives 256 - a, (-,+) gives 128 - a, and (-,-) gives 128
        // + a. Example: with a = 20, a vector with negative x and positive y gives 108.
        if (x >= 0) {
            if (y >= 0) {
                return a;
            }
            return 256 - a;
        }
        else if (y >= 0) {
            return 128 - a;
        }
        return 128 + a;
    }

    // Binary search of the closest entry in the arctangent table
    final static int atanLookup(final int value) {
        // Five halvings of a step that starts at 16 leave lo and hi on the table entries around
        // value. The closer of the two is returned, lo on a tie. The table must be ascending.
        int lo = 0;
        int hi = 32;
        int mid = 16;
        int step = 16;
        while (step > 0) {
            step >>= 1;
            if (GameCanvas.atanTable[mid] > value) {
                hi = mid;
                mid -= step;
            } else {
                lo = mid;
                mid += step;
            }
        }
        if (GameCanvas.atanTable[hi] - value < value - GameCanvas.atanTable[lo]) {
            return hi;
        }
        return lo;
    }

    /**
     * Folds the angle into the table's 0 to 64 index by mirroring at 128 and then at 64. It scales
     * the entry by scale / 4096 and negates it for angles 65 to 191. Example: angle 200 folds to
     * 56 and stays positive; angle 100 folds to 28 and is negated.
     */
    final static int sinScaled(final int scale, final int angle) {
        int idx = angle;
        if (idx >= 128) {
            idx = 256 - idx;
        }
        if (idx > 64) {
            idx = 128 - idx;
        }
        final int value = scale * GameCanvas.sinTable[idx] >> 12;
        if (angle > 64 && angle < 192) {
            return -value;
        }
        return value;
    }

    /**
     * Uses the same folding as sinScaled but negates only angles above 128. Example: angle 100
     * folds to 28 and stays positive; angle 200 folds to 56 and is negated.
     */
    final static int cosScaled(final int scale, final int angle) {
        int idx = angle;
        if (idx >= 128) {
            idx = 256 - idx;
        }
        if (idx > 64) {
            idx = 128 - idx;
        }
        final int value = scale * GameCanvas.cosTable[idx] >> 12;
        if (angle <= 128) {
            return value;
        }
        return -value;
    }

    /**
     * Closes and forgets the current file and its offset table before taking the new stream;
     * passing null just closes.
     */
    final static void setResourceStream(final DataInputStream stream) throws Exception {
        if (GameCanvas.resourceStream != null) {
            GameCanvas.resourceOffsets = null;
            GameCanvas.resourceStream.close();
        }
        GameCanvas.resourceStream = stream;
    }

    /**
     * Reads a short count and then that many ints, the end offset of each entry. offsets[0] is 0,
     * so entry i spans offsets[i] to offsets[i + 1]. Example: sizes 10, 20 and 5 give [0, 10, 30,
     * 35]. It also zeroes loadIndex and the read position.
     */
    final static void readOffsets() throws Exception {
        GameCanvas.resourcePos = 0;
        GameCanvas.loadIndex = 0;
        GameCanvas.resourceCount = readShort();
        GameCanvas.resourceOffsets = new int[GameCanvas.resourceCount + 1];
        GameCanvas.resourceOffsets[0] = 0;
        for (int i = 1; i < GameCanvas.resourceCount + 1; ++i) {
            GameCanvas.resourceOffsets[i] = readInt();
        }
    }

    final static void skipResource(final int n) throws Exception {
        GameCanvas.resourceStream.skipBytes(n);
    }

    final static byte readByte() throws Exception {
        return GameCanvas.resourceStream.readByte();
    }

    /**
     * Fills the whole array, as a single `read` call need not.
     */
    final static void readBytesInto(final byte[] array) throws Exception {
        GameCanvas.resourceStream.readFully(array);
    }

    final static short readShort() throws Exception {
        return GameCanvas.resourceStream.readShort();
    }

    /**
     * Builds a big-endian short from two bytes. b2 is masked so its sign does not spill into the
     * high byte. Example: 0x01 and 0xFF give 511, where the unmasked bytes would give -1.
     */
    final static short combineBytes(final byte b1, final byte b2) {
        return (short)(b1 << 8 | (b2 & 0xFF));
    }

    final static int readInt() throws Exception {
        return GameCanvas.resourceStream.readInt();
    }

    /**
     * Reads a big-endian int at offset, in the layout writeIntAt produces. Example: bytes 00 00 01
     * 02 give 258.
     */
    final static int readIntAt(final byte[] data, int offset) {
        return (data[offset++] & 0xFF) << 24 | (data[offset++] & 0xFF) << 16 | (data[offset++] & 0xFF) << 8 | (data[offset] & 0xFF);
    }

    final static void writeIntAt(final byte[] data, int offset, final int value) {
        data[offset++] = (byte)(0xFF & value >> 24);
        data[offset++] = (byte)(0xFF & value >> 16);
        data[offset++] = (byte)(0xFF & value >> 8);
        data[offset] = (byte)(0xFF & value);
    }

    /**
     * Opens /t, skips to entry index, and reads a short count followed by that many modified-UTF-8
     * strings. The file is closed before returning, and opening it also closes any stream that was
     * open before the call.
     */
    final static String[] loadStringTable(final int index) throws Exception {
        setResourceStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
        readOffsets();
        skipResource(GameCanvas.resourceOffsets[index]);
        final int count = readShort();
        final String[] table = new String[count];
        int i = 0;
        while (i < count) {
            table[i] = GameCanvas.resourceStream.readUTF();
            ++i;
        }
        setResourceStream(null);
        return table;
    }

    /**
     * Loads what the logo screens need: the random source, string table 0 and the bitmap font from
     * /font.gli.
     */
    final static void loadAssets() throws Exception {
        System.gc();
        GameCanvas.gameRandom = new Random();
        System.gc();
        texts = loadStringTable(0);
        System.gc();
        String version = CMidlet.instance.getAppProperty("MIDlet-Version");
        // Splices the MIDlet-Version property into text 31. The text is kept up to 9 characters
        // from where "|VERS" starts, the version follows, then the rest from the next '|'.
        // Example: "A|VERSION:0|B" with version 2.1 becomes "A|VERSION:2.1|B".
        String s = texts[31];
        int startIndex = s.indexOf("|VERS");
        int finishIndex = s.indexOf('|', startIndex + 1);
        GameCanvas.texts[31] = new StringBuffer().append(s.substring(0, startIndex + 9)).append(version).append(s.substring(finishIndex)).toString();
        setResourceStream(new DataInputStream("".getClass().getResourceAsStream("/font.gli")));
        spriteSheet = new SpriteSheet();
        spriteSheet.load();
        spriteSheet.mode = 2;
        spriteSheet.playAnim(0, -1);
        SpriteSheet.setParam(2, 40);
        setResourceStream(null);
        System.gc();
    }

    /**
     * Shared-asset loader that runs one step per call. Values 0 to 4 only count up. Values 5 and 6
     * read /c, 7 loads the records, 8 and 9 open /ia and read its offsets, 10 to 59 load shared
     * frames, and 61 to 89 load the animations of /aa. Values 91 to 99 walk every animation
     * through updateFrame. An exception ends the step silently, so the same step runs again on the
     * next call.
     */
    final static int advanceLoader() {
        try {
            if (GameCanvas.loadProgress < 5) {
                ++GameCanvas.loadProgress;
            } else if (GameCanvas.loadProgress < 7) {
                setResourceStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
                // Header: the counts of all frames, of shared frames and of levels, then per-level
                // map indices and frame masks, then three per-type byte tables.
                GameCanvas.imageCount = readByte();
                GameCanvas.sharedFrameCount = readByte();
                GameCanvas.levelCount = readByte();
                levelFlags = new byte[GameCanvas.levelCount];
                GameCanvas.levelMasks = new int[GameCanvas.levelCount];
                readBytesInto(levelFlags);
                for (int i = 0; i < GameCanvas.levelCount; ++i) {
                    GameCanvas.levelMasks[i] = readInt();
                }
                final int tableSize = readByte();
                typeFrames = new byte[tableSize];
                typeKinds = new byte[tableSize];
                typeFlags = new byte[tableSize];
                readBytesInto(typeFrames);
                readBytesInto(typeKinds);
                readBytesInto(typeFlags);
                for (int j = 0; j < 33; ++j) {
                    GameCanvas.atanTable[j] = combineBytes(readByte(), readByte());
                }
                for (int k = 0; k < 65; ++k) {
                    GameCanvas.cosTable[k] = combineBytes(readByte(), readByte());
                }
                for (int l = 0; l < 65; ++l) {
                    GameCanvas.sinTable[l] = combineBytes(readByte(), readByte());
                }
                setResourceStream(null);
                GameCanvas.loadProgress = 7;
            } else if (GameCanvas.loadProgress < 8) {
                loadRecords();
                GameCanvas.loadProgress = 8;
            } else if (GameCanvas.loadProgress < 9) {
                GameCanvas.frameImages = new Image[GameCanvas.imageCount];
                GameCanvas.spriteSets = new SpriteSheet[GameCanvas.imageCount];
                setResourceStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
                GameCanvas.loadProgress = 9;
            } else if (GameCanvas.loadProgress < 10) {
                readOffsets();
                GameCanvas.loadProgress = 10;
            } else if (GameCanvas.loadProgress < 60) {
                loadFrame(GameCanvas.loadIndex, GameCanvas.loadIndex);
                // Each entry adds an equal share of the gap left to 60, and the last entry adds
                // whatever remains, so the range ends exactly at 60 after resourceCount steps.
                // Example: from 10 with 4 entries, progress goes 22, 34, 47, 60.
                GameCanvas.loadProgress += (60 - GameCanvas.loadProgress) / (GameCanvas.resourceCount - GameCanvas.loadIndex++);
            } else if (GameCanvas.loadProgress < 61) {
                setResourceStream(null);
                GameCanvas.loadProgress = 61;
            } else if (GameCanvas.loadProgress < 62) {
                GameCanvas.animations = new Animation[GameCanvas.imageCount];
                setResourceStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
                GameCanvas.loadProgress = 62;
            } else if (GameCanvas.loadProgress < 63) {
                readOffsets();
                GameCanvas.loadProgress = 63;
            } else if (GameCanvas.loadProgress < 90) {
                GameCanvas.animations[GameCanvas.loadIndex] = new Animation();
                GameCanvas.animations[GameCanvas.loadIndex].load();
                GameCanvas.loadProgress += (90 - GameCanvas.loadProgress) / (GameCanvas.resourceCount - GameCanvas.loadIndex++);
            } else if (GameCanvas.loadProgress < 91) {
                setResourceStream(null);
                GameCanvas.loadProgress = 91;
                GameCanvas.loadIndex = 0;
            } else if (GameCanvas.loadProgress < 100) {
                // Animations are walked with skipAnim set, so none of them is started here.
                updateFrame(GameCanvas.loadIndex, true, false);
                GameCanvas.loadProgress += (100 - GameCanvas.loadProgress) / (GameCanvas.resourceCount - GameCanvas.loadIndex++);
            }
            System.gc();
        } catch (Exception ex) {
        }
        return GameCanvas.loadProgress;
    }

    /**
     * Level loader that runs one step per call and ends at 100. It frees the previous level, then
     * loads the frames and animations that the level's mask selects from /ib and /ab. It reads the
     * map from /m and the layer graphics from /l, then the objects, routes and scroll data from
     * /s. Last it copies the object data to initialData. Each step catches and prints its own
     * failure, and the step runs again on the next call.
     */
    final static int advanceLoaderBlock(final int level) {
        try {
            if (GameCanvas.loadProgress < 1) {
                try {
                    resetLevel();
                    if (GameCanvas.sharedFrameCount == GameCanvas.imageCount) {
                        GameCanvas.loadProgress = 33;
                    }
                    GameCanvas.loadProgress = 1;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 2) {
                try {
                    setResourceStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
                    GameCanvas.loadProgress = 2;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 3) {
                try {
                    readOffsets();
                    GameCanvas.loadProgress = 3;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 20) {
                try {
                    // Level-specific frames follow the shared ones, so pack entry i goes to global
                    // frame `sharedFrameCount + i`.
                    final int frame = GameCanvas.loadIndex + GameCanvas.sharedFrameCount;
                    // Only entries whose frame bit is set are read; the stream moves forward by
                    // the gap from the last entry read. Example: with 10 shared frames and bit 12
                    // set, entry 2 becomes frame 12. As an int mask it covers frames 0 to 31.
                    if ((GameCanvas.levelMasks[GameCanvas.levelIndex] & 1 << frame) != 0x0) {
                        skipResource(GameCanvas.resourceOffsets[GameCanvas.loadIndex] - GameCanvas.resourcePos);
                        loadFrame(frame, GameCanvas.loadIndex);
                        GameCanvas.resourcePos = GameCanvas.resourceOffsets[GameCanvas.loadIndex + 1];
                    }
                    GameCanvas.loadProgress += (20 - GameCanvas.loadProgress) / (GameCanvas.resourceCount - GameCanvas.loadIndex++);
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 21) {
                try {
                    setResourceStream(null);
                    GameCanvas.loadProgress = 21;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 22) {
                try {
                    setResourceStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
                    readOffsets();
                    GameCanvas.loadProgress = 22;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 32) {
                try {
                    final int frame = GameCanvas.loadIndex + GameCanvas.sharedFrameCount;
                    if ((GameCanvas.levelMasks[GameCanvas.levelIndex] & 1 << frame) != 0x0) {
                        skipResource(GameCanvas.resourceOffsets[GameCanvas.loadIndex] - GameCanvas.resourcePos);
                        GameCanvas.animations[frame] = new Animation();
                        GameCanvas.animations[frame].load();
                        GameCanvas.resourcePos = GameCanvas.resourceOffsets[GameCanvas.loadIndex + 1];
                    }
                    GameCanvas.loadProgress += (32 - GameCanvas.loadProgress) / (GameCanvas.resourceCount - GameCanvas.loadIndex++);
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 33) {
                try {
                    setResourceStream(null);
                    GameCanvas.loadProgress = 33;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 34) {
                try {
                    setResourceStream(new DataInputStream("".getClass().getResourceAsStream("/m")));
                    readOffsets();
                    // The map entry for this level comes from levelFlags, not from the level index
                    // itself.
                    skipResource(GameCanvas.resourceOffsets[GameCanvas.levelFlags[level]]);
                    GameCanvas.loadProgress = 34;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 35) {
                try {
                    // Map header: a tiled flag and the layer count; the per-layer arrays are sized
                    // from the count.
                    GameCanvas.isTiledMap = (readByte() == 1);
                    GameCanvas.layerCount = readByte();
                    GameCanvas.layerWidths = new int[GameCanvas.layerCount];
                    GameCanvas.layerHeights = new int[GameCanvas.layerCount];
                    GameCanvas.layerPixelW = new int[GameCanvas.layerCount];
                    GameCanvas.layerPixelH = new int[GameCanvas.layerCount];
                    GameCanvas.layerVisible = new boolean[GameCanvas.layerCount];
                    GameCanvas.layerOffsetX = new int[GameCanvas.layerCount];
                    GameCanvas.layerOffsetY = new int[GameCanvas.layerCount];
                    GameCanvas.layerSpeed = new int[GameCanvas.layerCount];
                    GameCanvas.layerCursorX = new int[GameCanvas.layerCount];
                    GameCanvas.layerCursorY = new int[GameCanvas.layerCount];
                    GameCanvas.layerTiles = new byte[GameCanvas.layerCount][];
                    GameCanvas.layerCols = new int[GameCanvas.layerCount];
                    GameCanvas.layerSourceIndex = new int[GameCanvas.layerCount];
                    GameCanvas.loadProgress = 35;
                    GameCanvas.loadIndex = 0;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 40) {
                try {
                    final int layer = GameCanvas.loadIndex;
                    // Per-layer record: graphics source, size in tiles, two bytes that are not
                    // kept, visibility, offsets, scroll speed and two cursor values, then width x
                    // height tile bytes.
                    GameCanvas.layerSourceIndex[layer] = readByte();
                    GameCanvas.layerWidths[layer] = readShort();
                    GameCanvas.layerHeights[layer] = readShort();
                    readByte();
                    readByte();
                    GameCanvas.layerVisible[layer] = (readByte() != 0x0);
                    GameCanvas.layerOffsetX[layer] = readShort();
                    GameCanvas.layerOffsetY[layer] = readShort();
                    GameCanvas.layerSpeed[layer] = readByte();
                    GameCanvas.layerCursorX[layer] = readShort();
                    GameCanvas.layerCursorY[layer] = readShort();
                    GameCanvas.layerPixelW[layer] = GameCanvas.layerWidths[layer] * 16;
                    GameCanvas.layerPixelH[layer] = GameCanvas.layerHeights[layer] * 16;
                    final int cells = GameCanvas.layerWidths[layer] * GameCanvas.layerHeights[layer];
                    GameCanvas.layerTiles[layer] = new byte[cells];
                    readBytesInto(GameCanvas.layerTiles[layer]);
                    GameCanvas.loadProgress += (40 - GameCanvas.loadProgress) / (GameCanvas.layerCount - GameCanvas.loadIndex++);
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 41) {
                try {
                    setResourceStream(null);
                    GameCanvas.loadProgress = 41;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 42) {
                try {
                    // On non-tiled maps layer 2 holds per-cell values rather than graphics: -1
                    // becomes 0 and 3 becomes 10. The graphics steps below and redrawMapRegion
                    // skip this layer.
                    if (!GameCanvas.isTiledMap) {
                        for (int cell = 0; cell < GameCanvas.layerTiles[2].length; ++cell) {
                            if (GameCanvas.layerTiles[2][cell] == -1) {
                                GameCanvas.layerTiles[2][cell] = 0;
                            } else if (GameCanvas.layerTiles[2][cell] == 3) {
                                GameCanvas.layerTiles[2][cell] = 10;
                            }
                        }
                    }
                    GameCanvas.useSpriteLayers = true;
                    GameCanvas.useSpriteLayers &= !GameCanvas.isTiledMap;
                    if (GameCanvas.useSpriteLayers) {
                        GameCanvas.layerSprites = new SpriteSheet[GameCanvas.layerCount];
                    } else {
                        GameCanvas.layerImageData = new byte[GameCanvas.layerCount][];
                        GameCanvas.layerImages = new Image[GameCanvas.layerCount];
                        if (GameCanvas.isTiledMap) {
                            GameCanvas.tiledLayers = new TiledLayer[GameCanvas.layerCount];
                        }
                    }
                    GameCanvas.loadProgress = 42;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 43) {
                try {
                    setResourceStream(new DataInputStream("".getClass().getResourceAsStream("/l")));
                    readOffsets();
                    GameCanvas.loadProgress = 43;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 61) {
                try {
                    final int layer = GameCanvas.loadIndex;
                    // Graphics are loaded only for the first layer that uses a given source; later
                    // layers point at the same object. Non-tiled maps skip layer 2.
                    if (GameCanvas.isTiledMap || layer != 2) {
                        if (GameCanvas.useSpriteLayers) {
                            final int first;
                            if ((first = findFirstLayer(layer)) == layer) {
                                final int source = GameCanvas.layerSourceIndex[layer];
                                skipResource(GameCanvas.resourceOffsets[source] - GameCanvas.resourcePos);
                                GameCanvas.layerSprites[layer] = new SpriteSheet();
                                GameCanvas.layerSprites[layer].mode = 1;
                                GameCanvas.layerSprites[layer].load();
                                GameCanvas.resourcePos = GameCanvas.resourceOffsets[source + 1];
                            } else {
                                GameCanvas.layerSprites[layer] = GameCanvas.layerSprites[first];
                            }
                        } else {
                            if (findFirstLayer(layer) == layer) {
                                final int source = GameCanvas.layerSourceIndex[layer];
                                skipResource(GameCanvas.resourceOffsets[source] - GameCanvas.resourcePos);
                                // Raw PNG bytes are kept here and decoded only in the next range,
                                // after the stream has been closed.
                                GameCanvas.layerImageData[layer] = new byte[GameCanvas.resourceOffsets[source + 1] - GameCanvas.resourceOffsets[source]];
                                readBytesInto(GameCanvas.layerImageData[layer]);
                                GameCanvas.resourcePos = GameCanvas.resourceOffsets[source + 1];
                                System.gc();
                            }
                        }
                    }
                    GameCanvas.loadProgress += (61 - GameCanvas.loadProgress) / (GameCanvas.layerCount - GameCanvas.loadIndex++);
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 62) {
                try {
                    setResourceStream(null);
                    GameCanvas.loadProgress = 62;
                    GameCanvas.loadIndex = 0;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 65) {
                try {
                    final int layer = GameCanvas.loadIndex;
                    if (GameCanvas.isTiledMap || layer != 2) {
                        if (GameCanvas.useSpriteLayers) {
                            if (GameCanvas.layerSprites[layer] != null) {
                                GameCanvas.layerSprites[layer].playAnim(0, -1);
                            }
                        } else {
                            if (GameCanvas.layerImageData[layer] != null) {
                                GameCanvas.layerImages[layer] = Image.createImage(GameCanvas.layerImageData[layer], 0, GameCanvas.layerImageData[layer].length);
                                GameCanvas.layerCols[layer] = GameCanvas.layerImages[layer].getWidth() / 16;
                                GameCanvas.layerImageData[layer] = null;
                            } else {
                                final int first = findFirstLayer(layer);
                                GameCanvas.layerImages[layer] = GameCanvas.layerImages[first];
                                GameCanvas.layerCols[layer] = GameCanvas.layerCols[first];
                            }
                            if (GameCanvas.isTiledMap) {
                                System.gc();
                                // TiledLayer uses 0 for an empty cell, so tile t is stored as t +
                                // 1 and cells holding 127 stay empty. The tile bytes are dropped
                                // afterwards.
                                final TiledLayer tiled = new TiledLayer(GameCanvas.layerWidths[layer], GameCanvas.layerHeights[layer], GameCanvas.layerImages[layer], 16, 16);
                                int cell = 0;
                                for (int row = 0; row < GameCanvas.layerHeights[layer]; ++row) {
                                    for (int col = 0; col < GameCanvas.layerWidths[layer]; ++col) {
                                        int tile;
                                        if ((tile = (GameCanvas.layerTiles[layer][cell] & 0x7F)) != 127) {
                                            tiled.setCell(col, row, tile + 1);
                                        }
                                        ++cell;
                                    }
                                }
                                GameCanvas.tiledLayers[layer] = tiled;
                                GameCanvas.layerTiles[layer] = null;
                            }
                        }
                    }
                    GameCanvas.loadProgress += (65 - GameCanvas.loadProgress) / (GameCanvas.layerCount - GameCanvas.loadIndex++);
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 66) {
                try {
                    setResourceStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
                    readOffsets();
                    // The level script is entry level of /s: flags, two time limits, object
                    // records, routes, scroll columns and a text-table index.
                    skipResource(GameCanvas.resourceOffsets[level]);
                    GameCanvas.loadProgress = 66;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 70) {
                try {
                    GameCanvas.mapFlags = readInt();
                    GameCanvas.timeLimitLow = readShort();
                    GameCanvas.timeLimitHigh = readShort();
                    GameCanvas.objectCount = readShort();
                    GameCanvas.objectDataOffsets = new short[GameCanvas.objectCount];
                    GameCanvas.objectPoolIndex = new short[GameCanvas.objectCount];
                    GameCanvas.objectMasks = new long[GameCanvas.objectCount];
                    // The data size is read in bytes and stored as a count of shorts.
                    GameCanvas.objectData = new short[readShort() / 2];
                    GameCanvas.loadProgress = 70;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 77) {
                try {
                    short byteOffset = 0;
                    // Each record is its length byte plus 10 shorts long, and offsets count
                    // shorts. Example: lengths 2 and 5 give records of 12 and 15 shorts at offsets
                    // 0 and 12.
                    for (int i = 0; i < GameCanvas.objectCount; ++i) {
                        final int start = byteOffset / 2;
                        GameCanvas.objectDataOffsets[i] = (short) start;
                        final int size = readByte() + 10;
                        for (int k = 0; k < size; ++k) {
                            GameCanvas.objectData[start + k] = readShort();
                        }
                        byteOffset += size * 2;
                    }
                    GameCanvas.playerObjectIndex = readShort();
                    GameCanvas.loadProgress = 77;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 80) {
                try {
                    GameCanvas.routeCount = readByte();
                    GameCanvas.routeLength = new short[GameCanvas.routeCount];
                    GameCanvas.routeSize = new byte[GameCanvas.routeCount];
                    GameCanvas.routeNodes = new short[GameCanvas.routeCount][];
                    GameCanvas.routeData = new byte[GameCanvas.routeCount][][];
                    for (int j = 0; j < GameCanvas.routeCount; ++j) {
                        GameCanvas.routeLength[j] = readShort();
                        final byte size = readByte();
                        GameCanvas.routeSize[j] = size;
                        GameCanvas.routeNodes[j] = new short[size];
                        GameCanvas.routeData[j] = new byte[size][];
                        for (int k = 0; k < size; ++k) {
                            GameCanvas.routeNodes[j][k] = readShort();
                            final byte steps = readByte();
                            GameCanvas.routeData[j][k] = new byte[steps * 8];
                            readBytesInto(GameCanvas.routeData[j][k]);
                        }
                    }
                    GameCanvas.loadProgress = 80;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 81) {
                try {
                    if (GameCanvas.isTiledMap) {
                        GameCanvas.scrollColumns = readShort();
                        GameCanvas.scrollColumnData = new byte[GameCanvas.scrollColumns * 6];
                        readBytesInto(GameCanvas.scrollColumnData);
                    }
                    GameCanvas.loadProgress = 81;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 82) {
                try {
                    // loadIndex is reused to hold the level's text-table index; a negative value
                    // means the level has none.
                    GameCanvas.loadIndex = readByte();
                    readByte();
                    setResourceStream(null);
                    GameCanvas.loadProgress = 82;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 86) {
                try {
                    if (GameCanvas.loadIndex >= 0) {
                        loadStringTable(GameCanvas.loadIndex);
                    }
                    GameCanvas.loadProgress = 86;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("alex error :").append(GameCanvas.loadProgress).toString());
                }
            } else if (GameCanvas.loadProgress < 88) {
                // Keeps the pristine copy that restoreLevel(1) returns to; objectData must fit its
                // 4000 shorts.
                System.arraycopy(GameCanvas.objectData, 0, GameCanvas.initialData, 0, GameCanvas.objectData.length);
                GameCanvas.loadProgress = 88;
            } else if (GameCanvas.loadProgress < 100) {
                // Final step: the frames are refreshed, the sprite parameters set, and progress
                // reaches 100. drawLoading moves it past 100 to finish.
                refreshAllFrames(160);
                SpriteSheet.setParam(1, 120);
                SpriteSheet.setParam(2, -1);
                GameCanvas.loadProgress = 100;
            }
            System.gc();
        } catch (Exception ex) {
        }
        return GameCanvas.loadProgress;
    }

    /**
     * Runs updateFrame over every frame with sprite parameter 0 set to 0, then sets that parameter
     * to n.
     */
    final static void refreshAllFrames(final int n) {
        SpriteSheet.setParam(0, 0);
        for (int i = 0; i < GameCanvas.imageCount; ++i) {
            updateFrame(i, false, false);
        }
        SpriteSheet.setParam(0, n);
    }

    /**
     * Drops every per-level array and frees level-specific frames (index >= `sharedFrameCount`);
     * shared frames are kept.
     */
    final static void resetLevel() {
        clearLayers();
        GameCanvas.objectData = null;
        GameCanvas.objectDataOffsets = null;
        GameCanvas.objectPoolIndex = null;
        GameCanvas.objectMasks = null;
        GameCanvas.scrollColumnData = null;
        GameCanvas.routeLength = null;
        GameCanvas.routeSize = null;
        GameCanvas.routeNodes = null;
        GameCanvas.routeData = null;
        // Clears the route state so no route carries over into the next level.
        GameCanvas.routeIndex = -1;
        GameCanvas.routeStep = -1;
        GameCanvas.selectedRoute = -1;
        GameCanvas.skipPending = false;
        SpriteSheet.cache = null;
        SpriteSheet.setParam(0, 0);
        SpriteSheet.setParam(1, 0);
        SpriteSheet.setParam(2, -1);
        // Walks from the highest index down; updateFrame leaves frames without an animation entry
        // untouched.
        for (int i = GameCanvas.imageCount - 1; i >= 0; --i) {
            updateFrame(i, false, true);
        }
        System.gc();
        refreshAllFrames(200);
    }

    /**
     * With release set, a level-specific frame loses its animation, sheet and image, while shared
     * frames keep them. Without release, it restarts the frame's sheet animation unless skipAnim
     * is set or the animation has no frames. An index with no animation is ignored.
     */
    final static void updateFrame(final int index, final boolean skipAnim, final boolean release) {
        Animation anim;
        if ((anim = GameCanvas.animations[index]) == null) {
            return;
        }
        if (release) {
            if (index >= GameCanvas.sharedFrameCount) {
                GameCanvas.animations[index] = null;
                GameCanvas.spriteSets[index] = null;
                GameCanvas.frameImages[index] = null;
            }
        } else if (anim.frames != null && !skipAnim) {
            GameCanvas.spriteSets[index].playAnim(0, -1);
        }
    }

    /**
     * Reads one frame entry: a flag byte, then either a SpriteSheet or the PNG bytes that fill the
     * rest of the entry. target is the global frame slot, and source is the entry index used to
     * find its size.
     */
    final static void loadFrame(final int target, final int source) throws Exception {
        final boolean isSprite = readByte() != 0;
        if (isSprite) {
            GameCanvas.spriteSets[target] = new SpriteSheet();
            GameCanvas.spriteSets[target].mode = 0;
            GameCanvas.spriteSets[target].load();
        } else {
            final byte[] array = new byte[GameCanvas.resourceOffsets[source + 1] - GameCanvas.resourceOffsets[source] - 1];
            readBytesInto(array);
            GameCanvas.frameImages[target] = Image.createImage(array, 0, array.length);
        }
    }

    /**
     * Forgets held keys, edges, double taps and pending snapshots, so a key held across a screen
     * change does not count as a press.
     */
    final static void resetKeyState() {
        GameCanvas.keysDown = 0;
        GameCanvas.keysPressed = 0;
        GameCanvas.keysDoubleTap = 0;
        GameCanvas.lastPressedKeys = 0;
        GameCanvas.pressFrames = 0;
        GameCanvas.keyState = 0;
        int i = 0;
        while (i < 6) {
            GameCanvas.keyQueue[i] = 0;
            ++i;
        }
        GameCanvas.queueHead = 0;
        GameCanvas.queueTail = 0;
    }

    /**
     * Adds a snapshot unless the ring is full; in that case the snapshot is dropped and false is
     * returned.
     */
    final static boolean pushKey(final int key) {
        if ((GameCanvas.queueTail + 1) % 6 == GameCanvas.queueHead) {
            return false;
        }
        GameCanvas.keyQueue[GameCanvas.queueTail] = key;
        GameCanvas.queueTail = (GameCanvas.queueTail + 1) % 6;
        return true;
    }

    /**
     * Returns the oldest pending snapshot, or the live keyState when none is queued.
     */
    final static int popKey() {
        if (GameCanvas.queueTail == GameCanvas.queueHead) {
            return GameCanvas.keyState;
        }
        final int key = GameCanvas.keyQueue[GameCanvas.queueHead];
        GameCanvas.queueHead = (GameCanvas.queueHead + 1) % 6;
        return key;
    }

    /**
     * Pressed edges are the bits in this snapshot that were not held last frame. Example: holding
     * 4 and then 4 | 16384 gives keysPressed 16384.
     */
    final static void updateKeys() {
        final int current = popKey();
        GameCanvas.keysPressed = (current & ~GameCanvas.keysDown);
        GameCanvas.keysDown = current;
        ++GameCanvas.pressFrames;
        if (GameCanvas.keysPressed != 0) {
            // A double tap is the same edge set pressed again before pressFrames reaches 4.
            // Example: a press on frame 10, a release, then a press on frame 12 sets keysDoubleTap
            // for that frame; a third press needs a new pair.
            if (GameCanvas.lastPressedKeys != 0 && GameCanvas.pressFrames < 4 && GameCanvas.lastPressedKeys == GameCanvas.keysPressed) {
                GameCanvas.keysDoubleTap = GameCanvas.keysPressed;
                GameCanvas.lastPressedKeys = 0;
                return;
            }
            GameCanvas.pressFrames = 0;
            GameCanvas.keysDoubleTap = 0;
            GameCanvas.lastPressedKeys = GameCanvas.keysPressed;
        } else if (GameCanvas.keysDoubleTap != 0) {
            GameCanvas.keysDoubleTap = 0;
        }
    }

    final static boolean isKeyDown(final int n) {
        return (GameCanvas.keysDown & n) != 0x0;
    }

    final static boolean anyKeyPressed() {
        return GameCanvas.keysPressed != 0;
    }

    final static boolean isKeyTapped(final int n) {
        return (GameCanvas.keysDoubleTap & n) != 0x0;
    }

    final static boolean isKeyPressed(final int n) {
        return (GameCanvas.keysPressed & n) != 0x0;
    }

    /**
     * Event side: pushes a snapshot of the new held set, so a press released before the next frame
     * is still seen.
     */
    protected final void keyPressed(final int keyCode) {
        final int mask = mapKeyToMask(keyCode);
        GameCanvas.keyState |= mask;
        pushKey(GameCanvas.keyState);
    }

    protected final void keyReleased(final int keyCode) {
        GameCanvas.keyState &= ~mapKeyToMask(keyCode);
        pushKey(GameCanvas.keyState);
    }

    /**
     * Arrows come from device codes -1 to -4, the values of Canvas's UP, DOWN, LEFT and RIGHT
     * constants, and the 2, 8, 4 and 6 keys. 16384 is fire (-5, 20 or 5). 4096 and 8192 are the
     * keys whose labels screens draw at the left and at the right. Unlisted keys give 0.
     */
    final static int mapKeyToMask(final int keyCode) {
        switch (keyCode) {
            case -1:
            case UP:
            case KEY_NUM2:
                return 1;
            case -2:
            case DOWN:
            case KEY_NUM8:
                return 2;
            case -3:
            case LEFT:
            case KEY_NUM4:
                return 4;
            case -4:
            case RIGHT:
            case KEY_NUM6:
                return 8;
            case KEY_POUND:
                return 2048;
            case KEY_STAR:
                return 1024;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 64;
            case KEY_NUM7:
                return 256;
            case KEY_NUM9:
                return 512;
            case -5:
            case 20:
            case KEY_NUM5:
                return 16384;
            case -21:
            case -6:
            case 21:
                return 4096;
            case -22:
            case -7:
            case 22:
                return 8192;
        }
        return 0;
    }

    /**
     * Puts all 39 slots on the free list in order 0, 1, 2 and onward, empties the active list, and
     * sets every object's slot field to -1.
     */
    private static void resetObjectPool() {
        GameCanvas.objectActiveCount = 0;
        for (int i = 0; i < MAX_OBJECTS; ++i) {
            GameCanvas.poolNext[i] = i + 1;
            GameCanvas.poolPrev[i] = i - 1;
            GameCanvas.objectPool[i].slot = -1;
        }
        GameCanvas.poolPrev[0] = -1;
        GameCanvas.poolNext[MAX_OBJECTS - 1] = -1;
        GameCanvas.poolHead = -1;
        GameCanvas.poolFree = 0;
    }

    /**
     * Prepares a restored level for play, and the order of calls matters. restoreLevel must first
     * empty the pool, because the player is spawned before anything else and so takes free slot 0,
     * the Hero instance. Then per-object masks are computed, the camera snaps to its target, the
     * whole map buffer is drawn, and one updateGame runs.
     */
    final static void startLevel() {
        if (!GameCanvas.isTiledMap) {
            GameObject.clearAll();
        }
        GameCanvas.yOffset = 0;
        if (GameCanvas.timedMode) {
            GameCanvas.timeElapsed = 0;
            GameCanvas.timeLeft = 300;
            GameCanvas.timedScoreA = 0;
            GameCanvas.timedScoreB = 0;
            GameCanvas.timedBonus = 10000;
        }
        GameCanvas.bannerTicks = 0;
        GameCanvas.pendingRestart = false;
        // inTransition is set to true first so that setInTransition(false), which returns early
        // when the value is unchanged, always runs its reset.
        GameCanvas.inTransition = true;
        setInTransition(false);
        GameCanvas.routeIndex = -1;
        GameCanvas.routeStep = -1;
        GameCanvas.selectedRoute = -1;
        GameCanvas.routeObject = null;
        GameCanvas.skipPending = false;
        GameCanvas.panelDirection = 0;
        for (int i = 0; i < GameCanvas.objectCount; ++i) {
            GameCanvas.objectPoolIndex[i] = -1;
            readObjectRect(i, GameObject.checkRect);
            GameCanvas.objectMasks[i] = computeVisibilityMask(GameObject.checkRect);
        }
        GameCanvas.mapReady = true;
        spawnObject(GameCanvas.playerObjectIndex, true);
        GameCanvas.player.activate();
        if (GameCanvas.isTiledMap) {
            GameCanvas.player.posX = -GameCanvas.player.getValue((short)8215) << 8;
            // Tiled maps place the player at a fixed height, 175 or 200 pixels depending on
            // mapFlags bit 0x40, shifted into 8.8 fixed point.
            GameCanvas.player.posY = 150 + (((GameCanvas.mapFlags & 0x40) != 0x0) ? 1 : 2) * 25 << 8;
        }
        updateCamera(false);
        updateMapBuffer(GameCanvas.cameraX, GameCanvas.cameraY, true);
        GameCanvas.frameTicks = 0;
        setInTransition(false);
        if (!GameCanvas.isTiledMap) {
            GameCanvas.needRedraw = true;
        }
        updateGame();
        System.gc();
    }

    /**
     * Snapshots the state a death returns to: the tiled-map scroll position, score slots 2 and 3,
     * the level counter and kills. Then each live object writes its attrs back, masked by
     * 0x300000FF, and the object data is copied.
     */
    final static void saveCheckpoint() {
        if (GameCanvas.isTiledMap) {
            GameCanvas.savedPlayerState[0] = (short)GameCanvas.scrollOffsetA;
            GameCanvas.savedPlayerState[1] = (short)GameCanvas.scrollOffsetB;
            GameCanvas.savedPlayerState[2] = (short)GameCanvas.scrollOffsetB;
            GameCanvas.savedPlayerState[3] = (short)GameCanvas.scrollIndexA;
            GameCanvas.savedPlayerState[4] = (short)GameCanvas.scrollIndexB;
            GameCanvas.savedPlayerState[5] = (short)GameCanvas.scrollIndexB;
            GameCanvas.savedPlayerState[6] = (short)GameCanvas.scrollIndexB;
            GameCanvas.savedPlayerState[7] = (short)GameCanvas.scrollOffsetB;
            GameCanvas.savedPlayerState[9] = (short)GameCanvas.scrollIndexC;
            GameCanvas.savedPlayerState[10] = (short)GameCanvas.scrollOffsetC;
        }
        GameCanvas.savedPlayerState[20] = (short)GameCanvas.scoreParts[3];
        GameCanvas.savedPlayerState[21] = (short)GameCanvas.scoreParts[2];
        GameCanvas.savedPlayerState[22] = (short)Hero.levelCounter;
        GameCanvas.savedPlayerState[23] = (short)Hero.kills;
        for (int i = GameCanvas.poolHead; i >= 0; i = GameCanvas.poolNext[i]) {
            GameCanvas.objectPool[i].setFlags(-2147483646);
            GameCanvas.objectPool[i].setProp((short)16385, GameCanvas.objectPool[i].attrs & 0x300000FF);
        }
        System.arraycopy(GameCanvas.objectData, 0, GameCanvas.checkpointData, 0, GameCanvas.objectData.length);
    }

    /**
     * Empties the pool, then copies back either the last checkpoint (mode 0) or the level's start
     * (any other mode). The start path also resets coins and counters, restarts the level clock,
     * and saves a checkpoint so that a first death returns to the start.
     */
    final static void restoreLevel(final int mode) {
        resetObjectPool();
        if (mode == 0) {
            System.arraycopy(GameCanvas.checkpointData, 0, GameCanvas.objectData, 0, GameCanvas.objectData.length);
            if (GameCanvas.isTiledMap) {
                GameCanvas.scrollOffsetA = GameCanvas.savedPlayerState[0];
                GameCanvas.scrollOffsetB = GameCanvas.savedPlayerState[1];
                GameCanvas.scrollIndexA = GameCanvas.savedPlayerState[3];
                GameCanvas.scrollIndexB = GameCanvas.savedPlayerState[4];
                GameCanvas.scrollIndexC = GameCanvas.savedPlayerState[9];
                GameCanvas.scrollOffsetC = GameCanvas.savedPlayerState[10];
            }
            GameCanvas.scoreParts[3] = GameCanvas.savedPlayerState[20];
            GameCanvas.scoreParts[2] = GameCanvas.savedPlayerState[21];
            Hero.levelCounter = GameCanvas.savedPlayerState[22];
            Hero.kills = GameCanvas.savedPlayerState[23];
        } else {
            System.arraycopy(GameCanvas.initialData, 0, GameCanvas.objectData, 0, GameCanvas.objectData.length);
            if (GameCanvas.isTiledMap) {
                GameCanvas.scrollOffsetA = 0;
                GameCanvas.scrollOffsetB = 0;
                GameCanvas.scrollIndexA = -1;
                GameCanvas.scrollIndexB = -1;
                GameCanvas.scrollIndexC = 0;
                GameCanvas.scrollOffsetC = -1;
            }
            GameCanvas.coins = 0;
            GameCanvas.playTimeOffset = System.currentTimeMillis();
            GameCanvas.scoreParts[3] = 0;
            GameCanvas.scoreParts[2] = 0;
            Hero.levelCounter = 0;
            Hero.kills = 0;
            saveCheckpoint();
        }
        GameObject.boxCount = 0;
        System.out.println((new StringBuffer()).append("重完本关----箱子数量----").append(GameObject.boxCount).toString());
    }

    /**
     * One game tick: timed-mode countdown, transition timeout, spawning and despawning objects by
     * view, updating each live object, advancing the current route, moving the camera and
     * refreshing the map buffer.
     */
    final static void updateGame() {
        ++GameCanvas.frameTicks;
        // The countdown pauses during routes. When it reaches 0, a player on the last life gets
        // the mode-2 prompt and anyone else the death state; the tick ends there.
        if (GameCanvas.timedMode && GameCanvas.routeIndex < 0) {
            ++GameCanvas.timeElapsed;
            ++GameCanvas.timedBonus;
            --GameCanvas.timeLeft;
            if (GameCanvas.timeLeft <= 0) {
                if (GameCanvas.lives == 1) {
                    GameCanvas.smsMode = 2;
                    changeState(60);
                } else {
                    changeState(24);
                }
                return;
            }
        }
        if (GameCanvas.inTransition) {
            ++GameCanvas.transitionTicks;
            // A transition ends on its own after 60 ticks.
            if (GameCanvas.transitionTicks >= 60) {
                setInTransition(false);
            }
        }
        if (GameCanvas.isTiledMap && shouldSkipFrame()) {
            return;
        }
        final long mask = computeVisibilityMask(GameCanvas.viewRect);
        // Activation pass, last object first. Tiled maps keep the player and whatever meets the
        // view. Other maps keep objects with attrs bit 0x4 and those whose coarse mask and exact
        // rectangle meet the view, and despawn the rest.
        for (int i = GameCanvas.objectCount - 1; i >= 0; --i) {
            final short attrs = GameCanvas.objectData[1 + GameCanvas.objectDataOffsets[i]];
            final boolean active;
            final boolean inactive;
            if (GameCanvas.isTiledMap) {
                active = (i == GameCanvas.playerObjectIndex || rectsOverlap(GameCanvas.viewRect, readObjectRect(i, GameObject.checkRect)));
                inactive = false;
            } else {
                active = (attrs & 0x4) == 0x4 || ((GameCanvas.objectMasks[i] & mask) != 0L && rectsOverlap(GameCanvas.viewRect, readObjectRect(i, GameObject.checkRect)));
                inactive = !active;
            }
            final short poolSlot = GameCanvas.objectPoolIndex[i];
            if (active && poolSlot < 0) {
                final GameObject obj;
                if ((obj = spawnObject(i, false)) != null) {
                    obj.activate();
                }
            }
            if (inactive) {
                GameObject obj;
                if (poolSlot >= 0 && (obj = despawnObject(poolSlot)) != null) {
                    obj.destroy();
                }
                // A despawned object with both 0x10 and 0x2 set has 0x2 cleared in its record,
                // written through field 0x4001, the attrs word.
                if ((attrs & 0x12) == 0x12) {
                    writeObjectField(i, (short)16385, attrs & 0xFFFFFFFD);
                }
            }
        }
        final boolean inRoute = GameCanvas.routeStep >= 0 && GameCanvas.routeIndex >= 0;
        // New spawns go to the head of the active list, so objects created during this walk wait
        // until the next tick.
        for (int node = GameCanvas.poolHead; node >= 0; node = GameCanvas.sortCursor) {
            GameCanvas.sortCursor = GameCanvas.poolNext[node];
            final GameObject obj = GameCanvas.objectPool[node];
            obj.preUpdate();
            // Route members are driven by their route step instead of by update.
            if (inRoute && obj.routeIdx >= 0) {
                obj.step();
            } else {
                // The last object flagged 0x10 in `typeFlags` during this pass becomes the camera
                // target.
                if ((GameCanvas.typeFlags[obj.typeId] & 0x10) != 0x0) {
                    setCameraTarget(obj);
                }
                obj.update();
            }
        }
        if (GameCanvas.routeIndex >= 0) {
            if (GameCanvas.routeStep < 0) {
                startRoute();
            } else {
                // During a transition the route advances one step every 3 ticks; otherwise it
                // advances one step per tick.
                if (GameCanvas.inTransition) {
                    ++GameCanvas.routeTicks;
                    if (GameCanvas.routeTicks % 3 == 0) {
                        ++GameCanvas.routeStep;
                    }
                } else {
                    GameCanvas.routeTicks += 3;
                    ++GameCanvas.routeStep;
                }
                // A route ends when its step count reaches routeLength. While it runs, the camera
                // follows the route object and snaps instead of easing when the object's phase is
                // nonzero.
                if (GameCanvas.routeStep >= GameCanvas.routeLength[GameCanvas.routeIndex]) {
                    endRoute();
                } else {
                    if (GameCanvas.routeObject.getValue((short)16394) == 2) {
                        updateCamera(true);
                    } else {
                        GameCanvas.focusX = GameCanvas.routeObject.posX >> 8;
                        GameCanvas.focusY = GameCanvas.routeObject.posY >> 8;
                        if (GameCanvas.routeObject.phase == 0) {
                            updateCamera(true);
                        } else {
                            updateCamera(false);
                        }
                    }
                    // For a route object in mode 3, any new key calls move(-1), and ends the route
                    // unless down (2) is among the keys.
                    if (GameCanvas.routeObject.mode == 3 && anyKeyPressed()) {
                        GameCanvas.routeObject.move(-1);
                        if (!isKeyPressed(2)) {
                            endRoute();
                        }
                    }
                }
            }
        } else {
            updateCamera(true);
        }
        updateMapBuffer(GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.cameraDirty);
        GameCanvas.cameraDirty = false;
        // Collects garbage every 128 ticks, at ticks 127, 255 and so on.
        if ((GameCanvas.frameTicks & 0x7F) == 0x7F) {
            System.gc();
        }
    }

    /**
     * Moves past a cleared level in normal mode. Past the last level, the game-complete screen
     * opens and the selection returns to 0; otherwise the next level is unlocked and loaded.
     * Example: with 4 levels, clearing index 1 loads index 2 and raises maxLevelReached to at
     * least 3.
     */
    final static void advanceLevel() {
        if (GameCanvas.timedMode) {
            return;
        }
        if (++GameCanvas.levelIndex == GameCanvas.levelCount) {
            if (GameCanvas.maxLevelReached < GameCanvas.levelCount) {
                GameCanvas.maxLevelReached = GameCanvas.levelCount;
            }
            GameCanvas.selectedLevel = 0;
            GameCanvas.levelIndex = 0;
            changeState(30);
        } else {
            GameCanvas.selectedLevel = GameCanvas.levelIndex;
            if (GameCanvas.maxLevelReached < GameCanvas.levelIndex + 1) {
                GameCanvas.maxLevelReached = GameCanvas.levelIndex + 1;
            }
            loadLoaderImages();
            changeState(9);
        }
        saveRecords();
    }

    final static void drawWorld(Graphics g) {
        // On non-tiled maps the shake shifts by the amount, flips its sign, and shifts by the new
        // amount after drawing, which undoes the first shift; the next frame then shakes the other
        // way. Tiled maps shake on odd ticks only.
        if (GameCanvas.shaking) {
            if (GameCanvas.isTiledMap) {
                g.translate(0, ((GameCanvas.shakeTicks & 0x1) != 0x0) ? GameCanvas.shakeAmount : 0);
            } else {
                g.translate(0, GameCanvas.shakeAmount);
                GameCanvas.shakeAmount = -GameCanvas.shakeAmount;
            }
        }
        drawMapBuffer(g, GameCanvas.cameraX, GameCanvas.cameraY);
        // Insert the visible objects into a list sorted by layer
        int head = -1;
        int node = GameCanvas.poolHead;
        while (node >= 0) {
            int layer;
            if ((layer = GameCanvas.objectPool[node].layer) >= 0 && GameCanvas.objectPool[node].hasFlags(-2147483640)) {
                // Each node is inserted before the first node whose layer is not lower. Visiting
                // A, B and C of one layer gives the order C, B, A, so A, the head of the active
                // list and the newest spawn, is drawn last and on top.
                int at = head;
                int prev = -1;
                while (at >= 0 && GameCanvas.objectPool[at].layer < layer) {
                    prev = at;
                    at = GameCanvas.sortNext[at];
                }
                if (prev < 0) {
                    head = node;
                } else {
                    GameCanvas.sortNext[prev] = node;
                }
                GameCanvas.sortNext[node] = at;
            }
            node = GameCanvas.poolNext[node];
        }
        GameCanvas.sortCursor = head;
        while (GameCanvas.sortCursor >= 0) {
            GameCanvas.objectPool[GameCanvas.sortCursor].drawObj(g);
            GameCanvas.sortCursor = GameCanvas.sortNext[GameCanvas.sortCursor];
        }
        if (GameCanvas.shaking) {
            if (GameCanvas.isTiledMap) {
                g.translate(0, ((GameCanvas.shakeTicks & 0x1) != 0x0) ? (-GameCanvas.shakeAmount) : 0);
            } else {
                g.translate(0, GameCanvas.shakeAmount);
            }
            // Shaking stops after the frame on which shakeTicks was 0.
            if (GameCanvas.shakeTicks-- == 0) {
                GameCanvas.shaking = false;
            }
            GameCanvas.needRedraw = true;
        }
        g.drawImage(GameCanvas.uiImage, 4, 8, 20);
        // Hearts are drawn 16 pixels apart, starting at x 32.
        for (int j = 0; j < GameCanvas.lives; ++j) {
            g.drawImage(GameCanvas.heartImage, 32 + j * 16, 11, 20);
        }
    }

    final static void setFocus(final int x, final int y) {
        GameCanvas.focusX = x;
        GameCanvas.focusY = y;
    }

    /**
     * Moves the camera toward the focus minus half the screen, clamped so the view stays inside
     * layer 1. Example: with layer 1 640 pixels wide, x ranges from 0 to 399. Tiled maps keep the
     * camera at 0, 0. The view rectangle is rewritten in every case.
     */
    final static void updateCamera(final boolean smooth) {
        if (GameCanvas.isTiledMap) {
            GameCanvas.cameraY = 0;
            GameCanvas.cameraX = 0;
        } else {
            int targetX;
            if ((targetX = GameCanvas.focusX - 120) < 0) {
                targetX = 0;
            }
            if (targetX >= GameCanvas.layerPixelW[1] - 240) {
                targetX = GameCanvas.layerPixelW[1] - 240 - 1;
            }
            int targetY;
            if ((targetY = GameCanvas.focusY - 160) < 0) {
                targetY = 0;
            }
            if (targetY >= GameCanvas.layerPixelH[1] - 320) {
                targetY = GameCanvas.layerPixelH[1] - 320 - 1;
            }
            if (smooth) {
                int dx = targetX - GameCanvas.cameraX;
                int dy = targetY - GameCanvas.cameraY;
                final int absX = (dx >= 0) ? dx : (-dx);
                final int absY = (dy >= 0) ? dy : (-dy);
                // Limit the larger component to 30 pixels, keeping the direction
                if (absX > absY) {
                    if (absX > 30) {
                        final int slope = (dy << 8) / dx;
                        dy = (dx = ((dx > 0) ? 30 : -30)) * slope >> 8;
                    }
                } else if (absX < absY && absY > 30) {
                    final int slope = (dx << 8) / dy;
                    dx = (dy = ((dy > 0) ? 30 : -30)) * slope >> 8;
                }
                // The camera then moves half of the limited step. Example: dx 100 and dy 40 are
                // scaled to 30 and 11, and the camera moves 15 and 5.
                GameCanvas.cameraX += dx / 2;
                GameCanvas.cameraY += dy / 2;
            } else {
                GameCanvas.cameraX = targetX;
                GameCanvas.cameraY = targetY;
                GameCanvas.focusX = targetX + 120;
                GameCanvas.focusY = targetY + 160;
            }
        }
        GameCanvas.viewRect[0] = (short)GameCanvas.cameraX;
        GameCanvas.viewRect[1] = (short)GameCanvas.cameraY;
        GameCanvas.viewRect[2] = (short)(GameCanvas.cameraX + 240);
        GameCanvas.viewRect[3] = (short)(GameCanvas.cameraY + 320);
    }

    /**
     * Returns the first route whose node list contains the map object id, or -1.
     */
    final static int findRouteOf(final int target) {
        for (int i = 0; i < GameCanvas.routeCount; ++i) {
            for (int j = 0; j < GameCanvas.routeSize[i]; ++j) {
                if (GameCanvas.routeNodes[i][j] == target) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Starts route routeIndex. It clears every live object's route index, then fetches each node
     * object, spawning it if needed, and gives it its position in the route and a first step. A
     * Hero in the route stops following. If the route object reads 0 or 3 for field 16394,
     * skipPending is set, which draws the panel bars in state 10.
     */
    final static void startRoute() {
        setInTransition(false);
        for (int node = GameCanvas.poolHead; node >= 0; node = GameCanvas.poolNext[node]) {
            GameCanvas.objectPool[node].routeIdx = -1;
        }
        GameCanvas.routeStep = 0;
        GameCanvas.routeTicks = 0;
        for (int i = 0; i < GameCanvas.routeSize[GameCanvas.routeIndex]; ++i) {
            final short id = GameCanvas.routeNodes[GameCanvas.routeIndex][i];
            final GameObject object = getObject(id);
            object.routeIdx = i;
            object.phase = 0;
            object.step();
        }
        if (GameCanvas.player.routeIdx >= 0) {
            Hero.followTarget = null;
        }
        if (GameCanvas.routeObject.getValue((short)16394) == 0 || GameCanvas.routeObject.getValue((short)16394) == 3) {
            GameCanvas.skipPending = true;
        }
    }

    /**
     * Ends the route. The selected object, if spawned, is deactivated. A Hero that was in the
     * route finishes its action according to its mode, then has its attrs masked and its bits set.
     */
    final static void endRoute() {
        GameCanvas.routeIndex = -1;
        GameCanvas.routeStep = -1;
        short slot;
        if ((slot = GameCanvas.objectPoolIndex[GameCanvas.selectedRoute]) >= 0) {
            GameCanvas.objectPool[slot].deactivate(false);
        }
        GameCanvas.selectedRoute = -1;
        GameCanvas.routeObject = null;
        GameCanvas.skipPending = false;
        if (GameCanvas.player.routeIdx >= 0) {
            final int mode;
            if ((mode = GameCanvas.player.mode) == 1) {
                GameCanvas.player.action(0);
                GameCanvas.player.move(GameCanvas.player.direction);
                GameCanvas.player.finishAction();
            }
            if (mode == 2) {
                GameCanvas.player.action(2);
                GameCanvas.player.finishAction();
            }
            GameCanvas.player.attrs &= 0x300000FF;
            GameCanvas.player.setBits(1107296256);
        }
        GameCanvas.needRedraw = true;
    }

    /**
     * Fast-forwards a started route by ticking the game. Each tick advances the step at least once
     * every three calls, so the loop ends after at most routeLength steps.
     */
    final static void runRouteUntilDone() {
        while (GameCanvas.routeIndex >= 0 && GameCanvas.routeStep >= 0) {
            updateGame();
        }
    }

    final static void setForceRefresh(final boolean b) {
        GameCanvas.forceRefresh = b;
    }

    /**
     * Entering or leaving a transition resets its tick count, switches each layer sheet's
     * animation mode, and marks the camera dirty for a full buffer redraw. Entering also requests
     * a redraw. Setting the current value again does nothing.
     */
    final static void setInTransition(final boolean b) {
        if (GameCanvas.inTransition == b) {
            return;
        }
        GameCanvas.inTransition = b;
        GameCanvas.transitionTicks = 0;
        if (b) {
            GameCanvas.needRedraw = true;
        }
        for (int i = 0; GameCanvas.layerSprites != null && i < GameCanvas.layerSprites.length; ++i) {
            if (GameCanvas.layerSprites[i] != null) {
                GameCanvas.layerSprites[i].setAnimMode(b ? 1 : ((GameCanvas.mapFlags & 0x80) != 0x0) ? 2 : 0);
            }
        }
        GameCanvas.cameraDirty = true;
    }

    final static boolean shouldSkipFrame() {
        return false;
    }

    /**
     * Draws the tiled map's scroll columns from scrollIndexA through one past scrollIndexB,
     * wrapping indices by scrollColumns. Example: 10 columns with A 8 and B 1 visit entries 8, 9,
     * 0, 1 and 2. The first column starts one column width left of scrollOffsetA, and columns off
     * screen are skipped.
     */
    final static void drawScrollLayer(Graphics g) {
        int x = GameCanvas.scrollOffsetA;
        for (int index = GameCanvas.scrollIndexA; index <= ((GameCanvas.scrollIndexB >= GameCanvas.scrollIndexA) ? GameCanvas.scrollIndexB : (GameCanvas.scrollIndexB + GameCanvas.scrollColumns)) + 1; ++index) {
            final int entry = index % GameCanvas.scrollColumns * 6;
            final int layer = GameCanvas.scrollColumnData[entry + 0] & 0xF;
            if (index == GameCanvas.scrollIndexA) {
                x -= GameCanvas.layerPixelW[layer];
            }
            if (x < 240 && x + GameCanvas.layerPixelW[layer] >= 0) {
                drawScrollTile(g, layer, x);
            }
            x += GameCanvas.layerPixelW[layer];
        }
    }

    /**
     * Repeats each visible layer across the screen width. Example: a 200-pixel layer at offset 30
     * starts at -170 and paints at -170, 30 and 230.
     */
    final static void drawTiledLayers(Graphics g) {
        for (int i = 0; i < GameCanvas.layerCount; ++i) {
            if (GameCanvas.tiledLayers[i] != null && GameCanvas.layerVisible[i]) {
                int x = GameCanvas.layerOffsetX[i];
                final int w = GameCanvas.layerPixelW[i];
                final int y = GameCanvas.layerOffsetY[i];
                System.out.println((new StringBuffer()).append("y====:").append(y).toString());
                if (x > 0) {
                    x -= w;
                }
                if (GameCanvas.tiledLayers[i] != null) {
                    while (x < 240) {
                        if (x + w >= 0) {
                            GameCanvas.tiledLayers[i].setPosition(x, GameCanvas.layerOffsetY[i]);
                            GameCanvas.tiledLayers[i].paint(g);
                        }
                        x += w;
                    }
                }
            }
        }
    }

    final static void drawScrollTile(Graphics g, int layer, int x) {
        GameCanvas.tiledLayers[layer].setPosition(x, GameCanvas.layerOffsetY[layer]);
        GameCanvas.tiledLayers[layer].paint(g);
    }

    /**
     * Takes the head of the free list. If the object accepts the spawn, the slot is unlinked,
     * pushed onto the head of the active list, and recorded for mapIndex (negative ids are not
     * recorded). When the pool is full or spawn refuses, it returns null and leaves the lists
     * unchanged.
     */
    final static GameObject spawnObject(final int mapIndex, final boolean force) {
        short slot;
        if ((slot = (short)GameCanvas.poolFree) < 0) {
            return null;
        }
        if (GameCanvas.objectPool[slot].spawn(slot, mapIndex, force)) {
            if (mapIndex >= 0) {
                GameCanvas.objectPoolIndex[mapIndex] = slot;
            }
            GameCanvas.poolFree = GameCanvas.poolNext[slot];
            if (GameCanvas.poolFree >= 0) {
                GameCanvas.poolPrev[GameCanvas.poolFree] = -1;
            }
            GameCanvas.poolNext[slot] = GameCanvas.poolHead;
            if (GameCanvas.poolHead >= 0) {
                GameCanvas.poolPrev[GameCanvas.poolHead] = slot;
            }
            GameCanvas.poolHead = slot;
            ++GameCanvas.objectActiveCount;
            return GameCanvas.objectPool[slot];
        }
        return null;
    }

    /**
     * Reverse of spawnObject. If release succeeds, the slot leaves the active list and goes to the
     * head of the free list, and its map object is marked as not spawned.
     */
    final static GameObject despawnObject(final int n) {
        final int mapSlot = GameCanvas.objectPool[n].mapSlot;
        if (GameCanvas.objectPool[n].release()) {
            if (mapSlot >= 0) {
                GameCanvas.objectPoolIndex[mapSlot] = -1;
            }
            if (GameCanvas.poolPrev[n] >= 0) {
                GameCanvas.poolNext[GameCanvas.poolPrev[n]] = GameCanvas.poolNext[n];
            } else {
                GameCanvas.poolHead = GameCanvas.poolNext[n];
            }
            if (GameCanvas.poolNext[n] >= 0) {
                GameCanvas.poolPrev[GameCanvas.poolNext[n]] = GameCanvas.poolPrev[n];
            }
            GameCanvas.poolPrev[n] = -1;
            GameCanvas.poolNext[n] = GameCanvas.poolFree;
            if (GameCanvas.poolFree >= 0) {
                GameCanvas.poolPrev[GameCanvas.poolFree] = n;
            }
            GameCanvas.poolFree = n;
            --GameCanvas.objectActiveCount;
            return GameCanvas.objectPool[n];
        }
        return null;
    }

    /**
     * Returns the pooled object for a map id, force-spawning it if it is not live; the pool must
     * then have a free slot.
     */
    final static GameObject getObject(final int n) {
        if (GameCanvas.objectPoolIndex[n] < 0) {
            spawnObject(n, true).activate();
        }
        return GameCanvas.objectPool[GameCanvas.objectPoolIndex[n]];
    }

    /**
     * Copies words 6 to 9 of the record, the rectangle, into array and returns it.
     */
    final static short[] readObjectRect(final int n, final short[] array) {
        System.arraycopy(GameCanvas.objectData, GameCanvas.objectDataOffsets[n] + 6, array, 0, 4);
        return array;
    }

    /**
     * Fields with bit 0x4000 address the stored record by their low byte; other fields go to the
     * props of the spawned object, which must be live. Example: 0x4001 writes word 1, the attrs.
     */
    final static void writeObjectField(final int n, final short field, final int value) {
        if ((field & 0x4000) == 0x4000) {
            GameCanvas.objectData[(field & 0xFF) + GameCanvas.objectDataOffsets[n]] = (short)value;
            return;
        }
        GameCanvas.objectPool[GameCanvas.objectPoolIndex[n]].props[field & 0xFF] = (short)value;
    }

    // Bit mask of the 256-pixel map cells covered by the rectangle
    final static long computeVisibilityMask(final short[] array) {
        if (GameCanvas.isTiledMap) {
            return -1L;
        }
        // Cells are 256 pixels and are numbered row-major, with as many cells per row as layer 1
        // needs, so the map must have at most 64 cells. Example: a 1024-pixel-wide map has 4 cells
        // per row, and x 300 to 600 on row 0 sets bits 1 and 2, mask 6. Tiled maps return all
        // ones.
        long mask = 0L;
        final int tileRight = (GameCanvas.layerPixelW[1] - 1) >> 8;
        final int tileBottom = (GameCanvas.layerPixelH[1] - 1) >> 8;
        int right = array[2] >> 8;
        if (right > tileRight) {
            right = tileRight;
        }
        int bottom = array[3] >> 8;
        if (bottom > tileBottom) {
            bottom = tileBottom;
        }
        int top = array[1] >> 8;
        if (top < 0) {
            top = 0;
        }
        int left = array[0] >> 8;
        if (left < 0) {
            left = 0;
        }
        final int rowWidth = tileRight + 1;
        long row = 1L << top * rowWidth;
        while (top <= bottom) {
            for (int x = left; x <= right; ++x) {
                mask |= row << x;
            }
            row <<= rowWidth;
            ++top;
        }
        return mask;
    }

    /**
     * Allocates mapBuffer; its size must match the 16 x 22 tile window of updateMapBuffer.
     */
    final static void initMapBuffer() {
        GameCanvas.mapBufWidth = 256;
        GameCanvas.mapBufHeight = 352;
        GameCanvas.mapBuffer = Image.createImage(GameCanvas.mapBufWidth, GameCanvas.mapBufHeight);
        GameCanvas.mapBufferGraphics = GameCanvas.mapBuffer.getGraphics();
    }

    final static void clearLayers() {
        GameCanvas.layerWidths = null;
        GameCanvas.layerHeights = null;
        GameCanvas.layerPixelW = null;
        GameCanvas.layerPixelH = null;
        GameCanvas.layerVisible = null;
        GameCanvas.layerOffsetX = null;
        GameCanvas.layerOffsetY = null;
        GameCanvas.layerSpeed = null;
        GameCanvas.layerCursorX = null;
        GameCanvas.layerCursorY = null;
        GameCanvas.layerTiles = null;
        GameCanvas.layerCols = null;
        GameCanvas.layerSourceIndex = null;
        GameCanvas.layerImageData = null;
        GameCanvas.layerImages = null;
        GameCanvas.layerSprites = null;
        GameCanvas.tiledLayers = null;
    }

    /**
     * Tiled maps: each visible layer scrolls by its speed until the last scroll column is reached,
     * and a layer that has fully left the screen wraps. Other maps: the whole window is redrawn on
     * request, otherwise only the newly exposed tiles. Example: moving the camera x from 40 to 56
     * moves the window from columns 2..17 to 3..18, so only column 18 is drawn.
     */
    final static void updateMapBuffer(final int x, final int y, final boolean redrawAll) {
        if (GameCanvas.isTiledMap) {
            for (int i = 0; i < GameCanvas.layerCount; ++i) {
                if (GameCanvas.layerVisible[i]) {
                    if (GameCanvas.scrollIndexB < GameCanvas.scrollColumns - 1) {
                        GameCanvas.layerOffsetX[i] += GameCanvas.layerSpeed[i];
                    }
                    // Example: a 320-pixel layer at -318 with speed -3 reaches -321 and wraps to
                    // -1.
                    if (GameCanvas.layerOffsetX[i] + GameCanvas.layerPixelW[i] <= 0) {
                        GameCanvas.layerOffsetX[i] += GameCanvas.layerPixelW[i];
                    }
                }
            }
            return;
        }
        final int startTileX = x / 16;
        final int endTileX = startTileX + 15;
        final int startTileY = y / 16;
        final int endTileY = startTileY + 20 + 1;
        if (redrawAll) {
            redrawMapRegion(startTileX, startTileY, endTileX, endTileY);
            GameCanvas.lastTileX0 = startTileX;
            GameCanvas.lastTileY0 = startTileY;
            GameCanvas.lastTileX1 = endTileX;
            GameCanvas.lastTileY1 = endTileY;
        }
        // Redraw only the columns and rows that scrolled into view
        if (GameCanvas.lastTileX0 != startTileX || GameCanvas.lastTileX1 != endTileX) {
            int fromX;
            int toX;
            if (GameCanvas.lastTileX0 < startTileX) {
                fromX = GameCanvas.lastTileX1 + 1;
                toX = endTileX;
            } else {
                fromX = startTileX;
                toX = GameCanvas.lastTileX0 - 1;
            }
            redrawMapRegion(fromX, startTileY, toX, endTileY);
            GameCanvas.lastTileX0 = startTileX;
            GameCanvas.lastTileX1 = endTileX;
        }
        if (GameCanvas.lastTileY0 != startTileY || GameCanvas.lastTileY1 != endTileY) {
            int fromY;
            int toY;
            if (GameCanvas.lastTileY0 < startTileY) {
                fromY = GameCanvas.lastTileY1 + 1;
                toY = endTileY;
            } else {
                fromY = startTileY;
                toY = GameCanvas.lastTileY0 - 1;
            }
            redrawMapRegion(startTileX, fromY, endTileX, toY);
            GameCanvas.lastTileY0 = startTileY;
            GameCanvas.lastTileY1 = endTileY;
        }
    }

    /**
     * Blits the view from mapBuffer, split where the buffer wraps. Example: x 100 gives left 100
     * and right 84, so buffer columns 100 to 255 fill screen x 0 to 155 and columns 0 to 83 fill
     * 156 to 239.
     */
    final static void drawMapBuffer(final Graphics graphics, final int x, final int y) {
        if (!GameCanvas.mapReady) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        if (GameCanvas.isTiledMap) {
            graphics.setClip(0, 0, 240, 320);
            drawTiledLayers(graphics);
            drawScrollLayer(graphics);
            return;
        }
        // The buffer wraps around, so the view may need up to four pieces
        final int left = x % GameCanvas.mapBufWidth;
        final int top = y % GameCanvas.mapBufHeight;
        final int right = (x + 240) % GameCanvas.mapBufWidth;
        final int bottom = (y + 320) % GameCanvas.mapBufHeight;
        if (right > left) {
            if (bottom > top) {
                drawBufferPiece(graphics, left, top, 240, 320, 0, 0);
            } else {
                drawBufferPiece(graphics, left, top, 240, 320 - bottom, 0, 0);
                drawBufferPiece(graphics, left, 0, 240, bottom, 0, 320 - bottom);
            }
        } else if (bottom > top) {
            drawBufferPiece(graphics, left, top, 240 - right, 320, 0, 0);
            drawBufferPiece(graphics, 0, top, right, 320, 240 - right, 0);
        } else {
            drawBufferPiece(graphics, left, top, 240 - right, 320 - bottom, 0, 0);
            drawBufferPiece(graphics, left, 0, 240 - right, bottom, 0, 320 - bottom);
            drawBufferPiece(graphics, 0, top, right, 320 - bottom, 240 - right, 0);
            drawBufferPiece(graphics, 0, 0, right, bottom, 240 - right, 320 - bottom);
        }
    }

    /**
     * Draws the tiles of every layer except 2 and 3 into their wrapped cells of mapBuffer, clamped
     * to layer 0's size. Example: column 17 lands at buffer x 16. Only sprite layers are drawn; a
     * 127 tile leaves the cell as it was, and bit 0x80 asks for the flipped frame.
     */
    final static void redrawMapRegion(int startTileX, int startTileY, int endTileX, int endTileY) {
        if (startTileX < 0) {
            startTileX = 0;
        }
        if (startTileY < 0) {
            startTileY = 0;
        }
        if (endTileX >= GameCanvas.layerWidths[0]) {
            endTileX = GameCanvas.layerWidths[0] - 1;
        }
        if (endTileY >= GameCanvas.layerHeights[0]) {
            endTileY = GameCanvas.layerHeights[0] - 1;
        }
        int bufY = startTileY * 16 % GameCanvas.mapBufHeight;
        for (int row = startTileY; row <= endTileY; ++row) {
            int bufX = startTileX * 16 % GameCanvas.mapBufWidth;
            for (int col = startTileX; col <= endTileX; ++col) {
                GameCanvas.mapBufferGraphics.setClip(bufX, bufY, 16, 16);
                for (int layer = 0; layer < GameCanvas.layerCount; ++layer) {
                    if (layer != 2 && layer != 3) {
                        final int cell = GameCanvas.layerWidths[layer] * row + col;
                        final int tile = GameCanvas.layerTiles[layer][cell] & 0xFF;
                        int flipHint = 0;
                        if ((tile & 0x80) != 0x0) {
                            flipHint = 2;
                        }
                        int frame;
                        if ((frame = tile & 0x7F) != 127 && GameCanvas.useSpriteLayers) {
                            GameCanvas.layerSprites[layer].drawGlyph(GameCanvas.mapBufferGraphics, frame, bufX, bufY, flipHint, 20);
                        }
                    }
                }
                bufX += 16;
                if (bufX >= GameCanvas.mapBufWidth) {
                    bufX -= GameCanvas.mapBufWidth;
                }
            }
            bufY += 16;
            if (bufY >= GameCanvas.mapBufHeight) {
                bufY -= GameCanvas.mapBufHeight;
            }
        }
    }

    /**
     * Clips to the destination piece and draws the whole buffer shifted so the source point lands
     * on it.
     */
    final static void drawBufferPiece(final Graphics g, final int srcX, final int srcY, final int w, final int h, final int dstX, final int dstY) {
        g.setClip(dstX, dstY, w, h);
        g.drawImage(GameCanvas.mapBuffer, dstX - srcX, dstY - srcY, 20);
    }

    final static void setCameraTarget(final GameObject cameraTarget) {
        GameCanvas.cameraTarget = cameraTarget;
    }

    /**
     * Moves the camera target out by the push that GameObject.pushCell reports. The push is added
     * and the 8 fractional bits of the 8.8 position are dropped, then the cell under the new
     * position is written. Always returns 0.
     */
    final static int applyCameraMove(final int n) {
        GameCanvas.cameraTarget.apply(1, GameObject.probeIndex);
        GameObject.pushCell(null, GameObject.probeIndex, true);
        if (GameObject.pushX != 0) {
            GameCanvas.cameraTarget.posX += GameObject.pushX;
            GameCanvas.cameraTarget.posX &= ~0xFF;
        }
        if (GameObject.pushY != 0) {
            GameCanvas.cameraTarget.posY += GameObject.pushY;
            GameCanvas.cameraTarget.posY &= ~0xFF;
        }
        GameCanvas.cameraTarget.apply(1, GameObject.probeIndex);
        GameObject.setCell(GameObject.probeIndex, GameCanvas.cameraTarget.getPosY(), 0);
        return 0;
    }

    /**
     * Returns the lowest layer index with the same graphics source as n, or n itself. Example:
     * sources 3, 5, 3 give 0 for layer 2.
     */
    final static int findFirstLayer(final int n) {
        int i = 0;
        while (i < n) {
            if (GameCanvas.layerSourceIndex[i] == GameCanvas.layerSourceIndex[n]) {
                break;
            }
            ++i;
        }
        return i;
    }

    /**
     * Draws a respawn burst of 30 lines around (cx, cy). Each particle has a random direction
     * scaled by 768 and a life that counts down to 0 and restarts at 15. It sits at its life times
     * its velocity, so it drifts inward and jumps back out when its life restarts.
     */
    private static void drawParticles(final Graphics g, final int cx, final int cy) {
        if (GameCanvas.particlesInit == 0) {
            GameCanvas.particlesInit = 1;
            for (int i = 0; i < 30; ++i) {
                final int angle = Math.abs(GameCanvas.gameRandom.nextInt()) % 256;
                GameCanvas.particleVelX[i] = cosScaled(768, angle);
                GameCanvas.particleVelY[i] = sinScaled(768, angle);
                GameCanvas.particleLife[i] = Math.abs(GameCanvas.gameRandom.nextInt()) % 15;
            }
        }
        for (int i = 0; i < 30; ++i) {
            --GameCanvas.particleLife[i];
            if (GameCanvas.particleLife[i] <= 0) {
                final int angle = Math.abs(GameCanvas.gameRandom.nextInt()) % 256;
                GameCanvas.particleVelX[i] = cosScaled(768, angle);
                GameCanvas.particleVelY[i] = sinScaled(768, angle);
                GameCanvas.particleLife[i] = 15;
            }
        }
        g.setClip(0, 0, 240, 320);
        // Four grey levels, stepping down from white by 0x111111, cover particle groups 0-6, 7-14,
        // 15-21 and 22-29.
        for (int seg = 0; seg < 4; ++seg) {
            g.setColor(16777215 - 1118481 * seg);
            for (int i = seg * 30 / 4; i < (seg + 1) * 30 / 4; ++i) {
                final int life = GameCanvas.particleLife[i];
                final int px = life * GameCanvas.particleVelX[i] >> 8;
                final int py = life * GameCanvas.particleVelY[i] >> 8;
                g.drawLine(cx + px, cy + py, cx + px + (px >> 1), cy + py + (py >> 1));
            }
        }
    }

    /**
     * Reads or writes the single record of store "r". Bytes 0 to 2 hold lastProgress,
     * maxLevelReached and selectedLevel; ints at 3, 7 and 11 hold the two timed bests and the
     * total; one int per level follows from byte 15. Example: 4 levels give 31 bytes, with level 2
     * at byte 23. Loading sets defaults first and recomputes the total from the per-level bests.
     */
    final static void accessRecords(final boolean save) {
        RecordStore recordStore = null;
        final int size = 15 + GameCanvas.levelCount * 4;
        if (!save) {
            GameCanvas.lastProgress = 0;
            GameCanvas.maxLevelReached = 1;
            GameCanvas.selectedLevel = 0;
            GameCanvas.bestScores = new int[GameCanvas.levelCount];
            GameCanvas.bestScoreA = 0;
            GameCanvas.bestScoreB = 0;
            for (int i = 0; i < GameCanvas.levelCount; ++i) {
                GameCanvas.bestScores[i] = 0;
            }
            GameCanvas.totalScore = 0;
        }
        try {
            recordStore = RecordStore.openRecordStore("r", true);
            final RecordEnumeration enumerateRecords = recordStore.enumerateRecords(null, null, false);
            int offset = 0;
            if (save) {
                final byte[] data = new byte[size];
                ++offset;
                data[0] = (byte)GameCanvas.lastProgress;
                ++offset;
                data[1] = (byte)GameCanvas.maxLevelReached;
                ++offset;
                data[2] = (byte)GameCanvas.selectedLevel;
                writeIntAt(data, 3, GameCanvas.bestScoreA);
                offset += 4;
                writeIntAt(data, 7, GameCanvas.bestScoreB);
                offset += 4;
                writeIntAt(data, 11, GameCanvas.totalScore);
                offset += 4;
                for (int i = 0; i < GameCanvas.levelCount; ++i) {
                    writeIntAt(data, offset, GameCanvas.bestScores[i]);
                    offset += 4;
                }
                // Saving overwrites the first record if there is one, otherwise adds it; it needs
                // the bestScores that an earlier load allocated.
                if (enumerateRecords.hasNextElement()) {
                    recordStore.setRecord(enumerateRecords.nextRecordId(), data, 0, size);
                } else {
                    recordStore.addRecord(data, 0, size);
                }
            } else if (enumerateRecords.hasNextElement()) {
                final byte[] record = recordStore.getRecord(enumerateRecords.nextRecordId());
                ++offset;
                GameCanvas.lastProgress = record[0];
                ++offset;
                GameCanvas.maxLevelReached = record[1];
                ++offset;
                GameCanvas.selectedLevel = record[2];
                GameCanvas.bestScoreA = readIntAt(record, 3);
                offset += 4;
                GameCanvas.bestScoreB = readIntAt(record, 7);
                offset += 4;
                GameCanvas.totalScore = 0;
                offset += 4;
                for (int i = 0; i < GameCanvas.levelCount; ++i) {
                    GameCanvas.bestScores[i] = readIntAt(record, offset);
                    offset += 4;
                    GameCanvas.totalScore += GameCanvas.bestScores[i];
                }
            }
            enumerateRecords.destroy();
        }
        catch (Exception ex) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex2) {}
    }

    final static void saveRecords() {
        accessRecords(true);
    }

    final static void loadRecords() throws Exception {
        accessRecords(false);
    }

    /**
     * Reads the /sou offsets, then the whole data block at once, and closes the file. Each
     * non-empty entry's slice becomes a realized MIDI player; a failure leaves the remaining slots
     * null.
     */
    final void loadSounds() {
        try {
            setResourceStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
            readOffsets();
            GameCanvas.soundPlayers = new Player[GameCanvas.resourceCount];
            // The block size is the last offset, the total length of all entries.
            final byte[] buffer = new byte[GameCanvas.resourceOffsets[GameCanvas.resourceCount]];
            final int[] offsets = GameCanvas.resourceOffsets;
            readBytesInto(buffer);
            setResourceStream(null);
            System.gc();
            for (int i = 0; i < GameCanvas.resourceCount; ++i) {
                final int len = offsets[i + 1] - offsets[i];
                if (len > 0) {
                    final InputStream stream = new ByteArrayInputStream(buffer, offsets[i], len);
                    GameCanvas.soundPlayers[i] = Manager.createPlayer(stream, "audio/midi");
                    GameCanvas.soundPlayers[i].realize();
                    stream.close();
                }
            }
            System.gc();
        }
        catch (Exception ex) {}
    }

    /**
     * Draws the about text downward from y; the alternate set is used when altCredits is set.
     */
    private void drawAbout(final Graphics g, final int y) {
        MenuLayout.baseY = y;
        g.setColor(16777215);
        if (GameCanvas.altCredits) {
            g.drawString("蓝鲸无线代理发行", 120, MenuLayout.baseY + 0, 17);
            g.drawString("客服EMAIL:", 120, MenuLayout.baseY + 27, 17);
            g.drawString("service@staff.", 120, MenuLayout.baseY + 54, 17);
            g.drawString("bluewhale.example", 120, MenuLayout.baseY + 81, 17);
            g.drawString("客服电话:", 120, MenuLayout.baseY + 108, 17);
            g.drawString("000-00000000", 120, MenuLayout.baseY + 135, 17);
            g.drawString("开发商：", 120, MenuLayout.baseY + 162, 17);
            g.drawString("星河工坊", 120, MenuLayout.baseY + 189, 17);
            g.drawString("软件工作室", 120, MenuLayout.baseY + 216, 17);
            g.drawString("网站:", 120, MenuLayout.baseY + 243, 17);
            g.drawString("www.starworks.example", 120, MenuLayout.baseY + 270, 17);
        } else {
            g.setColor(964597);
            g.drawString("关于", 120, MenuLayout.baseY + 0, 17);
            g.drawString("发行商：海豚游戏发行", 120, MenuLayout.baseY + 56, 17);
            g.drawString("平台（示例信息", 120, MenuLayout.baseY + 84, 17);
            g.drawString("服务工作室）（Blue", 120, MenuLayout.baseY + 112, 17);
            g.drawString("Dolphin）客   服：", 120, MenuLayout.baseY + 140, 17);
            g.drawString("00000000000", 120, MenuLayout.baseY + 168, 17);
        }
    }

    /**
     * Sound settings: 4096 flips soundEnabled and plays the click, which playSound skips when
     * sound has just been turned off. 8192 returns to the main menu when origin is 0, or to the
     * pause menu when origin is 1.
     */
    private void drawSoundOptions(final Graphics g, final int origin) {
        fillBand(g, 0, 0, 320);
        g.setColor(16777215);
        g.drawString("声音设置", this.soundOptionX, this.soundOptionY - 50, 17);
        if (GameCanvas.soundEnabled) {
            g.drawString("开启", this.soundOptionX, this.soundOptionY, 17);
        } else {
            g.drawString("关闭", this.soundOptionX, this.soundOptionY, 17);
        }
        g.drawString("确定", 0, GameCanvas.softY, 20);
        g.drawString("返回", GameCanvas.softRightX, GameCanvas.softY, 20);
        if (isKeyPressed(4096)) {
            if (GameCanvas.subMenuIndex == 0) {
                GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
            }
            playSound(3, 1);
        } else if (isKeyPressed(8192)) {
            if (origin == 0) {
                changeState(7);
            } else if (origin == 1) {
                GameCanvas.inGameMenuScreen = 0;
                changeState(11);
            }
        }
    }

    /**
     * Loads "/" + s + ".png" and returns null on failure.
     */
    final Image loadPngImage(final String s) {
        Image image = null;
        try {
            image = Image.createImage("/" + s + ".png");
        }
        catch (Exception ex) {
            System.out.println(s + "foto wrong");
        }
        return image;
    }

    /**
     * Loads the menu background, the cursor strip and the small start picture, but only while
     * smallStartImage is null; always returns true.
     */
    final boolean loadMenuImages() {
        if (null == this.smallStartImage) {
            try {
                this.menuBackground = Image.createImage("/menu.png");
                this.menuCursor = Image.createImage("/menu2.png");
                this.smallStartImage = Image.createImage("/smallstart.png");
            }
            catch (Exception ex) {
                System.out.println(" samll start foto wrong");
            }
        }
        return true;
    }

    /**
     * Loads the six intro pictures once.
     */
    final static void loadCgImages() {
        if (null == GameCanvas.cg1Image) {
            try {
                GameCanvas.cg1Image = Image.createImage("/cg1.png");
                GameCanvas.cg2Image = Image.createImage("/cg2.png");
                GameCanvas.cg3Image = Image.createImage("/cg3.png");
                GameCanvas.cg11Image = Image.createImage("/cg11.png");
                GameCanvas.cg21Image = Image.createImage("/cg21.png");
                GameCanvas.cg31Image = Image.createImage("/cg31.png");
            }
            catch (Exception ex) {
                System.out.println("加载CG图片异常");
            }
        }
    }

    /**
     * Main menu. While only level 1 is reached, the cursor skips entry 4 (level select); after
     * that all 6 entries are used. Mask 16512 is fire (16384) or bit 128, which no key sets.
     */
    final void drawMainMenu(final Graphics g) {
        loadMenuImages();
        switch (GameCanvas.mainMenuScreen) {
            case 0: {
                g.drawImage(this.menuBackground, 0, 0, 0);
                if (GameCanvas.maxLevelReached == 1) {
                    // Level select (entry 4) is skipped until a level is cleared
                    if (isKeyPressed(8)) {
                        playSound(3, 1);
                        // Right (8) steps back and left (4) steps forward, skipping 4: right runs
                        // 0, 5, 3, 2, 1, 0 and left runs 0, 1, 2, 3, 5, 0.
                        if (this.menuSelect == 0) {
                            this.menuSelect = 5;
                        } else if (this.menuSelect == 5) {
                            this.menuSelect = 3;
                        } else {
                            --this.menuSelect;
                        }
                    } else if (isKeyPressed(4)) {
                        playSound(3, 1);
                        if (this.menuSelect == 5) {
                            this.menuSelect = 0;
                        } else if (this.menuSelect == 3) {
                            this.menuSelect = 5;
                        } else {
                            ++this.menuSelect;
                        }
                    }
                    // The cursor strip is drawn through a fixed 24-pixel slot at y 266, shifted so
                    // that image row 120 - 24 * menuSelect appears at the slot's top. Example:
                    // entry 5 shows rows 0 to 23 and entry 0 shows rows 120 to 143.
                    g.setClip(66, 266, 104, 24);
                    g.drawImage(this.menuCursor, 66, 146 + 24 * this.menuSelect, 0);
                    // Entries: 0 exits, 1 shows about, 2 help, 3 sound settings, and 5 starts the
                    // game, with the intro pictures only when levelIndex is 0.
                    switch (this.menuSelect) {
                        case 0: {
                            if (isKeyPressed(16512)) {
                                playSound(3, 1);
                                GameCanvas.returnState = 7;
                                requestExit();
                            }
                            break;
                        }
                        case 1: {
                            if (isKeyPressed(16512)) {
                                playSound(3, 1);
                                changeState(6);
                                GameCanvas.returnState = 7;
                                this.cursorOffsetY = 0;
                            }
                            break;
                        }
                        case 2: {
                            if (isKeyPressed(16512)) {
                                playSound(3, 1);
                                changeState(22);
                                GameCanvas.returnState = 7;
                            }
                            break;
                        }
                        case 3: {
                            if (isKeyPressed(16512)) {
                                playSound(3, 1);
                                changeState(18);
                                GameCanvas.returnState = 7;
                            }
                            break;
                        }
                        case 5: {
                            if (isKeyPressed(16512)) {
                                playSound(3, 1);
                                if (GameCanvas.levelIndex == 0) {
                                    loadCgImages();
                                    changeState(32);
                                    GameCanvas.returnState = 7;
                                    break;
                                }
                                loadLoaderImages();
                                changeState(9);
                                GameCanvas.returnState = 7;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                // With more levels unlocked all six entries cycle, entry 4 opens level select, and
                // entry 5 always plays the intro. With more than 6 unlocked levels no input is
                // read.
                if (GameCanvas.maxLevelReached > 1 && GameCanvas.maxLevelReached <= 6) {
                    if (isKeyPressed(8)) {
                        playSound(3, 1);
                        if (this.menuSelect == 0) {
                            this.menuSelect = 5;
                        } else {
                            --this.menuSelect;
                        }
                    } else if (isKeyPressed(4)) {
                        playSound(3, 1);
                        if (this.menuSelect == 5) {
                            this.menuSelect = 0;
                        } else {
                            ++this.menuSelect;
                        }
                    }
                    g.setClip(66, 266, 104, 24);
                    g.drawImage(this.menuCursor, 66, 146 + 24 * this.menuSelect, 0);
                    switch (this.menuSelect) {
                        case 0: {
                            if (isKeyPressed(16512)) {
                                playSound(3, 1);
                                GameCanvas.returnState = 7;
                                this.cursorOffsetY = 0;
                                requestExit();
                            }
                            break;
                        }
                        case 1: {
                            if (isKeyPressed(16512)) {
                                playSound(3, 1);
                                changeState(6);
                                GameCanvas.returnState = 7;
                                this.cursorOffsetY = 0;
                                return;
                            }
                            break;
                        }
                        case 2: {
                            if (isKeyPressed(16512)) {
                                playSound(3, 1);
                                changeState(22);
                                GameCanvas.returnState = 7;
                                this.cursorOffsetY = 0;
                                return;
                            }
                            break;
                        }
                        case 3: {
                            if (isKeyPressed(16512)) {
                                playSound(3, 1);
                                changeState(18);
                                GameCanvas.returnState = 7;
                                this.cursorOffsetY = 0;
                                return;
                            }
                            break;
                        }
                        case 4: {
                            if (isKeyPressed(16512)) {
                                playSound(3, 1);
                                changeState(8);
                                GameCanvas.returnState = 7;
                                this.cursorOffsetY = 0;
                                return;
                            }
                            break;
                        }
                        case 5: {
                            if (isKeyPressed(16512)) {
                                playSound(3, 1);
                                loadCgImages();
                                changeState(32);
                                GameCanvas.returnState = 7;
                                this.cursorOffsetY = 0;
                                return;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Pause menu with five entries 36 pixels apart: resume with the level music, restart, sound
     * settings, main menu after unloading the level, and exit. Up and down wrap the cursor offset
     * between 0 and 144.
     */
    private void drawInGameMenu(final Graphics g) {
        if (null == this.smallStartImage) {
            try {
                this.smallStartImage = Image.createImage("/smallstart.png");
            }
            catch (Exception ex) {
                System.out.println(" samll start foto wrong");
            }
        }
        switch (GameCanvas.inGameMenuScreen) {
            case 0: {
                // The fixed pause-menu layout is set again on every frame.
                if (GameCanvas.returnGameY != 50) {
                    GameCanvas.returnGameY = 50;
                }
                if (GameCanvas.restartY != 86) {
                    GameCanvas.restartY = 86;
                }
                if (GameCanvas.settingsY != 120) {
                    GameCanvas.settingsY = 120;
                }
                if (GameCanvas.returnMenuY != 158) {
                    GameCanvas.returnMenuY = 158;
                }
                if (GameCanvas.quitY != 194) {
                    GameCanvas.quitY = 194;
                }
                if (this.cursorXLeft != 50) {
                    this.cursorXLeft = 50;
                }
                if (this.cursorBaseY != 47) {
                    this.cursorBaseY = 47;
                }
                if (this.cursorXRight != 169) {
                    this.cursorXRight = 169;
                }
                g.setColor(16711680);
                g.drawString("返回游戏", 120, GameCanvas.returnGameY, 17);
                g.drawString("重玩本关", 120, GameCanvas.restartY, 17);
                g.drawString("游戏设置", 120, GameCanvas.settingsY, 17);
                g.drawString("返回菜单", 120, GameCanvas.returnMenuY, 17);
                g.drawString("退出游戏", 120, GameCanvas.quitY, 17);
                g.setClip(this.cursorXLeft, this.cursorBaseY + this.cursorOffsetY, this.cursorWidth, this.cursorHeight);
                g.drawImage(this.smallStartImage, this.cursorXLeft, this.cursorBaseY + this.cursorOffsetY, 0);
                g.setClip(this.cursorXRight, this.cursorBaseY + this.cursorOffsetY, this.cursorWidth, this.cursorHeight);
                g.drawImage(this.smallStartImage, this.cursorXRight, this.cursorBaseY + this.cursorOffsetY, 0);
                if (isKeyPressed(2)) {
                    playSound(3, 1);
                    this.cursorOffsetY += 36;
                    if (this.cursorOffsetY > 144) {
                        this.cursorOffsetY = 0;
                    }
                } else if (isKeyPressed(1)) {
                    playSound(3, 1);
                    this.cursorOffsetY -= 36;
                    if (this.cursorOffsetY < 0) {
                        this.cursorOffsetY = 144;
                    }
                }
                switch (this.cursorOffsetY) {
                    case 0: {
                        if (isKeyPressed(16512)) {
                            switch (GameCanvas.levelIndex) {
                                case 0:
                                    playSound(4, -1);
                                    break;
                                case 1:
                                    playSound(5, -1);
                                    break;
                                case 2:
                                    playSound(6, -1);
                                    break;
                                case 3:
                                    playSound(7, -1);
                                    break;
                                default:
                                    break;
                            }
                            changeState(10);
                            GameCanvas.returnState = 11;
                            this.cursorOffsetY = 0;
                        }
                        break;
                    }
                    case 36: {
                        if (isKeyPressed(16512)) {
                            changeState(12);
                            GameCanvas.returnState = 11;
                            this.cursorOffsetY = 0;
                        }
                        break;
                    }
                    case 72: {
                        if (isKeyPressed(16512)) {
                            GameCanvas.inGameMenuScreen = 1;
                            GameCanvas.returnState = 11;
                            this.cursorOffsetY = 0;
                        }
                        break;
                    }
                    case 108: {
                        if (isKeyPressed(16512)) {
                            playSound(3, 1);
                            if (loadMenuImages()) {
                                if (GameCanvas.levelIndex != 0) {
                                    GameCanvas.levelIndex = 0;
                                }
                                resetLevel();
                                refreshAllFrames(200);
                                changeState(7);
                                GameCanvas.returnState = 11;
                                this.cursorOffsetY = 0;
                            }
                        }
                        break;
                    }
                    case 144: {
                        if (isKeyPressed(16512)) {
                            playSound(3, 1);
                            GameCanvas.returnState = 11;
                            this.cursorOffsetY = 0;
                            requestExit();
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 1: {
                this.drawSoundOptions(g, 1);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Intro picture show, advancing one tick per frame and looping at 215. A sliding picture
     * enters from the right, holds centred and leaves to the left; then the full picture fades in
     * from alpha 0 to 10, holds, and fades out while the next sliding picture enters. The # key
     * (2048) leaves the show.
     */
    final void drawIntro(final Graphics g) {
        ++this.introTick;
        fillBand(g, 0, 0, 320);
        // Example: ticks 1 to 9 move x from 230 to 150 with alpha 1 to 9. Ticks 10 to 15 hold at
        // 120 with alpha 10, and ticks 16 to 22 move 20 pixels per tick to -20 while fading to 3.
        if (this.introTick < 25) {
            if (this.introTick < 10) {
                this.introX -= 10;
                ++this.slideAlpha;
            } else if (this.introTick < 16) {
                this.introX = 120;
                this.slideAlpha = 10;
            } else if (this.introTick < 23) {
                this.introX -= 20;
                --this.slideAlpha;
            } else {
                this.introX = 240;
                this.slideAlpha = 0;
            }
            // Alpha of the picture sliding in (`slideAlpha`) and of the one in the centre
            // (`pictureAlpha`), from 0 to 10 for `applyAlpha`.
            g.drawImage(applyAlpha(GameCanvas.cg11Image, this.slideAlpha), this.introX, 160, 3);
        } else if (this.introTick < 80) {
            g.drawImage(applyAlpha(GameCanvas.cg1Image, this.pictureAlpha), 120, 160, 3);
            if (this.introTick < 40) {
                ++this.pictureAlpha;
                if (this.pictureAlpha > 10) {
                    this.pictureAlpha = 10;
                }
            }
            if (this.introTick > 69) {
                --this.pictureAlpha;
                ++this.slideAlpha;
                this.introX -= 10;
                g.drawImage(applyAlpha(GameCanvas.cg21Image, this.slideAlpha), this.introX, 160, 3);
            }
        } else if (this.introTick < 100) {
            if (this.introTick < 99) {
                if (this.introTick < 86) {
                    this.introX = 120;
                    this.slideAlpha = 10;
                } else if (this.introTick < 95) {
                    this.introX -= 20;
                    --this.slideAlpha;
                } else if (this.introTick < 100) {
                    this.introX = 240;
                    this.slideAlpha = 0;
                }
                g.drawImage(applyAlpha(GameCanvas.cg21Image, this.slideAlpha), this.introX, 160, 3);
            }
        } else if (this.introTick < 150) {
            g.drawImage(applyAlpha(GameCanvas.cg2Image, this.pictureAlpha), 120, 160, 3);
            if (this.introTick < 115) {
                ++this.pictureAlpha;
                if (this.pictureAlpha > 10) {
                    this.pictureAlpha = 10;
                }
            }
            if (this.introTick >= 140) {
                --this.pictureAlpha;
                ++this.slideAlpha;
                this.introX -= 10;
                g.drawImage(applyAlpha(GameCanvas.cg31Image, this.slideAlpha), this.introX, 160, 3);
            }
        } else if (this.introTick < 175) {
            if (this.introTick < 175) {
                if (this.introTick < 155) {
                    this.introX = 120;
                    this.slideAlpha = 10;
                } else if (this.introTick < 165) {
                    this.introX -= 20;
                    --this.slideAlpha;
                } else if (this.introTick < 175) {
                    this.introX = 240;
                    this.slideAlpha = 0;
                }
                g.drawImage(applyAlpha(GameCanvas.cg31Image, this.slideAlpha), this.introX, 160, 3);
            }
        } else if (this.introTick < 215) {
            g.drawImage(applyAlpha(GameCanvas.cg3Image, this.pictureAlpha), 120, 160, 3);
            if (this.introTick < 205) {
                ++this.pictureAlpha;
                if (this.pictureAlpha > 10) {
                    this.pictureAlpha = 10;
                }
            } else if (this.introTick < 215) {
                --this.pictureAlpha;
            }
        } else if (this.introTick == 215) {
            this.pictureAlpha = 0;
            this.introTick = 0;
            this.slideAlpha = 0;
            this.introX = 240;
        }
        // With canSkipIntro set and no saved game, the screen jumps straight to 50 without
        // changeState, so frameCounter is not reset; otherwise the level starts loading.
        if (isKeyPressed(2048)) {
            if (GameCanvas.canSkipIntro && !GameCanvas.hasSavedGame) {
                GameCanvas.screenState = 50;
            } else {
                loadLoaderImages();
                changeState(9);
                GameCanvas.returnState = 7;
                this.cursorOffsetY = 0;
            }
        }
        g.setColor(16777215);
        g.drawString("按“#”键跳过", 120, 295, 17);
    }

    /**
     * Runs one level-loading step per frame and draws the bar. Once the step counter passes 100,
     * the level is restored from its start, started, and given its music, and play begins.
     */
    final void drawLoading(final Graphics g) {
        if (null != this.splashImage) {
            this.splashImage = null;
        }
        // advanceLoaderBlock returns 100 on its last step, and this method raises it to 101 after
        // drawing the full bar, so play starts on the next frame.
        if (advanceLoaderBlock(GameCanvas.levelIndex) > 100) {
            GameCanvas.loadProgress = 0;
            restoreLevel(1);
            startLevel();
            initBanner();
            resetKeyState();
            // With saving on and no save, sound 1 plays once instead of the level's looping music.
            if (GameCanvas.saveEnabled) {
                if (!GameCanvas.hasSavedGame) {
                    playSound(1, 1);
                } else {
                    switch (GameCanvas.levelIndex) {
                        case 0:
                            playSound(4, -1);
                            break;
                        case 1:
                            playSound(5, -1);
                            break;
                        case 2:
                            playSound(6, -1);
                            break;
                        case 3:
                            playSound(7, -1);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                switch (GameCanvas.levelIndex) {
                    case 0:
                        playSound(4, -1);
                        break;
                    case 1:
                        playSound(5, -1);
                        break;
                    case 2:
                        playSound(6, -1);
                        break;
                    case 3:
                        playSound(7, -1);
                        break;
                    default:
                        break;
                }
            }
            changeState(10);
            return;
        }
        if (null == this.random) {
            new Random();
        }
        int barColor = 0;
        // The bar colour is picked at random each frame from four colours, with chances of 3, 2, 3
        // and 2 in 10.
        final int pick = (GameCanvas.gameRandom.nextInt() >>> 1) % 10;
        if (pick == 0 || pick == 4 || pick == 9) {
            barColor = 16425919;
        } else if (pick == 1 || pick == 7) {
            barColor = 9216767;
        } else if (pick == 3 || pick == 5 || pick == 8) {
            barColor = 14352144;
        } else {
            barColor = 5177283;
        }
        fillBand(g, 0, 0, 320);
        g.setColor(16777215);
        g.drawString("加载进度...", 120, 135, 17);
        g.setColor(16777215);
        g.drawString("第 " + (GameCanvas.levelIndex + 1) + " 关", 120, 185, 17);
        g.setColor(barColor);
        g.drawLine(0, 288, 240, 288);
        g.setColor(barColor);
        // The two loader pictures alternate on odd and even progress values and are placed at x =
        // 240 * progress / 100.
        switch (GameCanvas.loadProgress % 2) {
            case 0:
                g.drawImage(GameCanvas.loaderImage1, 240 * GameCanvas.loadProgress / 100, 268, 0);
                break;
            case 1:
                g.drawImage(GameCanvas.loaderImage2, 240 * GameCanvas.loadProgress / 100, 268, 0);
                break;
            default:
                break;
        }
        if (GameCanvas.loadProgress == 100) {
            ++GameCanvas.loadProgress;
            this.random = null;
        }
    }

    /**
     * Loads both loader pictures once; a failure is printed and leaves them null.
     */
    final static void loadLoaderImages() {
        if (null == GameCanvas.loaderImage1) {
            try {
                GameCanvas.loaderImage1 = Image.createImage("/loader1.png");
                GameCanvas.loaderImage2 = Image.createImage("/loader2.png");
            }
            catch (Exception ex) {
                System.out.println("加载CG图片异常");
            }
        }
    }

    final boolean loadSmallStart() {
        if (null == this.smallStartImage) {
            this.smallStartImage = this.loadPngImage("smallstart");
        }
        return true;
    }

    final boolean loadStartImages() {
        if (null == this.smallStartImage) {
            this.smallStartImage = this.loadPngImage("smallstart");
        }
        if (null == this.levelImage) {
            this.levelImage = this.loadPngImage("level");
        }
        if (null == this.numberImage) {
            this.numberImage = this.loadPngImage("zahlen");
        }
        return true;
    }

    /**
     * A slot the pack left empty, or a player that cannot take the loop count now, is skipped
     * like a failed start.
     */
    final static void playSound(final int index, final int loops) {
        if (!GameCanvas.soundEnabled) {
            return;
        }
        try {
            // A loop count of -1 repeats until the player is stopped; 1 plays once.
            GameCanvas.soundPlayers[index].setLoopCount(loops);
            GameCanvas.soundPlayers[index].start();
        }
        catch (Exception ex) {}
    }

    /**
     * Stops a running player; empty slots and failures are ignored.
     */
    final static void stopSound(final int n) {
        try {
            if (GameCanvas.soundPlayers[n] == null) {
                return;
            }
            // Stopping a player that is not running is skipped.
            if (GameCanvas.soundPlayers[n].getState() == Player.STARTED) {
                GameCanvas.soundPlayers[n].stop();
            }
        }
        catch (Exception ex) {
            System.out.println("stop sound alex error");
        }
    }

    /**
     * Same as stopSound, except that only a MediaException from stop is caught.
     */
    final static void stopMusic(final int n) {
        if (GameCanvas.soundPlayers[n] == null) {
            return;
        }
        if (GameCanvas.soundPlayers[n].getState() == Player.STARTED) {
            try {
                GameCanvas.soundPlayers[n].stop();
            }
            catch (MediaException ex) {
                System.out.println(new StringBuffer().append("stop music -id -:").append(n).toString());
            }
        }
    }

    /**
     * Stops the music of the current level, sounds 4 to 7 for levels 0 to 3; always returns true.
     */
    final static boolean stopCurrentMusic() {
        switch (GameCanvas.levelIndex) {
            case 0: {
                stopMusic(4);
                break;
            }
            case 1: {
                stopMusic(5);
                break;
            }
            case 2: {
                stopMusic(6);
                break;
            }
            case 3: {
                stopMusic(7);
                break;
            }
            default:
                break;
        }
        return true;
    }

    // Returns a copy of the image with alpha scaled to level/10
    public static final Image applyAlpha(final Image image, final int level) {
        if (image == null) {
            return null;
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        // Each call builds a new image from a width x height int buffer.
        final int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        // The alpha byte is ANDed, not multiplied: an opaque pixel gets exactly level * 255 / 10,
        // and a partly transparent one keeps only the bits the two values share. Example: level 5
        // gives 0x7F, so 0xFF becomes 0x7F and 0x80 becomes 0. Level 10 keeps the image, and level
        // 0 clears it.
        final int alphaMask = (level * 255 / 10 << 24 | 0xFFFFFF);
        for (int i = 0; i < rgb.length; ++i) {
            rgb[i] &= alphaMask;
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    static {
        // Glyph bases are positions in the bitmap font's charset, the same string that drawGlyphs
        // searches.
        digitBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-àáâãäèéêìíîòóôõöùúûüÄÖÜß¡¿çÎÈÀÉÓÃñÇï{}[]^#~$".indexOf('0');
        upperBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-àáâãäèéêìíîòóôõöùúûüÄÖÜß¡¿çÎÈÀÉÓÃñÇï{}[]^#~$".indexOf('A');
        lowerBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-àáâãäèéêìíîòóôõöùúûüÄÖÜß¡¿çÎÈÀÉÓÃñÇï{}[]^#~$".indexOf('a');
        charsetSize = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-àáâãäèéêìíîòóôõöùúûüÄÖÜß¡¿çÎÈÀÉÓÃñÇï{}[]^#~$".length();
        GameCanvas.textCodes = new short[50];
        GameCanvas.atanTable = new short[33];
        GameCanvas.cosTable = new short[65];
        GameCanvas.sinTable = new short[65];
        GameCanvas.keyQueue = new int[6];
        GameCanvas.viewRect = new short[4];
        GameCanvas.objectPool = new GameObject[MAX_OBJECTS];
        GameCanvas.poolNext = new int[MAX_OBJECTS];
        GameCanvas.poolPrev = new int[MAX_OBJECTS];
        GameCanvas.sortNext = new int[MAX_OBJECTS];
        // Slot 0 of the pool is the Hero, which startLevel's first spawn takes.
        GameCanvas.objectPool[0] = GameCanvas.player = new Hero();
        for (int i = 1; i < MAX_OBJECTS; ++i) {
            GameCanvas.objectPool[i] = new GameObject();
            GameCanvas.objectPool[i].slot = i;
        }
        GameCanvas.mapReady = true;
        // The map buffer exists before any screen runs, because state 0 draws the logos into it.
        initMapBuffer();
        // Snapshot buffers for object data, 4000 shorts each.
        GameCanvas.checkpointData = new short[4000];
        GameCanvas.initialData = new short[4000];
        GameCanvas.savedPlayerState = new short[32];
        GameCanvas.shaking = false;
        GameCanvas.shakeTicks = 0;
        GameCanvas.shakeAmount = 4;
        GameCanvas.focusX = 120;
        GameCanvas.focusY = 160;
        GameCanvas.particleLife = new int[30];
        GameCanvas.particleVelX = new int[30];
        GameCanvas.particleVelY = new int[30];
        GameCanvas.particlesInit = 0;
        // Font objects are requested and discarded.
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        GameCanvas.mainMenuScreen = 0;
        GameCanvas.inGameMenuScreen = 0;
        // x of the right soft-key label and y of both soft-key labels.
        GameCanvas.softRightX = 194;
        GameCanvas.softY = 295;
        GameCanvas.skipHintFlag = 0;
    }
}
