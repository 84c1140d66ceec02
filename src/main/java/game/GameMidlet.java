package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * midlet of the game
 *
 */
public class GameMidlet extends MIDlet {
    public Display display; // the display
    public MainCanvas canvas; // the canvas
    public byte state = 1; //the state of midlet

    public GameMidlet() {
        display = Display.getDisplay(this);
        // initialize the canvas and start the game
        if (state == 1) {
            // The canvas is built, initialized and its thread started in the constructor, before
            // startApp shows it.
            canvas = new MainCanvas(this);
            canvas.loadResources();
            new Thread(canvas).start();
        }
    }

    // The method invoked to start the MIDlet.
    public void startApp() {
        // only on the first start: show the canvas
        if (state == 1) {
            display.setCurrent(canvas);
            // Moving to 2 makes later startApp calls skip setCurrent, so resuming after a pause
            // keeps the current screen instead of resetting it.
            state = 2;
        }
    }

    // Method invoked when pausing the MIDlet.
    public void pauseApp() {
    }

    // Method invoked when shutting down the MIDlet.
    public void destroyApp(boolean unconditional) {
        // Setting 0 leaves startApp unable to show the canvas again.
        state = 0;
    }
}
