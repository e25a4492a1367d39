import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: GameCanvas runs everything and ends the MIDlet through instance.
 */
public class RPGMIDlet extends MIDlet {
    public static RPGMIDlet instance;

    protected void startApp() {
        // startApp runs again after a pause; the game keeps its one canvas.
        if (instance == null) {
            instance = this;
            Display.getDisplay(this).setCurrent(new GameCanvas());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
