/*
 * Runs the menu shell around twelve game slots: it keeps the daily challenge and unlock progress,
 * sends key events to the current screen, builds the menu pages and draws every non-game screen.
 * Each call to update advances a state machine keyed by screenId, with the values language
 * chooser, sound question, splash, loading, menus, running game and language confirmation. Menu
 * pages live in the static screens array, indexed by screenIndex, and buildScreen rebuilds a page
 * whenever the data it shows changes. Each new day, rollNewDay offers one slot per column (slot %
 * 3). A finished challenge goes through applyScore, which updates today's average in chartHistory,
 * the column weights and the unlocks, and saveState then writes every persistent field in a fixed
 * order that loadState reads back. Keys arrive through queueKey and wait in a one-entry queue
 * until the start of the next processed update, so key handling always runs before that cycle's
 * screen logic.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Much of the progress model is in static fields, so static helpers such as countCompleted,
 * nextEnabledSlot and buildSubScreen read the same data as the instance methods that change it.
 */
public class DCHead extends GameMidlet {

    // general purpose variables
    public boolean actionPending = false; // while set, no sounds are started
    public static boolean cheatUnlocked = false; // unlocks all practices, skips saving and shows a red border
    private static boolean trialMode = false; // hides the high score list
    private static boolean bonusOne = false, bonusTwo = false, firstRun = true; // firstRun tracks whether the app has been opened since launch
    private boolean needsRedraw = false; // only redraw the screen after an update
    public static int frameDelta = 0; // time passed since the last processed cycle, capped at 200ms
    public static int frameTime = 0; // largest of the raw and capped cycle times
    public static int tickAccum = 0; // collects short cycles until at least 10ms have passed
    private int splashTimer = 0; // counts the time since the splash screen has been opened
    public static int screenWidth, screenHeight; // screen metrics
    public static int progressMax = 100, progressValue = 0; // tracks load progress
    // slotStates values: 0=locked, 1=unlocked, 2=completed today, 3=offered today
    private static int[] slotStates = new int[12];
    private static int[][] slotScores = new int[12][3]; // top three scores of each slot
    private static int[][] chartHistory = new int[15][3]; // day, average score and play count / icon for the last 15 days
    private static int startDay = 0, // day the app was first played
            currentDay = 0, // day of game progress
            unlockedCount = 2, // highest slot currently unlocked
            sessionCount = 0; // days with all three offered slots completed
    private static int[] topScores = {0, 0, 0, 0, 0}; // high score list
    private static int[] weightShares = {10000, 10000, 10000}; // weights of the three columns
    private static int[] lastPicks = {-1, -1, -1}; // slots picked last
    private static int[] pendingPicks = {-1, -1, -1}; // newly unlocked slots to be offered next
    public static int pendingMode = 0; // 0=practice, 1=daily challenge, 2=group contest
    public static int selectedSlot = 0; // slot of the game being played
    private static int screenId = -1; // currently active major screen
    public GamePanel activeScreen; // active game object
    public static int imageCount = 0; // number of images of the active game
    public int introStage = 0; // progress of the introduction dialogs
    public boolean hasPendingItem = false;
    public boolean vibrationOn = true;
    public boolean[] slotDone = new boolean[12];
    public int bestNoticeTimer = 0; // time left to show the new high score notice
    public int unlockNoticeTimer = 0; // time left to show the new unlock notice
    /**
     * Number of players in the current group contest, 2 to 4, taken from the count chosen on page
     * 14; memberRecords and memberNames are indexed by the same member number.
     */
    public int memberCount = 0;
    /**
     * Members who have already played this contest round; it is also the memberRecords row that
     * the next result is written to.
     */
    public int filledCount = 0;
    public int[][] memberRecords; // contest scores and wins of each member
    /**
     * Row with the highest result so far in this round; ties keep the earlier member because the
     * comparison in update is strict.
     */
    public int bestMember = 0;
    public boolean bonusEnabled = true;
    /**
     * Index into Strings.getLanguages(), or -1 while no language has been chosen; -1 makes onEnter
     * open the language chooser.
     */
    public int savedLanguage = -1;
    /**
     * Standalone menu for the language chooser and language confirmation (screenId 0 and 8),
     * separate from the screens array.
     */
    public Menu menu;
    /**
     * Default contest names, filled in when loading starts; four entries cover the largest contest
     * of 4 members.
     */
    public String[] memberNames;
    /**
     * Labels of the three columns in the pie legend, in column order.
     */
    public String[] optionLabels;
    /**
     * Top colours of the pie slices and legend boxes; innerColors gives the matching shadow
     * colours, both indexed by column.
     */
    private int[] outerColors = {0xFF7700, 0x5C33FF, 0xFFFF00};
    private int[] innerColors = {0x883300, 0x251888, 0x888800};
    public int pendingCodeA = -999; // queued key code
    public int pendingCodeB = -999; // queued key event type
    /**
     * Text keys for one, two or three finished challenges, read as levelKeys[countCompleted() -
     * 1].
     */
    private static final int[] levelKeys = {65543, 65542, 65541};
    private static int subMode = 0;
    /**
     * Maps a slot (menu position 0 to 11) to the game type that setScreen(7) creates and to the
     * name and description keys; slot % 3 is the slot's column for weights and daily picks.
     */
    public static final int[] screenOrder = {8, 5, 0, 9, 6, 1, 4, 10, 11, 7, 3, 2};
    /**
     * Indexed by game type, not by slot, so every check goes through screenOrder first.
     */
    public static final boolean[] slotEnabled = {true, true, true, true, true, true, true, true, true, true, true, true};
    public static final int[] nameKeys = {41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52};
    public static final int[] descKeys = {53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64};
    /**
     * Menu pages indexed by screenIndex, created lazily with 25 entries by buildScreen; it stays
     * null until the first loading pass, which is how the language code tells the first start
     * apart from a later visit.
     */
    public static Menu[] screens;
    /**
     * Page shown while screenId is 4; menu item actions are often copied straight into it by
     * handleEvent.
     */
    public static int screenIndex = 0;
    public int fontFaceStyle = 0;
    public Font bigFont = Font.getFont(fontFaceStyle, 0, 0);
    public Font smallFont = Font.getFont(fontFaceStyle, 0, 0);
    public Font mediumFont = Font.getFont(fontFaceStyle, 0, 0);
    private Image[] splashImages; // splash images, replaced with text if the second is missing
    /**
     * Entries of -1 are skipped by the loader, so those tiles stay null; drawGraph indexes tiles
     * by the play-count/icon value of chartHistory.
     */
    private static final int[] tileImageIds = {196617, 196619, 196620, 196621, 196618, -1, -1, -1, -1}; // bar chart tiles
    public static Image[] tiles;
    private int animTimer = 0; // time the current menu screen has been shown
    private static final int[] daysPerMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /**
     * State of the linear congruential generator in nextRandom, seeded once from the clock in
     * onEnter.
     */
    private int rngState = 0;
    /**
     * Slots 0 to 2 have step 0 because resetAll unlocks them from the start; later slots need
     * sessionCount to reach their step exactly.
     */
    public int[] unlockSteps = {0, 0, 0, 1, 2, 3, 5, 8, 11, 14, 17, 20}; // completed days needed to unlock each slot
    private int labelOffset = 0; // horizontal offset that centers the percent labels
    private int[] lastPercents = new int[3]; // holds prior percent values
    private String[][] wrappedPercentLabels = new String[3][]; // wrapped percent labels of the pie chart
    public boolean fullRedrawPending = false;

    /**
     * Starts a new game day: resets the slot states, offers one slot per column, moves the 15-day
     * chart so that its last entry is currentDay, decays the column weights and saves.
     */
    public final void rollNewDay() {
        // make unlocked slots available
        for (int a = 0; a <= unlockedCount; a++) {
            slotStates[a] = 1;
        }
        // lock slots that haven't been unlocked yet
        for (int a = unlockedCount + 1; a < 12; a++) {
            slotStates[a] = 0;
        }
        // pick one slot for each of the three columns
        int tries;
        // Columns are slot % 3, so column 0 can offer slots 0, 3, 6 or 9.
        for (int col = 0; col < 3; col++) {
            int chosenSlot = -1;
            tries = 0;
            // Keeps drawing until the slot is unlocked, its game type is enabled and it is not
            // already offered today.
            while (chosenSlot == -1
                || slotStates[chosenSlot] == 0
                || !slotEnabled[screenOrder[chosenSlot]]
                || slotStates[chosenSlot] == 3) {
                // quadrant * 3 + col keeps the pick inside this column, for example column 1 with
                // quadrant 2 gives slot 7.
                int quadrant = nextRandom(4);
                chosenSlot = quadrant * 3 + col;
                // prefer a newly unlocked slot and avoid yesterday's pick, but only for a limited number of tries
                if (tries < 50 && pendingPicks[col] != -1) {
                    chosenSlot = pendingPicks[col];
                } else if (tries < 50 && lastPicks[col] == chosenSlot) {
                    chosenSlot = -1;
                }
                // fall back to any unlocked slot after too many attempts
                if (tries > 100) {
                    chosenSlot = nextRandom(unlockedCount + 1);
                }
                tries++;
            }
            // State 3 both offers the slot today and stops later columns from picking it again.
            slotStates[chosenSlot] = 3;
            lastPicks[col] = chosenSlot;
        }
        // shift the graph history
        int diff = currentDay - chartHistory[14][0];
        int adjust = Math.min(diff, 15);
        for (int b = 0; b < 15 - adjust; b++) {
            chartHistory[b][0] = chartHistory[b + adjust][0];
            chartHistory[b][1] = chartHistory[b + adjust][1];
            chartHistory[b][2] = chartHistory[b + adjust][2];
        }
        // fill in the days up to today
        for (int b = 15 - adjust; b < 15; b++) {
            chartHistory[b][0] = currentDay - (15 - b - 1);
            chartHistory[b][1] = 0;
            chartHistory[b][2] = 4;
        }
        // Today's column 2 starts at 0; it is both today's play count and the tile index drawGraph
        // uses for today.
        chartHistory[14][2] = 0;
        // shrink the column weights
        weightShares[0] -= weightShares[0] / 10;
        weightShares[1] -= weightShares[1] / 10;
        weightShares[2] -= weightShares[2] / 10;
        // save game progress
        saveState();
    }

    /**
     * Wipes all progress back to a new game: the first three enabled slots unlocked, day 1, empty
     * scores, chart and weights, then rolls the first day and rebuilds the pages that show this
     * data.
     */
    public final void resetAll() {
        // unlock the first three enabled slots
        unlockedCount = -1;
        int enabled = 0;
        // Walks the slots until three enabled game types have been passed; with all types enabled
        // unlockedCount ends at 2.
        while (enabled < 3) {
            unlockedCount++;
            if (slotEnabled[screenOrder[unlockedCount]]) {
                enabled++;
            }
        }
        // startDay must be set first, because dayNumber(false) counts from it and so makes
        // currentDay 1.
        startDay = dayNumber(true);
        currentDay = dayNumber(false);
        sessionCount = 0;
        topScores = new int[]{0, 0, 0, 0, 0};
        for (int a = 0; a < 12; a++) {
            if (a <= unlockedCount) {
                slotStates[a] = 3;
            } else {
                slotStates[a] = 0;
            }
            slotScores[a][0] = 0;
            slotScores[a][1] = 0;
            slotScores[a][2] = 0;
        }
        // Day 0 everywhere makes rollNewDay see a gap of 1 on day 1: one entry is shifted and
        // entry 14 becomes day 1 as today.
        for (int a = 0; a < 15; a++) {
            chartHistory[a][0] = 0;
            chartHistory[a][1] = 0;
            chartHistory[a][2] = 4;
        }
        slotDone = new boolean[12];
        weightShares = new int[]{10000, 10000, 10000};
        lastPicks = new int[]{-1, -1, -1};
        pendingPicks = new int[]{-1, -1, -1};
        // roll everything for the day
        rollNewDay();
        // rebuild submenus
        if (screens != null) {
            buildScreen(3);
            buildScreen(4);
            buildScreen(13);
            buildScreen(6);
            buildScreen(12);
        }
    }

    /**
     * Writes the persistent state as one byte snapshot; the field order here is a contract with
     * loadState, and any field added or moved must be changed in both methods. An IOException
     * drops the save without any report.
     */
    public final void saveState() {
        // don't save anything in cheat mode
        if (cheatUnlocked) {
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(startDay);
            dos.writeInt(currentDay);
            dos.writeInt(unlockedCount);
            dos.writeInt(sessionCount);
            for (int a = 0; a < 12; a++) {
                dos.writeInt(slotStates[a]);
                dos.writeInt(slotScores[a][0]);
                dos.writeInt(slotScores[a][1]);
                dos.writeInt(slotScores[a][2]);
            }
            for (int a = 0; a < 15; a++) {
                dos.writeInt(chartHistory[a][0]);
                dos.writeInt(chartHistory[a][1]);
                dos.writeInt(chartHistory[a][2]);
            }
            for (int a = 0; a < 12; a++) {
                dos.writeBoolean(slotDone[a]);
            }
            dos.writeBoolean(vibrationOn);
            dos.writeBoolean(hasPendingItem);
            dos.writeInt(introStage);
            dos.writeBoolean(bonusEnabled);
            dos.writeInt(savedLanguage);
            for (int a = 0; a < 5; a++) {
                dos.writeInt(topScores[a]);
            }
            for (int a = 0; a < 3; a++) {
                dos.writeInt(weightShares[a]);
                dos.writeInt(lastPicks[a]);
                dos.writeInt(pendingPicks[a]);
            }
            // write to storage
            byte[] storageData = baos.toByteArray();
            dos.close();
            baos.close();
            // The whole snapshot goes out under a single record name, the same one loadState
            // reads.
            Strings.saveData("SumeaHeadFull", storageData);
        } catch (IOException e) {
        }
    }

    /**
     * Reads the snapshot in exactly the order saveState writes it and returns false when no record
     * exists. A record too short for this layout ends in an EOFException, which is an IOException,
     * so the method returns false while the fields already read keep their loaded values.
     */
    public final boolean loadState() {
        boolean hasData = false;
        try {
            byte[] storageData = Strings.loadData("SumeaHeadFull");
            if (storageData != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(storageData);
                DataInputStream dis = new DataInputStream(bais);
                startDay = dis.readInt();
                currentDay = dis.readInt();
                unlockedCount = dis.readInt();
                sessionCount = dis.readInt();
                for (int a = 0; a < 12; a++) {
                    slotStates[a] = dis.readInt();
                    slotScores[a][0] = dis.readInt();
                    slotScores[a][1] = dis.readInt();
                    slotScores[a][2] = dis.readInt();
                }
                for (int a = 0; a < 15; a++) {
                    chartHistory[a][0] = dis.readInt();
                    chartHistory[a][1] = dis.readInt();
                    chartHistory[a][2] = dis.readInt();
                }
                for (int a = 0; a < 12; a++) {
                    slotDone[a] = dis.readBoolean();
                }
                vibrationOn = dis.readBoolean();
                hasPendingItem = dis.readBoolean();
                introStage = dis.readInt();
                bonusEnabled = dis.readBoolean();
                savedLanguage = dis.readInt();
                for (int a = 0; a < 5; a++) {
                    topScores[a] = dis.readInt();
                }
                for (int a = 0; a < 3; a++) {
                    weightShares[a] = dis.readInt();
                    lastPicks[a] = dis.readInt();
                    pendingPicks[a] = dis.readInt();
                }
                // Restores the chosen language before any menu text is built from it.
                if (savedLanguage != -1) {
                    Strings.setLanguage(savedLanguage);
                }
                dis.close();
                bais.close();
                hasData = true;
            }
        } catch (IOException e) {
        }
        return hasData;
    }

    /**
     * Recreates the page screens[id] from current state, then passes the id to buildScreenExtras
     * for the pages this switch does not cover, and clears the command bar. Item actions are
     * numbers that handleEvent either treats specially (101 does nothing, 106, 114 and 115 are
     * settings, 111 to 113 are member counts, 150 to 161 pick a slot) or copies into screenIndex
     * as the next page, so action 8 on the main page opens page 8.
     */
    public final void buildScreen(int id) {
        String temp, tempA;
        if (screens == null) {
            screens = new Menu[25];
        }
        switch (id) { // build screen and populate data
        case 0:
            screens[0] = new Menu();
            screens[0].setup(0, 7, screenWidth, screenHeight, 0, 102);
            screens[0].setTitle(Strings.text(16), null, 1);
            screens[0].addItem(0, 0, Strings.text(17), 1);
            screens[0].addItem(2, 0, Strings.text(19), 8);
            screens[0].addItem(5, 0, Strings.text(18), 9);
            screens[0].addItem(6, 0, Strings.text(131085), 10);
            screens[0].setCursor(6, 1);
            break;
        case 1:
            screens[1] = new Menu();
            screens[1].setup(0, 3, screenWidth, screenHeight, 0, 0);
            screens[1].setTitle(Strings.text(20), null, 0);
            screens[1].addItem(0, 0, Strings.text(21), 2);
            screens[1].addItem(1, 0, Strings.text(22), 19);
            screens[1].addItem(2, 0, Strings.text(65570), 14);
            break;
        case 2:
            screens[2] = new Menu();
            screens[2].setup(0, 6, screenWidth, screenHeight, 0, 1);
            screens[2].setTitle(Strings.text(131099), null, 0);
            screens[2].addItem(0, 0, Strings.text(131095), 3);
            screens[2].addItem(1, 0, Strings.text(23), 7);
            if (!trialMode) {
                screens[2].addItem(2, 0, Strings.text(131180), 24);
            }
            screens[2].addItem(3, 0, Strings.text(131100), 6);
            screens[2].addItem(4, 0, Strings.text(131125), 21);
            screens[2].addItem(5, 0, Strings.text(65559), 11);
            screens[2].setCursor(13, 1);
            break;
        // Item indexes equal slots, so disabled game types leave gaps, while the shown number
        // counts only enabled ones: with slot 1 disabled, slot 2 is listed as "2)".
        case 3:
            // today's challenge list
            screens[3] = new Menu();
            screens[3].setup(0, 12, screenWidth, screenHeight, 0, 2);
            screens[3].setTitle(Strings.formatText(Strings.text(26), new String[]{currentDay + ""}), null, 0);
            int parity = 0;
            for (int a = 0; a < 12; a++) {
                if (slotEnabled[screenOrder[a]]) {
                    parity++;
                    tempA = parity + ") " + Strings.text(131184);
                    if (a <= unlockedCount) {
                        tempA = parity + ") " + Strings.text(nameKeys[screenOrder[a]]);
                    }
                    screens[3].addItem(a, 0, tempA, 150 + a);
                    // Only slots offered today stay selectable; completed ones (state 2) are
                    // disabled like locked ones.
                    if (slotStates[a] != 3) {
                        screens[3].setDisabled(a, 1);
                    }
                }
            }
            break;
        case 4:
            // practice list
            screens[4] = new Menu();
            screens[4].setup(0, 12, screenWidth, screenHeight, 0, 19);
            screens[4].setTitle(Strings.text(27), null, 0);
            parity = 0;
            for (int a = 0; a < 12; a++) {
                if (slotEnabled[screenOrder[a]]) {
                    parity++;
                    // Locked slots keep their place in the list but show the placeholder text and
                    // are disabled, unless cheat mode is on.
                    if (a > unlockedCount && !cheatUnlocked) {
                        tempA = parity + ") " + Strings.text(131184);
                        screens[4].addItem(a, 0, tempA, 150 + a);
                        screens[4].setDisabled(a, 1);
                    } else {
                        tempA = parity + ") " + Strings.text(nameKeys[screenOrder[a]]);
                        screens[4].addItem(a, 0, tempA, 150 + a);
                    }
                }
            }
            break;
        case 8:
            // settings
            if (screens[8] == null) {
                screens[8] = new Menu();
                screens[8].setup(0, 4, screenWidth, screenHeight, 0, 0);
                screens[8].setTitle(Strings.text(19), null, 0);
            }
            if (Strings.musicLevel() != 0) {
                screens[8].addItem(0, 0, Strings.text(131076), 106);
            } else if (Strings.musicLevel() == 0) {
                screens[8].addItem(0, 0, Strings.text(131077), 106);
            }
            if (vibrationOn) {
                screens[8].addItem(2, 0, Strings.text(131080), 114);
            } else if (!vibrationOn) {
                screens[8].addItem(2, 0, Strings.text(131081), 114);
            }
            screens[8].addItem(3, 0, Strings.text(131082), 115);
            break;
        case 9:
            buildSubScreen();
            break;
        case 11:
            screens[11] = new Menu();
            screens[11].setup(2, 1, screenWidth, screenHeight, 1, 1);
            screens[11].addItem(0, 1, Strings.text(65560), 101);
            screens[11].setCursor(2, 0);
            screens[11].setCursor(7, 1);
            break;
        case 12:
            // best score of each slot
            screens[12] = new Menu();
            screens[12].setup(1, 1, screenWidth, screenHeight, 0, 19);
            screens[12].setTitle(Strings.text(131103), null, 1);
            temp = "";
            for (int a = 0; a < 12; a++) {
                // && binds tighter than ||, so in cheat mode every slot is listed, enabled or not.
                if (slotEnabled[screenOrder[a]] && unlockedCount >= a || cheatUnlocked) {
                    if (!temp.equals("")) {
                        temp = temp + "\\n";
                    }
                    temp = temp + Strings.text(nameKeys[screenOrder[a]]) + " = " + formatValue(slotScores[a][0]);
                }
            }
            screens[12].addItem(0, 1, temp, 101);
            break;
        case 13:
            // contest game list
            screens[13] = new Menu();
            screens[13].setup(0, 12, screenWidth, screenHeight, 0, 17);
            screens[13].setTitle(Strings.text(65571), null, 0);
            parity = 0;
            for (int a = 0; a < 12; a++) {
                if (slotEnabled[screenOrder[a]]) {
                    parity++;
                    if (a > unlockedCount && !cheatUnlocked) {
                        tempA = parity + ") " + Strings.text(131184);
                        screens[13].addItem(a, 0, tempA, 150 + a);
                        screens[13].setDisabled(a, 1);
                    } else {
                        tempA = parity + ") " + Strings.text(nameKeys[screenOrder[a]]);
                        screens[13].addItem(a, 0, tempA, 150 + a);
                    }
                }
            }
            break;
        case 14:
            // number of contest members
            screens[14] = new Menu();
            screens[14].setup(0, 3, screenWidth, screenHeight, 0, 1);
            screens[14].setTitle(Strings.text(65574), null, 0);
            // Item a offers a + 2 members with action 111 + a; handleEvent subtracts 109 to get
            // back 2, 3 or 4.
            for (int a = 0; a < 3; a++) {
                screens[14].addItem(a, 0, (a + 2) + "", 109 + a + 2);
            }
            break;
        case 15:
            // contest round results
            screens[15] = new Menu();
            screens[15].setup(1, 2, screenWidth, screenHeight, 0, 1);
            screens[15].setTitle(Strings.text(65572), null, 0);
            // The winner's name is shown only after every member has played; before that a waiting
            // text is shown.
            if (filledCount == memberCount) {
                screens[15].addItem(0, 1, Strings.formatText(Strings.text(65573),
                        new String[]{memberNames[bestMember]}), 101);
            } else {
                screens[15].addItem(0, 1, Strings.text(65575), 101);
            }
            temp = "";
            for (int a = 0; a < filledCount; a++) {
                if (a != 0) {
                    temp += "\\n";
                }
                temp += memberNames[a] + ": " + formatValue(memberRecords[a][0]);
            }
            screens[15].addItem(1, 1, temp, 101);
            screens[15].setCursor(-1, 1);
            screens[15].setCursor(1, 0);
            break;
        case 16:
            // contest wins
            screens[16] = new Menu();
            screens[16].setup(1, 2, screenWidth, screenHeight, 0, 17);
            screens[16].setTitle(Strings.text(131092), null, 0);
            // Skipped until a member count has been chosen, because memberRecords is created
            // there; parity is reused here as the total number of rounds won.
            if (memberRecords != null) {
                parity = 0;
                for (int a = 0; a < memberRecords.length; a++) {
                    parity += memberRecords[a][1];
                }
                screens[16].addItem(0, 1, Strings.formatText(Strings.text(131093),
                        new String[]{parity + ""}), 101);
                temp = "";
                for (int a = 0; a < memberRecords.length; a++) {
                    if (a != 0) {
                        temp += "\\n";
                    }
                    temp += (memberNames[a] + ": " + memberRecords[a][1]);
                }
                screens[16].addItem(1, 1, temp, 101);
            }
            break;
        case 17:
            screens[17] = new Menu();
            screens[17].setup(0, 2, screenWidth, screenHeight, 0, 1);
            screens[17].setTitle(Strings.text(131094), null, 0);
            screens[17].addItem(0, 0, Strings.text(131095), 13);
            screens[17].addItem(1, 0, Strings.text(131096), 16);
            screens[17].setCursor(13, 1);
            break;
        case 19:
            screens[19] = new Menu();
            screens[19].setup(0, 2, screenWidth, screenHeight, 0, 1);
            screens[19].setTitle(Strings.text(131097), null, 0);
            screens[19].addItem(0, 0, Strings.text(131095), 4);
            screens[19].addItem(1, 0, Strings.text(131098), 12);
            screens[19].setCursor(13, 1);
            break;
        case 24:
            if (!trialMode) {
                screens[24] = new Menu();
                screens[24].setup(1, 1, screenWidth, screenHeight, 0, 2);
                screens[24].setTitle(Strings.text(131180), null, 1);
                temp = "";
                for (int a = 0; a < 5; a++) {
                    temp = temp + "\\n" + (a + 1) + ": " + formatValue(topScores[a]);
                }
                screens[24].addItem(0, 1, temp, 101);
            }
            break;
        default:
            break;
        }
        // Every build also passes through the extras, whose ids do not overlap with the cases
        // above.
        buildScreenExtras(id);
        Strings.clearCommands();
    }

    /**
     * Builds the pages whose content depends on the latest result, the intro stage or fixed texts;
     * it is reached only through buildScreen.
     */
    public final void buildScreenExtras(int type) {
        String temp;
        switch (type) {
        case 5:
            // practice result with the slot's top scores
            screens[5] = new Menu();
            screens[5].setup(2, 1, screenWidth, screenHeight, 1, 1);
            screens[5].setTitle(Strings.text(28), null, 1);
            // Shows the slot's three best results in hundredths, best first.
            temp = Strings.formatText(Strings.text(29), new String[]{Strings.text(nameKeys[screenOrder[selectedSlot]]),
                        formatValue(slotScores[selectedSlot][0]) + "", formatValue(slotScores[selectedSlot][1]) + "",
                        formatValue(slotScores[selectedSlot][2]) + ""});
            screens[5].addItem(0, 1, temp, 101);
            return;
        case 6:
            // daily progress
            screens[6] = new Menu();
            screens[6].setup(1, 4, screenWidth, screenHeight, 0, 2);
            // Three layouts: all three challenges done, some done, or none yet; countCompleted is
            // counted again on each call.
            if (countCompleted() == 3) {
                screens[6].setTitle(Strings.text(24), null, 1);
                screens[6].addItem(0, 1, Strings.text(25), 101);
                screens[6].addItem(1, 1, Strings.formatText(Strings.text(31),
                        new String[]{formatValue(chartHistory[14][1]), Strings.text(levelKeys[countCompleted() - 1])}), 101);
            } else if (countCompleted() > 0) {
                screens[6].setTitle(Strings.text(30), null, 1);
                screens[6].addItem(0, 1, Strings.formatText(Strings.text(31),
                        new String[]{formatValue(chartHistory[14][1]), Strings.text(levelKeys[countCompleted() - 1])}), 101);
                screens[6].addItem(1, 1, Strings.text(131102), 101);
            } else if (countCompleted() == 0) {
                screens[6].setTitle(Strings.text(131101), null, 1);
                screens[6].addItem(1, 1, Strings.text(131102), 101);
            }
            // Shows how many completed days there are and how many the next unlock needs, e.g.
            // sessionCount 0 and unlockSteps[3] = 1 before slot 3 opens.
            if (nextEnabledSlot() != -1) {
                screens[6].addItem(3, 1, "\\n" + Strings.formatText(Strings.text(65562),
                        new String[]{sessionCount + "", unlockSteps[nextEnabledSlot()] + ""}), 101);
                return;
            }
            // With no slot left to unlock, the closing text depends on whether more than three
            // slots are enabled.
            if (countEnabledSlots() > 3) {
                screens[6].addItem(3, 1, "\\n" + Strings.formatText(Strings.text(65561),
                        new String[]{sessionCount + ""}), 101);
                return;
            }
            screens[6].addItem(3, 1, "\\n" + Strings.formatText(Strings.text(65563),
                    new String[]{sessionCount + ""}), 101);
            return;
        case 7:
            screens[7] = new Menu();
            screens[7].setup(1, 1, screenWidth, screenHeight, 0, 2);
            screens[7].addItem(0, 1, null, 101);
            return;
        case 10:
            screens[10] = new Menu();
            screens[10].setup(1, 4, screenWidth, screenHeight, 0, 0);
            screens[10].setTitle(Strings.text(131085), null, 0);
            screens[10].addItem(0, 1, Strings.text(131086) + "\\n", 101);
            screens[10].addItem(1, 1, null, 101);
            screens[10].addItem(2, 1, "\\n" + Strings.text(131087) + "\\n", 101);
            screens[10].addItem(3, 1, Strings.text(131088), 101);
            return;
        case 18:
            // introduction dialogs
            screens[18] = new Menu();
            screens[18].setup(2, 1, screenWidth, screenHeight, 0, 1);
            // Text for intro stages 0 to 2; at any other stage the page stays empty.
            if (introStage == 0) {
                screens[18].addItem(0, 1, Strings.text(65576), 101);
                return;
            }
            if (introStage == 1) {
                screens[18].addItem(0, 1, Strings.text(65577), 101);
                return;
            }
            if (introStage == 2) {
                screens[18].addItem(0, 1, Strings.text(65578), 101);
                return;
            }
            break;
        case 20:
            // Page 20 is built only when one of these three flags is set.
            if (!trialMode && !bonusOne && !bonusTwo) {
                break;
            }
            screens[20] = new Menu();
            screens[20].setup(2, 1, screenWidth, screenHeight, 0, 1);
            screens[20].setCursor(2, 0);
            screens[20].setCursor(7, 1);
            return;
        case 21:
            screens[21] = new Menu();
            screens[21].setup(1, 1, screenWidth, screenHeight, 0, 2);
            screens[21].addItem(0, 1, null, 101);
            return;
        case 22:
            return;
        case 23:
            screens[23] = new Menu();
            screens[23].setup(2, 1, screenWidth, screenHeight, 1, 1);
            screens[23].addItem(0, 1, Strings.text(131183), 101);
            screens[23].setCursor(2, 0);
            screens[23].setCursor(7, 1);
            break;
        default:
            break;
        }
    }

    /**
     * Fills screens[9] with the help page selected by subMode: 0 is the topic index, 6 lists the
     * unlocked games with actions 7 + slot, and 7 to 18 show the description of slot subMode - 7.
     * handleEvent copies a chosen item's action into subMode and rebuilds, and the back command
     * sets subMode from the page's nextScreen, so these numbers must stay consistent with each
     * other.
     */
    public static void buildSubScreen() {
        screens[9] = new Menu();
        if (subMode == 0) {
            screens[9].setup(0, 4, screenWidth, screenHeight, 0, 0);
            screens[9].setTitle(Strings.text(65579), null, 0);
            screens[9].addItem(0, 0, Strings.text(65580), 1);
            screens[9].addItem(1, 0, Strings.text(65581), 2);
            screens[9].addItem(2, 0, Strings.text(65582), 6);
            screens[9].addItem(3, 0, Strings.text(65583), 19);
            return;
        }
        if (subMode == 1) {
            screens[9].setup(1, 1, screenWidth, screenHeight, 0, 0);
            screens[9].setTitle(Strings.text(65584), null, 0);
            screens[9].addItem(0, 1, Strings.text(65585), 101);
            return;
        }
        if (subMode == 19) {
            screens[9].setup(1, 1, screenWidth, screenHeight, 0, 0);
            screens[9].setTitle(Strings.text(65586), null, 0);
            screens[9].addItem(0, 1, Strings.text(65587), 101);
            return;
        }
        if (subMode == 3) {
            screens[9].setup(1, 1, screenWidth, screenHeight, 0, 2);
            screens[9].setTitle(Strings.text(65588), null, 0);
            screens[9].addItem(0, 1, Strings.text(65589), 101);
            return;
        }
        if (subMode == 4) {
            screens[9].setup(1, 1, screenWidth, screenHeight, 0, 2);
            screens[9].setTitle(Strings.text(65590), null, 0);
            screens[9].addItem(0, 1, Strings.text(65591), 101);
            return;
        }
        if (subMode == 5) {
            screens[9].setup(1, 1, screenWidth, screenHeight, 0, 2);
            screens[9].setTitle(Strings.text(131072), null, 0);
            screens[9].addItem(0, 1, Strings.text(131073), 101);
            return;
        }
        if (subMode == 2) {
            screens[9].setup(0, 3, screenWidth, screenHeight, 0, 0);
            screens[9].setTitle(Strings.text(131074), null, 0);
            screens[9].addItem(0, 0, Strings.text(21), 3);
            screens[9].addItem(1, 0, Strings.text(22), 4);
            screens[9].addItem(2, 0, Strings.text(65570), 5);
            return;
        }
        if (subMode == 6) {
            screens[9].setup(0, 12, screenWidth, screenHeight, 0, 0);
            screens[9].setTitle(Strings.text(131075), null, 0);
            for (int a = 0; a < 12; a++) {
                if (slotEnabled[screenOrder[a]] && (a <= unlockedCount || cheatUnlocked)) {
                    screens[9].addItem(a, 0, Strings.text(nameKeys[screenOrder[a]]), 7 + a);
                }
            }
        } else if (subMode >= 7 && subMode <= 18) {
            // description of a single game
            int off = subMode - 7;
            screens[9].setup(1, 1, screenWidth, screenHeight, 0, 6);
            screens[9].setTitle(Strings.text(nameKeys[screenOrder[off]]), null, 0);
            screens[9].addItem(0, 1, Strings.text(descKeys[screenOrder[off]]), 101);
        }
    }

    /**
     * Runs once, from the first update: loads or creates the saved state, settles the day, then
     * opens either the language chooser or the sound question.
     */
    public final void onEnter() {
        trialMode = false;
        bonusOne = false;
        bonusTwo = false;
        // init random number generator
        seedRandom();
        savedLanguage = -1;
        // load state or init new game state
        if (!loadState()) {
            resetAll();
        } else if (currentDay - 1 == dayNumber(false)) {
            ; // clock set back by one day, keep progress
        } else if (currentDay - 1 > dayNumber(false)) {
            resetAll(); // clock set back further, reset progress
        } else if (currentDay != dayNumber(false)) {
            currentDay = dayNumber(false);
            rollNewDay(); // days have passed
        }
        // load the splash images
        splashImages = new Image[3];
        splashImages[0] = Strings.loadImage(196616);
        splashImages[1] = Strings.loadImage(-1);
        splashImages[2] = Strings.loadImage(-1);
        // Picks and stores a language automatically when deviceLanguage(7) gives data and none is saved yet.
        if (Strings.deviceLanguage(7) != null && savedLanguage == -1) {
            savedLanguage = Strings.deviceLanguageIndex();
            Strings.setLanguage(savedLanguage);
            saveState();
        }
        // -1 still means no language: a first start goes to the chooser, otherwise the full
        // command set is registered and the sound question opens.
        if (savedLanguage == -1) {
            setScreen(0);
        } else {
            setupButtons();
            setScreen(1);
        }
        // clear first run for next open
        firstRun = false;
    }

    /**
     * Counts days from a fixed base year using 365-day years plus a leap-day term and the month
     * table. With set true it returns this absolute count (stored as startDay); with set false it
     * returns the count relative to startDay, so the start day is 1. Example: absolute 500 with
     * startDay 500 gives 1, and two days later gives 3.
     */
    public static int dayNumber(boolean set) {
        Calendar c = Calendar.getInstance();
        int offset = (c.get(Calendar.YEAR) - 2006) * 365;
        offset += ((c.get(Calendar.YEAR) - 2005) / 4);
        int month = c.get(Calendar.MONTH);
        for (int a = 0; a < month; a++) {
            offset += daysPerMonth[a];
        }
        if (month > 1) {  // if march or later, may need to adjust for leapyear
            if (c.get(Calendar.YEAR) % 4 == 0) {  // leapyear, adjust
                offset++;
            }
        }
        offset += c.get(Calendar.DAY_OF_MONTH);
        if (!set) {
            offset -= (startDay - 1);
        }
        return offset;
    }

    /**
     * Switches the top-level mode: does the entry work for s, stores s in screenId, which update,
     * paint and handleKey branch on, and drops any queued key so it cannot act on the new screen.
     */
    public final void setScreen(int s) {
        switch (s) {
        case 0: {
            // language chooser
            Strings.defineCommand(0, 3, 0);
            Strings.defineCommand(5, 7, 2);
            menu = new Menu();
            String[][] rows = Strings.getLanguages();
            menu.setup(0, rows.length, screenWidth, screenHeight, 3, 8);
            for (int i = 0; i < rows.length; i++) {
                menu.addItem(i, 0, rows[i][0], 101);
            }
            menu.setCursor(0, 0);
            // On the first start (no pages yet) the chooser has no title; reached later from
            // settings it gets a title and different cursor settings.
            if (screens == null) {
                menu.setCursor(-1, 1);
            } else {
                menu.setTitle(Strings.text(131082), null, 1);
                menu.setCursor(5, 1);
            }
            menu.reset();
            break;
        }
        case 1:
            Strings.clearCommands();
            Strings.showCommand(2, 0);
            Strings.showCommand(7, 0);
            break;
        case 2:
            Strings.clearCommands();
            splashTimer = 0;
            break;
        case 4:
            screens[screenIndex].reset();
            screens[screenIndex].layout();
            break;
        case 6:
            // loading
            if (DCHead.screenId == 2) {
                screenIndex = 0;
                splashImages = null;
            }
            progressValue = 0;
            // Nine tile steps plus 25 page builds on the first load, so steps 0 to 34; if tiles
            // already exist, progress starts at 9 and only page steps run.
            progressMax = 9;
            Strings.clearCommands();
            memberNames = new String[]{Strings.text(65566), Strings.text(65567), Strings.text(65568), Strings.text(65569)};
            optionLabels = new String[]{Strings.text(131110), Strings.text(131111), Strings.text(131109)};
            if (tiles == null) {
                tiles = new Image[9];
            } else {
                progressValue = 9;
            }
            if (screens == null) {
                progressMax += 25;
            }
            break;
        case 7:
            // start the selected game
            Strings.stop();
            Strings.clearCommands();
            if (screenOrder[selectedSlot] == 0) {
                activeScreen = new ProblemPanel(this);
            } else if (screenOrder[selectedSlot] == 2) {
                activeScreen = new EquationScreen(this);
            } else if (screenOrder[selectedSlot] == 1) {
                activeScreen = new EquationCanvas(this);
            } else if (screenOrder[selectedSlot] == 3) {
                activeScreen = new DigitScreen(this);
            } else if (screenOrder[selectedSlot] == 4) {
                activeScreen = new CountScreen(this);
            } else if (screenOrder[selectedSlot] == 5) {
                activeScreen = new MazeScreen(this);
            } else if (screenOrder[selectedSlot] == 6) {
                activeScreen = new SpinScreen(this);
            } else if (screenOrder[selectedSlot] == 7) {
                activeScreen = new SortScreen(this);
            } else if (screenOrder[selectedSlot] == 11) {
                BounceField.mode = 0;
                activeScreen = new BounceField(this);
            } else if (screenOrder[selectedSlot] == 10) {
                BounceField.mode = 3;
                activeScreen = new BounceField(this);
            } else if (screenOrder[selectedSlot] == 9) {
                BounceField.mode = 2;
                activeScreen = new BounceField(this);
            } else if (screenOrder[selectedSlot] == 8) {
                BounceField.mode = 1;
                activeScreen = new BounceField(this);
            }
            break;
        case 8: {
            // confirm the chosen language
            Strings.clearCommands();
            menu = new Menu();
            String[][] rows = Strings.getLanguages();
            menu.setup(1, 1, screenWidth, screenHeight, 0, 8);
            menu.setTitle(Strings.text(131082), null, 1);
            // Requires savedLanguage to be a valid index into the language list.
            menu.addItem(0, 1, Strings.formatText(Strings.text(131089), new String[]{rows[savedLanguage][0]}), 101);
            menu.setCursor(6, 1);
            menu.setCursor(13, 0);
            menu.reset();
            break;
        }
        default:
            break;
        }
        DCHead.screenId = s;
        pendingCodeA = -999;
        pendingCodeB = -999;
    }

    /**
     * Counts state-2 slots, that is challenges finished today; a value of 3 means the day is done.
     */
    public static int countCompleted() {
        int amount = 0;
        // count slots completed today
        for (int a = 0; a < 12; a++) {
            if (slotStates[a] == 2) {
                amount++;
            }
        }
        return amount;
    }

    public static int countEnabledSlots() {
        int total = 0;
        for (int a = 0; a < 12; a++) {
            if (slotEnabled[screenOrder[a]]) {
                total++;
            }
        }
        return total;
    }

    /**
     * States 0 and 1 set actionPending, which mutes playSound until update sees a matching
     * key.
     */
    public final void onStateChange(int state) {
        if (state == 0 || state == 1) {
            actionPending = true;
            // A running game is flagged too, so it can react to the interruption itself.
            if (DCHead.screenId == 7) {
                activeScreen.interrupted = true;
            }
        }
    }

    /**
     * Registers the fixed key and label setup used after the language is chosen; the two loadImage
     * calls sit between registrations in this order.
     */
    public static void setupButtons() {
        Strings.defineCommand(0, 3, 0);
        Strings.defineCommand(1, 2, 0);
        Strings.defineCommand(2, 4, 0);
        Strings.defineCommand(3, 5, 1);
        Strings.defineCommand(4, 6, 1);
        Strings.defineCommand(5, 7, 2);
        Strings.defineCommand(6, 8, 3);
        Strings.defineCommand(7, 9, 2);
        Strings.defineCommand(8, 10, 4);
        Strings.defineCommand(11, 131126, 2);
        Strings.loadImage(196614);
        Strings.defineCommand(9, 11, 2);
        Strings.loadImage(196623);
        Strings.defineCommand(104, 131108, 0);
        Strings.defineCommand(12, 131108, 0);
        Strings.defineCommand(10, 12, 2);
        Strings.defineCommand(13, 37, 2);
        Strings.defineCommand(103, 131106, 2);
        Strings.defineCommand(105, 131107, 0);
    }

    /**
     * The result is (max * low 16 bits) >>> 16, in 0..max-1; for max 4 and low bits 49152 it is
     * 196608 >>> 16 = 3.
     */
    public final int nextRandom(int max) {
        rngState = -1644122275 * rngState - 1644122275; // linear congruential step
        return max * (rngState & 0xFFFF) >>> 16;
    }

    public final void seedRandom() {
        rngState = (int) System.currentTimeMillis();
    }

    /**
     * Main per-cycle step: gathers short cycles, runs the queued key, reads the screen size, then
     * advances the current screenId and marks the screen for redraw.
     */
    public final void update(int cycles) {
        frameTime = Math.max(1, cycles);
        // only move ahead once at least 10ms have been collected
        int elapsed = frameTime + tickAccum;
        if (elapsed < 10) {
            tickAccum = elapsed;
            return;
        }
        tickAccum = 0;
        // Example: cycles of 4 and then 7 ms give one processed step with frameDelta and frameTime
        // 11; a 500 ms stall gives frameDelta 200 but frameTime 500.
        frameDelta = Math.min(200, elapsed); // force max delta of 200ms
        frameTime = Math.max(frameTime, frameDelta);
        // execute queued keyhit
        if (pendingCodeB != -999) {
            int code = pendingCodeA;
            int fragment = pendingCodeB;
            pendingCodeA = -999;
            pendingCodeB = -999;
            handleKey(code, fragment);
            // A pending action ends on a fragment-0 event, or on a fragment-3 event with code 0, 1
            // or 5; until then playSound stays silent.
            if (actionPending) {
                if (fragment == 0 || (code == 0 || code == 1 || code == 5) && fragment == 3) {
                    actionPending = false;
                }
            }
        }
        screenWidth = Strings.width();
        screenHeight = Strings.height();
        // firstRun makes onEnter run exactly once, on the first processed update.
        if (firstRun) {
            onEnter();
        } else if (DCHead.screenId != 0 && DCHead.screenId != 8) {
            if (DCHead.screenId == 2) {
                splashTimer += frameDelta;
                // drawSplash switches to the second image after 3 s and loading starts after 6 s;
                // a key jumps the timer to 3001 or 6001.
                if (splashTimer > 6000) {
                    setScreen(6);
                }
            } else if (DCHead.screenId == 6) {
                // load one tile or one screen per cycle
                if (progressValue < 9 && tileImageIds[progressValue] != -1) {
                    tiles[progressValue] = Strings.loadImage(tileImageIds[progressValue]);
                } else if (progressValue >= 9) {
                    buildScreen(progressValue - 9);
                }
                progressValue++;
                if (progressValue > progressMax) {
                    setScreen(4);
                }
            } else if (DCHead.screenId == 4) {
                animTimer += frameTime;
                // The notice timers count down only while their page is shown, and queueKey
                // ignores keys until they end.
                if (DCHead.screenIndex == 5 && bestNoticeTimer > 0) {
                    bestNoticeTimer -= frameTime;
                }
                if (DCHead.screenIndex == 6 && unlockNoticeTimer > 0) {
                    unlockNoticeTimer -= frameTime;
                }
                int[] buttons;
                // update screen and handle returning button presses
                if ((buttons = screens[screenIndex].tick(frameTime)) != null) {
                    handleEvent(buttons);
                }
            } else if (DCHead.screenId == 7) {
                activeScreen.update(frameDelta, frameTime);
                // State 4 means the game finished with a result; state 7 means it was left without
                // finishing.
                if (activeScreen.state == 4) {
                    if (pendingMode == 1) {
                        // Playing the newly unlocked slot removes it from pendingPicks, so
                        // rollNewDay no longer forces it in its column.
                        if (pendingPicks[selectedSlot % 3] == selectedSlot) {
                            pendingPicks[selectedSlot % 3] = -1;
                        }
                        int change = applyScore(activeScreen.result);
                        screens[6].setCursor(1, 0);
                        screens[6].setCursor(-1, 1);
                        // insert today's score into the high score list
                        int a;
                        // Runs only on the day's third completion. Example: {900,500,300,0,0} and
                        // today 600: a=4 writes 600, a=3 moves 0 down and writes 600, a=2 and a=1
                        // move 300 and 500 down, a=0 stops at 900, giving {900,600,500,300,0}.
                        for (a = 4; countCompleted() == 3 && a >= 0 && chartHistory[14][1] > topScores[a]; a--) {
                            if (a < 4) {
                                topScores[a + 1] = topScores[a];
                            }
                            topScores[a] = chartHistory[14][1];
                        }
                        // a is still 4 only when nothing was inserted, so the list page is rebuilt
                        // just when it changed.
                        if (a != 4) {
                            buildScreen(24);
                        }
                        // A challenge result leads to the daily progress page 6; saveState stores
                        // the new scores, unlock and chart together.
                        screenIndex = 6;
                        saveState();
                        if (change == 1) {
                            playSound(196612, 1, 2);
                        } else if (change == 2) {
                            playSound(196609, 1, 2);
                        }
                    } else if (pendingMode == 0) {
                        recordScore(activeScreen.result);
                        buildScreen(5);
                        DCHead.screenIndex = 5;
                    } else if (pendingMode == 2) {
                        // Stores this member's result and updates the round leader before the
                        // results page is rebuilt.
                        memberRecords[filledCount][0] = activeScreen.result;
                        if (memberRecords[filledCount][0] > memberRecords[bestMember][0]) {
                            bestMember = filledCount;
                        }
                        filledCount++;
                        buildScreen(15);
                        DCHead.screenIndex = 15;
                    }
                    // The game object is dropped and the target page is reset so it lays out
                    // fresh.
                    activeScreen = null;
                    setScreen(4);
                    screens[screenIndex].reset();
                } else if (activeScreen.state == 7) { // closed without completing, go back
                    DCHead.screenIndex = 0;
                    playSound(131072, -1, 1);
                    setScreen(4);
                    screens[screenIndex].reset();
                    activeScreen = null;
                }
            }
        } else {
            menu.tick(frameTime);
        }
        // signal repaint
        needsRedraw = true;
    }

    /**
     * Handles a button pair from a menu tick: buttons[0] == 1 means an item was chosen and
     * buttons[1] holds its action, otherwise buttons[1] is a command code. In the item branch the
     * special actions are tested before the catch-all that copies the action into screenIndex, so
     * their order matters.
     */
    public final void handleEvent(int[] buttons) {
        int oldScreen = DCHead.screenIndex;
        if (buttons[0] == 1) {
            if (buttons[1] == 102) {
                stopped = true;
            } else if (buttons[1] == 115) {
                setScreen(0);
            } else if (buttons[1] >= 150 && buttons[1] < 162) {
                // game clicked, select slot
                selectedSlot = buttons[1] - 150;
                boolean go = false;
                // The page sets the mode: the challenge page needs the slot offered today (state
                // 3), while practice and contest need it unlocked or cheat mode.
                if (DCHead.screenIndex == 3) {
                    if (slotStates[selectedSlot] == 3) {
                        pendingMode = 1;
                        go = true;
                    }
                } else if (DCHead.screenIndex == 4) {
                    if (slotStates[selectedSlot] > 0 || cheatUnlocked) {
                        pendingMode = 0;
                        go = true;
                    }
                } else if (DCHead.screenIndex == 13) {
                    // clear previous scores of the contest
                    filledCount = 0;
                    bestMember = 0;
                    for (int a = 0; a < memberCount; a++) {
                        memberRecords[a][0] = 0;
                    }
                    if (slotStates[selectedSlot] > 0 || cheatUnlocked) {
                        pendingMode = 2;
                        go = true;
                    }
                }
                if (go) {
                    setScreen(7);
                }
            } else if (buttons[1] > 109 && buttons[1] < 114) {
                // number of contest members chosen
                DCHead.screenIndex = 17;
                // Example: action 112 gives 3 members and a 3x2 table of result and wins.
                memberCount = buttons[1] - 109;
                memberRecords = new int[memberCount][2];
                buildScreen(16);
            } else if (DCHead.screenIndex == 0 && buttons[1] == 1 && introStage == 0) {
                buildScreen(18);
                introStage = 1;
                DCHead.screenIndex = 18;
            } else if (DCHead.screenIndex == 9) {
                // On the help page any item's action becomes the new subMode, and the same page is
                // rebuilt.
                subMode = buttons[1];
                buildScreen(9);
                screens[DCHead.screenIndex].reset();
                screens[DCHead.screenIndex].layout();
            } else if (buttons[1] == 106) {
                Strings.stop();
                // Flips sound: passes true when the music level is currently 0, and the click
                // plays only if sound ended up on.
                setSfxLevel(Strings.musicLevel() == 0);
                if (Strings.musicLevel() != 0) {
                    playSound(131072, -1, 1);
                }
                buildScreen(8);
                screens[DCHead.screenIndex].reset();
                screens[DCHead.screenIndex].setSelected(0);
            } else if (buttons[1] == 114) {
                vibrationOn = !vibrationOn;
                buildScreen(8);
                saveState();
                screens[DCHead.screenIndex].reset();
                screens[DCHead.screenIndex].setSelected(2);
            } else if (buttons[1] == 6) {
                // Page 6 opened from a menu returns to page 2 on back.
                screens[6].nextScreen = 2;
                DCHead.screenIndex = buttons[1];
            } else if (buttons[1] == 3 && countCompleted() == 3) {
                screens[6].nextScreen = 2;
                DCHead.screenIndex = 6;
            } else if (buttons[1] != 101) {
                DCHead.screenIndex = buttons[1];
            }
        } else {
            switch (buttons[1]) {
            case 1:
                // Confirm on the practice result clears its notice and moves to page 19.
                if (DCHead.screenIndex == 5) {
                    bestNoticeTimer = 0;
                    DCHead.screenIndex = 19;
                    playSound(131072, -1, 1);
                } else if (DCHead.screenIndex == 7) {
                    // Leaving the graph goes to page 2, except at intro stage 2, where the third
                    // intro text is shown and the stage moves to 3.
                    DCHead.screenIndex = 2;
                    if (introStage == 2) {
                        buildScreen(18);
                        DCHead.screenIndex = 18;
                        introStage = 3;
                        saveState();
                    }
                    screens[7].setCursor(-1, 0);
                    screens[7].setCursor(5, 1);
                } else if (DCHead.screenIndex == 21) {
                    DCHead.screenIndex = 2;
                    screens[21].setCursor(-1, 0);
                    screens[21].setCursor(5, 1);
                } else if (DCHead.screenIndex == 6) {
                    // Intro flow: stage 1 here shows intro text 2 (built while introStage is still
                    // 1) and moves to stage 2; page 18 at stage 2 opens the graph; leaving the
                    // graph at stage 2 shows text 3; page 18 at stage 3 opens the pie page 21.
                    if (introStage == 1) {
                        buildScreen(18);
                        DCHead.screenIndex = 18;
                        introStage = 2;
                        saveState();
                    } else if (countCompleted() == 3) {
                        DCHead.screenIndex = 7;
                        screens[7].setCursor(-1, 1);
                        screens[7].setCursor(1, 0);
                    } else {
                        DCHead.screenIndex = 2;
                        playSound(131072, -1, 1);
                    }
                    screens[6].setCursor(-1, 0);
                    screens[6].setCursor(5, 1);
                } else if (DCHead.screenIndex == 15) {
                    // Each member plays the same slot in turn; after the last one the leader gets
                    // a win and the wins page is shown.
                    if (filledCount < memberCount) {
                        // next member plays
                        setScreen(7);
                    } else {
                        memberRecords[bestMember][1]++;
                        buildScreen(16);
                        DCHead.screenIndex = 17;
                    }
                } else if (DCHead.screenIndex == 18) {
                    if (introStage == 1) {
                        // start the first enabled game as a challenge
                        selectedSlot = 0;
                        pendingMode = 1;
                        // Needs at least one enabled game type, or selectedSlot would run past the
                        // arrays.
                        while (!slotEnabled[screenOrder[selectedSlot]]) {
                            selectedSlot++;
                        }
                        setScreen(7);
                    } else if (introStage == 2) {
                        DCHead.screenIndex = 7;
                        screens[7].setCursor(-1, 1);
                        screens[7].setCursor(1, 0);
                    } else if (introStage == 3) {
                        DCHead.screenIndex = 21;
                        screens[21].setCursor(-1, 1);
                        screens[21].setCursor(1, 0);
                    }
                }
                break;
            case 2:
                // Confirming on page 11 wipes all progress, on 22 stops the app, on 23 returns to
                // the main page and on 20 opens the graph.
                if (DCHead.screenIndex == 11) {
                    Strings.clearCommands();
                    resetAll();
                    DCHead.screenIndex = 2;
                } else if (DCHead.screenIndex == 22) {
                    stopped = true;
                } else if (DCHead.screenIndex == 23) {
                    DCHead.screenIndex = 0;
                } else if (DCHead.screenIndex == 20) {
                    DCHead.screenIndex = 7;
                    screens[7].setCursor(-1, 1);
                    screens[7].setCursor(1, 0);
                }
                break;
            case 5:
                // Back on a help subpage walks up to the subMode stored in nextScreen instead of
                // leaving page 9.
                if (DCHead.screenIndex == 9 && subMode != 0) {
                    subMode = screens[DCHead.screenIndex].nextScreen;
                    buildScreen(9);
                    screens[DCHead.screenIndex].reset();
                } else {
                    DCHead.screenIndex = screens[DCHead.screenIndex].nextScreen;
                }
                break;
            case 6:
                stopped = true;
                break;
            case 7:
                // The other answer on the same dialogs: 11 returns to page 2, 22 to the main page,
                // 23 to the contest page 17 and 20 to the graph.
                if (DCHead.screenIndex == 11) {
                    DCHead.screenIndex = 2;
                } else if (DCHead.screenIndex == 22) {
                    DCHead.screenIndex = 0;
                } else if (DCHead.screenIndex == 23) {
                    DCHead.screenIndex = 17;
                } else if (DCHead.screenIndex == 20) {
                    DCHead.screenIndex = 7;
                    screens[7].setCursor(-1, 1);
                    screens[7].setCursor(1, 0);
                }
                break;
            case 13:
                // From the contest page 17 this asks for confirmation on page 23; elsewhere it
                // goes straight to the main page.
                if (DCHead.screenIndex == 17) {
                    DCHead.screenIndex = 23;
                } else {
                    DCHead.screenIndex = 0;
                }
                break;
            default:
                break;
            }
        }
        // reset the new screen if it changed
        if (DCHead.screenId == 4 && DCHead.screenIndex != oldScreen) {
            screens[DCHead.screenIndex].reset();
            screens[DCHead.screenIndex].layout();
            // Restarting animTimer replays the growth of today's bar whenever the graph page is
            // entered.
            animTimer = 0;
        }
    }

    public static int remapValue(int raw) {
        int mapped = 0;
        if (raw > 7000) {
            mapped = 9000 + ((raw - 7000) * 2000 / 8000);
        } else if (raw > 1000) {
            mapped = 3000 + ((raw - 1000) * 6000 / 6000);
        } else {
            mapped = 0 + ((raw - 0) * 3000 / 1000);
        }
        return mapped;
    }

    /**
     * Records a finished challenge with score raw and returns 0, 1 when this was the day's third
     * completion, or 2 when that completion also unlocked a slot; afterwards it rebuilds every
     * page that shows the changed data.
     */
    public final int applyScore(int raw) {
        int returned = 0;
        // increase the weight of the played column
        int member = selectedSlot % 3;
        // Example: weight 9000 and raw 2500 give 9000 * 4 / 5 + 2500 = 9700.
        int oldValue = weightShares[member] * 4 / 5;
        weightShares[member] = oldValue + raw;
        // get updated average for today
        int oldTotal = chartHistory[14][1];
        // Running average: first play raw 5000 becomes 21 * 5000 / 20 = 5250; second play raw 4000
        // gives (5250 * 1 + 22 * 4000 / 20) / 2 = 4825.
        oldTotal *= (chartHistory[14][2]);
        chartHistory[14][2]++;
        // later plays of the day weigh a little more
        raw = (chartHistory[14][2] + 20) * raw / 20;
        oldTotal = oldTotal + raw;
        chartHistory[14][1] = oldTotal / chartHistory[14][2];
        slotStates[selectedSlot] = 2;
        unlockNoticeTimer = 0;
        // if all three are complete, count the day and maybe unlock a slot
        if (countCompleted() == 3) {
            // Counts completed days; the unlock fires only when the count equals the step exactly,
            // e.g. the first completed day unlocks slot 3 with unlockSteps[3] = 1.
            sessionCount++;
            if (nextEnabledSlot() != -1 && sessionCount == unlockSteps[nextEnabledSlot()]) {
                unlockedCount = nextEnabledSlot();
                // pendingPicks makes rollNewDay offer the new slot in its column on the next day.
                pendingPicks[unlockedCount % 3] = unlockedCount;
                slotStates[unlockedCount] = 1;
                unlockNoticeTimer = 3000;
                returned = 2;
            } else {
                returned = 1;
            }
        }
        // rebuild the affected screens
        startProgress(10);
        buildScreen(12);
        startProgress(30);
        buildScreen(3);
        startProgress(50);
        buildScreen(4);
        startProgress(70);
        buildScreen(13);
        startProgress(90);
        buildScreen(6);
        return returned;
    }

    /**
     * Returns the first enabled slot after unlockedCount, or -1 when none is left; the result also
     * requires the slot just before it to be enabled. With all types enabled, unlockedCount 2
     * gives 3 and unlockedCount 11 gives -1.
     */
    public static int nextEnabledSlot() {
        int nextSlot = unlockedCount;
        nextSlot++;
        while (nextSlot < 12 && !slotEnabled[screenOrder[nextSlot]]) {
            nextSlot++;
        }
        if (nextSlot < 12 && slotEnabled[screenOrder[nextSlot - 1]]) {
            return nextSlot;
        }
        return -1;
    }

    /**
     * Inserts a practice result into the slot's top three. Example: {800,500,0} and raw 600: a=3
     * writes 600, a=2 moves 500 down and writes 600, a=1 stops at 800, giving {800,600,500} with
     * a=1.
     */
    public final void recordScore(int raw) {
        // insert into the slot's top three
        int a;
        for (a = 3; a > 0 && raw > slotScores[selectedSlot][a - 1]; a--) {
            if (a < 3) {
                slotScores[selectedSlot][a] = slotScores[selectedSlot][a - 1];
            }
            slotScores[selectedSlot][a - 1] = raw;
        }
        boolean broke = false;
        // a == 0 means a new best, and the notice only shows when a second score exists, so a
        // slot's very first result gets no notice.
        if (a == 0) {
            if (slotScores[selectedSlot][1] > 0) {
                bestNoticeTimer = 3000;
                broke = true;
            }
            buildScreen(12);
        }
        // save updates
        if (a < 3) {
            saveState();
        } else {
            bestNoticeTimer = 0;
        }
        if (broke) {
            playSound(196608, 1, 2);
        }
    }

    /**
     * Holds at most one key event for update, so a newer event overwrites one not yet handled.
     * Keys are dropped before the first screen, while loading and while either notice shows, and
     * fragment 1 events are never queued.
     */
    public final void queueKey(int code, int fragment) {
        if (DCHead.screenId == -1 || DCHead.screenId == 6 || bestNoticeTimer > 0 || unlockNoticeTimer > 0) {
            return;
        }
        if (fragment == 1) {
            // do nothing on keyup event
        } else {
            pendingCodeA = code;
            pendingCodeB = fragment;
        }
    }

    /**
     * Routes a dequeued event by screenId. Fragment-0 events are mapped by Strings.mapKey to a key
     * type (53 selects, 50 and 56 go to the language menu), while fragment-3 events carry a
     * command code that is compared directly.
     */
    public final void handleKey(int code, int fragment) {
        int type = 0;
        if (fragment == 0) {
            type = Strings.mapKey(code);
        }
        switch (DCHead.screenId) {
        case 0: // language chooser
            if (fragment == 3 && code == 5) {
                setScreen(4);
            } else if (fragment == 3 && code == 0 || fragment == 0 && type == 53) {
                // On the first start the choice is applied, the full command set is registered and
                // the sound question opens; from settings the choice is only saved and confirmed
                // on screen 8.
                if (screens == null) {
                    savedLanguage = menu.selectedIndex;
                    Strings.setLanguage(savedLanguage);
                    saveState();
                    setupButtons();
                    setScreen(1);
                } else {
                    savedLanguage = menu.selectedIndex;
                    saveState();
                    setScreen(8);
                }
            } else if (fragment == 0 && (type == 50 || type == 56)) {
                menu.handleKey(code, fragment);
                // During the first start the highlighted language is applied at once, so the list
                // and the command label already show in it.
                if (screens == null) {
                    Strings.setLanguage(menu.selectedIndex);
                    Strings.defineCommand(0, 3, 0);
                    menu.setCursor(0, 0);
                    menu.setCursor(-1, 1);
                    menu.reset();
                }
            }
            break;
        case 1: // sound question
            if (fragment == 3) {
                // Code 2 turns sound on and clears actionPending first so the click is heard; code
                // 7 turns it off, and both go to the splash.
                if (code == 2) {
                    actionPending = false;
                    setSfxLevel(true);
                    playSound(131072, -1, 1);
                } else if (code == 7) {
                    setSfxLevel(false);
                }
                setScreen(2);
            }
            break;
        case 2: // splash
            if (fragment == 0) {
                if (splashTimer < 3000) {
                    // skip to the second splash image
                    splashTimer = 3001;
                } else {
                    // end the splash
                    splashTimer = 6001;
                }
            }
            break;
        case 4:
            screens[screenIndex].handleKey(code, fragment);
            break;
        case 5:
            break;
        case 7:
            activeScreen.handleKey(code, fragment);
            break;
        case 8: // language confirmation
            if (fragment == 3 && code == 13) {
                screenIndex = 0;
                setScreen(4);
            } else if (fragment == 3 && code == 6) {
                stopped = true;
            } else if (fragment == 0 && (type == 50 || type == 56)) {
                menu.handleKey(code, fragment);
            }
            break;
        case 9:
            break;
        case 10:
            break;
        default:
            break;
        }
    }

    public static void setSfxLevel(boolean active) {
        int level = active ? 4 : 0;
        Strings.setMusicLevel(level);
        Strings.setSfxLevel(level);
    }

    /**
     * Draws the current screenId. A forced progress frame takes priority and skips the needsRedraw
     * check; otherwise nothing is drawn unless update has run since the last paint.
     */
    public final void paint(Graphics canvas) {
        // draw the progress bar requested during a load
        if (fullRedrawPending) {
            drawProgress(canvas);
            fullRedrawPending = false;
            return;
        }
        // don't draw if no change has happened
        if (!needsRedraw) {
            return;
        }
        canvas.setColor(0xFFFFFF);
        canvas.fillRect(0, 0, screenWidth, screenHeight);
        switch (DCHead.screenId) {
        case 0:
            menu.paint(canvas, 0, 0);
            break;
        case 1:
            drawHelp(canvas);
            break;
        case 2:
            drawSplash(canvas);
            break;
        case 4:
            Menu.paintBackground(canvas, 0, 0, screenWidth, screenHeight, 0x89B70C, 0xAFE90F, 4);
            screens[screenIndex].paint(canvas, 0, 0);
            // Overlays drawn on top of the page: the graph on page 7, the pie on 21 and the
            // notices on 5 and 6.
            if (DCHead.screenIndex == 7) {
                drawGraph(canvas);
            }
            if (DCHead.screenIndex == 21) {
                paintPie(canvas);
            }
            if (DCHead.screenIndex == 5 && bestNoticeTimer > 0) {
                drawToast(canvas, Strings.text(65537), bestNoticeTimer);
            }
            if (DCHead.screenIndex == 6 && unlockNoticeTimer > 0) {
                drawToast(canvas, Strings.text(65558), unlockNoticeTimer);
            }
            break;
        case 6:
            drawProgress(canvas);
            break;
        case 7:
            canvas.setColor(0xFFFFB2);
            canvas.fillRect(0, 0, screenWidth, screenHeight);
            activeScreen.paint(canvas);
            break;
        case 8:
            Menu.paintBackground(canvas, 0, 0, screenWidth, screenHeight, 0x89B70C, 0xAFE90F, 4);
            menu.paint(canvas, 0, 0);
            break;
        default:
            break;
        }
        if (cheatUnlocked) {
            canvas.setColor(0xFF0000);
            canvas.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        }
        needsRedraw = false;
    }

    public final void drawToast(Graphics g, String text, int passed) {
        // draw a centered, blinking alert message
        Font f = mediumFont;
        String[] bits = Menu.wrapText(text, f, screenWidth - 8);
        boolean fit = true;
        // Falls back to the small font if any line is too wide, and to the big font if it still
        // does not fit.
        for (int f2 = 0; f2 < bits.length; f2++) {
            if (f.stringWidth(bits[f2]) > screenWidth - 8) {
                f = smallFont;
                fit = false;
            }
        }
        if (!fit) {
            bits = Menu.wrapText(text, f, screenWidth - 8);
            for (int f2 = 0; f2 < bits.length; f2++) {
                if (f.stringWidth(bits[f2]) > screenWidth - 8) {
                    f = bigFont;
                }
            }
        }
        // Centres the block vertically, with each line taking the font height plus 2 pixels.
        int start = (screenHeight - (bits.length * (f.getHeight() + 2))) / 2;
        g.setColor(0xFFFF00);
        g.setFont(f);
        g.fillRect(2, start - 4, screenWidth - 4, (bits.length * (f.getHeight() + 2)) + 6);
        g.setColor(0x318000);
        // Blinks every second: at 2700 ms left, 2700 % 1000 = 700 picks the lighter green.
        if (passed % 1000 > 500) {
            g.setColor(0x4ECC00);
        }
        for (int b = 0; b < bits.length; b++) {
            g.drawString(bits[b], screenWidth / 2, start + (b * (f.getHeight() + 2)), Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Rebuilds the wrapped legend labels only when a percent changes, since they are wrapped again
     * on every pie paint otherwise. labelOffset centres the widest label, for example width 176,
     * margin 20 and widest 100 give (176 - 20 - 100) >> 1 = 28.
     */
    private void updatePercentLabels(int[] percents, int margin) {
        boolean unchanged = true;
        for (int a = 0; a < 3; a++) {
            if (lastPercents[a] != percents[a]) {
                unchanged = false;
            }
            lastPercents[a] = percents[a];
        }
        if (unchanged) {
            return;
        }
        // update percent text and wrapping
        int totalWidth = 0;
        for (int a = 0; a < 3; a++) {
            String tempA = optionLabels[a] + " " + percents[a] + "%";
            totalWidth = Math.max(smallFont.stringWidth(tempA), totalWidth);
            wrappedPercentLabels[a] = Menu.wrapText(tempA, smallFont, screenWidth - margin);
        }
        // if the width is less than available, center horizontally
        if (totalWidth < screenWidth - margin) {
            labelOffset = (screenWidth - margin - totalWidth) >> 1;
        } else {
            labelOffset = 4;
        }
    }

    public final void paintPie(Graphics g) {
        Font f = bigFont;
        g.setFont(f);
        // draw background
        Menu.paintBackground(g, 0, 0, screenWidth, screenHeight, 0x89B70C, 0xAFE90F, 4);
        // size of the legend boxes
        int pad = Math.min(screenHeight, screenWidth) / 11;
        // legend line height
        int thick = Math.min(screenHeight, screenWidth) / 10;
        int h1 = Math.max(thick + 1, f.getHeight());
        thick = h1 * 3;
        int total = weightShares[0] + weightShares[1] + weightShares[2];
        int[] percents = new int[3];
        // give every slice at least 10 degrees
        int[] degrees = new int[3];
        // Example: weights 19000, 500 and 500 (total 20000) give 9 degrees for slices 1 and 2,
        // raised to 10, and slice 0 gets the remaining 340.
        degrees[2] = weightShares[2] * 360 / total;
        degrees[2] = Math.max(10, degrees[2]);
        degrees[1] = weightShares[1] * 360 / total;
        degrees[1] = Math.max(10, degrees[1]);
        degrees[0] = 360 - (degrees[1] + degrees[2]);
        degrees[0] = Math.max(10, degrees[0]);
        // Percent 0 takes the rounding remainder, so the three labels always add up to 100.
        percents[2] = weightShares[2] * 100 / total;
        percents[1] = weightShares[1] * 100 / total;
        percents[0] = 100 - (percents[2] + percents[1]);
        updatePercentLabels(percents, h1 + 1);

        // draw pie slices, first the shadow then the top
        int rad = Math.min(((screenHeight - thick - Strings.bottomInset()) * 20 / 9) >> 1, screenWidth / 3);
        int off = 9 * rad / 20;
        int x = (screenWidth >> 1) - rad;
        int arc = 0;
        for (int a = 0; a < 3; a++) {
            g.setColor(innerColors[a]);
            g.fillArc(x, ((screenHeight - thick - Strings.bottomInset()) >> 1) + 4 - off, 2 * rad, 2 * off, arc % 360, degrees[a]);
            arc += degrees[a];
        }
        arc = 0;
        for (int a = 0; a < 3; a++) {
            g.setColor(outerColors[a]);
            g.fillArc(x, ((screenHeight - thick - Strings.bottomInset()) >> 1) - off, 2 * rad, 2 * off, arc % 360, degrees[a]);
            arc += degrees[a];
        }
        // legend below the pie
        int y = screenHeight - thick - Strings.bottomInset();
        x = labelOffset;
        for (int a = 0; a < 3; a++) {
            g.setColor(innerColors[a]);
            g.drawRect(x, y + 1, pad, pad);
            g.setColor(outerColors[a]);
            g.fillRect(x + 1, y + 2, pad - 1, pad - 1);
            g.setColor(0x000000);
            // cycle through wrapped lines over time
            int delay = (int) System.currentTimeMillis() & 0xFFF;
            // delay runs 0 to 4095 ms, so a label wrapped into 2 lines switches line about every 2
            // seconds.
            int slot = (delay * wrappedPercentLabels[a].length) >> 12;
            g.drawString(wrappedPercentLabels[a][slot], x + h1 + 2, y + pad, Graphics.BASELINE | Graphics.LEFT);
            y += h1;
        }
    }

    /**
     * Draws the chart of daily averages: columns per day with today near the right edge, the tile
     * for each day's play count under it, and today's bar growing over time before its day and
     * score are shown.
     */
    public final void drawGraph(Graphics canvas) {
        Menu.paintBackground(canvas, 0, 0, screenWidth, screenHeight, 0x89B70C, 0xAFE90F, 4);
        Font f = bigFont;
        canvas.setFont(f);
        // space left after the axis labels
        int barw = screenWidth - 4;
        barw -= f.stringWidth("100");
        int barWidth = tiles[3].getWidth() + 2;
        barw /= (tiles[3].getWidth() + 2);
        // Example: width 176, "100" 21 pixels wide and tiles 10 pixels wide give barWidth 12 and
        // (176 - 4 - 21) / 12 = 12 columns; fewer than 8 gets one extra and 15 is the cap.
        barw = barw < 8 ? barw + 1 : barw;
        barw = Math.min(barw, 15);
        int h = 3 * f.getHeight() / 2;
        int y2 = screenHeight - Strings.bottomInset() - tiles[3].getHeight();
        int pad = 2 + f.stringWidth("100");
        canvas.setColor(0xFFFFFF);
        // graph axis
        canvas.fillRect(pad + (barWidth / 2), h, 2, y2 - h);
        canvas.fillRect(pad + (barWidth / 2), y2 - 2, ((pad + (barWidth / 2)) + ((barw - 1) * barWidth)) - (pad + (barWidth / 2)), 2);
        // axis marks
        for (int a = 0; a < 7; a++) {
            if (a == 1 || a == 3 || a == 5) {
                a++;
            }
            canvas.drawLine(pad + (barWidth / 2) - 2, h + (a * (y2 - h) / 6), pad + (barWidth / 2) + 2, h + (a * (y2 - h) / 6));
        }
        canvas.setColor(0x000000);
        // The vertical scale tops out at 12000, shown as 120 because scores are in hundredths.
        canvas.drawString("80", pad + (barWidth / 2) - 2, h + (1 * (y2 - h) / 3), Graphics.TOP | Graphics.RIGHT);
        canvas.drawString("40", pad + (barWidth / 2) - 2, h + (2 * (y2 - h) / 3), Graphics.TOP | Graphics.RIGHT);
        canvas.drawString("120", pad + (barWidth / 2) - 2, h + 2, Graphics.TOP | Graphics.RIGHT);
        canvas.drawString(Strings.text(131105), pad + (barWidth / 2), h - f.getHeight(), Graphics.TOP | Graphics.HCENTER);
        // first day shown on the graph
        int firstDay = Math.max(0, chartHistory[14][0] - (barw - 3));
        int topAmount = 0, barX = 0, topY = 0;
        for (int trial = 0; trial < 15; trial++) {
            // Today lands at column barw - 3, leaving two empty future columns; column 0 is the
            // axis. Example: barw 12 and today 20 give firstDay 11, so today is column 9.
            int index = chartHistory[trial][0] - firstDay;
            if (index > 0 && index < barw) {
                if (chartHistory[trial][2] == 0 && trial != 14) { // only today keeps the played icon
                    // Drawing also changes the data: a past day with count 0 is set to tile 4.
                    chartHistory[trial][2] = 4;
                }
                canvas.drawImage(tiles[chartHistory[trial][2]], pad + (index * barWidth), y2, Graphics.TOP | Graphics.HCENTER);
            }
            if (index > 0) {
                barX = pad + (index * barWidth);
                topAmount = chartHistory[trial][1];
                // Bar height is score * (y2 - h - 4) / 12000, kept below the top line h.
                topY = Math.max(h, y2 - 2 - topAmount * (y2 - h - 4) / 12000);
                canvas.setColor(0x4D99BB);
                // today's bar grows, then shows its day and score
                if (trial == 14) {
                    // Growth takes 3000 * score / 12000 ms, so 1500 ms for 6000; 500 ms after that
                    // the timer jumps past 10000 to start the label phase.
                    int target = 3000 * topAmount / 12000;
                    canvas.setColor(0xFD0000);
                    if (animTimer > target + 500 && animTimer < 10000) {
                        animTimer = 10001;
                    }
                    if (animTimer > 10000) {
                        String[] bits = Menu.wrapText(Strings.text(131083)
                            + ": " + chartHistory[trial][0] + "\\n"
                            + Strings.text(131084) + ": "
                            + (chartHistory[trial][1] / 100), f, screenWidth - (barX - barWidth / 3));
                        // Wrapped label lines take turns, one per second.
                        int index2 = ((animTimer - 10000) / 1000) % bits.length;
                        int width2 = Math.min(barX - barWidth / 3, screenWidth - f.stringWidth(bits[index2]));
                        // Four black copies offset by one pixel give the red text an outline.
                        canvas.setColor(0x000000);
                        canvas.drawString(bits[index2], width2 + 1, topY - f.getHeight(), Graphics.TOP | Graphics.LEFT);
                        canvas.drawString(bits[index2], width2 - 1, topY - f.getHeight(), Graphics.TOP | Graphics.LEFT);
                        canvas.drawString(bits[index2], width2, topY - f.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
                        canvas.drawString(bits[index2], width2, topY - f.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
                        canvas.setColor(0xFD0000);
                        canvas.drawString(bits[index2], width2, topY - f.getHeight(), Graphics.TOP | Graphics.LEFT);
                    } else if (animTimer < target) {
                        int grown = topAmount * (y2 - h - 4) / 12000;
                        topY = y2 - 2 - grown * animTimer / target;
                    }
                }
                canvas.fillRect(barX - (barWidth / 3), topY, 2 * barWidth / 3, y2 - 2 - topY);
            }
        }
        // days after today get the empty tile
        for (int a = (chartHistory[14][0] + 1) - firstDay; a < barw; a++) {
            if (a > 0 && a < barw) {
                canvas.drawImage(tiles[0], pad + (a * barWidth), y2, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    // set the progress bar to a percentage of its maximum and draw it at once
    public final void startProgress(int amt) {
        fullRedrawPending = true;
        if (progressMax == 0) {
            progressMax = 100;
        }
        // Example: progressMax 34 and 50 percent give progressValue 17.
        progressValue = (amt * progressMax / 100);
        Strings.clearCommands();
        // commitFrame pushes the forced progress frame out while the caller continues its
        // rebuilds.
        Strings.commitFrame();
    }

    public static void drawProgress(Graphics canvas) {
        // plain background on the initial load
        if (firstRun || DCHead.screenId == 6) {
            canvas.setColor(0xFFFFFF);
            canvas.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            Menu.paintBackground(canvas, 0, 0, screenWidth, screenHeight, 0x89B70C, 0xAFE90F, 4);
        }
        // Dividing by progressMax + 1 avoids division by zero; 17 of 34 gives 1700 / 35 = 48
        // percent.
        int per = 100 * progressValue / (progressMax + 1);
        int width = 4 * screenWidth / 5;
        int width2 = (width * per) / 100;
        canvas.setColor(0x000000);
        canvas.fillRect(((screenWidth - width) / 2) - 1, (3 * screenHeight / 4) + 2, width + 2, 8);
        canvas.setColor(0xFFFFFF);
        canvas.fillRect((screenWidth - width) / 2, (3 * screenHeight / 4) + 3, width2, 6);
    }

    /**
     * The first image shows for 3 seconds, then the second image or, if it did not load, the title
     * text wrapped and centred.
     */
    public final void drawSplash(Graphics g) {
        // first splash image
        if (splashTimer < 3000) {
            g.drawImage(splashImages[0], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        // second splash image if present
        if (splashImages[1] != null) {
            g.drawImage(splashImages[1], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        } else { // otherwise the title as text
            Font f = mediumFont;
            g.setFont(f);
            g.setColor(0x000000);
            String[] bits = Menu.wrapText(Strings.text(16), f, screenWidth - 2);
            int h = f.getHeight() + 2;
            int top = bits.length * h;
            for (int b = 0; b < bits.length; b++) {
                g.drawString(bits[b], screenWidth / 2, ((screenHeight - top) / 2) + (b * h), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws the sound question text wrapped to the screen width and centred vertically.
     */
    public final void drawHelp(Graphics g) {
        Font f = smallFont;
        g.setFont(f);
        g.setColor(0x000000);
        String[] bits = Menu.wrapText(Strings.text(33), f, screenWidth - 2);
        int h = f.getHeight() + 2, gap = 0;
        int top = bits.length * h;
        top += gap;
        for (int b = 0; b < bits.length; b++) {
            g.drawString(bits[b], screenWidth / 2, ((screenHeight - top) / 2) + gap
                         + (b * h), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Scores are stored in hundredths: 705 becomes "7.05" followed by the unit text.
     */
    public static String formatValue(int value) {
        int cents = value % 100;
        String ex = cents < 10 ? "0" + cents : Integer.toString(cents);
        String combined = "" + (value / 100);
        combined += "." + ex + " " + Strings.text(131105);
        return combined;
    }

    /**
     * Every sound of this class goes through here, so actionPending mutes all of them at once.
     */
    public final void playSound(int id, int loops, int mode) {
        // no sounds while an action is pending
        if (this.actionPending) {
            return;
        }
        // Mode 2 plays an effect; every other mode plays music.
        if (mode == 2) {
            Strings.playSound(id, loops);
            return;
        }
        Strings.playMusic(id, loops);
    }
}
