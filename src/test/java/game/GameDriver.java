package game;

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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameMidlet midlet;
    static MainCanvas canvas;
    static Graphics graphics;

    static MainCanvas start() {
        Headless.main(new String[] {"--usesystemclassloader", "--device", "device176x220/device.xml", "game.GameMidlet"});
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        stopLoop();
        graphics = Image.createImage(176, 220).getGraphics();
        return canvas;
    }

    /** Waits until the canvas is shown, then holds the game's loop as while it is hidden. */
    static void stopLoop() {
        try {
            for (int i = 0; i < 100 && !canvas.isShown(); i++) {
                Thread.sleep(20);
            }
            canvas.hidden = true;
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
    }

    static void frame() {
        canvas.paint(graphics);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases a key, a frame after each. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
        frame();
    }

    /**
     * Paints frames until the screen (activeTab) is reached and, for a menu screen, its input
     * phase has begun. The splash's 2-second frames are not waited for.
     */
    static void reach(int tab) {
        for (int i = 0; i < 400; i++) {
            if (canvas.activeTab == tab && (tab == 0 || canvas.eventState == 1)) {
                return;
            }
            if (canvas.activeTab == 1) {
                canvas.lastTickMillis = 0;
            }
            frame();
        }
        throw new AssertionError("screen " + tab + " not reached; at " + canvas.activeTab);
    }

    /** From a fresh start through language and sound to the main menu (screen 3). */
    static MainCanvas toMainMenu() {
        start();
        reach(15);
        press(FIRE);
        reach(10);
        press(FIRE);
        reach(2);
        frames(6);
        press(FIRE);
        reach(3);
        return canvas;
    }
}
