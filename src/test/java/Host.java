import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts DCHead in MicroEmulator with no window, as the host loads it, then holds its loop and
 * drives it: keys through queueKey, time through update, each frame painted offscreen so
 * that a failing paint fails the test.
 */
final class Host {
    static DCHead dc;
    static Graphics g;

    static DCHead start() throws Exception {
        if (dc == null) {
            Headless.main(new String[] {"--appclassloader", "system", "DCHead"});
            long end = System.currentTimeMillis() + 30000;
            while ((Strings.midlet == null || ((Integer) get("screenId")).intValue() == -1)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            dc = (DCHead) Strings.midlet;
            // From here on only the test moves the MIDlet on, and paints it: with another screen
            // shown, the host's own thread paints the canvas no more.
            dc.pauseApp();
            Display.getDisplay(dc).setCurrent(new Form(""));
            Thread.sleep(300);
            dc.actionPending = false;
            g = Image.createImage(Strings.width(), Strings.height()).getGraphics();
        }
        return dc;
    }

    static void frames(int count, int ms) {
        for (int i = 0; i < count; i++) {
            dc.update(ms);
            dc.paint(g);
        }
    }

    static void frame() {
        frames(1, 100);
    }

    /** A key press, by its canvas key code. */
    static void key(int code) {
        dc.queueKey(code, 0);
        frame();
    }

    static void digit(char c) {
        key(Canvas.KEY_NUM0 + c - '0');
    }

    static void digits(String text) {
        for (int i = 0; i < text.length(); i++) {
            digit(text.charAt(i));
        }
    }

    static void action(int gameAction) {
        key(Strings.canvas.getKeyCode(gameAction));
    }

    /** A soft-key command, by its code; it must be shown. */
    static void command(int code) {
        if (label(code) == null) {
            throw new AssertionError("command " + code + " is not shown; shown: " + labels());
        }
        dc.queueKey(code, 3);
        frame();
    }

    /** The label of shown command code, or null. */
    static String label(int code) {
        Command c = (Command) Strings.commands.get(new Integer(code));
        return c != null && Strings.shown.contains(c) ? c.getLabel() : null;
    }

    static String labels() {
        String s = "";
        for (int i = 0; i < Strings.shown.size(); i++) {
            s += "[" + ((Command) Strings.shown.elementAt(i)).getLabel() + "]";
        }
        return s;
    }

    /** Runs frames until the notices are over, so that keys are taken again. */
    static void waitNotices() {
        while (dc.bestNoticeTimer > 0 || dc.unlockNoticeTimer > 0) {
            frame();
        }
    }

    /** From wherever the start left it, through the chooser, the sound question and the loading, to the main menu. */
    static void mainMenu() {
        if (screenId() == 0) {
            command(0);
        }
        if (screenId() == 1) {
            command(7);
        }
        if (screenId() == 7) {
            frame();
            command(5);
        }
        for (int i = 0; i < 200 && screenId() != 4; i++) {
            frame();
        }
        assertEquals(4, screenId());
        DCHead.screenIndex = 0;
        dc.setScreen(4);
    }

    /** Starts the game of type from the practice list, with every game unlocked. */
    static GamePanel practice(int type) {
        DCHead.cheatUnlocked = true;
        dc.buildScreen(4);
        open(4);
        int slot = 0;
        while (DCHead.screenOrder[slot] != type) {
            slot++;
        }
        open(150 + slot);
        return dc.activeScreen;
    }

    /** Plays the running game to its end, every answer right. */
    static void playRight() {
        GamePanel p = dc.activeScreen;
        frame();
        command(1);
        while (screenId() == 7) {
            if (p.state == 11) {
                digits(p.expected);
            } else {
                frame();
            }
        }
    }

    /** Moves the selection of the shown menu to item index with the keys, then chooses it. */
    static void choose(int index) {
        Menu m = screenId() == 4 ? screen() : dc.menu;
        for (int i = 0; i < 20 && m.selectedIndex != index; i++) {
            action(m.selectedIndex < index ? Canvas.DOWN : Canvas.UP);
        }
        assertEquals(index, m.selectedIndex);
        action(Canvas.FIRE);
    }

    /** The text of item i of menu m. */
    static String item(Menu m, int i) {
        try {
            Field f = Menu.class.getDeclaredField("texts");
            f.setAccessible(true);
            return ((String[]) f.get(m))[i];
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts again as a new process would, with nothing in memory but what the record holds. */
    static void restart() {
        DCHead.screens = null;
        DCHead.tiles = null;
        set("firstRun", Boolean.TRUE);
        set("screenId", new Integer(-1));
        dc.activeScreen = null;
        frame();
    }

    /** Goes to menu screen id, as its item or command would. */
    static void open(int id) {
        dc.handleEvent(new int[] {1, id});
        frame();
    }

    static Menu screen() {
        return DCHead.screens[DCHead.screenIndex];
    }

    static int screenId() {
        return ((Integer) get("screenId")).intValue();
    }

    static Object get(String name) {
        try {
            Field f = DCHead.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(dc);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = DCHead.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(dc, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
