/*
 * Plays the arcade mode through the emulated phone, with every frame painted by the test. Each
 * test starts from the title menu and chooses its first entry. It then mixes key presses, painted
 * frames and direct edits of enemy positions, types, year and wave before checking state, score,
 * lives, popups and drawn strings. Setting posX places an enemy at a known distance, so a hit or a
 * knock back happens at once instead of after its walk.
 */
import static java.util.Arrays.asList;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static javax.microedition.lcdui.Canvas.KEY_POUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ArcadeTest extends Phone {
    @Before
    public void startArcade() throws InterruptedException {
        // takeOverFrames must run before choose, so that the frames painted after the choice come
        // from this test alone.
        takeOverFrames();
        choose();
    }

    @Test
    public void aWaveScoresIsRankedAndTheNextWaveStarts() {
        frames(1);
        assertTrue(drawn.contains("1960, The Bar"));
        List<String> seen = new ArrayList<String>();
        // Each Fire press moves through the intro while state stays 3, and the text drawn after
        // every press is gathered so the tutorial lines can be checked together.
        while (game.state == 3) {
            keys(KEY_NUM5);
            seen.addAll(drawn);
        }
        assertTrue(seen.containsAll(asList("Punch", "using", "'1' or '3'!", "Kick", "'4' or '6'!")));
        assertEquals(5, game.state);

        // Enemy 0 is a punch thug from the left: a kick misses it.
        assertEquals(0, game.enemyTypes[0]);
        // At 38 the punch thug is in reach on the left, so the kick from key 4 is judged against
        // it and fails for its type: popup "!", it keeps walking (state 0), and the score stays 0.
        game.posX[0] = 38;
        keys(KEY_NUM4);
        frames(2);
        assertEquals("!", game.popupText);
        assertEquals(0, game.enemyState[0]);
        assertEquals(0, game.score);
        framesUntilPlayerStands();

        // The enemies arrive in table order; the regular is left to walk to the bar.
        for (int enemy = 0; enemy < game.enemyCount; enemy++) {
            // A regular (type 2) set at 50 reaches the bar within three frames and ends in state
            // 4; every other enemy is knocked down into state 1.
            if (game.enemyTypes[enemy] == 2) {
                game.posX[enemy] = 50;
                frames(3);
                assertEquals("Thanks!", game.popupText);
                assertEquals(4, game.enemyState[enemy]);
            } else {
                knockDown(enemy);
                assertEquals("GREAT!", game.popupText);
                assertEquals(1, game.enemyState[enemy]);
            }
        }
        assertEquals(60, game.score);
        assertEquals("A", game.rankings[0][0]);

        seen.clear();
        for (int frame = 0; frame < 100 && game.stageIndex == 0; frame++) {
            frames(1);
            seen.addAll(drawn);
        }
        assertTrue(seen.containsAll(asList("Ranking", "1960", "A", "-")));
        assertEquals(60 + 50, game.score);
        assertEquals(1, game.stageIndex);
        assertEquals(5, game.state);
        assertEquals(8, game.enemyCount);
    }

    @Test
    public void oneAttackKnocksDownOneThug() {
        skipIntro();
        // Enemies 1 and 5 are both kick thugs from the right, and both stand in the hit window.
        game.posX[1] = 90;
        // Key 6 kicks right; with two thugs in reach only enemy 1 goes down, so score and hitCount
        // rise by a single hit.
        game.posX[5] = 86;
        keys(KEY_NUM6);
        frames(2);
        assertEquals(1, game.enemyState[1]);
        assertEquals(0, game.enemyState[5]);
        assertEquals(10, game.score);
        assertEquals(1, game.hitCount);
    }

    @Test
    public void hittingARegularCostsTenExceptIn1990() {
        skipIntro();
        assertEquals(2, game.enemyTypes[4]);
        knockDown(4);
        assertEquals("ARSE!", game.popupText);
        assertEquals(1, game.enemyState[4]);
        assertEquals(-10, game.score);

        // levelIndex 3 is 1990, where hitting a regular scores +10, taking the score from -10 back
        // to 0.
        game.levelIndex = 3;
        game.enemyTypes[5] = 2;
        knockDown(5);
        assertEquals("OW!", game.popupText);
        assertEquals(0, game.score);
    }

    @Test
    public void knockBacksCostLivesAndGameOverComesBelowZero() {
        skipIntro();
        knockDown(1);
        // The HUD shows the score and the best score.
        assertTrue(drawn.containsAll(asList("10", "0")));
        // Each pass sets enemy 0 at 50, beside Terry, so within three frames it knocks him back
        // (playerState 0) and a life goes: 2, 1, 0, then -1. Only below zero do the next 31 frames
        // bring game over (7) rather than another intro (3).
        for (int lives = 2; lives >= -1; lives--) {
            skipIntro();
            game.posX[0] = 50;
            frames(3);
            assertEquals(0, game.playerState);
            assertEquals(lives, game.lives);
            frames(31);
            assertEquals(lives < 0 ? 7 : 3, game.state);
        }
        frames(1);
        assertTrue(drawn.contains("GAME OVER"));
        framesUntilState(2, 100);
        assertEquals(10, game.bestScore);
    }

    @Test
    public void pauseContinuesOrQuitsToTheTitle() {
        skipIntro();
        keys(KEY_POUND);
        assertEquals(9, game.state);
        assertTrue(drawn.containsAll(asList("PAUSED", "Continue", "Quit")));
        int x = game.posX[0];
        frames(5);
        assertEquals(x, game.posX[0]);
        keys(KEY_NUM5);
        assertEquals(5, game.state);
        keys(KEY_POUND, KEY_NUM8, KEY_NUM8, KEY_NUM5);
        framesUntilState(2, 100);
    }

    @Test
    public void theEndingFollows2004sThirdWave() {
        skipIntro();
        // Play has reached 2004's second wave.
        game.levelIndex = 4;
        game.stageIndex = 1;
        clearWave();
        for (int frame = 0; frame < 100 && game.stageIndex == 1; frame++) {
            frames(1);
        }
        assertEquals(5, game.state);
        assertEquals(48, game.enemyCount);
        clearWave();
        // Clearing 2004's third wave leads to the ending, state 8, and 530 frames later to its
        // closing line; Fire then returns to the title with the run's score kept as the best.
        framesUntilState(8, 200);
        frames(1);
        assertTrue(drawn.contains(game.endingHeadline));
        frames(530);
        assertTrue(drawn.contains("Thanks for playing!"));
        keys(KEY_NUM5);
        framesUntilState(2, 100);
        assertEquals(game.score, game.bestScore);
        assertTrue(game.score > 0);
    }
}
