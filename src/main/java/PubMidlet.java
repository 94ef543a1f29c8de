import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PubMidlet extends MIDlet {
    // The game's canvas, made on the first start.
    public GameHost host;

    public void startApp() {
        if (host == null) {
            host = new GameHost(this);
            new Thread(host).start();
        }
        Display.getDisplay(this).setCurrent(host);
    }

    public void pauseApp() {
    }

    // Saves the sound setting and the best scores, which loadScores reads at the next start.
    public void destroyApp(boolean unconditional) {
        host.game.saveScores();
    }

    // The title menu's "Exit game".
    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
