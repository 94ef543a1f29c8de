import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as a phone starts it, with the built JAD's
 * attributes and an empty record store.
 */
public abstract class Phone {
    public PubMidlet midlet;
    public GameHost host;
    public PubGame game;
    // The strings drawn since the last call of frames.
    public List<String> drawn = new ArrayList<String>();
    private Graphics screen;

    @Before
    public void startMidlet() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PubMidlet",
            "--propertiesjad", System.getProperty("jad.file")});
        midlet = (PubMidlet) MIDletBridge.getCurrentMIDlet();
        host = midlet.host;
        game = host.game;
    }

    /**
     * Puts another screen in front of the game, so that the MIDlet's frame thread paints no more
     * and each frame comes from frames() alone, then runs the game on to the title menu.
     */
    public void takeOverFrames() throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        final CountDownLatch shown = new CountDownLatch(1);
        display.callSerially(new Runnable() {
            public void run() {
                shown.countDown();
            }
        });
        shown.await();
        J2SEMutableImage image = new J2SEMutableImage(128, 128);
        screen = new J2SEDisplayGraphics((Graphics2D) image.getImage().getGraphics(), image) {
            public void drawString(String str, int x, int y, int anchor) {
                drawn.add(str);
                super.drawString(str, x, y, anchor);
            }
        };
        for (int frame = 0; frame < 100 && game.state != 2; frame++) {
            frames(1);
        }
    }

    // Paints n frames through the host.
    public void frames(int n) {
        drawn.clear();
        for (int frame = 0; frame < n; frame++) {
            host.paint(screen);
        }
    }

    // Presses the keys one after another, a frame after each.
    public void keys(int... codes) {
        for (int code : codes) {
            host.keyPressed(code);
            frames(1);
        }
    }

    // Paints frames until the game is in the state, failing after the limit.
    public void framesUntilState(int state, int limit) {
        for (int frame = 0; frame < limit && game.state != state; frame++) {
            host.paint(screen);
        }
        org.junit.Assert.assertEquals(state, game.state);
    }
}
