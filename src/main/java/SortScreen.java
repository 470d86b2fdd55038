import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Ordering. Different numbers stand at places 1..n, and the player types the places from the
 * smallest number to the largest. Every second round adds a number, from three up to nine.
 */
public final class SortScreen extends GamePanel {

    public static final int[] gameImageIds = new int[]{-1};
    // The number at place i + 1
    public int[] values;

    public SortScreen(DCHead dc) {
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
        values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = 1 + GameUtil.nextInt(99);
            for (int j = 0; j < i; j++) {
                // A number that is there already is drawn again: i-- repeats this place.
                if (values[j] == values[i]) {
                    i--;
                    break;
                }
            }
        }
        // Each pass adds the place of the smallest number not yet taken. 42, 7, 19 give "231".
        expected = "";
        for (int k = 0; k < count; k++) {
            int best = -1;
            for (int i = 0; i < count; i++) {
                if (expected.indexOf("" + (i + 1)) < 0 && (best < 0 || values[i] < values[best])) {
                    best = i;
                }
            }
            expected += (best + 1);
        }
        // Finding each next number means scanning the rest: 3 numbers give a par of 8 (2 s), 9
        // give 38.
        par = 2 + count + count * count / 3;
    }

    public final boolean acceptKey(String key) {
        int place = keyDigit(key);
        return place >= 1 && place <= values.length;
    }

    /**
     * Places stand in rows of three, the last row centered, above two text lines at the bottom.
     * Places already typed turn grey.
     */
    public final void paintRound(Graphics g) {
        Font f = GameUtil.font;
        int lineHeight = f.getHeight() + 2;
        int cellWidth = areaWidth / 3;
        int cellHeight = Math.min(cellWidth, (areaHeight - 2 * lineHeight) / 3);
        int rows = (values.length + 2) / 3;
        int top = originY + (areaHeight - 2 * lineHeight - rows * cellHeight) / 2;
        for (int i = 0; i < values.length; i++) {
            int inRow = Math.min(3, values.length - i / 3 * 3);
            int x = originX + (areaWidth - inRow * cellWidth) / 2 + i % 3 * cellWidth;
            int y = top + i / 3 * cellHeight;
            g.setColor(input.indexOf("" + (i + 1)) < 0 ? 0x000000 : 0x666666);
            g.drawRect(x + 2, y + 2, cellWidth - 5, cellHeight - 5);
            g.setFont(f);
            g.drawString("" + values[i], x + cellWidth / 2, y + (cellHeight - f.getHeight()) / 2,
                    Graphics.TOP | Graphics.HCENTER);
            g.setColor(0x666666);
            g.setFont(GameUtil.smallFont);
            g.drawString("" + (i + 1), x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
        }
        paintAnswerLine(g, typed(), 0x000000, 0);
    }

    // The right order, under the typed one
    public final void paintJudged(Graphics g) {
        paintAnswerLine(g, expected, 0x666666, 1);
    }
}
