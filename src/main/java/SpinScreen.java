import javax.microedition.lcdui.Graphics;

/**
 * Turning arrow. In the round's preview an arrow turns through some quarter turns, each one either
 * way, and then hides. The player types the direction it ended on with 2, 4, 6 or 8.
 */
public final class SpinScreen extends GamePanel {

    public static final int[] gameImageIds = new int[]{-1};
    /**
     * ms of one quarter turn, and of the rest before the first one.
     */
    public static final int TURN_TIME = 400;
    /**
     * ms the arrow rests on its last direction before it hides.
     */
    public static final int PAUSE_TIME = 300;
    /**
     * The keys of up, right, down and left: index i is i quarter turns clockwise from up.
     */
    public static final String KEYS = "2684";
    public int start;
    // +1 clockwise or -1 counterclockwise, per quarter turn
    public int[] turns;
    public int end;

    public SpinScreen(DCHead dc) {
        super(dc);
    }

    public final void setup() {
        DCHead.imageCount = gameImageIds.length;
        imageIds = gameImageIds;
        clearOnStart = true;
        countdown = true;
        showBar = true;
        duration = 800;
    }

    public final void nextRound() {
        start = GameUtil.nextInt(4);
        turns = new int[Math.min(8, 2 + round / 2)];
        end = start;
        for (int i = 0; i < turns.length; i++) {
            turns[i] = GameUtil.nextInt(2) * 2 - 1;
            end += turns[i];
        }
        // Three turns counterclockwise from up end at 1, which is right.
        end = (end % 4 + 4) % 4;
        expected = "" + KEYS.charAt(end);
        // The answer is one key: two turns give a par of 4 (1 s), eight give 7.
        par = 3 + turns.length / 2;
        // Two turns take 400 + 800 + 300 = 1500 ms, eight take 3900 ms.
        timeLimit = TURN_TIME * (turns.length + 1) + PAUSE_TIME;
    }

    public final boolean acceptKey(String key) {
        return KEYS.indexOf(key) >= 0;
    }

    /**
     * The arrow at previewTime, in quarter turns from up. After the rest each turn runs for
     * TURN_TIME, and past the last one the arrow stays on end.
     */
    public final void paintPreview(Graphics g) {
        double quarters = start;
        int time = previewTime - TURN_TIME;
        for (int i = 0; i < turns.length && time > 0; i++) {
            quarters += turns[i] * (double) Math.min(time, TURN_TIME) / TURN_TIME;
            time -= TURN_TIME;
        }
        drawArrow(g, quarters, 0x000000);
    }

    public final void paintRound(Graphics g) {
        // The typed direction, which the right one covers when they agree
        if (input.length() > 0) {
            drawArrow(g, KEYS.indexOf(input), 0x666666);
        }
        paintAnswerLine(g, typed(), 0x000000, 1);
    }

    // The arrow where it ended
    public final void paintJudged(Graphics g) {
        drawArrow(g, end, 0x000000);
    }

    /**
     * Draws the arrow through the center of the game area, above the text line at the bottom,
     * pointing quarters quarter turns clockwise from up.
     */
    private void drawArrow(Graphics g, double quarters, int color) {
        int lineHeight = GameUtil.font.getHeight() + 2;
        int cx = originX + areaWidth / 2;
        int cy = originY + (areaHeight - lineHeight) / 2;
        int r = Math.min(areaWidth, areaHeight - lineHeight) / 3;
        double angle = quarters * Math.PI / 2;
        // Unit vector along the arrow (screen y grows downward) and its normal
        double ux = Math.sin(angle);
        double uy = -Math.cos(angle);
        double nx = -uy;
        double ny = ux;
        double shaft = r / 8;
        double head = r / 2;
        // The shaft ends where the head's base starts.
        double baseX = cx + ux * (r - head);
        double baseY = cy + uy * (r - head);
        double tailX = cx - ux * r;
        double tailY = cy - uy * r;
        g.setColor(color);
        fillTriangle(g, tailX + nx * shaft, tailY + ny * shaft, tailX - nx * shaft, tailY - ny * shaft,
                baseX + nx * shaft, baseY + ny * shaft);
        fillTriangle(g, tailX - nx * shaft, tailY - ny * shaft, baseX - nx * shaft, baseY - ny * shaft,
                baseX + nx * shaft, baseY + ny * shaft);
        fillTriangle(g, cx + ux * r, cy + uy * r, baseX + nx * head / 2, baseY + ny * head / 2,
                baseX - nx * head / 2, baseY - ny * head / 2);
    }

    // Rounds to the nearest pixel, so the two halves of the shaft meet without a step.
    private static void fillTriangle(Graphics g, double x1, double y1, double x2, double y2, double x3, double y3) {
        g.fillTriangle((int) Math.floor(x1 + 0.5), (int) Math.floor(y1 + 0.5), (int) Math.floor(x2 + 0.5),
                (int) Math.floor(y2 + 0.5), (int) Math.floor(x3 + 0.5), (int) Math.floor(y3 + 0.5));
    }
}
