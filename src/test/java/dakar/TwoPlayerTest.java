/*
 * Runs a two-player raid through three stages, reading the game's fields between screens to check
 * whose turn it is, that both turns share one track variant, and that a player whose timer is
 * forced down is marked done and skipped.
 */
package dakar;

import static dakar.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 8: two players race each stage in turn on the same variant, with results and standings for
 * both; a player out of time is skipped from then on.
 */
public class TwoPlayerTest {

    @Test
    public void turnsOnOneVariantAndTheEliminatedSkipped() throws Exception {
        start();
        race(2);
        assertEquals(0, num("currentPlayer"));
        int variant = num("trackVariant");
        waitFor(STAGE, 40);
        assertEquals("player 2's turn", 1, num("currentPlayer"));
        press(SOFT_LEFT);
        waitFor(RACE, 2);
        assertEquals("on the same variant", variant, num("trackVariant"));
        waitFor(RESULTS, 40);
        int[] ranking = (int[]) get("rankBuffer");
        assertEquals("both players and the reference are ranked", 3, ranking[3] + ranking[4] + ranking[5]);
        int[][] scores = (int[][]) get("playerScores");
        assertTrue(scores[0][0] > 0 && scores[1][0] > 0);
        press(SOFT_LEFT, SOFT_LEFT);
        assertEquals(STAGE, state());
        assertEquals(0, num("currentPlayer"));

        press(SOFT_LEFT);
        waitFor(RACE, 2);
        Thread.sleep(2500);
        ((int[]) get("playerTimers"))[0] = 1;
        waitFor(STAGE, 10);
        assertEquals("player 1 is out", 1, ((byte[]) get("playerDone"))[0]);
        assertEquals(1, num("currentPlayer"));
        press(SOFT_LEFT);
        waitFor(RESULTS, 40);
        press(SOFT_LEFT, SOFT_LEFT);
        assertEquals(STAGE, state());
        // With player 1 done, the next stage opens on player 2.
        assertEquals("the third stage starts with player 2", 1, num("currentPlayer"));
        assertEquals(2, num("stageIndex"));
    }
}
