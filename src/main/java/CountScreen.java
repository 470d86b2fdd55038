import javax.microedition.lcdui.Graphics;

/**
 * Counting. Small squares stand at random places in the game area, and the player types how many
 * there are. The rounds bring more of them.
 */
public final class CountScreen extends GamePanel {

    public static final int[] gameImageIds = new int[]{-1};
    /**
     * Columns of the grid of cells the squares are placed in. A cell holds at most one square, so
     * squares never overlap.
     */
    public static final int COLUMNS = 8;
    public static final int MAX_COUNT = 25;
    // Per square: x, y of its top-left corner in pixels
    public int[][] squares;
    public int side;

    public CountScreen(DCHead dc) {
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
        // A margin of 4 pixels keeps squares off the screen's edges.
        int cell = (areaWidth - 8) / COLUMNS;
        // Two text lines at the bottom stay free for the typed count and the right one.
        int rows = (areaHeight - 2 * lineHeight()) / cell;
        side = cell * 2 / 3;
        // Round 0 has 3..6 squares, round 12 has 11..14.
        int count = Math.min(Math.min(MAX_COUNT, COLUMNS * rows), 3 + round * 2 / 3 + GameUtil.nextInt(4));
        int left = originX + (areaWidth - COLUMNS * cell) / 2;
        int top = originY + (areaHeight - 2 * lineHeight() - rows * cell) / 2;
        int[] cells = new int[COLUMNS * rows];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = i;
        }
        squares = new int[count][2];
        for (int i = 0; i < count; i++) {
            // Partial shuffle: the first count cells are distinct random ones.
            int j = i + GameUtil.nextInt(cells.length - i);
            int c = cells[j];
            cells[j] = cells[i];
            cells[i] = c;
            // The offset leaves at least one pixel of the cell free, so neighbours never touch.
            squares[i][0] = left + c % COLUMNS * cell + GameUtil.nextInt(cell - side);
            squares[i][1] = top + c / COLUMNS * cell + GameUtil.nextInt(cell - side);
        }
        expected = "" + count;
        // A quarter second per square: 5 squares give a par of 9, 20 give 24.
        par = 4 + count;
    }

    public final void paintRound(Graphics g) {
        g.setColor(0x000000);
        for (int i = 0; i < squares.length; i++) {
            g.fillRect(squares[i][0], squares[i][1], side, side);
        }
        paintAnswerLine(g, typed(), 0x000000, 0);
    }

    // The count, under the typed one
    public final void paintJudged(Graphics g) {
        paintAnswerLine(g, expected, 0x666666, 1);
    }

    private int lineHeight() {
        return GameUtil.font.getHeight() + 2;
    }
}
