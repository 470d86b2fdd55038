/*
 * Builds and draws a stacked arithmetic puzzle: three operands on the bottom row with two
 * operators between them, two empty boxes above the operand pairs, a final operator, and the
 * player's answer on top. nextRound keeps drawing random sets from generateNumbers until
 * isValidSet accepts one. It then stores the final result as the expected answer text and computes
 * par. The numbers array is the shared state: nextRound fills it, and paintEquation reads it on
 * every repaint together with the parent panel's input, expected and tick fields.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class EquationScreen extends GamePanel {

    public static final int[] gameImageIds = new int[]{-1, -1, -1, -1};
    /**
     * Filled by nextRound; paintEquation draws slots 0, 2 and 4 as the bottom operands, and slot 8
     * becomes the expected answer.
     */
    public int[] numbers                    = new int[9];

    
    public EquationScreen(DCHead dc) {
        super(dc);
    }

    
    public final void setup() {
        // setup only assigns fields of the parent panel, including this class's four-entry image
        // id array and its length.
        DCHead.imageCount = gameImageIds.length; 
        imageIds = gameImageIds;
        clearOnStart = true;
        countdown = true;
        duration = 750;
    }

    
    public final void advance(int delta, int frameTime) {
    }

    
    public final void nextRound() {
        numbers = generateNumbers(round);
        
        // generateNumbers never checks the final result, so for example values[6] - values[7] can
        // come out zero or negative. This retry loop is what keeps every stored set inside the
        // bounds isValidSet enforces.
        while (!isValidSet(round, numbers)) {
            numbers = generateNumbers(round);
        }
        
        // After validation the answer is at most 2 * 40 = 80, so expected has one or two digits;
        // paintEquation uses that length for the cursor and the answer offset.
        expected = "" + numbers[8];
        // Every validated number is at most 99, and 99 / 20 = 4, so each of the six number terms
        // adds exactly 4. That gives 3 + 24 = 27 plus three operator terms of at least 4 each, so
        // par is at least 39.
        par = 3;
        par += Math.max(4, numbers[0] / 20);
        par += Math.max(4, numbers[2] / 20);
        par += Math.max(4, numbers[4] / 20);
        par += Math.max(4, numbers[6] / 20);
        par += Math.max(4, numbers[7] / 20);
        par += Math.max(4, numbers[8] / 20);
        par += Math.max(4, numbers[1]);
        par += Math.max(4, numbers[3]);
        par += Math.max(4, numbers[5]);
    }

    
    private static boolean isValidSet(int level, int[] values) {
        boolean valid = true;
        // The ceiling grows with level and caps at 40 from level 25 on; for example, level 3 gives
        // ceiling 18.
        int ceiling = Math.min(40, 15 + level);
        
        // Operands may reach 19 + 2 * ceiling: 55 at level 3, and 99 once the ceiling is 40.
        if (values[0] > 19 + (2 * ceiling)) valid = false;
        if (values[2] > 19 + (2 * ceiling)) valid = false;
        if (values[4] > 19 + (2 * ceiling)) valid = false;
        
        if (values[0] < 1) valid = false;
        if (values[2] < 1) valid = false;
        if (values[4] < 1) valid = false;
        
        // The intermediate results must lie in 1..ceiling and the final result in 1..2 * ceiling;
        // the lower bounds reject zero and negative subtraction results.
        if (values[6] > ceiling) valid = false;
        if (values[7] > ceiling) valid = false;
        if (values[8] > (2 * ceiling)) valid = false;
        
        if (values[6] < 1) valid = false;
        if (values[7] < 1) valid = false;
        if (values[8] < 1) valid = false;
        
        return valid;
    }

    
    public final void onJudged(boolean correct) {
    }

    
    // Slots 1, 3 and 5 hold operator indices into "+-x/=_?+-"; 6, 7 and 8 hold intermediate results
    private int[] generateNumbers(int level) {
        int[] values = new int[9];
        // The middle operator is drawn first because both branches for the left operator depend on
        // values[2]. Below level 5 it is drawn with nextInt(2) instead of nextInt(4).
        values[3] = 0 + GameUtil.nextInt(4); 
        
        if (level < 5) {
            values[3] = 0 + GameUtil.nextInt(2); 
        }
        
        
        
        if (values[3] == 0) {
            values[2] = 5 + GameUtil.nextInt(10); 
            values[4] = 5 + GameUtil.nextInt(15); 
            values[7] = values[2] + values[4];  
        } else if (values[3] == 1) {
            values[2] = 7 + GameUtil.nextInt(13); 
            values[4] = 5 + GameUtil.nextInt(values[2] - 6); 
            values[7] = values[2] - values[4];  
        } else if (values[3] == 2) {
            values[2] = 2 + GameUtil.nextInt(7); 
            values[4] = 1 + GameUtil.nextInt(4); 
            values[7] = values[2] * values[4]; 
        } else if (values[3] == 3) {
            // Division is built backwards: the quotient values[7] and the divisor values[4] come
            // first, and values[2] is their product, so it divides exactly; for example, 6 and 3
            // give 18 / 3 = 6.
            values[7] = 5 + GameUtil.nextInt(5);  
            values[4] = 1 + GameUtil.nextInt(50 / values[7]);
            values[2] = values[4] * values[7];
        }
        
        // Below level 3 the left operator is likewise drawn with nextInt(2).
        values[1] = 0 + GameUtil.nextInt(4); 
        
        if (level < 3) {
            values[1] = 0 + GameUtil.nextInt(2); 
        }
        
        
        
        if (values[1] == 0) {
            values[0] = 1 + GameUtil.nextInt(55 - values[2]); 
            values[6] = values[2] + values[0];  
        } else if (values[1] == 1) {
            // values[0] is values[2] plus a random amount, so values[6] = values[0] - values[2] is
            // exactly that amount.
            values[0] = values[2] + GameUtil.nextInt(55 - values[2]); 
            values[6] = values[0] - values[2];  
        } else if (values[1] == 2) {
            values[0] = 1 + GameUtil.nextInt(50 / values[2]); 
            values[6] = values[2] * values[0];  
        } else if (values[1] == 3) {
            // Same backwards construction as the middle division: values[0] / values[2] always
            // equals values[6].
            values[6] = 1 + GameUtil.nextInt(50 / values[2]); 
            values[0] = values[2] * values[6];  
        }
        
        // Only branches 0 and 1 assign values[8]. For '+' the two intermediate results are added;
        // for '-' the right result values[7] is subtracted from the left result values[6].
        values[5] = 0 + GameUtil.nextInt(2); 
        
        
        
        if (values[5] == 0) {
            values[8] = values[7] + values[6];  
        } else if (values[5] == 1) {
            values[8] = values[6] - values[7];  
        }
        
        return values;
    }

    public final void paintJudged(Graphics g) {
    }
    
    public final void paintOverlay(Graphics g) {
    }

    
    public final void paintRound(Graphics g) {
        paintEquation(g);
    }

    
    private void paintEquation(Graphics g) {
        Font f = GameUtil.font;
        
        // Rows are one font height plus 2 pixels tall, and boxes are as wide as "99" plus 2.
        int boxH = f.getHeight() + 2;
        int boxW = f.stringWidth("99") + 2;
        int lineH = (boxH + 2);
        // baseY centres a block of five lineH-tall rows. Rows step by boxH, from the answer at row
        // 0 down to the operands at row 4.
        int baseY = (DCHead.screenHeight - (5 * lineH)) / 2;
        
        g.setColor(0);
        
        // values[2] is centred, values[0] is right-aligned 1.5 box widths left of centre, and
        // values[4] is left-aligned the same distance right. This leaves gaps under the operators
        // drawn one row up at plus or minus one box width.
        g.drawString("" + numbers[2], DCHead.screenWidth / 2, baseY + (4 * boxH), Graphics.HCENTER | Graphics.TOP);
        g.drawString("" + numbers[0], (DCHead.screenWidth / 2) - (3 * boxW / 2), baseY + (4 * boxH), Graphics.RIGHT | Graphics.TOP);
        g.drawString("" + numbers[4], (DCHead.screenWidth / 2) + (3 * boxW / 2), baseY + (4 * boxH), Graphics.LEFT | Graphics.TOP);
        
        g.drawString(
            "" + "+-x/=_?+-".charAt(numbers[1]),
            (DCHead.screenWidth / 2) - (2 * boxW / 2), 
            baseY + (3 * boxH), 
            Graphics.HCENTER | Graphics.TOP
        );
        g.drawString(
            "" + "+-x/=_?+-".charAt(numbers[3]),
            (DCHead.screenWidth / 2) + (2 * boxW / 2), 
            baseY + (3 * boxH), 
            Graphics.HCENTER | Graphics.TOP
        );
        
        // The left rectangle spans 1.5 to 0.5 box widths left of centre, and the right one spans
        // 0.5 to 1.5 box widths right of it. Each sits above one operand pair, matching where
        // values[6] and values[7] come from.
        g.drawRect((DCHead.screenWidth / 2) - (3 * boxW / 2), baseY + (2 * boxH), boxW, boxH);
        g.drawRect((DCHead.screenWidth / 2) + (1 * boxW / 2), baseY + (2 * boxH), boxW, boxH);
        
        g.drawString("" + "+-x/=_?+-".charAt(numbers[5]), DCHead.screenWidth / 2, baseY + (1 * boxH), Graphics.HCENTER | Graphics.TOP);
        
        String answerText;
        // Example with boxW 20: the answer starts 5 pixels left of centre. Once a key is typed for
        // a two-digit answer, it starts 10 pixels left.
        int answerX = DCHead.screenWidth / 2;
        answerX -= (boxW / 4); 
        answerText = input;
        
        // Blinking cursor while the answer is incomplete
        if (input.length() < expected.length()) {
            // The underscore shows during the first 250 of every 500 tick units.
            if ((tick % 500) < 250) {
                answerText += "" + "+-x/=_?+-".charAt(5);
            }
        }
        
        if (input.length() >= 1) {
            if (expected.length() == 2) {
                answerX -= (boxW / 4); 
            }
        }
        
        g.drawString(answerText, answerX, baseY + (0 * boxH), Graphics.LEFT | Graphics.TOP);
    }
}
