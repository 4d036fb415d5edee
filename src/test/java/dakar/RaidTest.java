package dakar;

import static dakar.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 6: a one-player raid through its four stages, the results and standings after each, the
 * records saved when beaten, then the end screen and the menu. No key but those between screens.
 */
public class RaidTest {

    @Test
    public void fourStagesToTheEnd() throws Exception {
        start();
        int[] defaults = (int[]) get("GameConstants.scoreDefaults");
        race(1);
        int total = 0;
        for (int stage = 0; stage < 4; stage++) {
            waitFor(RESULTS, 40);
            int time = ((int[][]) get("playerScores"))[0][stage];
            total += time;
            assertTrue("beats the reference time", time > 0 && time < defaults[stage]);
            Thread.sleep(200);
            assertEquals("the stage record is saved", time, record()[stage]);
            press(SOFT_LEFT);
            assertEquals(STANDINGS, state());
            assertEquals(total, ((int[]) get("playerTotals"))[0]);
            press(SOFT_LEFT);
            if (stage < 3) {
                assertEquals(STAGE, state());
                press(SOFT_LEFT);
                waitFor(RACE, 2);
            }
        }
        assertEquals("the end screen", END, state());
        assertEquals("the raid record is saved", total, record()[4]);
        press(ANY);
        assertEquals(MENU, state());
    }
}
