/*
 * Runs a shape-counting and number-memory game over moving items on a fixed-point field, with four
 * variants chosen by the static mode. setup sets the labels and timer flags for the mode.
 * nextRound builds the items, the expected answer string and the par: it uses rollChoice for
 * CIRCLES, TINGERS and BALLS and generate for MYSTERY. advance drives step in fixed 50 ms ticks,
 * and every random value comes from the shared static seed. acceptKey hides items by their number,
 * and the paint methods draw the visible items through drawItems and the scanline fillTriangle.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BounceField extends GamePanel {
    /**
     * Collision half-width of a body in field units. Each axis spans 262144 (2^18) units, because
     * drawItems scales positions with >> 18.
     */
    public static final int BODY_RADIUS = 40960;
    /**
     * Smallest speed magnitude after a bounce; step adds 0..1023, so new speeds run from 511 to
     * 1534.
     */
    public static final int INIT_SPEED = 511;
    public static final int CELL_SIZE = 1023;
    /**
     * Equals 262144 - 40960, so a body whose position sits at the limit still lies inside the
     * field.
     */
    public static final int FIELD_LIMIT = 221184;

    /**
     * Mode values, also reused by rollChoice as the first four question indices.
     */
    private static final int CIRCLES = 0;
    private static final int TINGERS = 1;
    private static final int BALLS = 2;
    private static final int MYSTERY = 3;

    // Per item: x, y, dx, dy, shape, color index, number, hidden flag
    public int[][] items;
    /**
     * Indexed by item[5]; with four entries, item colors run from 0 to 3.
     */
    public int[] colors;
    /**
     * Match count left by the most recent countMatching call; nextRound reads it for par.
     */
    public int matchCount;
    /**
     * Total milliseconds passed to advance; also mixed into the seed when picking colors.
     */
    private int elapsed;
    /**
     * Question index used last round, so TINGERS and CIRCLES never repeat a question twice in a
     * row.
     */
    private int lastChoice;
    /**
     * Question index 0..6: 0 asks for color 0, 1 for color 2, 2 for color 1, 3 for color 3, 4 for
     * shape 1, 5 for shape 0 and 6 for shape 2.
     */
    public int choice;
    private int stepsDone;
    /**
     * In MYSTERY, how many leading items stay visible and supply the digits of the answer.
     */
    public int shownCount = 3;
    /**
     * Static, so every BounceField instance draws from one sequence; each use advances it as (seed
     * + 1) times a fixed multiplier.
     */
    private static int seed;

    /**
     * Question texts indexed by choice; for BALLS and MYSTERY they are not loaded.
     */
    public String[] labels;
    public boolean showLabels;
    public boolean started;
    public String answer;

    public static int mode;
    /**
     * Difficulty from 0 to 8; item counts grow with it.
     */
    public int level;

    public final void setup() {
        level = 0;
        // imageCount must match the length of imageIds.
        imageIds = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        DCHead.imageCount = imageIds.length;
        colors = new int[] {0xFF0000, 0x00FF00, 0x0000FF, 0x000000};
        showBar = true;
        clearOnStart = true;
        duration = 700;
        int firstLabel = 0;
        int labelCount = 0;
        // MYSTERY matches no case, so it keeps the flags set above and loads no labels.
        switch (mode) {
        case CIRCLES:
            firstLabel = 65551;
            labelCount = 7;
            countdown = true;
            break;
        case TINGERS:
            firstLabel = 65544;
            labelCount = 7;
            countdown = true;
            break;
        case BALLS:
            countdown = false;
            showBar = false;
            break;
        }
        if (labelCount > 0) {
            labels = new String[labelCount];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = Strings.text(firstLabel + i);
            }
        }
        // Fills items before the first round so the paint methods have data to draw.
        rollChoice(10);
    }

    public final boolean acceptKey(String label) {
        switch (mode) {
        case BALLS:
        case MYSTERY:
            // Hides every item carrying the pressed digit, including several that share a number.
            // The default label keeps the fall-through harmless.
            int target = keyDigit(label);
            for (int i = 0; i < items.length; i++) {
                if (items[i][6] == target) {
                    items[i][7] = 1;
                }
            }
        default:
        }
        return true;
    }

    /**
     * Runs as many 50 ms steps as elapsed time allows. For example, with elapsed at 120 and
     * stepsDone at 0, steps run at 0, 50 and 100, and stepsDone ends at 150.
     */
    public final void advance(int delta, int frameTime) {
        elapsed += frameTime;
        while (stepsDone < elapsed) {
            step();
            stepsDone += 50;
        }
    }

    /**
     * Builds itemCount random items on a grid, records the BALLS answer, scatters them, then sets
     * choice to the attribute shared by the most items.
     */
    private void rollChoice(int itemCount) {
        int colorTally0 = 0;
        int colorTally1 = 0;
        int colorTally2 = 0;
        int colorTally3 = 0;
        int squareTally = 0;
        int circleTally = 0;
        int triangleTally = 0;
        items = new int[itemCount][8];
        seed = (int) System.currentTimeMillis();
        for (int index = 0; index < items.length; index++) {
            int[] item = items[index];
            // Four columns 51200 units apart: index 5 gives column 1, row 1, so the item starts at
            // (52223, 52223).
            int col = index % 4;
            int row = index / 4;
            item[0] = CELL_SIZE + col * 51200;
            item[1] = CELL_SIZE + row * 51200;
            // Starting speeds are 0..1023 on each axis and never negative; step flips their sign
            // on the first bounce.
            item[2] = (seed = (seed + 1) * -1644122275) >>> 10 & 1023;
            item[3] = (seed = (seed + 1) * -1644122275) >>> 10 & 1023;
            // Shape 0..2, color 0..3 and number 0..9.
            item[4] = ((seed = (seed + 1) * -1644122275) >>> 15) % 3;
            item[5] = ((seed = (seed + 1) * -1644122275 + elapsed) >>> 24) % colors.length;
            item[6] = ((seed = (seed + 1) * -1644122275) >>> 20) % 10;
            seed = (seed + 1) * -1644122275;
            switch (item[5]) {
            case 0:
                colorTally0++;
                break;
            case 1:
                colorTally1++;
                break;
            case 2:
                colorTally2++;
                break;
            case 3:
                colorTally3++;
                break;
            }
            switch (item[4]) {
            case 0:
                circleTally++;
                break;
            case 1:
                squareTally++;
                break;
            case 2:
                triangleTally++;
                break;
            }
        }
        // The answer lists each digit present once, in ascending order; numbers {3, 7, 3, 1} give
        // "137".
        if (mode == BALLS) {
            answer = "";
            for (int digit = 0; digit < 10; digit++) {
                for (int i = 0; i < items.length; i++) {
                    if (items[i][6] == digit) {
                        answer += digit;
                        break;
                    }
                }
            }
        }
        scatter();
        // Strict comparisons keep the earlier candidate on a tie, so colors beat shapes at equal
        // counts.
        int bestTally = 0;
        int bestQuestion = 0;
        if (bestTally < colorTally0) {
            bestTally = colorTally0;
            bestQuestion = CIRCLES;
        }
        if (bestTally < colorTally2) {
            bestTally = colorTally2;
            bestQuestion = TINGERS;
        }
        if (bestTally < colorTally1) {
            bestTally = colorTally1;
            bestQuestion = BALLS;
        }
        if (bestTally < colorTally3) {
            bestTally = colorTally3;
            bestQuestion = MYSTERY;
        }
        if (bestTally < squareTally) {
            bestTally = squareTally;
            bestQuestion = 4;
        }
        if (bestTally < circleTally) {
            bestTally = circleTally;
            bestQuestion = 5;
        }
        if (bestTally < triangleTally) {
            bestQuestion = 6;
        }
        choice = bestQuestion;
    }

    /**
     * Swaps each item's position with a randomly chosen item's position, then runs 50 steps to
     * spread the items apart.
     */
    private void scatter() {
        for (int index = 0; index < items.length; index++) {
            int j = (seed >>> 10) % items.length;
            seed = (seed + 1) * -1644122275;
            int savedX = items[index][0];
            int savedY = items[index][1];
            items[index][0] = items[j][0];
            items[index][1] = items[j][1];
            items[j][0] = savedX;
            items[j][1] = savedY;
        }
        for (int i = 0; i < 50; i++) {
            step();
        }
    }

    // Moves every item one step, bouncing off walls and other items
    private void step() {
        // X and y are resolved separately, so an item blocked on one axis can still slide along
        // the other.
        for (int index = 0; index < items.length; index++) {
            int[] fs = items[index];
            int nextX = fs[0] + fs[2];
            int nextY = fs[1] + fs[3];
            // The x move is tested at the old y.
            if (collides(index, nextX, fs[1])) {
                // A bounce sets a new random magnitude instead of just negating, so items change
                // speed as they collide.
                int temp = INIT_SPEED + (seed >>> 10 & 1023);
                seed = (seed + 1) * -1644122275;
                // A positive speed turns negative and anything else turns positive, so a zero
                // speed starts moving to the right.
                if (fs[2] > 0) {
                    fs[2] = -temp;
                } else {
                    fs[2] = temp;
                }
            } else {
                fs[0] = nextX;
            }
            // The y move is tested at the already updated x.
            if (collides(index, fs[0], nextY)) {
                int temp = INIT_SPEED + (seed >>> 10 & 1023);
                seed = (seed + 1) * -1644122275;
                if (fs[3] > 0) {
                    fs[3] = -temp;
                } else {
                    fs[3] = temp;
                }
            } else {
                fs[1] = nextY;
            }
        }
    }

    /**
     * Returns true if (fx, fy) lies outside [0, FIELD_LIMIT] on either axis or falls within
     * BODY_RADIUS of another item's position on both axes; skip excludes the moving item itself.
     */
    private boolean collides(int skip, int fx, int fy) {
        if (fx > FIELD_LIMIT || fy > FIELD_LIMIT || fx < 0 || fy < 0) {
            return true;
        }
        for (int i = 0; i < items.length; i++) {
            // Strict bounds: centers exactly 40960 apart do not collide, and the 51200 grid
            // spacing starts items clear of each other.
            if (fx + BODY_RADIUS > items[i][0] && fx - BODY_RADIUS < items[i][0] && fy + BODY_RADIUS > items[i][1]
                    && fy - BODY_RADIUS < items[i][1] && i != skip) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts items back on the four-column grid, gives them fresh speeds and makes every item
     * visible again, ready for scatter.
     */
    private void layoutGrid() {
        for (int i = 0; i < items.length; i++) {
            int[] g = items[i];
            g[0] = CELL_SIZE + i % 4 * 51200;
            g[1] = CELL_SIZE + i / 4 * 51200;
            g[2] = (seed = (seed + 1) * -1644122275) >>> 10 & 1023;
            g[3] = (seed = (seed + 1) * -1644122275) >>> 10 & 1023;
            seed = (seed + 1) * -1644122275;
            g[7] = 0;
        }
    }

    /**
     * Builds MYSTERY items, then shuffles the numbers and records the answer; items sit in one
     * column and the speeds are zeroed.
     */
    private void generate(int itemCount) {
        seed = (seed + 1) * -1644122275;
        items = new int[itemCount][8];
        for (int index = 0; index < items.length; index++) {
            int[] fs = items[index];
            // Redraws an item until no other item has the same shape and color.
            do {
                fs[2] = (seed = (seed + 1) * -1644122275) >>> 10 & 1023;
                fs[3] = (seed = (seed + 1) * -1644122275) >>> 10 & 1023;
                fs[4] = ((seed = (seed + 1) * -1644122275) >>> 15) % 3;
                seed = (seed + 1) * -1644122275 + elapsed;
                if (index < shownCount) {
                    // Visible items get colors from a range that widens with level: at level 0, (r
                    // % 1 + 1) % 4 is always 1; at levels 2 and 3 it is 1 or 2.
                    fs[5] = ((seed >>> 24) % (level / 2 + 1) + 1) % colors.length;
                } else
                    fs[5] = (seed >>> 24) % colors.length;
                seed = (seed + 1) * -1644122275;
            } while (!isUnique(index));
            fs[0] = 110592;
            // Stacks items 65536 units apart, so index 3 sits at y 196608.
            fs[1] = index * 262144 / 4;
            fs[2] = 0;
            fs[3] = 0;
            // Numbers start as 1..itemCount; items from index shownCount onward are hidden.
            fs[6] = index + 1;
            if (index > shownCount - 1) {
                fs[7] = 1;
            }
        }
        started = false;
        answer = "";
        // Swaps each number with a randomly chosen item's number.
        for (int index = 0; index < items.length; index++) {
            int k = (seed >>> 10) % items.length;
            seed = (seed + 1) * -1644122275;
            int num = items[index][6];
            items[index][6] = items[k][6];
            items[k][6] = num;
        }
        // The answer is the visible items' numbers in index order; numbers 4, 1 and 3 give "413".
        for (int index = 0; index < shownCount; index++) {
            answer += items[index][6];
        }
    }

    private boolean isUnique(int index) {
        for (int j = 0; j < items.length; j++) {
            if (index != j && items[j][4] == items[index][4] && items[j][5] == items[index][5]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the items, the expected answer and the par for the next round, then raises level up
     * to 8.
     */
    public final void nextRound() {
        String question = "";
        int choiceVal = 0;
        String fillAnswer = null;
        switch (mode) {
        case TINGERS:
            // Rerolls until the question differs from last round's; 8 + level items.
            do {
                rollChoice(8 + level);
                choiceVal = choice;
            } while (lastChoice == choiceVal);
            lastChoice = choiceVal;
            question = labels[choiceVal];
            switch (choiceVal) {
            case 0:
                fillAnswer = countMatching(-1, 0, -1);
                break;
            case 1:
                fillAnswer = countMatching(-1, 2, -1);
                break;
            case 2:
                fillAnswer = countMatching(-1, 1, -1);
                break;
            case 3:
                fillAnswer = countMatching(-1, 3, -1);
                break;
            case 4:
                fillAnswer = countMatching(1, -1, -1);
                break;
            case 5:
                fillAnswer = countMatching(0, -1, -1);
                break;
            default:
                fillAnswer = countMatching(2, -1, -1);
                break;
            }
            break;
        case BALLS:
            // Above level 5, up to three items are removed at random, so level 6 gives 6 to 9
            // items.
            int count2 = 3 + level;
            if (level > 5) {
                count2 -= seed >>> 11 & 3;
                seed = (seed + 1) * -1644122275;
            }
            rollChoice(count2);
            fillAnswer = answer;
            bonus = Tables.scores[DCHead.screenOrder[DCHead.selectedSlot]];
            // Scales the table score down over 50 rounds with a floor of 1500; a score of 3000 at
            // round 10 gives 2400.
            bonus = (50 - round) * bonus / 50;
            if (bonus < 1500) {
                bonus = 1500;
            }
            break;
        case MYSTERY:
            // Capped at 8 items.
            int count = 3 + level;
            if (count > 8) {
                count = 8;
            }
            generate(count);
            fillAnswer = answer;
            break;
        case CIRCLES:
        default:
            do {
                // At level 3 this gives 5 + 2 = 7 items. Below level 4, only the first three color
                // questions are accepted.
                rollChoice(5 + level * 2 / 3);
                choiceVal = choice;
            } while (lastChoice == choiceVal || (level < 4 && choiceVal > 2));
            lastChoice = choiceVal;
            question = labels[choiceVal];
            switch (choiceVal) {
            case 0:
                fillAnswer = countMatching(-1, 0, -1);
                break;
            case 1:
                fillAnswer = countMatching(-1, 2, -1);
                break;
            case 2:
                fillAnswer = countMatching(-1, 1, -1);
                break;
            case 3:
                fillAnswer = countMatching(-1, 3, -1);
                break;
            case 4:
                fillAnswer = countMatching(1, -1, -1);
                break;
            case 5:
                fillAnswer = countMatching(0, -1, -1);
                break;
            default:
                fillAnswer = countMatching(2, -1, -1);
                break;
            }
        }
        // Raised after the items are built, so the par below uses the new level.
        if (level < 8) {
            level++;
        }
        expected = fillAnswer;
        // Uses matchCount from the last countMatching call. With matchCount 4 at level 3 the par
        // is 4 + 5 = 9.
        par = matchCount + (8 + level) / 2;
        setQuestion(question, -1);
    }

    /**
     * Counts items matching every filter that is not -1 and stores the count in matchCount. The
     * returned string is the sum of the matching numbers in CIRCLES and the count in TINGERS; for
     * example, matching numbers 2, 5 and 7 give "14" in CIRCLES and "3" in TINGERS.
     */
    private String countMatching(int filterShape, int filterColor, int filterNumber) {
        matchCount = 0;
        int result = 0;
        for (int index = 0; index < items.length; index++) {
            if ((filterShape == -1 || filterShape == items[index][4])
                    && (filterColor == -1 || filterColor == items[index][5])
                    && (filterNumber == -1 || filterNumber == items[index][6])) {
                matchCount++;
                if (mode == CIRCLES) {
                    result += items[index][6];
                }
                if (mode == TINGERS) {
                    result++;
                }
            }
        }
        return "" + result;
    }

    public final void onJudged(boolean correct) {
    }

    public final void paintPreview(Graphics g) {
        // BALLS previews items with numbers shown, MYSTERY previews them unlabeled, and the other
        // modes draw the base screen.
        switch (mode) {
        case BALLS:
            showLabels = true;
            drawItems(g);
            break;
        case MYSTERY:
            showLabels = false;
            drawItems(g);
            break;
        default:
            paintBase(g);
            break;
        }
    }

    public final void paintJudged(Graphics g) {
        showLabels = true;
        drawItems(g);
    }

    public final void paintRound(Graphics g) {
        switch (mode) {
        case TINGERS:
            showLabels = false;
            break;
        case CIRCLES:
        default:
            showLabels = true;
            break;
        case MYSTERY:
            showLabels = true;
            // The first MYSTERY paint after generate lays out the grid and scatters the items
            // once, so items start moving only when the round is shown.
            if (!started) {
                layoutGrid();
                scatter();
                started = true;
            }
            break;
        }
        drawItems(g);
        // Draws the typed input in a box spanning the middle half of the area, just above its
        // vertical center.
        if (mode != BALLS && mode != MYSTERY && input.length() > 0) {
            Font smallFont = GameUtil.smallFont;
            g.setFont(smallFont);
            g.setColor(0xF0F0F0);
            g.fillRect(originX + areaWidth / 4, areaHeight / 2 - smallFont.getHeight() - 8, areaWidth / 2,
                    smallFont.getHeight() + 8);
            g.setColor(0x000000);
            g.drawRect(originX + areaWidth / 4, areaHeight / 2 - smallFont.getHeight() - 8, areaWidth / 2,
                    smallFont.getHeight() + 8);
            g.drawString(input, originX + areaWidth / 2, areaHeight / 2 - 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    private void drawNumber(int index, int gx, int gy, Graphics g) {
        g.setColor(0xFFFFFF);
        g.setFont(GameUtil.smallFont);
        // Offsetting the bottom-anchored text by half the font height centers it on (gx, gy).
        g.drawString(index + "", gx, gy + g.getFont().getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public BounceField(DCHead head) {
        super(head);
    }

    private void drawItems(Graphics g) {
        // Body size as the same fraction of the area as BODY_RADIUS is of the field; an area 240
        // wide gives 40960 * 240 / 262144 = 37.
        int w = BODY_RADIUS * areaWidth / 262144;
        int h = BODY_RADIUS * areaHeight / 262144;
        // Keeps bodies at least 1.5 font heights tall so the number fits.
        int minH = g.getFont().getHeight() * 6 / 4;
        if (h < minH) {
            h = minH;
        }
        for (int index = 0; index < items.length; index++) {
            int[] item = items[index];
            // Maps field units to pixels with 18 fraction bits; x = 131072 on a 240-wide area
            // lands 120 px from originX.
            int px = originX + (areaWidth * item[0] >> 18);
            int py = originY + (areaHeight * item[1] >> 18);
            g.setColor(colors[item[5]]);
            // Hidden items are skipped entirely, number included.
            if (item[7] == 0) {
                switch (item[4]) {
                case 0:
                    g.fillArc(px, py, w, h, 0, 360);
                    break;
                case 1:
                    g.fillRect(px, py, w, h);
                    break;
                case 2:
                    // Base one pixel below the box and apex at its top; the label is then nudged
                    // down toward the wider part.
                    fillTriangle(px, py + h + 1, px + w, py + h + 1, px + w / 2, py, g);
                    py += g.getFont().getHeight() / 5;
                    break;
                case 3:
                    // Shape 3 is not drawn, and continue also skips its number.
                    continue;
                }
            } else {
                continue;
            }
            if (showLabels) {
                drawNumber(item[6], px + (w >> 1), py + (h >> 1), g);
            }
        }
    }

    // Scanline fill; edge x positions are fixed point with 20 fraction bits
    private void fillTriangle(int vx1, int vy1, int vx2, int vy2, int vx3, int vy3, Graphics g) {
        int t;
        // Three compare-and-swap steps sort the vertices so vy1 <= vy2 <= vy3.
        if (vy3 < vy2) {
            t = vy2;
            vy2 = vy3;
            vy3 = t;
            t = vx2;
            vx2 = vx3;
            vx3 = t;
        }
        if (vy2 < vy1) {
            t = vy2;
            vy2 = vy1;
            vy1 = t;
            t = vx2;
            vx2 = vx1;
            vx1 = t;
        }
        if (vy3 < vy2) {
            t = vy2;
            vy2 = vy3;
            vy3 = t;
            t = vx2;
            vx2 = vx3;
            vx3 = t;
        }
        // Skips triangles entirely below or above the area and those with zero height.
        if (vy1 >= areaHeight + originY || vy3 < originY || vy3 == vy1) {
            return;
        }
        int leftX;
        int rightX;
        int leftStep;
        int rightStep;
        int lowLeftX;
        int lowRightX;
        int lowLeftStep;
        int lowRightStep;
        // Pointed top: both edges start at vx1. From drawItems with a box at (0,0) of size 10, the
        // vertices sort to (5,0), (0,11), (10,11); the short slope is -5/11 and the long one 5/11,
        // and the flat bottom leaves the lower half empty.
        if (vy2 > vy1) {
            leftX = rightX = vx1 << 20;
            int shortSlope = (vx2 - vx1 << 20) / (vy2 - vy1);
            int longSlope = (vx3 - vx1 << 20) / (vy3 - vy1);
            if (vy3 - vy2 > 0) {
                lowLeftStep = (vx3 - vx2 << 20) / (vy3 - vy2);
                lowLeftX = vx2 << 20;
                lowRightX = leftX + (vy2 - vy1) * longSlope;
                lowRightStep = longSlope;
            } else {
                lowLeftStep = 0;
                lowRightStep = 0;
                lowLeftX = 0;
                lowRightX = 0;
            }
            leftStep = shortSlope;
            rightStep = longSlope;
            // If the short edge leans further right than the long one, it becomes the right edge,
            // and the lower-half values swap to match.
            if (leftStep > rightStep) {
                t = leftStep;
                leftStep = rightStep;
                rightStep = t;
                t = lowLeftStep;
                lowLeftStep = lowRightStep;
                lowRightStep = t;
                t = lowLeftX;
                lowLeftX = lowRightX;
                lowRightX = t;
            }
        } else {
            // Flat top: the two top vertices become the fixed left and right ends, and only the
            // lower half is drawn.
            if (vx2 > vx1) {
                t = vx1;
                vx1 = vx2;
                vx2 = t;
            }
            leftX = vx2 << 20;
            rightX = vx1 << 20;
            lowLeftX = leftX;
            lowRightX = rightX;
            leftStep = 0;
            rightStep = 0;
            lowRightStep = (vx3 - vx1 << 20) / (vy3 - vy1);
            if (vy3 > vy2) {
                lowLeftStep = (vx3 - vx2 << 20) / (vy3 - vy2);
            } else {
                lowLeftStep = 0;
            }
        }
        int y = vy1 + 0;
        int yend = vy2 + 0;
        // Upper half: fills one row per y from vy1 to vy2, clipping each span horizontally to the
        // area.
        while (y < yend) {
            int left = leftX >> 20;
            int right = rightX >> 20;
            if (left < areaWidth + originX && right >= originX) {
                if (left < originX) {
                    left = originX;
                }
                if (right > areaWidth + originX) {
                    right = areaWidth + originX;
                }
                // Each span is widened by one pixel on both sides so neighboring edges leave no
                // gaps.
                g.fillRect(left - 1, y, right - left + 2, 1);
            }
            leftX += leftStep;
            rightX += rightStep;
            ++y;
        }
        y = vy2 + 0;
        yend = vy3 + 0;
        // Lower half from vy2 to vy3, using the edges set up for the part below the middle vertex.
        while (y < yend) {
            int left = lowLeftX >> 20;
            int right = lowRightX >> 20;
            if (left < areaWidth + originX && right >= originX) {
                if (left < originX) {
                    left = originX;
                }
                if (right > areaWidth + originX) {
                    right = areaWidth + originX;
                }
                g.fillRect(left - 1, y, right - left + 2, 1);
            }
            lowLeftX += lowLeftStep;
            lowRightX += lowRightStep;
            ++y;
        }
    }
}
