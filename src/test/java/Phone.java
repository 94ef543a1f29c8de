import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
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

    // Exits the MIDlet while its own emulator is current, so that what it saves stays there.
    @After
    public void exitMidlet() {
        if (MIDletBridge.getCurrentMIDlet() instanceof PubMidlet) {
            ((PubMidlet) MIDletBridge.getCurrentMIDlet()).exitApp();
        }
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
        Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
        awt.setClip(0, 0, 128, 128);
        screen = new J2SEDisplayGraphics(awt, image) {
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

    // Chooses the highlighted title entry and paints frames until the first intro screen.
    public void choose() {
        keys(Canvas.KEY_NUM5);
        framesUntilState(3, 20);
    }

    // Fire skips the intro ahead until play starts.
    public void skipIntro() {
        for (int press = 0; press < 8 && game.state == 3; press++) {
            keys(Canvas.KEY_NUM5);
        }
    }

    /**
     * Puts the walking enemy in front of Terry on its own side, far enough for a GREAT, attacks it
     * with the attack its type needs, and paints frames until Terry stands again.
     */
    public void knockDown(int enemy) {
        boolean fromLeft = game.direction[enemy] == 1;
        game.posX[enemy] = fromLeft ? 38 : 90;
        int type = game.enemyTypes[enemy];
        keys(attackKey(fromLeft, type == 2 ? game.lookalikeSet : type));
        framesUntilPlayerStands();
    }

    // The key for a punch or bloke's drink (0), or a kick or bird's drink (1), to that side.
    public int attackKey(boolean left, int high) {
        return left ? (high == 1 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM1) : (high == 1 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM3);
    }

    // The walking thug, or bonus round customer, nearest Terry; outside 2004 regulars are left out.
    public int nearestWalker() {
        int nearest = -1;
        for (int enemy = 0; enemy < game.enemyCount; enemy++) {
            if (game.enemyState[enemy] == 0 && (game.enemyTypes[enemy] != 2 || game.levelIndex == 4) && (nearest < 0
                    || Math.abs(game.posX[enemy] - 64) < Math.abs(game.posX[nearest] - 64))) {
                nearest = enemy;
            }
        }
        return nearest;
    }

    // Leaves the wave as play would leave it with only this enemy still walking.
    public void leaveOnly(int enemy) {
        for (int other = 0; other < game.enemyCount; other++) {
            if (other != enemy) {
                game.enemyState[other] = 4;
            }
        }
        game.hitCount = game.enemyCount - 1;
    }

    // Knocks down the last thug of a wave whose other enemies are done.
    public void clearWave() {
        int enemy = nearestWalker();
        leaveOnly(enemy);
        knockDown(enemy);
    }

    public void framesUntilPlayerStands() {
        for (int frame = 0; frame < 10 && game.playerState != 2; frame++) {
            host.paint(screen);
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
