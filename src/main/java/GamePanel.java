import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the game screens. DCHead calls update, handleKey and paint, and reads state and result.
 * States: 10 intro card, 9 preview, 11 answer, 12 judged answer, 4 finished, 7 left early. The
 * subclasses build their rounds in the hooks.
 */
public abstract class GamePanel {
    /**
     * ms of play after which the game ends, once the running round is judged.
     */
    public static final int GAME_TIME = 60000;
    /**
     * ms that one unit of a round's par stands for.
     */
    public static final int PAR_UNIT = 250;
    /**
     * With countdown, a round runs out after this many times its par time.
     */
    public static final int LIMIT_PARS = 3;
    /**
     * A right answer given at once earns this many times the game's table score, one given at par
     * time earns the table score, and slower ones less. The result is the average of all rounds.
     */
    public static final int SPEED_POINTS = 2;

    public DCHead head;
    public int[] imageIds = {};
    public Image[] images;
    public boolean clearOnStart;
    public boolean countdown;
    public boolean showBar;
    public boolean interrupted;
    public int duration = 500;
    public String expected = "";
    public String input = "";
    public int par;
    public int round;
    public int state = 10;
    public int tick;
    public int progress;
    public int originX, originY, areaWidth, areaHeight;
    public int timeLimit, previewTime, maxTime;
    public int bonus;
    public int result;
    private String question = "";
    private boolean ready; // setup has run
    private int resumeState; // the state that the card shown after a pause returns to, 0 = none
    private int clock; // ms of play
    private int taken; // ms of the running preview or answer
    private int points; // points of all rounds so far

    public GamePanel(DCHead head) {
        this.head = head;
    }

    public abstract void setup();

    public void advance(int delta, int frameTime) {
    }

    public abstract void nextRound();

    public void onJudged(boolean correct) {
    }

    public boolean acceptKey(String key) {
        return true;
    }

    public int keyDigit(String key) {
        return key.charAt(0) - '0';
    }

    public void paintPreview(Graphics g) {
        paintBase(g);
    }

    public abstract void paintRound(Graphics g);

    public void paintJudged(Graphics g) {
    }

    /**
     * Sets the round's question, which paintBase shows, and its preview time; -1 takes the game's
     * value in Tables.timeLimits.
     */
    public final void setQuestion(String question, int time) {
        this.question = question;
        timeLimit = time == -1 ? Tables.timeLimits[DCHead.screenOrder[DCHead.selectedSlot]] : time;
    }

    // The subclasses' fields are set only after the super constructor, so setup waits until here.
    private void prepare() {
        if (ready) {
            return;
        }
        ready = true;
        setup();
        images = new Image[DCHead.imageCount];
        for (int i = 0; i < images.length; i++) {
            images[i] = Strings.loadImage(imageIds[i]);
        }
        originY = showBar ? GameUtil.smallFont.getHeight() + 4 : 0;
        areaWidth = DCHead.screenWidth;
        areaHeight = DCHead.screenHeight - originY;
        showCommands();
    }

    private void showCommands() {
        Strings.clearCommands();
        if (state == 10) {
            Strings.showCommand(1, 0);
        }
        Strings.showCommand(5, 0);
    }

    private void startRound() {
        if (clearOnStart) {
            input = "";
        }
        timeLimit = 0;
        previewTime = 0;
        bonus = 0;
        taken = 0;
        nextRound();
        state = timeLimit > 0 ? 9 : 11;
    }

    // Continue on the card: back to the paused phase, or the first round
    private void leaveCard() {
        if (resumeState != 0) {
            state = resumeState;
            resumeState = 0;
        } else {
            startRound();
        }
        showCommands();
    }

    private void judge(boolean correct) {
        onJudged(correct);
        if (!correct) {
            if (head.vibrationOn) {
                Display.getDisplay(head).vibrate(200);
            }
        } else if (bonus > 0) {
            points += bonus;
        } else {
            int parTime = par * PAR_UNIT;
            points += Tables.scores[DCHead.screenOrder[DCHead.selectedSlot]] * SPEED_POINTS * parTime
                    / ((SPEED_POINTS - 1) * parTime + taken + 1);
        }
        state = 12;
        progress = duration;
    }

    public final void update(int delta, int frameTime) {
        prepare();
        if (interrupted) {
            interrupted = false;
            if (state != 10) {
                resumeState = state;
                state = 10;
                showCommands();
            }
        }
        // The clock stands on the card.
        if (state != 9 && state != 11 && state != 12) {
            return;
        }
        tick += delta;
        clock += delta;
        taken += delta;
        if (state == 9) {
            previewTime += delta;
            if (maxTime > 0 && previewTime > maxTime) {
                previewTime = maxTime;
            }
            advance(delta, frameTime);
            if (taken >= timeLimit) {
                state = 11;
                taken = 0;
            }
        } else if (state == 11) {
            advance(delta, frameTime);
            if (input.length() >= expected.length()) {
                judge(input.equals(expected));
            } else if (countdown && taken > par * PAR_UNIT * LIMIT_PARS) {
                judge(false);
            }
        } else {
            progress -= delta;
            advance(delta, frameTime);
            if (progress <= 0) {
                round++;
                if (clock >= GAME_TIME) {
                    result = DCHead.remapValue(points / round);
                    state = 4;
                } else {
                    startRound();
                }
            }
        }
    }

    public final void handleKey(int code, int fragment) {
        prepare();
        if (fragment == 3) {
            if (code == 5) {
                state = 7;
            } else if (code == 1 && state == 10) {
                leaveCard();
            }
            return;
        }
        if (fragment != 0) {
            return;
        }
        int key = Strings.mapKey(code);
        if (state == 10) {
            if (key == '5') {
                leaveCard();
            }
        } else if (state == 9) {
            state = 11;
            taken = 0;
        } else if (state == 11 && key >= '0' && key <= '9') {
            String label = "" + (char) key;
            if (acceptKey(label)) {
                input += label;
            }
        }
    }

    public final void paint(Graphics g) {
        if (showBar) {
            g.setColor(0x89B70C);
            g.fillRect(0, 0, areaWidth, originY);
            g.setColor(0x318000);
            g.fillRect(2, 2, (areaWidth - 4) * Math.max(0, GAME_TIME - clock) / GAME_TIME, originY - 4);
        }
        if (state == 10) {
            paintCard(g);
        } else if (state == 9) {
            paintPreview(g);
        } else {
            paintRound(g);
            if (state == 12) {
                paintJudged(g);
            }
        }
    }

    /**
     * Draws the question of setQuestion, centered in the game area.
     */
    public final void paintBase(Graphics g) {
        paintLines(g, Menu.wrapText(question, GameUtil.font, areaWidth - 8), GameUtil.font, originY + areaHeight / 2);
    }

    // The game's name and description
    private void paintCard(Graphics g) {
        int type = DCHead.screenOrder[DCHead.selectedSlot];
        Menu.paintBackground(g, 0, 0, DCHead.screenWidth, DCHead.screenHeight, 0x89B70C, 0xAFE90F, 4);
        paintLines(g, Menu.wrapText(Strings.text(DCHead.nameKeys[type]), GameUtil.font, areaWidth - 8), GameUtil.font,
                DCHead.screenHeight / 4);
        paintLines(g, Menu.wrapText(Strings.text(DCHead.descKeys[type]), GameUtil.smallFont, areaWidth - 8),
                GameUtil.smallFont, DCHead.screenHeight * 5 / 8);
    }

    /**
     * What was typed, with a blinking cursor while the answer is not complete.
     */
    public final String typed() {
        if (state == 11 && tick % 500 < 250 && input.length() < expected.length()) {
            return input + "_";
        }
        return input;
    }

    /**
     * Line 0 or 1 of the two text lines at the bottom of the game area. Both start where the answer
     * would start centered, so the typed answer stands over the right one.
     */
    public final void paintAnswerLine(Graphics g, String text, int color, int line) {
        Font f = GameUtil.font;
        g.setFont(f);
        g.setColor(color);
        g.drawString(text, originX + (areaWidth - f.stringWidth(expected)) / 2,
                originY + areaHeight - (2 - line) * (f.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
    }

    private void paintLines(Graphics g, String[] lines, Font f, int centerY) {
        int h = f.getHeight() + 2;
        int y = centerY - lines.length * h / 2;
        g.setFont(f);
        g.setColor(0x000000);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], originX + areaWidth / 2, y + i * h, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
