import static javax.microedition.lcdui.Canvas.KEY_NUM5;
import static javax.microedition.lcdui.Canvas.KEY_POUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusRoundTest extends Phone {
    // Ends the year's third wave, which closes the screen and opens the bonus round for +100.
    private void reachBonusRound() {
        skipIntro();
        game.stageIndex = 2;
        int score = game.score;
        clearWave();
        for (int frame = 0; frame < 200 && !(game.bonusRound && game.state == 3); frame++) {
            frames(1);
        }
        assertEquals(score + 10 + 50 + 100, game.score);
        skipIntro();
        assertEquals(6, game.state);
    }

    // Puts the customer 30 px from the bar on its side and serves it the drink of that type.
    private void serve(int customer, int type) {
        boolean fromLeft = game.direction[customer] == 1;
        game.posX[customer] = fromLeft ? 34 : 94;
        keys(attackKey(fromLeft, type));
    }

    // The next year's intro after the bonus round, skipped into its fight.
    private void nextYear(int year) {
        for (int frame = 0; frame < 100 && game.levelIndex != year; frame++) {
            frames(1);
        }
        assertEquals(3, game.state);
        skipIntro();
        assertEquals(5, game.state);
    }

    @Test
    public void allServedClearsAWrongDrinkOrALateCustomerEndsIt() throws InterruptedException {
        takeOverFrames();
        choose();
        reachBonusRound();
        keys(KEY_POUND);
        assertEquals(9, game.state);
        keys(KEY_NUM5);
        assertEquals(6, game.state);

        // 1960: a drink thrown past a served customer who has left goes by them.
        // Customer enemyCount / 2 - 1 walks in lane 0, the first from the left.
        int left = game.enemyCount / 2 - 1;
        serve(left, game.enemyTypes[left]);
        frames(8);
        assertEquals(4, game.enemyState[left]);
        keys(attackKey(true, 1 - game.enemyTypes[left]));
        frames(14);
        assertFalse(game.roundEnded);

        // Then everyone served, nearest first.
        for (int customer = nearestWalker(); customer >= 0; customer = nearestWalker()) {
            serve(customer, game.enemyTypes[customer]);
            for (int frame = 0; frame < 8 && game.enemyState[customer] == 0; frame++) {
                frames(1);
            }
            assertEquals(3, game.enemyState[customer]);
        }
        frames(1);
        assertTrue(drawn.contains("Bonus round clear!"));
        assertEquals(4, game.lives);
        nextYear(1);

        // 1970: the wrong drink.
        reachBonusRound();
        int customer = nearestWalker();
        serve(customer, 1 - game.enemyTypes[customer]);
        frames(14);
        assertTrue(drawn.contains("ARSE!"));
        assertEquals(4, game.lives);
        nextYear(2);

        // 1980: nobody served.
        reachBonusRound();
        for (int frame = 0; frame < 200 && !game.roundEnded; frame++) {
            frames(1);
        }
        frames(12);
        assertTrue(drawn.contains("Too slow!"));
        assertEquals(4, game.lives);
        nextYear(3);
    }
}
