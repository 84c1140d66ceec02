package game;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game anew, headless in MicroEmulator with the 176x220 device (the previous MIDlet is
 * destroyed, the record stores start empty), holds the game's own loop and drives it frame by
 * frame: keys go in through the canvas as the device delivers them, and each frame is painted
 * into an off-screen image.
 */
public class GameDriver {
    /**
     * Key codes as the device delivers them for the arrows, fire and the soft keys. They are
     * negative, unlike character keys such as '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameMidlet midlet;
    static MainCanvas canvas;
    static Graphics graphics;

    static MainCanvas start() {
        if (canvas != null) {
            // The game before ends as on its exit screen: its loop stops and ends the MIDlet
            // before the next one starts. Its players are closed here, as MicroEmulator's own
            // closing of several players at once fails.
            for (int i = 0; i < canvas.players.length; i++) {
                if (canvas.players[i] != null) {
                    canvas.players[i].close();
                }
            }
            midlet.state = 0;
            try {
                // Gives the old loop time to see state 0 and end its MIDlet before Headless starts
                // the next one.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        }
        Headless.main(new String[] {"--usesystemclassloader", "--device", "device176x220/device.xml", "game.GameMidlet"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // The loop is held before the first frame, so the game advances only when frame() paints.
        stopLoop();
        // Off-screen image the size of the device screen; every frame paints into it.
        graphics = Image.createImage(176, 220).getGraphics();
        return canvas;
    }

    /** Waits until the canvas is shown, then holds the game's loop as while it is hidden. */
    static void stopLoop() {
        try {
            for (int i = 0; i < 100 && !canvas.isShown(); i++) {
                Thread.sleep(20);
            }
            // showNotify may still come just after the canvas is shown
            Thread.sleep(100);
            canvas.hidden = true;
            // Lets a pass the loop is already in finish before the driver paints.
            Thread.sleep(150);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Paints one frame on the event thread, so that it never runs beside a paint that
     * MicroEmulator itself asks for; what the paint throws is thrown here.
     */
    static void frame() {
        final CountDownLatch painted = new CountDownLatch(1);
        // An array, so the Runnable can hand back what the paint threw.
        final Throwable[] thrown = new Throwable[1];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    canvas.paint(graphics);
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                painted.countDown();
            }
        });
        try {
            // A paint that never runs fails the test after 10 seconds instead of hanging it.
            if (!painted.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("no frame painted");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runtime exceptions go out unchanged; anything else, an Error included, is wrapped in an
        // AssertionError.
        if (thrown[0] instanceof RuntimeException) {
            throw (RuntimeException) thrown[0];
        } else if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases a key, a frame after each. */
    static void press(int keyCode) {
        hold(keyCode, 1);
    }

    /**
     * Paints frames until the screen (activeTab) is reached and, for a menu screen with a list,
     * its input phase has begun. The splash's 2-second frames are not waited for.
     */
    static void reach(int tab) {
        for (int i = 0; i < 400; i++) {
            // Play (0) needs only activeTab. Other screens also need lastTab to match and phase 1,
            // except 12 and 16, which count as reached without the phase.
            if (canvas.activeTab == tab && (tab == 0 || canvas.lastTab == tab && (canvas.screenPhase == 1 || tab == 12 || tab == 16))) {
                return;
            }
            if (canvas.activeTab == 1) {
                // A zero lastTickMillis makes the splash's timed step due at once.
                canvas.lastTickMillis = 0;
            }
            frame();
        }
        // After 400 frames without the screen, the test fails and names the screen it is on.
        throw new AssertionError("screen " + tab + " not reached; at " + canvas.activeTab);
    }

    /** From a fresh start through language and sound to the title (screen 2). */
    static MainCanvas toTitle() {
        start();
        reach(15);
        press(FIRE);
        reach(10);
        press(FIRE);
        reach(2);
        return canvas;
    }

    /** From a fresh start through language and sound to the main menu (screen 3). */
    static MainCanvas toMainMenu() {
        toTitle();
        frames(6);
        press(FIRE);
        reach(3);
        return canvas;
    }

    /** From a fresh start through a new game in slot 1 and world select into play in a world. */
    static MainCanvas play(int world) {
        toMainMenu();
        // Play opens the slot list (20). The first slot opens name entry (22), FIRE takes the name
        // into the two intro pages (24), and then world select (23).
        press(FIRE);
        reach(20);
        press(FIRE);
        reach(22);
        press(FIRE);
        reach(24);
        press(FIRE);
        reach(24);
        press(FIRE);
        reach(23);
        // Raising highestWorld lets RIGHT step currentWorld up to the wanted world.
        canvas.highestWorld = (byte) world;
        while (canvas.currentWorld < world) {
            press(RIGHT);
        }
        return startWorld();
    }

    /** Selects the world shown on world select (screen 23) and waits until it is loaded. */
    static MainCanvas startWorld() {
        press(FIRE);
        reach(0);
        for (int i = 0; i < 100 && canvas.levelLoaded == 0; i++) {
            frame();
        }
        // One frame more once loaded, so the world has been painted before the test goes on.
        frame();
        return canvas;
    }

    /** Holds a key down for n frames, then lets it go. */
    static void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        // A frame after the release so the game sees it.
        frame();
    }

    /** Index of the first object of a type, from the given object on. */
    static int find(int type, int from) {
        for (int i = from; i < canvas.objTypes.length; i++) {
            if (canvas.objTypes[i] == type) {
                return i;
            }
        }
        throw new AssertionError("no object of type " + Integer.toHexString(type));
    }
}
