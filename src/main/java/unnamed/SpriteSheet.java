package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image cut into frames: object frames (`mode` 0), map tiles (1) or font glyphs (2). A sheet
 * also plays one sequence of its paired `Animation`: the frame shown follows the time since
 * `playAnim` and parameter 0, the time one frame is shown (0 holds every sheet on its frame).
 */
final class SpriteSheet {
    /** Level data kept between frames; `resetLevel` clears it. */
    static Object cache;
    /** Parameter 0: ms a frame is shown. Parameters 1 and 2 are kept for the loaders. */
    static int[] params = new int[3];
    /** Width and height of each frame, two entries a frame. */
    short[] charWidths;
    /** Left and top of each frame in the image, two entries a frame. */
    private short[] frameOrigins;
    private Image image;
    int mode;
    private int sequence;
    private int loops;
    private int animMode;
    private int shown;
    private long startTime;

    /**
     * Reads from `GameCanvas.resourceStream`: a short frame count; per frame short x, y, w, h; an
     * int PNG length; the PNG bytes.
     */
    final void load() throws Exception {
        final int count = GameCanvas.readShort();
        // Two entries a frame: frame f uses indexes f * 2 and f * 2 + 1.
        charWidths = new short[count * 2];
        frameOrigins = new short[count * 2];
        for (int i = 0; i < count; ++i) {
            frameOrigins[i * 2] = GameCanvas.readShort();
            frameOrigins[i * 2 + 1] = GameCanvas.readShort();
            charWidths[i * 2] = GameCanvas.readShort();
            charWidths[i * 2 + 1] = GameCanvas.readShort();
        }
        final byte[] png = new byte[GameCanvas.readInt()];
        GameCanvas.readBytesInto(png);
        image = Image.createImage(png, 0, png.length);
    }

    static final void setParam(final int index, final int value) {
        params[index] = value;
    }

    /**
     * Starts sequence `seq` from its first frame, `count` times (-1: for ever).
     */
    final void playAnim(final int seq, final int count) {
        sequence = seq;
        loops = count;
        shown = 0;
        // Restarting `startTime` makes `currentFrame` count from the sequence's first frame.
        startTime = System.currentTimeMillis();
    }

    /**
     * Mode 1 holds the sheet on the frame it shows (transitions); other modes let it run.
     */
    final void setAnimMode(final int m) {
        animMode = m;
    }

    /**
     * The sheet frame that `anim` shows now on the playing sequence. Past its last loop a
     * sequence stays on its last frame.
     */
    final int currentFrame(final Animation anim) {
        // A sequence number past the table falls back to sequence 0.
        final byte[] seq = anim.frames[sequence < anim.frames.length ? sequence : 0];
        if (params[0] > 0 && animMode != 1) {
            // For example, 100 ms frames and 350 ms elapsed give step 3. With 4 frames and 1 loop,
            // step 4 and later hold frame 3; with -1 loops, step 4 wraps to frame 0.
            final int step = (int) ((System.currentTimeMillis() - startTime) / params[0]);
            shown = (loops < 0 || step < seq.length * loops) ? step % seq.length : seq.length - 1;
        }
        // Guards a `shown` left from a longer sequence while the sheet is held or `params[0]` is
        // 0.
        return seq[shown < seq.length ? shown : 0];
    }

    /**
     * Draws frame `frame` at (x, y) with `Graphics.drawRegion`; transform 2 mirrors it.
     */
    final void drawGlyph(final Graphics g, final int frame, final int x, final int y, final int transform, final int anchor) {
        g.drawRegion(image, frameOrigins[frame * 2], frameOrigins[frame * 2 + 1], charWidths[frame * 2], charWidths[frame * 2 + 1], transform, x, y, anchor);
    }
}
