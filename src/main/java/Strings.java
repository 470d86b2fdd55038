import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The platform layer: the one canvas and its soft-key commands, the texts of the chosen language,
 * record stores, images and sounds.
 */
public final class Strings {
    static final int FRAME_TIME = 20;
    static GameMidlet midlet;
    /**
     * The commands now on the canvas, in the order they were added.
     */
    static Vector shown = new Vector();
    private static boolean running;
    static Canvas canvas;
    // command code (Integer) -> Command
    static Hashtable commands = new Hashtable();
    // Index is the Command type of defineCommand's kind 0..4.
    private static final int[] commandTypes = {Command.OK, Command.SCREEN, Command.BACK, Command.EXIT, Command.CANCEL};
    private static String[][] languages;
    private static Hashtable texts;
    private static int musicLevel, sfxLevel;
    private static Player music, effect;

    public static void setMidlet(GameMidlet m) {
        midlet = m;
    }

    public static void setRunning(boolean r) {
        running = r;
    }

    /**
     * Reads the language list and the texts of language 0, then shows the canvas.
     */
    public static void load() {
        Vector lines = readLines("/lang/languages.txt");
        languages = new String[lines.size()][];
        for (int i = 0; i < languages.length; i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            // rows[i][0] is the name that the chooser lists, rows[i][1] the code of its text file
            languages[i] = new String[]{line.substring(eq + 1), line.substring(0, eq)};
        }
        setLanguage(0);
        canvas = new Screen();
        shown.removeAllElements();
        Display.getDisplay(midlet).setCurrent(canvas);
    }

    /**
     * Ends a frame of the run loop. A device takes a while to show a frame; the host shows it at
     * once, and frames under a millisecond would run the loop's clock fast, as it counts every
     * frame as at least 1 ms. So a frame lasts at least FRAME_TIME.
     */
    public static void flush() {
        commitFrame();
        try {
            Thread.sleep(FRAME_TIME);
        } catch (InterruptedException e) {
        }
    }

    // Used between frames, so the repaint is served before this returns.
    public static void commitFrame() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static void stop() {
        stopPlayer(music);
        stopPlayer(effect);
    }

    // Record stores are closed after each call, so only the players are left to close.
    public static void release() {
        closePlayer(music);
        closePlayer(effect);
        music = null;
        effect = null;
    }

    public static String text(int id) {
        return (String) texts.get(new Integer(id));
    }

    /**
     * Puts args[n] in place of each {n}.
     */
    public static String formatText(String text, String[] args) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                int end = text.indexOf('}', i);
                out.append(args[Integer.parseInt(text.substring(i + 1, end))]);
                i = end;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static String[][] getLanguages() {
        return languages;
    }

    /**
     * Switches the texts to language i.
     */
    public static void setLanguage(int i) {
        Vector lines = readLines("/lang/" + languages[i][1] + ".txt");
        texts = new Hashtable();
        for (int n = 0; n < lines.size(); n++) {
            String line = (String) lines.elementAt(n);
            int eq = line.indexOf('=');
            texts.put(new Integer(Integer.parseInt(line.substring(0, eq))), line.substring(eq + 1));
        }
    }

    /**
     * The language code that the device asks for (app property Language), or null.
     */
    public static String deviceLanguage(int key) {
        return midlet.getAppProperty("Language");
    }

    /**
     * The index of the asked language in the list, 0 when it isn't listed.
     */
    public static int deviceLanguageIndex() {
        String code = deviceLanguage(7);
        for (int i = 0; i < languages.length; i++) {
            if (languages[i][1].equals(code)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Keeps data as the one record of the store called name.
     */
    public static void saveData(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        }
        closeStore(rs);
    }

    /**
     * The one record of the store called name, or null when there is none.
     */
    public static byte[] loadData(String name) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
        } catch (Exception e) {
        }
        closeStore(rs);
        return data;
    }

    public static Image loadImage(int id) {
        if (id == -1) {
            return null;
        }
        try {
            return Image.createImage("/img/" + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Defines soft-key command code; a shown command of that code is swapped for the new one.
     */
    public static void defineCommand(int code, int textId, int kind) {
        Command c = new Command(text(textId), commandTypes[kind], 1);
        Command old = (Command) commands.put(new Integer(code), c);
        if (old != null && shown.contains(old)) {
            canvas.removeCommand(old);
            shown.removeElement(old);
            canvas.addCommand(c);
            shown.addElement(c);
        }
    }

    public static void showCommand(int code, int flag) {
        Command c = (Command) commands.get(new Integer(code));
        if (!shown.contains(c)) {
            canvas.addCommand(c);
            shown.addElement(c);
        }
    }

    public static void clearCommands() {
        for (int i = 0; i < shown.size(); i++) {
            canvas.removeCommand((Command) shown.elementAt(i));
        }
        shown.removeAllElements();
    }

    public static int width() {
        return canvas.getWidth();
    }

    public static int height() {
        return canvas.getHeight();
    }

    // The soft keys lie outside the canvas.
    public static int bottomInset() {
        return 0;
    }

    /**
     * Digits as they are; the game actions as the digits that stand for them on a keypad.
     */
    public static int mapKey(int code) {
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            return code;
        }
        switch (canvas.getGameAction(code)) {
        case Canvas.UP:
            return '2';
        case Canvas.LEFT:
            return '4';
        case Canvas.RIGHT:
            return '6';
        case Canvas.DOWN:
            return '8';
        case Canvas.FIRE:
            return '5';
        default:
            return code;
        }
    }

    public static int musicLevel() {
        return musicLevel;
    }

    public static void setMusicLevel(int level) {
        musicLevel = level;
    }

    public static void setSfxLevel(int level) {
        sfxLevel = level;
    }

    /**
     * Plays music id, looping loops times (-1 forever), in place of the music playing.
     */
    public static void playMusic(int id, int loops) {
        if (musicLevel > 0) {
            closePlayer(music);
            music = play(id, loops, musicLevel);
        }
    }

    public static void playSound(int id, int loops) {
        if (sfxLevel > 0) {
            closePlayer(effect);
            effect = play(id, loops, sfxLevel);
        }
    }

    // Without an audio device, or without media support in the host, nothing plays.
    private static Player play(int id, int loops, int level) {
        try {
            Player p = Manager.createPlayer(Strings.class.getResourceAsStream("/snd/" + id + ".wav"), "audio/x-wav");
            p.realize();
            p.setLoopCount(loops);
            VolumeControl v = (VolumeControl) p.getControl("VolumeControl");
            if (v != null) {
                // levels run 0..5
                v.setLevel(level * 20);
            }
            p.start();
            return p;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void stopPlayer(Player p) {
        try {
            if (p != null) {
                p.stop();
            }
        } catch (Throwable t) {
        }
    }

    private static void closePlayer(Player p) {
        try {
            if (p != null) {
                p.close();
            }
        } catch (Throwable t) {
        }
    }

    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The lines of a UTF-8 resource, leaving out blank ones and # comments.
     */
    private static Vector readLines(String path) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStream in = Strings.class.getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    String s = line.toString().trim();
                    if (s.length() > 0 && s.charAt(0) != '#') {
                        lines.addElement(s);
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (IOException e) {
        }
        return lines;
    }

    /**
     * The one canvas: paints through the MIDlet and queues its keys and commands there.
     */
    private static final class Screen extends Canvas implements CommandListener {
        Screen() {
            setCommandListener(this);
        }

        protected void paint(Graphics g) {
            midlet.paint(g);
        }

        protected void keyPressed(int keyCode) {
            ((DCHead) midlet).queueKey(keyCode, 0);
        }

        protected void keyReleased(int keyCode) {
            ((DCHead) midlet).queueKey(keyCode, 1);
        }

        protected void keyRepeated(int keyCode) {
            ((DCHead) midlet).queueKey(keyCode, 2);
        }

        public void commandAction(Command c, Displayable d) {
            Enumeration codes = commands.keys();
            while (codes.hasMoreElements()) {
                Integer code = (Integer) codes.nextElement();
                if (commands.get(code) == c) {
                    ((DCHead) midlet).queueKey(code.intValue(), 3);
                }
            }
        }
    }
}
