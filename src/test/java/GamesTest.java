/*
 * Plays each of the twelve game types from Practice through Host, then checks the phase rules that
 * every GamePanel shares. The states used are 10 for the intro card, 9 for a preview, 11 for
 * taking an answer, 12 for a judged round, 4 for the end of the game and 7 for leaving it. Time
 * moves only by Host frames of 100 ms, so every duration below is a count of frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * Each game from Practice: its intro card, rounds right and wrong, the end with a score on the
 * practice result screen; then the rules of the phases that every game rests on.
 */
public class GamesTest {
    @Before
    public void toMainMenu() throws Exception {
        // Each test begins from the main menu of the one shared MIDlet.
        Host.start();
        Host.mainMenu();
    }

    /** Plays a whole game: wrong in round 1, run out in round 2 with countdown, right otherwise. */
    static void play(int type) {
        GamePanel p = Host.practice(type);
        assertEquals(7, Host.screenId());
        Host.frame();
        // One frame after the start, the game shows its intro card, which Continue (command 1)
        // leaves.
        assertEquals(10, p.state);
        Host.command(1);
        int rounds = 0;
        while (Host.screenId() == 7) {
            if (p.state == 9) {
                Host.frame();
            } else if (p.state == 11) {
                if (p.round == 1) {
                    typeWrong(p);
                } else if (p.round != 2 || !p.countdown) {
                    Host.digits(p.expected);
                } else {
                    // Round 2 of a game with a countdown is left to run out, which must judge it
                    // with no input.
                    while (p.state == 11) {
                        Host.frame();
                    }
                    assertEquals("", p.input);
                }
                assertEquals(12, p.state);
                rounds++;
            } else {
                Host.frame();
            }
        }
        // More than three rounds means the game went on past the wrong and the run-out rounds.
        assertTrue(rounds > 3);
        assertEquals(5, DCHead.screenIndex);
        assertNull(Host.dc.activeScreen);
        // The practice result is stored as slot's best score, at index 0.
        assertEquals(p.result, ((int[][]) Host.get("slotScores"))[DCHead.selectedSlot][0]);
        assertTrue(p.result > 0);
    }

    /** A wrong first key, then any keys the game takes, until the answer is judged. */
    static void typeWrong(GamePanel p) {
        // Presses candidate keys one at a time until the game takes one, so that games which
        // accept only some digits still get input.
        String keys = "2468135790";
        while (p.state == 11) {
            int before = p.input.length();
            for (int i = 0; i < keys.length() && p.input.length() == before && p.state == 11; i++) {
                // The first key skips the expected first digit, so the answer is wrong from the
                // start: for expected "4", the first key pressed is '2'.
                if (before > 0 || keys.charAt(i) != p.expected.charAt(0)) {
                    Host.digit(keys.charAt(i));
                }
            }
        }
        assertTrue(!p.input.equals(p.expected));
    }

    @Test
    public void problemPanel() {
        play(0);
    }

    @Test
    public void equationCanvas() {
        play(1);
    }

    @Test
    public void equationScreen() {
        play(2);
    }

    @Test
    public void digitScreen() {
        play(3);
    }

    @Test
    public void countScreen() {
        play(4);
    }

    @Test
    public void mazeScreen() {
        play(5);
    }

    @Test
    public void spinScreen() {
        play(6);
    }

    @Test
    public void sortScreen() {
        play(7);
    }

    @Test
    public void bounceFieldCounting() {
        play(8);
    }

    @Test
    public void bounceFieldBalls() {
        play(9);
    }

    @Test
    public void bounceFieldHidden() {
        play(10);
    }

    @Test
    public void bounceFieldSums() {
        play(11);
    }

    /** Starts the game of type and leaves its card with Continue, which takes one 100 ms frame. */
    static GamePanel begin(int type) {
        GamePanel p = Host.practice(type);
        Host.frame();
        Host.command(1);
        return p;
    }

    @Test
    public void thePreviewEndsAfterItsTimeOrAtTheFirstKey() {
        GamePanel p = begin(3);
        // Type 3 has a 2000 ms preview: 18 frames, plus the frame taken by Continue, come to 1900
        // ms, still in the preview, and the next frame reaches 2000 ms.
        assertEquals(9, p.state);
        Host.frames((p.timeLimit - 1) / 100 - 1, 100);
        assertEquals(9, p.state);
        Host.frame();
        assertEquals(11, p.state);
        Host.digits(p.expected);
        while (p.state != 9) {
            Host.frame();
        }
        // A key during the preview only ends it; it is not taken as input.
        Host.digit('1');
        assertEquals(11, p.state);
        assertEquals("", p.input);
    }

    @Test
    public void aRoundRunsOutAtItsLimitOnlyWithCountdown() {
        GamePanel p = begin(0);
        // A round's time limit is par units times LIMIT_PARS; one frame short of it, the round
        // still waits for an answer, and the next frame judges it.
        int limit = p.par * GamePanel.PAR_UNIT * GamePanel.LIMIT_PARS;
        Host.frames(limit / 100 - 1, 100);
        assertEquals(11, p.state);
        Host.frame();
        assertEquals(12, p.state);
        Host.mainMenu();
        p = begin(1);
        assertTrue(!p.countdown);
        // Type 1 has no countdown, so even ten limits leave the round open.
        Host.frames(10 * p.par * GamePanel.PAR_UNIT * GamePanel.LIMIT_PARS / 100, 100);
        assertEquals(11, p.state);
    }

    @Test
    public void theGameEndsAfterItsTimeOnceTheRunningRoundIsJudged() {
        GamePanel p = begin(1);
        // After GAME_TIME the game still waits for the running round; only once that round is
        // judged and its duration has passed does it end at state 4.
        Host.frames(GamePanel.GAME_TIME / 100 + 10, 100);
        assertEquals(11, p.state);
        Host.digits(p.expected);
        Host.frames(p.duration / 100 + 1, 100);
        assertEquals(4, p.state);
        assertEquals(5, DCHead.screenIndex);
    }

    @Test
    public void aPauseShowsTheCardAgainAndTheClockStandsUntilContinue() {
        GamePanel p = begin(2);
        String typed = p.expected.substring(0, p.expected.length() - 1);
        Host.digits(typed);
        // A state change with 0 pauses the game; its card comes back with Continue and Back.
        Host.dc.onStateChange(0);
        Host.frame();
        assertEquals(10, p.state);
        assertEquals("[Continue][Back]", Host.labels());
        int tick = p.tick;
        Host.frames(10 * p.par * GamePanel.PAR_UNIT * GamePanel.LIMIT_PARS / 100, 100);
        assertEquals(10, p.state);
        assertEquals(tick, p.tick);
        Host.command(1);
        assertEquals(11, p.state);
        // Continue resumes the same round with the typed input kept, and the clock has not moved.
        assertEquals(0, p.round);
        assertEquals(typed, p.input);
        assertEquals("[Back]", Host.labels());
    }

    @Test
    public void backLeavesTheGameFromTheCardAndFromARound() {
        GamePanel p = Host.practice(4);
        Host.frame();
        Host.command(5);
        // Back from the card leaves the game (state 7) for the practice menu and drops the active
        // screen.
        assertEquals(7, p.state);
        assertEquals(4, Host.screenId());
        assertEquals(0, DCHead.screenIndex);
        assertNull(Host.dc.activeScreen);
        p = begin(4);
        // Back during a running round leaves the same way.
        Host.command(5);
        assertEquals(7, p.state);
        assertEquals(0, DCHead.screenIndex);
    }

    @Test
    public void fasterRightAnswersScoreMoreAndWrongOnesNothing() {
        int[] results = new int[3];
        for (int run = 0; run < 3; run++) {
            // Run 0 answers at once, run 1 at half the limit, and run 2 always wrongly, so the
            // three results should fall to zero.
            GamePanel p = begin(0);
            while (Host.screenId() == 7) {
                if (p.state == 11 && run < 2) {
                    // run 1 answers only when half the round's time limit has passed
                    Host.frames(run * p.par * GamePanel.PAR_UNIT * GamePanel.LIMIT_PARS / 200, 100);
                    Host.digits(p.expected);
                } else if (p.state == 11) {
                    typeWrong(p);
                }
                Host.frame();
            }
            results[run] = p.result;
            Host.waitNotices();
            Host.mainMenu();
        }
        assertTrue(results[0] > results[1]);
        assertTrue(results[1] > 0);
        assertEquals(0, results[2]);
    }

    /**
     * Ops 0 to 3 are +, -, * and /; a division must come out exact.
     */
    static int apply(int a, int op, int b) {
        assertTrue(op != 3 || a % b == 0);
        return op == 0 ? a + b : op == 1 ? a - b : op == 2 ? a * b : a / b;
    }

    @Test
    public void equationScreenBuildsExactSumsInEveryRound() {
        EquationScreen p = (EquationScreen) begin(2);
        // Sets round directly, so that each of the 40 rounds is checked, with 50 draws each.
        for (p.round = 0; p.round < 40; p.round++) {
            for (int i = 0; i < 50; i++) {
                p.nextRound();
                int[] n = p.numbers;
                assertEquals(n[6], apply(n[0], n[1], n[2]));
                assertEquals(n[7], apply(n[2], n[3], n[4]));
                // The right subtraction draws its subtrahend from 5 up to two below the minuend.
                assertTrue(n[3] != 1 || n[4] >= 5 && n[4] <= n[2] - 2);
                // n[5] chooses whether the result n[8] is the sum or the difference of the two
                // partial results.
                assertEquals(n[5] == 0 ? n[6] + n[7] : n[6] - n[7], n[8]);
                assertEquals("" + n[8], p.expected);
            }
        }
    }
}
