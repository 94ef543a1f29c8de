/*
 * Plays survival mode, the title's second entry: 256 thugs and no lives. Each knock-down scores
 * one and shows the count as its popup, and the first thug to reach Terry ends the game, saving
 * bestSurvival apart from bestScore.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SurvivalTest extends Phone {
    @Test
    public void thugsWithoutEndScoreTheHitCountAndKeepTheirOwnBest() throws InterruptedException {
        takeOverFrames();
        keys(KEY_NUM8);
        choose();
        frames(1);
        assertTrue(drawn.contains("Survival mode"));
        skipIntro();
        assertEquals(256, game.enemyCount);
        assertEquals(0, game.lives);
        for (int hits = 1; hits <= 2; hits++) {
            knockDown(nearestWalker());
            assertEquals(hits, game.score);
            assertEquals("" + hits, game.popupText);
        }

        // The first thug to reach Terry ends the game.
        int thug = nearestWalker();
        // 14 px either side of Terry's centre, 64.
        game.posX[thug] = game.direction[thug] == 1 ? 50 : 78;
        framesUntilState(7, 40);
        framesUntilState(2, 100);
        assertEquals(2, game.bestSurvival);
        assertEquals(0, game.bestScore);
    }
}
