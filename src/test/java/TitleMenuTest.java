/*
 * Drives the title menu's five entries by keys: 0 starts the arcade, 2 opens help, 3 toggles sound
 * and 4 exits. Exit is checked end to end by starting a second PubMidlet in the same emulator and
 * reading back what the first one saved.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static javax.microedition.lcdui.Canvas.KEY_POUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class TitleMenuTest extends Phone {
    @Test
    public void highlightMovesAndWrapsRound() throws InterruptedException {
        takeOverFrames();
        // Up from 0 wraps to 4 and down from 4 back to 0; the UP and DOWN codes come from
        // getKeyCode, so the game-action path is tested as well as the number keys.
        keys(KEY_NUM2);
        assertEquals(4, game.menuIndex);
        keys(host.getKeyCode(Canvas.DOWN));
        assertEquals(0, game.menuIndex);
        keys(KEY_NUM8, KEY_NUM8);
        assertEquals(2, game.menuIndex);
        keys(host.getKeyCode(Canvas.UP));
        assertEquals(1, game.menuIndex);
    }

    @Test
    public void helpPagesOnWithTheVersionAndCloses() throws InterruptedException {
        takeOverFrames();
        keys(KEY_NUM8, KEY_NUM8, KEY_NUM5);
        assertTrue(game.showingHelp);
        assertTrue(game.helpPageCount > 0);
        // helpPage runs from 0 to helpPageCount, each page beginning at line page * 8; the press
        // after the last page closes help and clears messageLines.
        for (int page = 0; page <= game.helpPageCount; page++) {
            assertEquals(page, game.helpPage);
            assertTrue(drawn.contains("www.pubgame.example (v1.0.0)"));
            // Eight lines a page and the version drawn nine times for its outline.
            assertTrue(drawn.size() <= 8 + 9);
            assertTrue(drawn.contains(game.messageLines[page * 8]));
            keys(KEY_NUM5);
        }
        assertFalse(game.showingHelp);
        assertNull(game.messageLines);
        assertEquals(2, game.state);
    }

    @Test
    public void soundTogglesInTheTitleAndPauseMenus() throws InterruptedException {
        takeOverFrames();
        keys(KEY_NUM8, KEY_NUM8, KEY_NUM8, KEY_NUM5);
        assertEquals(0, game.soundEnabled);
        assertTrue(drawn.contains("Sound is off"));
        keys(KEY_NUM5);
        assertEquals(1, game.soundEnabled);
        assertTrue(drawn.contains("Sound is on"));

        // Three presses up return to entry 0; in the pause menu, entry 1 toggles sound.
        keys(KEY_NUM2, KEY_NUM2, KEY_NUM2);
        choose();
        skipIntro();
        keys(KEY_POUND, KEY_NUM8, KEY_NUM5);
        assertEquals(9, game.state);
        assertEquals(0, game.soundEnabled);
        assertTrue(drawn.contains("Sound is off"));
        keys(KEY_NUM5);
        assertEquals(1, game.soundEnabled);
    }

    @Test
    public void exitSavesAndTheNextStartLoads() throws InterruptedException {
        takeOverFrames();
        // Sound is turned off first, so the restarted game proves the saved setting was read
        // rather than the default.
        keys(KEY_NUM8, KEY_NUM8, KEY_NUM8, KEY_NUM5);
        // What a finished arcade game and survival game leave.
        game.bestScore = 1234;
        game.bestSurvival = 56;
        keys(KEY_NUM8, KEY_NUM5);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        PubMidlet next = (PubMidlet) MIDletBridge.getCurrentMIDlet();
        assertTrue(next != midlet);
        assertEquals(0, next.host.game.soundEnabled);
        assertEquals(1234, next.host.game.bestScore);
        assertEquals(56, next.host.game.bestSurvival);
    }
}
