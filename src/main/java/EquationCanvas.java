/*
 * Runs an operator-guessing puzzle: each equation shows three integers and a result, and the
 * player enters its two missing operators with keys 2, 8, 4 and 6, which stand for +, -, x and /.
 * nextRound shifts the four-row grid up and generates a new row through generateRow, which retries
 * until isValidRow finds exactly one operator pair that fits. nextRound also sets expected and par
 * from row 1, and onJudged later writes the player's keys and a right or wrong state back into
 * that row. Painting runs drawRows, then either sprite arrows or line-drawn glyphs, highlighting
 * the last key while hintTimer stays positive.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class EquationCanvas extends GamePanel {

  /**
   * Six image slots, all -1; setup hands them to imageIds, and paintRound and drawRows test slot 5
   * to choose sprite arrows and their layout over line-drawn glyphs.
   */
  public static final int[] gameImageIds = { -1, -1, -1, -1, -1, -1 };
  // each row: operand, operator, operand, operator, operand, result, state
  public int[][] grid = new int[4][7];
  /**
   * Built in onJudged as the input padded with '?' to at least two characters: "" becomes "??" and
   * "4" becomes "4?".
   */
  public String paddedInput;
  /**
   * Set to 350 by acceptKey and lowered by each advance delta; while it is positive, the glyph of
   * the last typed key is drawn highlighted.
   */
  public int hintTimer = 0;

  public EquationCanvas(DCHead midlet) {
    super(midlet);
  }

  public final void setup() {
    DCHead.imageCount = gameImageIds.length;
    imageIds = gameImageIds;
    paddedInput = "??";
    clearOnStart = true;
    countdown = false;
    // drawRows divides progress by this duration to slide the rows by one line.
    duration = 1000;
  }

  /**
   * Only hintTimer changes per frame; frameTime is not used, and the timer may end below zero
   * since readers only test for > 0.
   */
  public final void advance(int delta, int frameTime) {
    if (hintTimer > 0) {
      hintTimer -= delta;
    }
  }

  public final void nextRound() {
    // The first round has no previous equation, so row 0's operands are marked -1 and three rows
    // are generated; later rounds shift each row up one slot and generate only row 3.
    if (round == 0) {
      grid[0][0] = -1;
      grid[0][2] = -1;

      grid[1] = generateRow(round);
      grid[2] = generateRow(round + 1);
      grid[3] = generateRow(round + 2);
    } else {
      grid[0] = grid[1];
      grid[1] = grid[2];
      grid[2] = grid[3];
      grid[3] = generateRow(round + 2);
    }

    // The answer is the key pair for row 1's operators, e.g. operator codes 2 then 0 (x then +)
    // give "42".
    expected = "" + directionSymbol(grid[1][1])
        + directionSymbol(grid[1][3]);
    par = 2;

    // Precedence divides only the result by 10. Operands 12, 3, 4 and result 40 give l = 23,
    // adding 3 to par.
    int l = grid[1][0] + grid[1][2] + grid[1][4] + grid[1][5] / 10;
    par += Math.min(15, l / 7);
    // Continuing the example, operators x (2) and + (0) add 2 more, so par becomes 2 + 3 + 2 = 7.
    l = grid[1][1] + grid[1][3];
    par += Math.min(5, l);

    hintTimer = 0;
  }

  /**
   * Maps operator codes 0 to 3 to keys 2, 8, 4 and 6; any other code gives an empty string.
   */
  private static String directionSymbol(int x) {
    String symbol = "";

    if (x == 0) {
      symbol = "2";
    } else if (x == 1) {
      symbol = "8";
    } else if (x == 2) {
      symbol = "4";
    } else if (x == 3) {
      symbol = "6";
    }

    return symbol;
  }

  /**
   * Reverses directionSymbol for the four keys and also maps '?' to 6 and '_' to 5; anything else
   * gives 9, which drawRows shows as the blank at the end of its symbols string.
   */
  private static int symbolToIndex(String symbol) {
    int direction = 9;
    if (symbol.equals("2")) {
      direction = 0;
    } else if (symbol.equals("4")) {
      direction = 2;
    } else if (symbol.equals("6")) {
      direction = 3;
    } else if (symbol.equals("8")) {
      direction = 1;
    } else if (symbol.equals("?")) {
      direction = 6;
    } else if (symbol.equals("_")) {
      direction = 5;
    }
    return direction;
  }

  public final void onJudged(boolean correctAnswer) {
    // A wrong answer with empty input leaves the state cell at 6.
    if (correctAnswer) {
      grid[1][6] = 7;
    } else {
      if (!input.equals("")) {
        grid[1][6] = 8;
      }
    }

    paddedInput = input;
    if (paddedInput.length() < 1) {
      paddedInput = "?";
    }

    if (paddedInput.length() < 2) {
      paddedInput = paddedInput + "?";
    }

    // Each typed key replaces the matching operator of row 1 so the judged row shows the player's
    // choice; a missing key becomes 6, drawn as '?'.
    if (input.length() > 0) {
      grid[1][1] = symbolToIndex("" + input.charAt(0));
    } else {
      grid[1][1] = 6;
    }

    if (input.length() > 1) {
      grid[1][3] = symbolToIndex("" + input.charAt(1));
    } else {
      grid[1][3] = 6;
    }
  }

  private int[] generateRow(int _round) {
    int[] row = new int[7];
    // The operand range grows with the round, e.g. round 3 gives 9, and from round 19 it is capped
    // at 25.
    int maxNumber = Math.min(25, 6 + _round);

    row[1] = 0 + GameUtil.nextInt(4);
    // Before round 4 the first operator is redrawn from two choices, so it is only + or -.
    if (_round < 4) {
      row[1] = 0 + GameUtil.nextInt(2);
    }

    int subtotal = 0;
    if (row[1] == 2) {
      row[0] = 2 + GameUtil.nextInt(8);
      row[2] = 2 + GameUtil.nextInt(10);
      subtotal = row[0] * row[2];
    } else if (row[1] == 3) {
      // The dividend is built as quotient times divisor, so row[0] / row[2] divides exactly and
      // subtotal holds the quotient; e.g. 5 and 4 give 20 / 4 = 5.
      row[0] = 2 + GameUtil.nextInt(10);
      row[2] = 2 + GameUtil.nextInt(8);
      subtotal = row[0];
      row[0] *= row[2];
    } else if (row[1] == 0) {
      row[0] = 2 + GameUtil.nextInt(maxNumber);
      row[2] = 2 + GameUtil.nextInt(maxNumber);
      subtotal = row[0] + row[2];
    } else if (row[1] == 1) {
      row[0] = 5 + GameUtil.nextInt(maxNumber);
      row[2] = row[0] - 1 - GameUtil.nextInt(row[0] - 1);
      subtotal = row[0] - row[2];
    }

    row[3] = 0 + GameUtil.nextInt(2);
    // In rounds 0 and 1 the second operator repeats the first, which is then + or -.
    if (_round < 2) {
      row[3] = row[1];
    }

    if (row[3] == 0) {
      row[4] = 2 + GameUtil.nextInt(maxNumber);
      // The third operand is capped at 9 before row[5] is computed, so the result matches the
      // capped value.
      row[4] = Math.min(9, row[4]);
      row[5] = subtotal + row[4];
    } else if (row[3] == 1) {
      row[4] = subtotal - 1 - GameUtil.nextInt(subtotal - 1);
      row[4] = Math.min(9, row[4]);
      row[5] = subtotal - row[4];
    }

    row[6] = 6;

    // The recursive call only returns a row that passed isValidRow, so this loop makes at most one
    // more call; repeated rejections nest deeper in the call stack instead.
    while (!isValidRow(row)) {
      row = generateRow(_round);
    }

    return row;
  }

  /**
   * Tries the first operator as x, /, + and - with the second as + or -, under Java precedence and
   * integer division, and accepts the row only when exactly one of the eight matches. For 2 ? 2 ?
   * 2 = 6 both 2 x 2 + 2 and 2 + 2 + 2 match, so that row is rejected.
   */
  private boolean isValidRow(int[] row) {
    int numSolutions = 0;
    // Uses the field round, not the round a row was generated for, so a row made for round + 2 is
    // bounded by the current round's limit, e.g. 10 in round 2.
    int numLimit = 8 + round;

    if (row[0] * row[2] + row[4] == row[5]) {
      numSolutions += 1;
    }

    if (row[0] * row[2] - row[4] == row[5]) {
      numSolutions += 1;
    }

    // Integer division truncates, so 7 / 2 + 1 == 4 counts as a solution.
    if (row[0] / row[2] + row[4] == row[5]) {
      numSolutions += 1;
    }

    if (row[0] / row[2] - row[4] == row[5]) {
      numSolutions += 1;
    }

    if (row[0] + row[2] + row[4] == row[5]) {
      numSolutions += 1;
    }

    if (row[0] + row[2] - row[4] == row[5]) {
      numSolutions += 1;
    }

    if (row[0] - row[2] + row[4] == row[5]) {
      numSolutions += 1;
    }

    if (row[0] - row[2] - row[4] == row[5]) {
      numSolutions += 1;
    }

    // Before round 8 any operand above 8 + round voids the row, and below an operand under 2 voids
    // it in every round.
    if (round < 8) {
      if (row[0] > numLimit || row[2] > numLimit || row[4] > numLimit) {
        numSolutions = 0;
      }
    }

    if (row[0] < 2 || row[2] < 2 || row[4] < 2) {
      numSolutions = 0;
    }

    if (numSolutions != 1) {
      return false;
    }

    return true;
  }

  public final void paintRound(Graphics g) {
    drawRows(g);

    if (gameImageIds[5] != -1) {
      drawArrows(g);
    } else {
      drawSymbols(g);
    }
  }

  private void drawArrows(Graphics g) {
    // Sprite sheet of two columns and four rows.
    int cellHeight = images[5].getHeight() / 4;
    int cellWidth = images[5].getWidth() / 2;

    // Each of the four clips shows one sheet cell. The image is offset so that keys 2, 4, 8 and 6
    // show sheet rows 0, 1, 2 and 3, and the highlighted case moves it one cell left to show the
    // second column. Key 2 sits at top centre, 8 directly below it, and 4 and 6 to its left and
    // right, half a cell lower.
    g.setClip((DCHead.screenWidth / 2) - cellWidth / 2,
        originY + areaHeight + 2 - cellHeight * 2,
        cellWidth, cellHeight);
    // substring(length - 1) needs input to hold at least one character whenever hintTimer is
    // positive.
    if (hintTimer > 0
        && input.substring(input.length() - 1).equals("2")) {
      g.drawImage(images[5],
          (DCHead.screenWidth / 2) - cellWidth * 3 / 2,
          originY + areaHeight + 2 - cellHeight * 2,
          Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawImage(images[5],
          (DCHead.screenWidth / 2) - cellWidth * 1 / 2,
          originY + areaHeight + 2 - cellHeight * 2,
          Graphics.TOP | Graphics.LEFT);
    }

    g.setClip((DCHead.screenWidth / 2) - cellWidth / 2,
        originY + areaHeight + 2 - cellHeight * 1,
        cellWidth, cellHeight);
    if (hintTimer > 0
        && input.substring(input.length() - 1).equals("8")) {
      g.drawImage(images[5],
          (DCHead.screenWidth / 2) - cellWidth * 3 / 2,
          originY + areaHeight + 2 - cellHeight * 2 - 1 * cellHeight,
          Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawImage(images[5],
          (DCHead.screenWidth / 2) - cellWidth * 1 / 2,
          originY + areaHeight + 2 - cellHeight * 2 - 1 * cellHeight,
          Graphics.TOP | Graphics.LEFT);
    }

    g.setClip((DCHead.screenWidth / 2) - cellWidth * 3 / 2, originY + areaHeight
        + 2 - cellHeight * 3 / 2, cellWidth, cellHeight);
    if (hintTimer > 0
        && input.substring(input.length() - 1).equals("4")) {
      g.drawImage(images[5],
          (DCHead.screenWidth / 2) - cellWidth * 5 / 2,
          originY + areaHeight + 2 - cellHeight * 3 / 2 - 1 * cellHeight,
          Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawImage(images[5],
          (DCHead.screenWidth / 2) - cellWidth * 3 / 2,
          originY + areaHeight + 2 - cellHeight * 3 / 2 - 1 * cellHeight,
          Graphics.TOP | Graphics.LEFT);
    }

    g.setClip((DCHead.screenWidth / 2) + cellWidth * 1 / 2, originY + areaHeight
        + 2 - cellHeight * 3 / 2, cellWidth, cellHeight);
    if (hintTimer > 0
        && input.substring(input.length() - 1).equals("6")) {
      g.drawImage(images[5], (DCHead.screenWidth / 2) - cellWidth * 1 / 2,
          originY + areaHeight + 2 - cellHeight * 3 / 2 - 3 * cellHeight,
          Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawImage(images[5], (DCHead.screenWidth / 2) + cellWidth * 1 / 2,
          originY + areaHeight + 2 - cellHeight * 3 / 2 - 3 * cellHeight,
          Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Draws each key's operator from lines: key 2 is an up chevron over a plus, 8 a down chevron
   * under a minus, 4 a left chevron beside an x, and 6 a right chevron beside a slash. Each is
   * black while highlighted and grey otherwise.
   */
  private void drawSymbols(Graphics g) {
    if (hintTimer > 0
        && input.substring(input.length() - 1).equals("2")) {
      g.setColor(0x000000);
    } else {
      g.setColor(0x666666);
    }
    g.drawLine((DCHead.screenWidth / 2) - 8, originY + areaHeight - 40, (DCHead.screenWidth / 2) - 0,
        originY + areaHeight - 48);
    g.drawLine((DCHead.screenWidth / 2) + 8, originY + areaHeight - 40, (DCHead.screenWidth / 2) - 0,
        originY + areaHeight - 48);
    g.drawLine((DCHead.screenWidth / 2) - 4, originY + areaHeight - 36, (DCHead.screenWidth / 2) + 4,
        originY + areaHeight - 36);
    g.drawLine((DCHead.screenWidth / 2) - 0, originY + areaHeight - 40, (DCHead.screenWidth / 2) + 0,
        originY + areaHeight - 32);

    if (hintTimer > 0
        && input.substring(input.length() - 1).equals("8")) {
      g.setColor(0x000000);
    } else {
      g.setColor(0x666666);
    }
    g.drawLine((DCHead.screenWidth / 2) - 8, originY + areaHeight - 8, (DCHead.screenWidth / 2) - 0, originY
        + areaHeight - 0);
    g.drawLine((DCHead.screenWidth / 2) + 8, originY + areaHeight - 8, (DCHead.screenWidth / 2) - 0, originY
        + areaHeight - 0);
    g.drawLine((DCHead.screenWidth / 2) - 4, originY + areaHeight - 12, (DCHead.screenWidth / 2) + 4,
        originY + areaHeight - 12);

    if (hintTimer > 0
        && input.substring(input.length() - 1).equals("4")) {
      g.setColor(0x000000);
    } else {
      g.setColor(0x666666);
    }
    g.drawLine((DCHead.screenWidth / 2) - 16, originY + areaHeight - 16,
        (DCHead.screenWidth / 2) - 24, originY + areaHeight - 24);
    g.drawLine((DCHead.screenWidth / 2) - 16, originY + areaHeight - 32,
        (DCHead.screenWidth / 2) - 24, originY + areaHeight - 24);
    g.drawLine((DCHead.screenWidth / 2) - 14, originY + areaHeight - 26,
        (DCHead.screenWidth / 2) - 9, originY + areaHeight - 21);
    g.drawLine((DCHead.screenWidth / 2) - 14, originY + areaHeight - 21,
        (DCHead.screenWidth / 2) - 9, originY + areaHeight - 26);

    if (hintTimer > 0
        && input.substring(input.length() - 1).equals("6")) {
      g.setColor(0x000000);
    } else {
      g.setColor(0x666666);
    }
    g.drawLine((DCHead.screenWidth / 2) + 16, originY + areaHeight - 16,
        (DCHead.screenWidth / 2) + 24, originY + areaHeight - 24);
    g.drawLine((DCHead.screenWidth / 2) + 16, originY + areaHeight - 32,
        (DCHead.screenWidth / 2) + 24, originY + areaHeight - 24);
    g.drawLine((DCHead.screenWidth / 2) + 16, originY + areaHeight - 26,
        (DCHead.screenWidth / 2) + 12, originY + areaHeight - 21);
  }

  public final void paintOverlay(Graphics g) {
  }

  public final void paintEmpty(Graphics g) {
  }

  private void drawRows(Graphics g) {
    Font font = GameUtil.font;
    g.setFont(font);

    int lineHeight = 2 + font.getHeight();
    int startY = originY;

    // Centres the two visible lines plus the key block within areaHeight; the block is three
    // quarters of the sprite sheet's height or three font heights for the glyphs.
    if (gameImageIds[5] != -1) {
      startY += (areaHeight
          - images[5].getHeight() * 3 / 4
          - (lineHeight + 2) * 2)
          / 2;
    } else {
      startY += (areaHeight
          - GameUtil.font.getHeight() * 3
          - (lineHeight + 2) * 2)
          / 2;
    }

    int row = 1;

    String equationRows = "99 x 99 x 99 =";
    int stringWidth1 = font.stringWidth(equationRows);
    int stringWidth2 = font.stringWidth(" 99");

    int availableSpace = DCHead.screenWidth - (stringWidth1 + stringWidth2);
    availableSpace /= 4;
    // The equation is right-aligned and the result left-aligned at x, leaving a quarter of the
    // spare width on the left; e.g. a screen width of 176 with text widths 100 and 20 gives x =
    // 114.
    int x = stringWidth1 + availableSpace;

    while (row < 4) {
      if (grid[row][2] == -1) {
        row += 1;
      }

      g.setColor(0x666666);
      // Row 1 sits one line below startY, row 2 at startY, and row 3 one line above, where the top
      // fill hides it.
      int y = startY + (lineHeight + 2) * (2 - row);
      // rows scroll upward while the next equation slides in
      if (state != 11) {
        // With lineHeight + 2 = 20 and progress at 500 of 1000, each row is drawn 10 pixels below
        // its resting place.
        y += lineHeight + 2 - progress * (lineHeight + 2) / duration;
      }

      String filledRow = "";
      String symbols = "+-x/=_?+- ";

      if (grid[row][0] != -1) {
        filledRow = filledRow + ""
            + grid[row][0] + " " + symbols.charAt(grid[row][1]);
      }

      // Coming rows hide both operators as '?'.
      if (row > 1) {
        filledRow = grid[row][0] + " " + symbols.charAt(6) + " "
            + grid[row][2] + " " + symbols.charAt(6) + " "
            + grid[row][4] + " " + symbols.charAt(4);
      } else if (row == 0) {
        filledRow = grid[row][0] + " " + symbols.charAt(grid[0][1]) + " "
            + grid[row][2] + " " + symbols.charAt(grid[0][3]) + " "
            + grid[row][4] + " " + symbols.charAt(4);
      } else if (row == 1) {
        // Padding guarantees two characters: empty input shows '_' then a blank, and "4" shows 'x'
        // then '_'.
        String paddedKeys = input;
        if (paddedKeys.length() < 3) {
          if (tick % 500 < 250) {
            paddedKeys = paddedKeys + "_ ";
          } else {
            paddedKeys = paddedKeys + "_ ";
          }
        }

        filledRow = grid[row][0] + " "
            + symbols.charAt(symbolToIndex("" + paddedKeys.charAt(0))) + " "
            + grid[row][2] + " "
            + symbols.charAt(symbolToIndex("" + paddedKeys.charAt(1))) + " "
            + grid[row][4] + " " + symbols.charAt(4);
      }

      // In state 11 only rows 1 and 2 are drawn, with row 1 black; otherwise rows 1 to 3 are
      // drawn, with row 2 black.
      if ((row == 1 && state == 11)
          || (row == 2 && state != 11)) {
        g.setColor(0x000000);
      }

      g.drawString(filledRow, x, y, Graphics.TOP | Graphics.RIGHT);
      g.drawString(" " + grid[row][5], x, y, Graphics.TOP | Graphics.LEFT);

      if (state == 11) {
        if (row == 2) {
          row += 1;
        }
      }

      row += 1;
    }

    // Pale fills cover everything above startY and a band below the two visible lines, masking
    // rows as they slide.
    g.setColor(0xFFFFB2);
    g.fillRect(0, 0, DCHead.screenWidth, startY);
    g.fillRect(0, startY + 2 * lineHeight + 2 * 2, DCHead.screenWidth, 2 * lineHeight);
  }

  public final boolean acceptKey(String key) {
    int index = keyDigit(key);

    if (index == 2 || index == 4 || index == 6 || index == 8) {
      // Only key indexes 2, 4, 6 and 8 are accepted, and each starts the highlight countdown that
      // advance decrements.
      hintTimer = 350;
      return true;
    }
    // Other indexes are refused and leave hintTimer unchanged.
    return false;
  }
}
