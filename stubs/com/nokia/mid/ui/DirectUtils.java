// Stands in for the Nokia UI API that a Nokia handset provides: only the members the game calls.
// It really draws, by handing on to MIDP 2.0's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                if (manipulation == FLIP_HORIZONTAL) {
                    // The whole image is mirrored and then placed by the anchor, as drawImage would.
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    g.drawImage(img, x, y, anchor);
                }
            }
        };
    }
}
