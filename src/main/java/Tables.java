/**
 * Per game type 0..11 (the values of DCHead.screenOrder).
 */
public final class Tables {
    /**
     * Points of a right answer given at par; GamePanel scales them by the time taken.
     */
    public static final int[] scores = {3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000};
    /**
     * ms of preview for a round, taken by setQuestion(question, -1) and by MazeScreen; 0 = none.
     */
    public static final int[] timeLimits = {0, 0, 0, 2000, 0, 3000, 0, 0, 2000, 3000, 3000, 2000};
}
