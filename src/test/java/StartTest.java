import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends Phone {
    @Test
    public void splashAndLogoDropLeadToTheTitleMenu() throws InterruptedException {
        // The MIDlet's own frame thread runs the splash and the logo drop.
        for (int wait = 0; wait < 200 && game.state != 2; wait++) {
            Thread.sleep(50);
        }
        assertEquals(2, game.state);
        assertEquals(64, game.logoY);
        assertEquals(0, game.bobPhase);
    }
}
