package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Sound through javax.microedition.media. Surefire's HOME has an .asoundrc with a null ALSA
 * device, so the MIDI players really run (silently) and reach their end.
 */
public class SoundTest extends GameDriver {

    /**
     * Runs the whole load, closes the three players, then reloads and checks that stage three
     * prepares the players one per paint, in order.
     */
    @Test
    public void loadingStageThreeMakesOnePlayerPerPaint() {
        start();
        // Seven means stage bits 1, 2 and 4 are all set, so the players exist.
        while (canvas.loadedStages != 7) {
            frame();
        }
        assertEquals(3, canvas.players.length); // the sounds in SB
        for (int i = 0; i < 3; i++) {
            assertEquals(Player.PREFETCHED, canvas.players[i].getState());
            canvas.players[i].close(); // as after END_OF_MEDIA: made again when next prepared
        }
        canvas.hideNotify();
        canvas.showNotify(); // loading starts over
        canvas.hidden = true; // holds the loop again at once (stopLoop would let it load first)
        // Stage three starts only once bit 2 is set; from then on each paint should do one sound
        // step.
        while ((canvas.loadedStages & 2) == 0) {
            frame();
        }
        assertEquals(0, canvas.soundStep);
        for (int i = 0; i < 3; i++) {
            // Each paint prefetches player i, leaves player i + 1 closed and adds exactly one to
            // the load progress.
            int progress = canvas.loadProgress;
            frame();
            assertEquals(i + 1, canvas.soundStep);
            assertEquals(Player.PREFETCHED, canvas.players[i].getState());
            if (i < 2) {
                assertEquals(Player.CLOSED, canvas.players[i + 1].getState());
            }
            assertEquals(progress + 1, canvas.loadProgress);
        }
        assertEquals(7, canvas.loadedStages);
    }

    @Test
    public void titleMusicStartsAfterTenInputFramesAndStopsOnStart() {
        toTitle();
        // Minus one marks channel 0 as silent.
        assertEquals(-1, canvas.channelSounds[0]);
        // Twelve frames is two more than the ten input frames that must pass before the title
        // music starts.
        frames(12);
        assertEquals(0, canvas.channelSounds[0]);
        assertEquals(Player.STARTED, canvas.players[0].getState());
        press(FIRE); // "Start": leaves the title
        assertEquals(-1, canvas.channelSounds[0]);
        assertNotEquals(Player.STARTED, canvas.players[0].getState());
    }

    @Test
    public void pickupEffectStartsPlayerOne() {
        toMainMenu();
        // Plays sound 1 on channel 0 at the current level, so channel 0 records sound 1 and player
        // 1 runs.
        canvas.playSound(1, 0, canvas.soundLevel, 1);
        assertEquals(1, canvas.channelSounds[0]);
        assertEquals(Player.STARTED, canvas.players[1].getState());
    }

    @Test
    public void soundSetOffInOptionsLeavesTheTitleSilent() {
        toMainMenu();
        press(DOWN);
        press(FIRE);
        // Screen 8 is the options list and screen 11 the sound choice.
        reach(8);
        press(DOWN);
        press(FIRE);
        reach(11);
        press(UP);
        press(FIRE); // row 0 "Off"
        reach(8);
        assertEquals(0, canvas.soundLevel);
        press(SOFT_RIGHT);
        reach(3);
        press(SOFT_RIGHT);
        reach(2);
        // Twenty frames is past the ten after which the title music would start with sound on.
        frames(20);
        assertEquals(-1, canvas.channelSounds[0]);
        for (int i = 0; i < canvas.players.length; i++) {
            assertNotEquals(Player.STARTED, canvas.players[i].getState());
        }
    }
}
