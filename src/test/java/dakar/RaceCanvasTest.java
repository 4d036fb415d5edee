/*
 * Checks RaceCanvas's rules by calling its private methods and setting its fields directly on one
 * MIDlet started once. Tests run in name order: camera, elimination, ranking, then state order.
 * The elimination test plays a real race and waits for the menu again, so the later tests start
 * from the menu.
 */
package dakar;

import static dakar.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** RaceCanvas's rules: the order of the screens, the rankings, elimination and the camera. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceCanvasTest {

    @BeforeClass
    public static void toTheMenu() throws Exception {
        start();
    }

    /**
     * setState takes a byte, so the state is boxed as a Byte for the reflective call to match.
     */
    static void setState(int state) {
        Inside.call(canvas(), "setState", (byte) state);
    }

    /**
     * Sets each player's time for the stage, sets totals to those times only for STANDINGS and to
     * 0 otherwise, enters the mode and copies rankBuffer, which the canvas reuses.
     */
    static int[] rank(int players, int stage, int mode, int... times) throws Exception {
        Inside.set(canvas(), "playerCount", (byte) players);
        Inside.set(canvas(), "stageIndex", (byte) stage);
        for (int i = 0; i < players; i++) {
            ((int[][]) get("playerScores"))[i][stage] = times[i];
            ((int[]) get("playerTotals"))[i] = mode == STANDINGS ? times[i] : 0;
        }
        setState(mode);
        return ((int[]) get("rankBuffer")).clone();
    }

    @Test
    public void cameraTurnsTheShortWay() throws Exception {
        Object racer = get("racer");
        // Each row gives headingFine, the starting savedHeadingFine and the value after each
        // updateCamera call; headings wrap at 320, so 310 goes to 316 and then 2, moving at most 6
        // per call and stopping on 10.
        int[][] turns = {{10, 310, 316, 2, 8, 10}, {310, 10, 4, 318, 312, 310}};
        for (int[] turn : turns) {
            Inside.set(racer, "headingFine", (short) turn[0]);
            Inside.set(racer, "savedHeadingFine", (short) turn[1]);
            for (int i = 2; i < turn.length; i++) {
                Inside.call(canvas(), "updateCamera");
                assertEquals(turn[i], Inside.num(racer, "savedHeadingFine"));
            }
        }
    }

    @Test
    public void eliminatedWhenTheTimerRunsOut() throws Exception {
        race(1);
        Thread.sleep(2500);
        ((int[]) get("playerTimers"))[0] = 100;
        Thread.sleep(300);
        assertEquals(1, ((byte[]) get("playerDone"))[0]);
        assertEquals(0, ((int[]) get("playerTimers"))[0]);
        // A player who runs out of time gets 200000 on each of the four stages.
        assertArrayEquals(new int[] {200000, 200000, 200000, 200000}, ((int[][]) get("playerScores"))[0]);
        assertEquals(RACE, state());
        waitFor(MENU, 5);
    }

    @Test
    public void rankedAgainstTheReferenceTime() throws Exception {
        // owner 2 is the reference time of the stage, 100500 for the first
        assertArrayEquals(new int[] {90000, 100500, 0, 0, 2, 0}, rank(1, 0, RESULTS, 90000));
        assertArrayEquals(new int[] {100500, 120000, 0, 2, 0, 0}, rank(1, 0, RESULTS, 120000));
        assertArrayEquals("a tie goes to the player", new int[] {100500, 100500, 0, 0, 2, 0}, rank(1, 0, RESULTS, 100500));
        // Player 1's 95000 beats the reference's 100500, which beats player 0's 110000, giving
        // owners 1, 2, 0.
        assertArrayEquals(new int[] {95000, 100500, 110000, 1, 2, 0}, rank(2, 0, RESULTS, 110000, 95000));
        // the raid ranks totals against the references summed up to the stage
        assertArrayEquals(new int[] {200000, 218300, 230000, 0, 2, 1}, rank(2, 1, STANDINGS, 200000, 230000));
        setState(MENU);
    }

    @Test
    public void statesInOrder() throws Exception {
        rank(1, 2, RESULTS, 50000);
        // Leaving the results with 127 goes to the standings and adds the stage time to the total.
        setState(127);
        assertEquals(STANDINGS, state());
        assertEquals("the stage time is added on leaving the results", 50000, ((int[]) get("playerTotals"))[0]);
        setState(127);
        assertEquals(STAGE, state());
        assertEquals(3, num("stageIndex"));
        // From the standings of stage 3, results and two more steps lead to the end screen instead
        // of a fifth stage.
        setState(RESULTS);
        setState(127);
        setState(127);
        assertEquals("after the fourth stage, the end", END, state());
        setState(127);
        // Leaving the end screen returns to the menu and resets the stage and the totals.
        assertEquals(MENU, state());
        assertEquals(0, num("stageIndex"));
        assertEquals(0, ((int[]) get("playerTotals"))[0]);
    }
}
