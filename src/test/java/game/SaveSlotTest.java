/*
 * Drives the save-slot screens with key presses and checks both the game's in-memory state and the
 * bytes of record store S0, read back through loadRecord. The state checked covers saveData,
 * slotNames, charBuffer and the progress fields. Helpers write a slot directly with
 * saveStore.save(1) and reread everything with saveStore.init(), as on a restart. Each test starts
 * the game afresh, so the store begins empty. The cases are slot labels, keypad name entry and the
 * intro, continuing a slot, the overwrite question, settings after restart, damaged records
 * falling back to defaults, and per-slot flags and names.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The save slots through the running game: the slot list (20), name entry (22), the slot menu (21)
 * and the overwrite question (17), and the record store "S0" (565 bytes: int 565, settings at
 * 4..6, three 186-byte slots from byte 7, empty flag at slot byte 185 = s*186+192).
 */
public class SaveSlotTest extends GameDriver {
    /**
     * String id whose text labels an empty slot in the list.
     */
    static final int EMPTY = 65550;

    /** Gives slot s a save with these values, as world select does (save(1) of saveSlot). */
    static void saveSlot(int s, String name, int world) {
        // Sets the fields that save(1) reads: the slot index, the three-character name and the
        // world.
        canvas.saveSlot = s;
        canvas.charBuffer = name.toCharArray();
        canvas.currentWorld = (byte) world;
        canvas.saveStore.save(1);
    }

    static String name(int s) {
        // Names are stored back to back, three chars per slot, so slot 2 is chars 6 to 8.
        return new String(canvas.slotNames, s * 3, 3);
    }

    static byte[] record() {
        return canvas.loadRecord("S0", 0);
    }

    /** Opens the slot list from the main menu (row 0, Play). */
    static void toSlotList() {
        press(FIRE);
        reach(20);
    }

    /** Moves the cursor of the slot list from its row to slot s's row and selects it. */
    static void chooseSlot(int s) {
        // Slot s sits on row s + 1 of the list, so slot 0 is row 1. The loop relies on DOWN
        // reaching that row.
        while (canvas.selectedItem != s + 1) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void slotListShowsEmptySlotsAndSavedNamesAndBackReturnsToMainMenu() {
        toMainMenu();
        saveSlot(1, "BOB", 2);
        // Rereads the record so the list labels come from the store, not from memory.
        canvas.saveStore.init();
        toSlotList();
        String empty = canvas.getString(EMPTY).toString();
        // Rows 1 to 3 label slots 0 to 2, and only slot 1 was saved.
        assertEquals(empty, canvas.messages[1].toString());
        assertEquals("BOB", canvas.messages[2].toString());
        assertEquals(empty, canvas.messages[3].toString());
        press(SOFT_RIGHT);
        reach(3);
    }

    @Test
    public void newGameOnEmptySlotTakesKeypadNameThenIntroAndWorldSelect() {
        toMainMenu();
        toSlotList();
        chooseSlot(0);
        reach(22);
        assertEquals(1, canvas.newGame);
        press(SOFT_RIGHT);                          // back: nothing saved
        reach(20);
        // Slot 0's empty flag is at 0 * 186 + 192 = 192 and is still 1 after backing out.
        assertEquals(1, canvas.saveData[192]);
        chooseSlot(0);
        reach(22);
        // Two taps on one key cycle the letter at the caret, A then B.
        press('2');
        press('2');                                 // second tap of ABC2
        assertEquals("BAA", canvas.editBuffer.toString());
        press('6');                                 // another digit types at the next place
        assertEquals("BMA", canvas.editBuffer.toString());
        // DOWN steps the letter at the caret forward, M to N.
        press(DOWN);                                // next in the character set
        assertEquals("BNA", canvas.editBuffer.toString());
        press(RIGHT);
        press(UP);                                  // before 'A' wraps to the last, ' '
        // At the third place, the first UP turns 'A' into ' ' and the second into '9', so '9'
        // comes just before ' '.
        press(UP);
        assertEquals("BN9", canvas.editBuffer.toString());
        // LEFT moves the caret back to place 1, and UP steps N back to M.
        press(LEFT);
        press(UP);
        assertEquals(1, canvas.caretPos);
        assertEquals("BM9", canvas.editBuffer.toString());

        // These stale values show that taking a new name resets the world to 1 and the ability to
        // 0.
        canvas.currentWorld = 5;                       // left over from another slot
        canvas.ability = 3;
        // FIRE takes the name into charBuffer, slotNames and the record, and clears slot 0's empty
        // flag.
        press(FIRE);
        assertEquals("BM9", new String(canvas.charBuffer));
        assertEquals("BM9", name(0));
        assertEquals(1, canvas.currentWorld);
        assertEquals(0, canvas.ability);
        assertEquals(0, canvas.newGame);
        byte[] r = record();
        assertEquals("BM9", new String(r, 7, 3));
        assertEquals(0, r[192]);
        // A new game shows two intro pages, 65548 and then 65549, before world select shows world
        // "1".
        reach(24);
        assertEquals(canvas.getString(65548).toString(), canvas.messages[0].toString());
        press(FIRE);
        reach(24);
        assertEquals(1, canvas.introPage);
        assertEquals(canvas.getString(65549).toString(), canvas.messages[0].toString());
        press(FIRE);
        reach(23);
        assertEquals("1", canvas.messages[0].toString());
    }

    @Test
    public void continueOnSavedSlotRestoresItsProgress() {
        toMainMenu();
        canvas.saveStore.reset();
        canvas.highestWorld = 4;
        canvas.lives = 5;
        canvas.health = 3;
        canvas.ability = 2;
        // Only index 2 is changed, so the expected {1, 1, 9} shows the other two values were also
        // restored from the slot.
        canvas.attackPower[2] = 9;
        canvas.gemProgress[0] = 17;
        canvas.collectedMask[0] = 0x1234;
        // The cast keeps the value negative; the assertion casts too, so both sides compare as the
        // same short.
        canvas.collectedMask[95] = (short) 0xBEEF;
        saveSlot(2, "ZED", 3);
        canvas.saveStore.init();                    // the game starting again
        canvas.saveStore.reset();
        toSlotList();
        chooseSlot(2);
        reach(21);
        // Row 0 of the slot menu (screen 21) is Continue.
        press(FIRE);                                // Continue
        reach(23);
        assertEquals(2, canvas.saveSlot);
        assertEquals("ZED", new String(canvas.charBuffer));
        assertEquals(3, canvas.currentWorld);
        assertEquals("3", canvas.messages[0].toString());
        assertEquals(4, canvas.highestWorld);
        assertEquals(5, canvas.lives);
        assertEquals(3, canvas.health);
        assertEquals(2, canvas.ability);
        assertArrayEquals(new byte[] {1, 1, 9}, canvas.attackPower);
        assertArrayEquals(new byte[] {17, 0, 0}, canvas.gemProgress);
        assertEquals(0x1234, canvas.collectedMask[0]);
        assertEquals((short) 0xBEEF, canvas.collectedMask[95]);
    }

    @Test
    public void newGameOnSavedSlotAsksBeforeOverwriting() {
        toMainMenu();
        saveSlot(0, "ZED", 3);
        canvas.saveStore.init();
        toSlotList();
        chooseSlot(0);
        reach(21);
        press(DOWN);
        press(FIRE);                                // New game
        reach(17);
        // The first row of the overwrite question is No, and choosing it returns to the slot list
        // untouched.
        press(FIRE);                                // No
        reach(20);
        chooseSlot(0);
        reach(21);
        press(DOWN);
        press(FIRE);
        reach(17);
        press(DOWN);
        press(FIRE);                                // Yes
        // Yes opens name entry prefilled with the slot's current name.
        reach(22);
        assertEquals(1, canvas.newGame);
        assertEquals("ZED", canvas.editBuffer.toString());
        byte[] r = record();                        // not overwritten before the name is taken
        assertEquals(0, r[192]);
        // r[10] is byte 3 of slot 0 (7 + 3), which still holds world 3 from saveSlot.
        assertEquals(3, r[10]);
    }

    @Test
    public void settingsAndSlotsAreReadBackFromTheRecordAfterRestart() {
        start();
        reach(15);
        press(DOWN);
        press(DOWN);
        // Choosing these rows leaves record bytes 4 to 6 at 1, 0 and 2. Reading them back gives
        // settingsChosen 1, soundLevel 0 and languageIndex 2.
        press(FIRE);                                // language row 2
        reach(10);
        press(DOWN);
        press(FIRE);                                // sound Off
        reach(2);
        canvas.lives = 4;
        canvas.collectedMask[95] = 0x0102;          // the last word: bytes 562 and 563
        saveSlot(2, "QRS", 6);
        byte[] r = record();
        assertEquals(565, r.length);
        // Bytes 0 to 3 hold the size marker, equal to the record length of 565.
        assertEquals(565, MainCanvas.readIntFrom(r, 0));
        assertEquals(1, r[4]);
        assertEquals(0, r[5]);
        assertEquals(2, r[6]);

        // Clearing memory first means only the record can supply the values checked below.
        Arrays.fill(canvas.saveData, (byte) 0);     // as a new MIDlet would have them
        Arrays.fill(canvas.slotNames, ' ');
        canvas.soundLevel = 1;
        canvas.settingsChosen = 0;
        canvas.languageIndex = 0;
        canvas.saveStore.reset();
        canvas.saveStore.init();
        assertEquals(0, canvas.soundLevel);
        assertEquals(1, canvas.settingsChosen);
        assertEquals(2, canvas.languageIndex);
        // Empty slots 0 and 1 read as "AAA" each, followed by slot 2's "QRS".
        assertEquals("AAAAAAQRS", new String(canvas.slotNames));
        canvas.saveStore.load(2);
        assertEquals(0, canvas.newGame);
        assertEquals("QRS", new String(canvas.charBuffer));
        assertEquals(6, canvas.currentWorld);
        assertEquals(4, canvas.lives);
        assertEquals(0x0102, canvas.collectedMask[95]);
        canvas.saveStore.load(0);
        // Slot 0 was never saved, so loading it marks a new game.
        assertEquals(1, canvas.newGame);
    }

    @Test
    public void recordWithoutSizeMarkerGivesDefaults() {
        toMainMenu();
        byte[] wrongMarker = record().clone();
        MainCanvas.writeInt(564, wrongMarker, 0);
        wrongMarker[5] = 0;
        wrongMarker[4] = 7;
        // Two damaged records: 4 zero bytes, and a full-length one whose size marker says 564.
        byte[][] bad = {new byte[4], wrongMarker};
        for (byte[] b : bad) {
            saveSlot(1, "XYZ", 4);
            canvas.soundLevel = 0;
            canvas.settingsChosen = 7;
            Arrays.fill(canvas.slotNames, 'X');
            // Overwrites record 0 of S0 with the damaged bytes before init reads them.
            canvas.saveRecord("S0", 0, b.length, b);
            canvas.saveStore.init();
            assertEquals(1, canvas.soundLevel);
            assertEquals(0, canvas.settingsChosen);
            assertEquals(0, canvas.saveSlot);
            assertEquals("AAAAAAAAA", new String(canvas.slotNames));
            for (int s = 0; s < 3; s++) {
                // Each slot starts at s * 186 + 7. Its first name byte falls back to 'A' and its
                // empty flag to 1.
                assertEquals('A', canvas.saveData[s * 186 + 7]);
                assertEquals(1, canvas.saveData[s * 186 + 192]);
            }
        }
    }

    @Test
    public void emptyFlagIsOneUntilTheSlotIsSaved() {
        toMainMenu();
        byte[] r = record();
        assertEquals(1, r[192]);
        assertEquals(1, r[378]);
        // The empty flags of slots 0 to 2 are at 192, 378 and 564, the last being the final byte
        // of the record.
        assertEquals(1, r[564]);
        saveSlot(1, "ABC", 1);
        r = record();
        assertEquals(1, r[192]);
        assertEquals(0, r[378]);
        assertEquals(1, r[564]);
    }

    @Test
    public void nameIsKeptPerSlot() {
        toMainMenu();
        saveSlot(0, "AAB", 1);
        saveSlot(1, "CCD", 1);
        byte[] r = record();
        assertEquals("AAB", new String(r, 7, 3));
        // Slot 1's name begins at 7 + 186 = 193.
        assertEquals("CCD", new String(r, 193, 3));
        canvas.saveStore.init();
        assertEquals("AAB", name(0));
        assertEquals("CCD", name(1));
        canvas.saveStore.load(0);
        assertEquals("AAB", new String(canvas.charBuffer));
    }
}
