/*
 * Drives the menu screens through Host as a user would, checking where each choice or soft-key
 * command lands by DCHead.screenIndex, the soft-key labels, the subMode field or private scroll
 * fields. Before every test the MIDlet is started and brought to the main menu, so each test
 * begins at screen 0. The opens helper pairs one choice with the screen index it must reach, and
 * field reads a private int of Menu by reflection. One test calls Menu.wrapText directly, with no
 * screen involved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.Test;

/**
 * The screens that DCHead builds from Menu, reached with the keys and soft keys as a user would.
 */
public class MenuTest {
    @Before
    public void toMainMenu() throws Exception {
        Host.start();
        Host.mainMenu();
        // past the first-run tour, which FlowTest takes
        Host.dc.introStage = 3;
    }

    /**
     * Choosing item index must leave DCHead.screenIndex equal to screen, otherwise the test fails
     * here.
     */
    static void opens(int index, int screen) {
        Host.choose(index);
        assertEquals(screen, DCHead.screenIndex);
    }

    @Test
    public void dailyChallengeEntriesOpenAndLeadBack() {
        opens(0, 1);
        opens(0, 2);
        assertEquals("[Select][Menu]", Host.labels());
        // Items 0 to 4 of screen 2 open these screens in order; after each one runs a few frames,
        // command 5 must return to screen 2.
        int[] entries = {3, 7, 24, 6, 21};
        for (int i = 0; i < entries.length; i++) {
            opens(i, entries[i]);
            Host.frames(5, 100);
            Host.command(5);
            assertEquals(2, DCHead.screenIndex);
        }
        // Item 5 opens screen 11 with Yes and No; command 7 returns to screen 2, and command 13
        // then goes to the main menu.
        opens(5, 11);
        assertEquals("[Yes][No]", Host.labels());
        Host.command(7);
        assertEquals(2, DCHead.screenIndex);
        Host.command(13);
        assertEquals(0, DCHead.screenIndex);
    }

    @Test
    public void practiceAndContestMenusOpenAndLeadBack() {
        opens(0, 1);
        opens(1, 19);
        opens(0, 4);
        Host.command(5);
        opens(1, 12);
        Host.command(5);
        assertEquals(19, DCHead.screenIndex);
        Host.command(13);
        opens(0, 1);
        opens(2, 14);
        opens(2, 17);
        // Reaching screen 17 leaves memberCount at 4.
        assertEquals(4, Host.dc.memberCount);
        opens(0, 13);
        Host.command(5);
        opens(1, 16);
        Host.command(5);
        assertEquals(17, DCHead.screenIndex);
        Host.command(13);
        // Command 13 on screen 17 leads to screen 23, and command 7 there comes back to 17.
        assertEquals(23, DCHead.screenIndex);
        Host.command(7);
        assertEquals(17, DCHead.screenIndex);
        Host.command(13);
        Host.command(2);
        assertEquals(0, DCHead.screenIndex);
    }

    @Test
    public void everyHelpPageOpensAndBackLeadsUpToTheMainMenu() {
        opens(5, 9);
        int[] pages = {0, 3};
        for (int i = 0; i < pages.length; i++) {
            Host.choose(pages[i]);
            Host.frame();
            Host.command(5);
        }
        Host.choose(1);
        // Each of the three items under help item 1 sets subMode to i + 3, so 3, 4 and 5, and
        // command 5 restores subMode 2.
        for (int i = 0; i < 3; i++) {
            Host.choose(i);
            assertEquals(i + 3, Host.get("subMode"));
            Host.command(5);
            assertEquals(2, Host.get("subMode"));
        }
        Host.command(5);
        Host.choose(2);
        // The three slots set subMode to 7, 8 and 9, and back restores 6.
        for (int slot = 0; slot < 3; slot++) {
            Host.choose(slot);
            assertEquals(7 + slot, Host.get("subMode"));
            Host.frame();
            Host.command(5);
            assertEquals(6, Host.get("subMode"));
        }
        Host.command(5);
        assertEquals(0, Host.get("subMode"));
        Host.command(5);
        assertEquals(0, DCHead.screenIndex);
        opens(6, 10);
        Host.command(5);
        assertEquals(0, DCHead.screenIndex);
    }

    @Test
    public void disabledItemsCannotBeChosen() {
        Host.open(1);
        Host.open(2);
        Host.open(3);
        // Item 11 of screen 3 is disabled, so choosing it must change neither the screen index nor
        // the displayed screen id.
        int locked = 11;
        Host.choose(locked);
        assertEquals(3, DCHead.screenIndex);
        assertEquals(4, Host.screenId());
    }

    @Test
    public void wrapTextBreaksAtTheWidthAndAtBackslashN() {
        Font f = GameUtil.font;
        // One pixel wider than "one two", so those two words fit on a line and "three" wraps.
        int wide = f.stringWidth("one two") + 1;
        assertArrayEquals(new String[] {"one two", "three"}, Menu.wrapText("one two three", f, wide));
        // The Java literal holds a backslash followed by n, which wrapText treats as a break; a
        // leading one yields an empty first line.
        assertArrayEquals(new String[] {"", "one", "two"}, Menu.wrapText("\\none\\ntwo", f, wide));
        // A word wider than the width is split mid-word: "abcdef" at the width of "abc" plus one
        // gives "abc" and "def".
        assertArrayEquals(new String[] {"abc", "def"}, Menu.wrapText("abcdef", f, f.stringWidth("abc") + 1));
    }

    @Test
    public void aTextPageLongerThanTheScreenScrollsWithUpAndDown() throws Exception {
        // With every game unlocked the best scores fill more than the screen.
        DCHead.cheatUnlocked = true;
        // Screen 12 is built while the flag is set and the flag is cleared at once, so later code
        // sees it off while the page keeps every entry.
        Host.dc.buildScreen(12);
        DCHead.cheatUnlocked = false;
        Host.open(12);
        Menu page = Host.screen();
        Host.frame();
        assertTrue(field(page, "bodyH") > field(page, "viewH"));
        Host.action(Canvas.DOWN);
        Host.action(Canvas.DOWN);
        assertTrue(field(page, "scroll") > 0);
        // A hundred presses go past the end, so scroll must stop at bodyH minus viewH.
        for (int i = 0; i < 100; i++) {
            Host.action(Canvas.DOWN);
        }
        assertEquals(field(page, "bodyH") - field(page, "viewH"), field(page, "scroll"));
        // Likewise scrolling up must stop at 0, never going negative.
        for (int i = 0; i < 100; i++) {
            Host.action(Canvas.UP);
        }
        assertEquals(0, field(page, "scroll"));
    }

    /**
     * Throws if Menu has no declared field of that name or it is not an int.
     */
    static int field(Menu m, String name) throws Exception {
        Field f = Menu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(m);
    }
}
