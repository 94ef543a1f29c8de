/*
 * Checks single rules of the game from the title menu: the percent bounds of a wave's rank letter,
 * the overall letter the ending shows, the wave tables' lengths, the decoding of packed image
 * cells, and text wrapping. endingLetter finds the shown letter by drawing each candidate the same
 * way and comparing pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class RulesTest extends Phone {
    @Before
    public void reachTitle() throws InterruptedException {
        takeOverFrames();
    }

    // The letter that the ending's frame shows after "Overall ranking: ".
    private String endingLetter() {
        // Only rows 100 to 127 are compared, the band holding the ranking line drawn from y 114,
        // so the rest of the ending frame cannot affect the match.
        int[] shown = new int[128 * 28];
        game.frameImage.getRGB(shown, 0, 128, 0, 100, 128, 28);
        for (char letter = 'A'; letter <= 'E'; letter++) {
            Image expected = Image.createImage(128, 128);
            Graphics g = expected.getGraphics();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 128, 128);
            game.drawText(g, game.overallRankingLabel + letter, 64, 114, Graphics.TOP | Graphics.HCENTER, false, 0);
            int[] pixels = new int[128 * 28];
            expected.getRGB(pixels, 0, 128, 0, 100, 128, 28);
            if (java.util.Arrays.equals(shown, pixels)) {
                return "" + letter;
            }
        }
        return "?";
    }

    @Test
    public void waveRanksAndTheOverallLetterChangeAtTheirBounds() {
        // Pairs at each bound: 100 is A, 99 and 91 B, 90 and 81 C, 80 and 66 D, 65 E.
        String[] letters = {"A", "B", "B", "C", "C", "D", "D", "E"};
        int[] percents = {100, 99, 91, 90, 81, 80, 66, 65};
        for (int i = 0; i < percents.length; i++) {
            assertEquals(letters[i], game.rankForPercent(percents[i]));
        }
        // rank counts the waves, of 15, that were graded A.
        int[] ranks = {15, 14, 11, 10, 6, 5, 4};
        // Likewise 15 A waves give A, 14 and 11 B, 10 and 6 C, 5 D, 4 E; buildScreen(3) redraws
        // the ending frame with the rank just set.
        String[] overall = {"A", "B", "B", "C", "C", "D", "E"};
        for (int i = 0; i < ranks.length; i++) {
            game.rank = ranks[i];
            game.buildScreen(3);
            assertEquals(overall[i], endingLetter());
        }
    }

    @Test
    public void readTableGivesTheWaveTablesOfRa() {
        assertArrayEquals(new int[] {-1, 2, -3, 4, -5, 6}, game.readTable(0));
        assertArrayEquals(new int[] {0, 1, 1, 0, 2, 1}, game.readTable(1));
        // Each even table holds lanes and the next odd one types, both of length 6 + table % 6:
        // tables 0, 6 and 12 give 6, tables 2, 8 and 14 give 8, and tables 4, 10 and 16 give 10.
        for (int table = 0; table < 18; table += 2) {
            int[] lanes = game.readTable(table);
            int[] types = game.readTable(table + 1);
            assertEquals(lanes.length, types.length);
            assertEquals(6 + (table % 6), lanes.length);
        }
    }

    @Test
    public void loadImageDecodesPackedCellsWithAMirroredCellAndAnOddWidth() {
        byte[] data = {
            // One image, its directory entry and its palette's.
            1, 0, 0, 0, 0, 14, 0, 11, 0, 0, 0, 25, 0, 12,
            // Palette 0, 3 by 2 px cells, 2 across and 1 down: cell 0, then cell 0 mirrored.
            0, 3, 2, 2, 1, 0, (byte) 0x80,
            // Cell 0's rows, low nibble first, each row on fresh bytes: 1 2 3 and 3 0 1.
            0x21, 0x03, 0x03, 0x01,
            // Transparent, red, green, blue.
            0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255};
        game.resourceData = data;
        Image image = game.loadImage(0);
        assertEquals(6, image.getWidth());
        assertEquals(2, image.getHeight());
        int[] pixels = new int[12];
        image.getRGB(pixels, 0, 6, 0, 0, 6, 2);
        int red = 0xFFFF0000;
        int green = 0xFF00FF00;
        int blue = 0xFF0000FF;
        // Row one is cell 0 and then its mirror, red green blue blue green red; row two is blue,
        // transparent 0, red, then red, 0, blue.
        assertArrayEquals(new int[] {red, green, blue, blue, green, red, blue, 0, red, red, 0, blue}, pixels);
    }

    @Test
    public void wrapTextKeepsLinesUnderTheWidthAndLosesNoWord() {
        game.wrapText(game.pubIntro1990);
        assertWrapped(game.pubIntro1990, 108);
        // Help wraps with the plain font to 94 px.
        game.menuIndex = 2;
        game.select();
        assertWrapped(game.helpText, 94);
    }

    private void assertWrapped(String text, int width) {
        StringBuffer joined = new StringBuffer();
        for (int line = 0; line < game.lineCount; line++) {
            // Lines are trimmed before measuring, so an edge space does not count; joining the
            // untrimmed lines must give the text back exactly.
            assertTrue(game.messageLines[line], game.font.stringWidth(game.messageLines[line].trim()) < width);
            joined.append(game.messageLines[line]);
        }
        assertEquals(text, joined.toString());
    }
}
