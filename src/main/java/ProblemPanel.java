/*
 * Shows a column of arithmetic problems and checks the typed result of the current one. rows holds
 * four problems, with the current one in row 1: nextRound shifts them up, asks makeRow for a new
 * last row, sets expected to row 1's result and derives par from its operands. onJudged writes a
 * mark into row 1, and drawProblems renders rows 1 to 3, sliding them during transitions.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ProblemPanel extends GamePanel {
    // Per row: first operand, first operator, second operand, second operator, third operand, result, mark
    public int[][] rows;
    /**
     * Static, so it is shared by every ProblemPanel.
     */
    public static final int[] gameImageIds = {-1, -1, -1, -1, -1};

    public final void setup() {
        DCHead.imageCount = gameImageIds.length;
        // imageIds refers to the shared static array itself, so writes through imageIds change
        // gameImageIds.
        imageIds = gameImageIds;
        clearOnStart = true;
        countdown = true;
        duration = 500;
    }

    public final void advance(int delta, int frameTime) {
    }

    public final void onJudged(boolean correct) {
        if (correct) {
            // Slot 6 holds a mark: makeRow starts it at 6, and wrong answers set 8 only when
            // something was typed.
            rows[1][6] = 7;
        } else {
            if (!input.equals("")) {
                rows[1][6] = 8;
            }
        }
    }

    private int[] makeRow(int index) {
        int[] row = new int[7];
        // Every sixth row uses two operators: x or / first, then + or -. Operator codes index
        // "+-x/=_?+-", so 2 is x and 3 is /.
        if (index % 6 == 5) {
            row[1] = 2 + GameUtil.nextInt(2);
            int first = GameUtil.nextInt(10) + 1;
            int second = GameUtil.nextInt(9) + 1;
            if (row[1] == 2) {
                row[0] = first;
                row[2] = second;
                first *= second;
            } else if (row[1] == 3) {
                // For division, first becomes the quotient: first 4 and second 3 show 12 / 3.
                row[0] = first * second;
                row[2] = second;
            }
            row[3] = 0 + GameUtil.nextInt(2);
            if (row[3] == 0) {
                // An addend of 5..29, capped so the result stays at or below 99.
                int min = Math.min(99 - first, 5 + GameUtil.nextInt(25));
                row[4] = min;
                row[5] = first + min;
            } else if (row[3] == 1) {
                // Subtracts less than the intermediate value, so the result stays positive.
                int sub = GameUtil.nextInt(first);
                row[4] = sub;
                row[5] = first - sub;
            }
        } else {
            // -1 marks a missing first operand; drawProblems and par test it.
            row[0] = -1;
            row[3] = 0 + GameUtil.nextInt(4);
            // The first five rows use only + or -.
            if (index < 5) {
                row[3] = 0 + GameUtil.nextInt(2);
            }
            if (row[3] == 0) {
                row[2] = GameUtil.nextInt(25);
                row[4] = GameUtil.nextInt(19) + 1;
                row[5] = row[2] + row[4];
            } else if (row[3] == 1) {
                row[2] = GameUtil.nextInt(25) + 5;
                row[4] = GameUtil.nextInt(row[2]);
                row[5] = row[2] - row[4];
            } else if (row[3] == 2) {
                row[2] = GameUtil.nextInt(10) + 1;
                row[4] = GameUtil.nextInt(10);
                row[5] = row[2] * row[4];
            } else if (row[3] == 3) {
                row[4] = GameUtil.nextInt(11) + 1;
                // The dividend is a multiple of the divisor, so the quotient is exact.
                row[2] = (GameUtil.nextInt(9) + 1) * row[4];
                row[5] = row[2] / row[4];
            }
        }

        row[6] = 6;
        return row;
    }

    public final void nextRound() {
        // Row 0 gets no operands; rows 1 to 3 are built for indices 0, 1 and 2. Later rounds add
        // index round + 2, so the index matches the row's position in the sequence.
        if (round == 0) {
            rows[0][0] = -1;
            rows[0][2] = -1;
            rows[1] = this.makeRow(round);
            rows[2] = this.makeRow(round + 1);
            rows[3] = this.makeRow(round + 2);
        } else {
            rows[0] = rows[1];
            rows[1] = rows[2];
            rows[2] = rows[3];
            rows[3] = this.makeRow(round + 2);
        }

        expected = "" + rows[1][5];
        // For 12 x 7 = 84 the par is 2 + 3 + 12/6 + 7/6 + 84/10 = 16.
        par = 2;
        if (rows[1][0] != -1) {
            par += 6;
        } else if (rows[1][3] == 2) {
            par += 3;
        } else if (rows[1][3] == 3) {
            par += 4;
        }

        par += rows[1][2] / 6;
        par += rows[1][4] / 6;
        par += rows[1][5] / 10;
    }

    public final void paintRound(Graphics g) {
        drawProblems(g);
    }

    public final void paintPreview(Graphics g) {
    }

    public final void paintJudged(Graphics g) {
    }

    private void drawProblems(Graphics g) {
        Font font = GameUtil.font;
        g.setFont(font);
        int lineHeight = font.getHeight() + 2;
        // Centers the two highlighted lines vertically on the screen.
        int top = (DCHead.screenHeight - 2 * (lineHeight + 2)) / 2;
        int exprWidth = font.stringWidth("99 x 99 x 99 =");
        int answerWidth = font.stringWidth(" 99 X");
        int textX = (DCHead.screenWidth - (exprWidth + answerWidth)) / 4 + exprWidth;
        for (int line = 1; line < 4; line++) {
            if (rows[line][2] == -1) {
                line++;
            }
            g.setColor(6710886);
            int lineY = top + (2 - line) * (lineHeight + 2);
            if (state != 11) {
                lineY += lineHeight + 2 - progress * (lineHeight + 2) / duration;
            }
            String expr = "";
            if (rows[line][0] != -1) {
                expr = expr + "" + rows[line][0] + " " + "+-x/=_?+-".charAt(rows[line][1]);
            }
            expr = expr + " " + rows[line][2] + " " + "+-x/=_?+-".charAt(rows[line][3]);
            expr = expr + " " + rows[line][4] + " " + "+-x/=_?+-".charAt(4);
            if (line == 1 && state == 11 || line == 2 && state != 11) {
                g.setColor(0);
            }
            // The expression ends at textX and the entry starts there.
            g.drawString(expr, textX, lineY, Graphics.TOP | Graphics.RIGHT);
            String entry = " ";
            if (line == 1) {
                entry = entry + "" + input;
                // blinking cursor while more digits are expected
                if (state == 11 && tick % 500 < 250 && expected.length() > input.length()) {
                    entry = entry + "+-x/=_?+-".charAt(5) + "";
                }
            }
            g.drawString(entry, textX, lineY, Graphics.TOP | Graphics.LEFT);
            if (state == 11 && line == 2) {
                line = 3;
            }
        }
        // Paints the bands above and below the two lines, masking rows that slide outside them.
        g.setColor(16777138);
        g.fillRect(0, 0, DCHead.screenWidth, top);
        g.fillRect(0, top + 2 * lineHeight + 4, DCHead.screenWidth, 2 * lineHeight);
    }

    public ProblemPanel(DCHead head) {
        super(head);
        this.rows = new int[4][7];
    }
}
