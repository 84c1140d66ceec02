/*
 * Checks, through the running game, that resources load. The first test reaches the main menu and
 * loads each of 11 sheets into pool slot 1, matching each sheet's frame-width count. It also reads
 * 4 string tables and 16 pages and checks the key maps. The second test loads worlds 1 to 7 in
 * turn and checks the spawn, the ground, both edge walls and an exit.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** Every data file read through the game's own loaders, and every world loaded. */
public class DataFilesTest extends GameDriver {

    @Test
    public void sheetsTextsAndPagesLoad() {
        toMainMenu();
        int[] frames = {51, 29, 9, 13, 11, 25, 3, 8, 6, 1, 1};
        for (int sheet = 0; sheet < 11; sheet++) {
            assertEquals(1, canvas.loadSheet(sheet, 1));
            assertNotNull(canvas.poolImages[1]);
            assertEquals(frames[sheet], canvas.frameWidth[1].length);
        }
        for (int table = 0; table < 4; table++) {
            // Each id puts the table in its high 16 bits with low bits zero, so table 2 asks for
            // 0x20000.
            assertTrue(canvas.getString(table << 16).length() > 0);
        }
        for (int page = 0; page < 16; page++) {
            assertTrue(canvas.getPageIndices(page).length > 0);
        }
        assertEquals(3, canvas.players.length);
        assertEquals(30, canvas.screenOptions.length);
        // the three key maps answer the arrows, select and back
        assertEquals(0x10, canvas.menuKeyMap[canvas.mapKeyCode(FIRE)]);
        assertEquals(0x80, canvas.gameKeyMap[canvas.mapKeyCode(SOFT_RIGHT)]);
        assertEquals(0x01, canvas.textKeyMap[canvas.mapKeyCode(LEFT)]);
    }

    @Test
    public void everyWorldLoadsWithASpawnOnGroundAndAnExit() {
        play(1);
        for (int world = 1; world <= 7; world++) {
            if (world > 1) {
                // as after a level end: resources released, then the world loaded again
                canvas.releaseResources();
                // Clearing these load flags makes the following frames run the level load from
                // zero for the new world.
                canvas.currentWorld = (byte) world;
                canvas.resourcesReady = 0;
                canvas.levelLoaded = 0;
                canvas.levelLoadProgress = 0;
                // The 100-frame cap turns a load that never finishes into a failed assertion below
                // instead of a hang.
                for (int i = 0; i < 100 && canvas.levelLoaded == 0; i++) {
                    frame();
                }
            }
            assertEquals(1, canvas.levelLoaded);
            assertEquals(-1, canvas.objTypes[canvas.spawnObject]);
            // The tile just under the player's feet must be ground (code 1); both level ends must
            // have code 8, at x 1 and at boundRight - 1.
            assertEquals(1, canvas.sampleTile(canvas.playerPos[0], canvas.playerPos[1] + 1));
            assertEquals(8, canvas.sampleTile(1, 1));
            assertEquals(8, canvas.sampleTile(canvas.boundRight - 1, 1));
            // find throws an AssertionError when no object of that type exists.
            find(0x1001C, 0); // the exit
            frames(3);
        }
    }
}
