import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Digit memory. A row of digits is shown in the round's preview and typed back from memory in the
 * answer phase. Every second round adds a digit, up to nine.
 */
public final class DigitScreen extends GamePanel {

    public static final int[] gameImageIds = new int[]{-1};
    /**
     * ms of preview per digit, on top of the game's Tables.timeLimits value.
     */
    public static final int DIGIT_TIME = 250;

    public DigitScreen(DCHead dc) {
        super(dc);
    }

    public final void setup() {
        DCHead.imageCount = gameImageIds.length;
        imageIds = gameImageIds;
        clearOnStart = true;
        countdown = true;
        showBar = true;
        duration = 1000;
    }

    public final void nextRound() {
        int count = Math.min(9, 3 + round / 2);
        expected = "";
        for (int i = 0; i < count; i++) {
            expected += GameUtil.nextInt(10);
        }
        // Three digits give a par of 8 (2 s), nine give 20 (5 s).
        par = 2 + 2 * count;
        // With the table's 2000 ms, three digits are shown for 2750 ms and nine for 4250 ms.
        timeLimit = Tables.timeLimits[DCHead.screenOrder[DCHead.selectedSlot]] + DIGIT_TIME * count;
    }

    public final void paintPreview(Graphics g) {
        drawDigits(g, expected, 0x000000, 0);
    }

    public final void paintRound(Graphics g) {
        // The blinking cursor stands in the next digit's cell.
        drawDigits(g, typed(), 0x000000, 0);
    }

    // The row that was shown, one line below the typed one
    public final void paintJudged(Graphics g) {
        drawDigits(g, expected, 0x666666, 1);
    }

    /**
     * Draws one character per cell of a row as wide as the shown row, centered in the game area.
     * Fixed cells keep typed digits under the shown ones with a proportional font.
     */
    private void drawDigits(Graphics g, String text, int color, int line) {
        Font f = GameUtil.font;
        int cellWidth = f.charWidth('0') * 3 / 2;
        int lineHeight = f.getHeight() + 2;
        int x = originX + (areaWidth - expected.length() * cellWidth) / 2;
        // Line 0 sits where paintBase would center one line.
        int y = originY + areaHeight / 2 - lineHeight / 2 + line * lineHeight;
        g.setFont(f);
        g.setColor(color);
        for (int i = 0; i < text.length(); i++) {
            g.drawChar(text.charAt(i), x + i * cellWidth + cellWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
