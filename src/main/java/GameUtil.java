import java.util.Random;

import javax.microedition.lcdui.Font;

/**
 * Shared helpers of the game screens: the random source and the two fonts they draw with.
 */
public final class GameUtil {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Random random = new Random();

    /**
     * Returns 0..n-1, and 0 for n of 0 or below, which some callers pass.
     */
    public static int nextInt(int n) {
        if (n <= 0) {
            return 0;
        }
        return random.nextInt(n);
    }
}
