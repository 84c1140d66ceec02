/*
 * Drives the MIDlet from launch through loading, the splash, the first-run language and sound
 * questions, the title and the main menu, one simulated key press or paint at a time. It uses the
 * shared canvas and midlet from GameDriver and reads the canvas fields directly. A screen is named
 * by its activeTab number, and reach(tab) waits until that screen takes input. The helpers choose
 * and back chain those moves, so each test walks the same way a player would.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The way from starting the MIDlet through its menus, as the player walks it. */
public class StartMenuTest extends GameDriver {

    /** Moves the cursor to row, selects it and waits until screen tab takes input. */
    static void choose(int row, int tab) {
        // The cursor moves at most eight rows, and FIRE is pressed even if the row was never
        // reached, so a wrong row shows up as reach timing out on the wrong tab.
        for (int i = 0; i < 8 && canvas.selectedItem != row; i++) {
            press(canvas.selectedItem < row ? DOWN : UP);
        }
        press(FIRE);
        reach(tab);
    }

    /**
     * The right soft key is Back on these screens; tab is the screen expected after it.
     */
    static void back(int tab) {
        press(SOFT_RIGHT);
        reach(tab);
    }

    /**
     * Each sheet, text table and stage-three step costs one paint, so this sum is the loadProgress
     * value once loadedStages reaches 7.
     */
    static int totalLoadSteps() {
        return canvas.getSheetCount() + canvas.getTextTableCount() + canvas.stageThreeSteps();
    }

    @Test
    public void startLoadsInStagesThenShowsEachSplashFrameForTwoSeconds() throws Exception {
        start(); // the game's own loop may have run some or all of the loading before it is held
        assertTrue(canvas.isShown());
        String states = "";
        while (canvas.loadedStages != 7) {
            int progress = canvas.loadProgress;
            frame();
            assertEquals("one step per paint", progress + 1, canvas.loadProgress);
            // Records each loadedStages value once, in the order it is first seen, e.g. "0137".
            if (!states.endsWith("" + canvas.loadedStages)) {
                states += canvas.loadedStages;
            }
        }
        // Only a suffix of "0137" is required, because stages the game's own loop finished before
        // it was held are never seen here.
        assertTrue("stages in order: " + states, "0137".endsWith(states));
        assertEquals(totalLoadSteps(), canvas.loadProgress);
        assertEquals(1, canvas.activeTab);

        // Three splash frames, k = 0..2, each kept for at least two seconds from lastTickMillis.
        for (int k = 0; k < 3; k++) {
            while (canvas.animStep < 2) {
                frame(); // the splash frame is drawn on the paint with animStep 1
            }
            assertEquals(k, canvas.chordState);
            long shown = canvas.lastTickMillis;
            // Sleeps until 1.5 s after the frame was shown, so the next paint checks that the
            // frame has not changed too early.
            Thread.sleep(Math.max(0, shown + 1500 - System.currentTimeMillis()));
            frame();
            assertEquals("not before 2 s", k, canvas.chordState);
            while (canvas.chordState == k) {
                Thread.sleep(20);
                frame();
            }
            assertTrue(System.currentTimeMillis() - shown >= 2000);
        }
        frame();
        assertEquals(15, canvas.activeTab);
    }

    @Test
    public void chosenLanguageIsSetAndSavedAtStartAndFromOptions() {
        start();
        reach(15);
        String[] names = {"English", "English 2", "English 3", "English 4", "English 5"};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], canvas.messages[i].toString());
        }
        // On screen 15, row 2 is the third language; choosing it opens the sound question (10) and
        // stores the index in byte 6 of record "S0".
        choose(2, 10);
        assertEquals(2, canvas.languageIndex);
        assertEquals(2, canvas.textLanguage);
        assertEquals(2, canvas.loadRecord("S0", 0)[6]);

        press(FIRE);
        reach(2);
        // Waits six frames on the title (2) before pressing FIRE.
        frames(6);
        press(FIRE);
        reach(3);
        choose(1, 8);
        choose(0, 14);
        assertEquals("English 5", canvas.messages[4].toString());
        choose(4, 8);
        assertEquals(4, canvas.languageIndex);
        assertEquals(4, canvas.textLanguage);
        assertEquals(4, canvas.loadRecord("S0", 0)[6]);
    }

    @Test
    public void soundAnswerIsSavedAtStartAsRowMinusOneAndFromOptionsAsRow() {
        start();
        reach(15);
        press(FIRE);
        reach(10);
        // The question takes row 0, so the level saved is row − 1: row 1 gives 0.
        choose(1, 2); // screen 10: row 0 is the question, row 1 "Off"
        assertEquals(0, canvas.soundLevel);
        assertEquals(0, canvas.loadRecord("S0", 0)[5]);

        frames(6);
        press(FIRE);
        reach(3);
        choose(1, 8);
        choose(1, 11);
        // Screen 11 has no question row, so the row itself is saved: row 1 gives 1.
        choose(1, 8); // screen 11: row 1 "On"
        assertEquals(1, canvas.soundLevel);
        assertEquals(1, canvas.loadRecord("S0", 0)[5]);
    }

    @Test
    public void titleSelectOpensTheMainMenuWithItsSoftKeys() {
        toTitle();
        assertEquals("Start", canvas.hintText.toString());
        assertNull(canvas.labelText);
        frames(6);
        press(FIRE);
        reach(3);
        // After the press, the main menu (3) shows OK and Back; the title showed only Start.
        assertEquals("OK", canvas.hintText.toString()); // strings 3 and 4
        assertEquals("Back", canvas.labelText.toString());
    }

    @Test
    public void mainMenuRowsOpenTheirScreensAndBackReturns() {
        toMainMenu();
        choose(1, 8);
        choose(0, 14);
        back(8);
        back(3);
        choose(2, 5);
        choose(0, 7);
        back(5);
        choose(1, 6);
        back(5);
        back(3);
        choose(3, 4);
        back(3);
        // Row 0 opens the save-slot list (20).
        choose(0, 20);
        back(3);
        back(2);
    }

    @Test
    public void howToPlayStepsThroughItsTwoPagesOnSelect() {
        toMainMenu();
        choose(2, 5);
        choose(0, 7);
        assertTrue(canvas.messages[0].toString().startsWith("Walk to the right"));
        press(FIRE);
        reach(7);
        assertEquals(1, canvas.howToPlayPage);
        assertTrue(canvas.messages[0].toString().startsWith("Stand on a door"));
        press(FIRE);
        reach(5);
    }

    @Test
    public void confirmedExitEndsTheMidlet() throws Exception {
        toMainMenu();
        choose(4, 21);
        press(DOWN);
        press(FIRE); // "Yes"
        reach(16);
        frames(25);
        assertEquals("OK", canvas.hintText.toString());
        press(FIRE);
        // Zero is read here as the MIDlet having been told to end.
        assertEquals(0, midlet.state);
        // The held loop still checks the state: it ends and calls notifyDestroyed.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hiddenAndShownAgainRunsTheLoadingStagesAgainAndBringsTheScreenBack() {
        toMainMenu();
        canvas.hideNotify();
        // Hiding drops all loaded stages.
        assertEquals(0, canvas.loadedStages);
        canvas.showNotify();
        canvas.hidden = true; // holds the loop again at once (stopLoop would let it load first)
        int total = totalLoadSteps();
        String states = "";
        while (canvas.loadedStages != 7) {
            int progress = canvas.loadProgress;
            frame();
            assertEquals("one step per paint", progress + 1, canvas.loadProgress);
            // Progress must never pass the full total, so no step may run twice.
            assertTrue("progress " + canvas.loadProgress + " of " + total, canvas.loadProgress <= total);
            if (!states.endsWith("" + canvas.loadedStages)) {
                states += canvas.loadedStages;
            }
        }
        // The loop is held before any stage runs, so all four states are seen here, unlike in the
        // first test.
        assertEquals("0137", states);
        assertEquals(total, canvas.loadProgress);
        frame();
        assertEquals("the screen enters again", 0, canvas.screenPhase);
        reach(3);
        assertEquals("Back", canvas.labelText.toString());
        // A working choose shows that the main menu takes input again.
        choose(1, 8);
    }

    @Test
    public void titleRowOfTheSlotListIsNeverSelected() {
        toMainMenu();
        choose(0, 20);
        // The list opens on row 1, because row 0 is its title.
        assertEquals(1, canvas.selectedItem);
        for (int key : new int[] {UP, UP, UP, UP, DOWN, DOWN, DOWN, DOWN}) {
            press(key);
            assertNotEquals(0, canvas.selectedItem);
        }
        press(FIRE);
        // A new game gets saveSlot 0.
        reach(22); // the first slot is empty: name entry for a new game
        assertEquals(0, canvas.saveSlot);
    }
}
