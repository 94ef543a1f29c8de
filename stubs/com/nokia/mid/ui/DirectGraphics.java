// Stands in for the Nokia UI API that a Nokia handset provides: only the members the game calls.
// DirectUtils hands the drawing on to MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    // Draws the image mirrored left to right.
    int FLIP_HORIZONTAL = 1;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
