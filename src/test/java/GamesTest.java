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
        Host.start();
        Host.mainMenu();
    }

    /** Plays a whole game: wrong in round 1, run out in round 2 with countdown, right otherwise. */
    static void play(int type) {
        GamePanel p = Host.practice(type);
        assertEquals(7, Host.screenId());
        Host.frame();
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
        assertTrue(rounds > 3);
        assertEquals(5, DCHead.screenIndex);
        assertNull(Host.dc.activeScreen);
        assertEquals(p.result, ((int[][]) Host.get("slotScores"))[DCHead.selectedSlot][0]);
        assertTrue(p.result > 0);
    }

    /** A wrong first key, then any keys the game takes, until the answer is judged. */
    static void typeWrong(GamePanel p) {
        String keys = "2468135790";
        while (p.state == 11) {
            int before = p.input.length();
            for (int i = 0; i < keys.length() && p.input.length() == before && p.state == 11; i++) {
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
}
