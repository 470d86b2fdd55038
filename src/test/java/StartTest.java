/*
 * Walks a new user through the start: language chooser, sound question, splash and loading
 * screens, then the main menu, settings, language change, the exits, and pausing before the first
 * frame. The tests run in name order on one MIDlet and one record store, so each relies on the
 * language, sound and vibration settings left by earlier tests; running one alone or renaming them
 * changes what it starts from. The loops helper counts threads whose stacks are inside
 * GameMidlet.run, to check how many game loops are alive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start as a new user meets it, the settings, and the exits. One MIDlet runs through the
 * tests in name order, on a fresh record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void t1FirstStartGoesFromTheChooserThroughSoundSplashAndLoadingToTheMainMenu() throws Exception {
        Host.start();
        assertEquals(0, Host.screenId());
        assertEquals("[Select]", Host.labels());
        // The command object for id 0 is kept so its identity can be compared after moving.
        Object select = Strings.commands.get(new Integer(0));
        Host.action(Canvas.DOWN);
        // Moving in the chooser relabels its soft key in the language now selected.
        assertNotSame(select, Strings.commands.get(new Integer(0)));
        assertEquals("[Select]", Host.labels());
        Host.command(0);
        assertEquals(1, Host.screenId());
        assertEquals("[Yes][No]", Host.labels());
        // Command 2 on the Yes and No screen sets the music level to 4.
        Host.command(2);
        assertEquals(4, Strings.musicLevel());
        assertEquals(2, Host.screenId());
        // Screen 2 still shows after 59 frames and gives way to screen 6 within two more.
        Host.frames(59, 100);
        assertEquals(2, Host.screenId());
        Host.frames(2, 100);
        assertEquals(6, Host.screenId());
        // Screen 6 is stepped until it leaves, not for a fixed count.
        while (Host.screenId() == 6) {
            Host.frame();
        }
        assertEquals(4, Host.screenId());
        assertEquals(0, DCHead.screenIndex);
        assertEquals("[Select][Exit]", Host.labels());
    }

    @Test
    public void t2RestartKeepsTheLanguageAndNoPlaysWithoutSound() {
        // The language chosen in t1 is kept, so a restart opens screen 1 rather than the chooser.
        Host.restart();
        assertEquals(1, Host.screenId());
        // Command 7 leaves the music level at 0.
        Host.command(7);
        assertEquals(0, Strings.musicLevel());
        // A key skips to the second splash, and the next ends it.
        Host.action(Canvas.FIRE);
        Host.action(Canvas.FIRE);
        Host.frame();
        assertEquals(6, Host.screenId());
        Host.mainMenu();
        assertEquals("[Select][Exit]", Host.labels());
    }

    @Test
    public void t3SettingsSwitchSoundAndVibrationAndKeepVibrationAfterARestart() {
        Host.choose(2);
        assertEquals(8, DCHead.screenIndex);
        assertEquals("[Select][Back]", Host.labels());
        Menu settings = Host.screen();
        // Choosing item 0 turns sound on and swaps its label from text 131077 to 131076.
        assertEquals(Strings.text(131077), Host.item(settings, 0));
        Host.choose(0);
        assertTrue(Strings.musicLevel() > 0);
        assertEquals(Strings.text(131076), Host.item(Host.screen(), 0));
        assertEquals(Strings.text(131080), Host.item(Host.screen(), 2));
        Host.choose(2);
        assertFalse(Host.dc.vibrationOn);
        assertEquals(Strings.text(131081), Host.item(Host.screen(), 2));
        // Set only in memory; after the restart vibration is off again, so the stored setting from
        // choosing item 2 is what loads.
        Host.dc.vibrationOn = true;
        Host.restart();
        Host.mainMenu();
        assertFalse(Host.dc.vibrationOn);
        assertEquals(Strings.text(131081), Host.item(DCHead.screens[8], 2));
    }

    @Test
    public void t4LanguageFromSettingsLeadsToTheConfirmationAndBackToTheMenu() {
        Host.open(8);
        Host.choose(3);
        // Item 3 of the settings reopens the chooser with Select and Back; command 5 returns to
        // the settings screen.
        assertEquals(0, Host.screenId());
        assertEquals("[Select][Back]", Host.labels());
        Host.command(5);
        assertEquals(4, Host.screenId());
        assertEquals(8, DCHead.screenIndex);
        Host.choose(3);
        Host.command(0);
        assertEquals(8, Host.screenId());
        assertEquals("[Menu][Exit]", Host.labels());
        Host.command(13);
        assertEquals(4, Host.screenId());
        assertEquals(0, DCHead.screenIndex);
    }

    @Test
    public void t5ExitOnTheConfirmationAndOnTheMainMenuEndsTheMidlet() {
        Host.open(8);
        Host.choose(3);
        Host.command(0);
        // Command 6 stops the MIDlet; the flag is reset so the second stop, from the main menu, is
        // seen on its own.
        Host.command(6);
        assertTrue(Host.dc.stopped);
        Host.dc.stopped = false;
        Host.command(13);
        Host.command(6);
        assertTrue(Host.dc.stopped);
        // Stopping from the main menu also clears activeScreen.
        assertNull(Host.dc.activeScreen);
    }

    static int loops() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                // Each frame of GameMidlet.run on any live thread adds one, so a thread with
                // nested calls would count more than once.
                if (e.getClassName().equals("GameMidlet") && e.getMethodName().equals("run")) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void t6PauseAndResumeBeforeTheFirstFrameKeepOneLoopThatDestroyEnds() throws Exception {
        // Waits for loops from earlier tests to end, or they would be counted below.
        while (loops() > 0) {
            Thread.sleep(20);
        }
        DCHead d = new DCHead();
        d.startApp();
        // Pausing and starting again before any frame must still leave exactly one loop after it
        // has had a second to start.
        d.pauseApp();
        d.startApp();
        Thread.sleep(1000);
        assertEquals(1, loops());
        d.destroyApp(true);
        // Checked right after destroyApp returns, so the loop must have ended by then.
        assertEquals(0, loops());
    }
}
