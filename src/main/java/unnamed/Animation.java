package unnamed;

/**
 * The frame sequences of one frame slot. `frames[seq]` holds the sheet frame indexes of sequence
 * `seq`; `frames` stays null when the entry has no sequence (a raw image).
 */
final class Animation {
    byte[][] frames;

    /**
     * Reads from `GameCanvas.resourceStream`: a sequence count byte, then per sequence a length
     * byte and that many frame bytes.
     */
    final void load() throws Exception {
        final int count = GameCanvas.readByte();
        // A count of zero or less leaves `frames` null, so the entry is drawn as a plain image
        // from `frameImages`.
        if (count <= 0) {
            return;
        }
        frames = new byte[count][];
        for (int i = 0; i < count; ++i) {
            frames[i] = new byte[GameCanvas.readByte()];
            GameCanvas.readBytesInto(frames[i]);
        }
    }
}
