/*
 * Drives one DCHead through Host, and runs its tests in name order because they share one MIDlet
 * and build on each other's state: t1 plays the first-run tour, t2 completes the three games the
 * day offers, and the later tests work from the scores, unlocks and days those runs leave behind.
 * Before each test, the method below returns to the main menu. Private fields are read and written
 * by name through Host.get and Host.set, so renaming a field breaks these tests at run time, not
 * at compile time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * DCHead's own flows across menus, games and the record: the first-run tour, the daily challenge,
 * practice, the contest, the day change and the reset. One MIDlet, tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
    /**
     * Host.start launches the emulator only while Host.dc is null, so each test gets the same
     * MIDlet and whatever the tests before it left.
     */
    @Before
    public void toMainMenu() throws Exception {
        Host.start();
        Host.mainMenu();
    }

    /**
     * Per game slot; the asserts treat 3 as offered today and 2 as completed.
     */
    static int[] slotStates() {
        return (int[]) Host.get("slotStates");
    }

    /**
     * Row 14 holds today's day and average, and row 13 holds the day before, as t5 checks after
     * the date moves on.
     */
    static int[][] chart() {
        return (int[][]) Host.get("chartHistory");
    }

    /**
     * Works only for fields stored as Integer, since reflection returns them boxed.
     */
    static int stat(String name) {
        return ((Integer) Host.get(name)).intValue();
    }

    @Test
    public void t1FirstPlayTakesTheTourFromTheFirstGameToTheDailyChallenge() {
        // On a first run, the first main-menu item leads into the tour at screen 18, not straight
        // to a menu.
        Host.choose(0);
        assertEquals(18, DCHead.screenIndex);
        assertEquals(Strings.text(65576), Host.item(Host.screen(), 0));
        Host.command(1);
        assertEquals(7, Host.screenId());
        assertEquals(1, DCHead.pendingMode);
        // Plays the tour's game with every answer right, which completes slot 0 (state 2).
        Host.playRight();
        assertEquals(6, DCHead.screenIndex);
        assertEquals(2, slotStates()[0]);
        Host.command(1);
        assertEquals(Strings.text(65577), Host.item(Host.screen(), 0));
        Host.command(1);
        assertEquals(7, DCHead.screenIndex);
        Host.command(1);
        assertEquals(Strings.text(65578), Host.item(Host.screen(), 0));
        Host.command(1);
        // Each Continue (command 1) moves the tour on one card, until it ends on the main list
        // with Select and Menu.
        assertEquals(21, DCHead.screenIndex);
        Host.command(1);
        assertEquals(2, DCHead.screenIndex);
        assertEquals("[Select][Menu]", Host.labels());
    }

    @Test
    public void t2TheThreeOfferedGamesCompleteTheDayAndUnlockTheNextGame() {
        // Clears the progress t1 made, so that this day starts with nothing completed.
        Host.dc.resetAll();
        Host.open(1);
        Host.open(2);
        Host.open(3);
        int offered = 0;
        for (int slot = 0; slot < 12; slot++) {
            if (slotStates()[slot] == 3) {
                offered++;
            } else {
                // A slot that is not offered does not start a game: the screen stays on the menu
                // (id 4).
                Host.open(150 + slot);
                assertEquals(4, Host.screenId());
            }
        }
        assertEquals(3, offered);
        int done = 0;
        for (int slot = 0; slot < 12; slot++) {
            if (slotStates()[slot] == 3) {
                Host.open(150 + slot);
                Host.playRight();
                done++;
                // The day that completes the third game unlocks the next one, with its notice.
                assertEquals(done == 3, Host.dc.unlockNoticeTimer > 0);
                Host.waitNotices();
                assertEquals(2, slotStates()[slot]);
                assertEquals(6, DCHead.screenIndex);
                String average = DCHead.formatValue(chart()[14][1]);
                // The text with the day's average is item 0 after the first two games; after the
                // third it is item 1.
                assertTrue(Host.item(Host.screen(), done < 3 ? 0 : 1).indexOf(average) >= 0);
                Host.command(1);
                // Returns to the daily list before the next offered slot is opened.
                Host.open(3);
            }
        }
        assertEquals(3, DCHead.countCompleted());
        assertEquals(1, stat("sessionCount"));
        assertEquals(3, stat("unlockedCount"));
        assertEquals(chart()[14][1], ((int[]) Host.get("topScores"))[0]);
        // The pick for the next session is 3.
        assertEquals(3, ((int[]) Host.get("pendingPicks"))[0]);
    }

    @Test
    public void t3APracticeScoreEntersTheTopThreeWithANoticeForANewBest() {
        // With a best score of 1, any positive practice result becomes the new best, and the old
        // one shifts down to second place, as the expected array {result, 1, 0} shows.
        int[] scores = ((int[][]) Host.get("slotScores"))[1];
        scores[0] = 1;
        Host.open(1);
        Host.open(19);
        Host.open(4);
        Host.open(150 + 1);
        Host.command(1);
        GamePanel p = Host.dc.activeScreen;
        while (Host.screenId() == 7) {
            // Types the answer only in the answer phase (state 11); otherwise it just lets a frame
            // pass.
            Host.digits(p.state == 11 ? p.expected : "");
            Host.frame();
        }
        assertTrue(Host.dc.bestNoticeTimer > 0);
        assertArrayEquals(new int[] {p.result, 1, 0}, scores);
        Host.waitNotices();
        Host.command(1);
        assertEquals(19, DCHead.screenIndex);
        Host.open(12);
        String list = Host.item(Host.screen(), 0);
        // The bound is inclusive, so the list must name unlockedCount + 1 games, in screenOrder.
        for (int slot = 0; slot <= stat("unlockedCount"); slot++) {
            assertTrue(list.indexOf(Strings.text(DCHead.nameKeys[DCHead.screenOrder[slot]])) >= 0);
        }
    }

    @Test
    public void t4EachContestMemberPlaysInTurnAndTheWinnerGetsTheRound() {
        for (int members = 2; members <= 4; members++) {
            Host.open(1);
            Host.open(14);
            // 109 + members opens the contest for 2, 3 or 4 members (ids 111 to 113).
            Host.open(109 + members);
            assertEquals(17, DCHead.screenIndex);
            Host.open(13);
            Host.open(150 + 2);
            for (int m = 0; m < members; m++) {
                assertEquals(7, Host.screenId());
                Host.playRight();
                assertEquals(15, DCHead.screenIndex);
                assertEquals(m + 1, Host.dc.filledCount);
                String head = Host.item(Host.screen(), 0);
                if (m < members - 1) {
                    // Until the last member has played, the head is the plain text; after the
                    // last, it names the best member, who gets the round.
                    assertEquals(Strings.text(65575), head);
                } else {
                    assertTrue(head.indexOf(Host.dc.memberNames[Host.dc.bestMember]) >= 0);
                }
                Host.command(1);
            }
            assertEquals(17, DCHead.screenIndex);
            assertEquals(1, Host.dc.memberRecords[Host.dc.bestMember][1]);
            Host.choose(1);
            assertEquals(16, DCHead.screenIndex);
            assertTrue(Host.item(Host.screen(), 0).indexOf("1") >= 0);
            // These commands leave the contest screens, so that the next pass starts again with
            // Host.open(1).
            Host.command(5);
            Host.command(13);
            Host.command(2);
        }
    }

    @Test
    public void t5TheDayChangesWithTheDateAndTooFarBackResets() {
        // The day comes from startDay: lowering it by one moves currentDay up by one on the next
        // restart.
        int today = stat("currentDay");
        int start = stat("startDay");
        int[] states = (int[]) slotStates().clone();
        // The same day after a restart: everything as it was saved
        Host.restart();
        assertArrayEquals(states, slotStates());
        assertEquals(today, stat("currentDay"));
        // A day later: new offers, and the chart moves on
        Host.set("startDay", new Integer(start - 1));
        // restart keeps only what is saved, so each startDay change is saved before the restart.
        Host.dc.saveState();
        Host.restart();
        assertEquals(today + 1, stat("currentDay"));
        assertEquals(today + 1, chart()[14][0]);
        assertEquals(today, chart()[13][0]);
        assertEquals(0, DCHead.countCompleted());
        int sessions = stat("sessionCount");
        // One day back keeps the progress
        Host.set("startDay", new Integer(start));
        Host.dc.saveState();
        Host.restart();
        assertEquals(today + 1, stat("currentDay"));
        assertEquals(sessions, stat("sessionCount"));
        // Two days back starts afresh.
        Host.set("startDay", new Integer(start + 1));
        Host.dc.saveState();
        Host.restart();
        // A reset sets the session count to 0, leaves 2 games unlocked and sets the day to 1.
        assertEquals(0, stat("sessionCount"));
        assertEquals(2, stat("unlockedCount"));
        assertEquals(1, stat("currentDay"));
    }

    @Test
    public void t6ResetProgressWithYesAndNoLeavesItAsItWas() {
        int[][] scores = (int[][]) Host.get("slotScores");
        scores[0][0] = 500;
        Host.open(1);
        Host.open(2);
        Host.open(11);
        // Command 7 (no) returns to the main list and keeps the scores.
        Host.command(7);
        assertEquals(2, DCHead.screenIndex);
        assertEquals(500, scores[0][0]);
        Host.open(11);
        Host.command(2);
        assertEquals(2, DCHead.screenIndex);
        // Reads the field anew, so the check sees the array the reset leaves there, even if it is
        // a new one.
        assertEquals(0, ((int[][]) Host.get("slotScores"))[0][0]);
    }
}
