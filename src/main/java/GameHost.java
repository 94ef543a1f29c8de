import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameHost extends Canvas implements Runnable {
    // The MIDlet that shows this canvas.
    public PubMidlet midlet;
    public PubGame game;

    public GameHost(PubMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        game = new PubGame(this);
    }

    // The frame loop: one frame about every 80 ms.
    public void run() {
        while (true) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }
        }
    }

    public void paint(Graphics g) {
        game.paintFrame(g);
    }

    public void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == KEY_NUM2 || action == UP) {
            game.moveUp();
        } else if (keyCode == KEY_NUM8 || action == DOWN) {
            game.moveDown();
        } else if (keyCode == KEY_NUM5 || action == FIRE) {
            game.select();
        } else if (game.state != 5 && game.state != 6) {
            return;
        } else if (keyCode == KEY_POUND) {
            // Opens the pause menu; its Continue goes back to returnState.
            game.returnState = game.state;
            game.state = 9;
            game.menuIndex = 0;
        } else if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || keyCode == KEY_NUM6) {
            // '1' and '3' punch, or serve blokes, to the left and right; '4' and '6' kick, or
            // serve birds.
            int xDir = (keyCode == KEY_NUM1 || keyCode == KEY_NUM4) ? -1 : 1;
            int type = (keyCode == KEY_NUM4 || keyCode == KEY_NUM6) ? 1 : 0;
            if (game.state == 5) {
                game.tryAttack(xDir, type);
            } else {
                game.throwProjectile(xDir, type);
            }
        }
    }
}
