import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import com.eldato.extra.ExtraPay;

/**
 * The start: shows the game canvas, hands the MIDlet to the pay add-on, then starts the loop.
 */
public final class GameMidlet extends MIDlet implements Runnable {
    private GameCore core;

    protected void startApp() {
        // startApp runs again after a pause, but the canvas and the loop are built only on the
        // first call.
        if(this.core == null) {
            this.core = new GameCore();
            Display.getDisplay(this).setCurrent(this.core);
            // Display shows the canvas on its own event thread; ExtraPay.init reads the current
            // screen, so it runs once the canvas is shown.
            Display.getDisplay(this).callSerially(this);
        }
    }

    public void run() {
        ExtraPay.init(this);
        this.core.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
