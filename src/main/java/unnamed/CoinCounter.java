package unnamed;

/**
 * Coins picked up while the program runs, across levels and restarts of a level.
 */
final class CoinCounter {
    /**
     * One more per coin taken, alongside `GameCanvas.coins`; static, so shared by all levels.
     */
    static int count;
}
