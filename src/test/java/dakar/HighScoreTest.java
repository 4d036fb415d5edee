/*
 * Opens the records screen with key presses and writes entries of the live scores array directly,
 * then checks that Clear on each page resets only that page's entry and saves the record.
 */
package dakar;

import static dakar.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: the records' two pages, Clear on each, and Back. */
public class HighScoreTest {

    @Test
    public void pagesClearAndBack() throws Exception {
        start();
        int[] scores = (int[]) get("MainClass.scores");
        int[] defaults = (int[]) get("GameConstants.scoreDefaults");
        // From the start item, two LEFT moves select the records entry.
        press(LEFT, LEFT, SOFT_LEFT);
        assertEquals("the records page", 0, num("menuMode"));
        Thread.sleep(200);
        assertEquals("the header", 0xFF7F00, pixel(48, 5));
        // These writes change the array MainClass holds but not the store until something saves
        // it.
        scores[0] = 60000;
        scores[4] = 300000;
        press(DOWN, DOWN);
        assertEquals("two pages", 1, num("menuScroll"));
        press(SOFT_LEFT);
        assertEquals("Clear on the raid page resets the raid time", defaults[4], scores[4]);
        assertEquals("and leaves the stages", 60000, scores[0]);
        // Clear on the raid page saves the whole array, so the stage score of 60000 written
        // directly above reaches the store.
        assertEquals(60000, record()[0]);
        press(UP, SOFT_LEFT);
        assertEquals(defaults[0], scores[0]);
        assertEquals("saved", defaults[0], record()[0]);
        press(SOFT_RIGHT);
        assertEquals("Back", 1, num("menuMode"));
    }
}
