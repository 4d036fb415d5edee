/*
 * Drives the game from boot to the main menu, checking how long the title stays up, that pressing
 * the left soft key while loading changes no pause state, and two pixels of the drawn menu.
 */
package dakar;

import static dakar.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the title, the loading bar, then the main menu, at the game's pace. */
public class StartTest {

    @Test
    public void titleThenLoadingThenMenu() throws Exception {
        boot();
        waitFor(TITLE, 1);
        long title = System.currentTimeMillis();
        waitFor(2, 5);
        assertTrue("the title shows for about two seconds", System.currentTimeMillis() - title > 1500);
        press(SOFT_LEFT);
        waitFor(MENU, 5);
        assertEquals("a soft key while loading pauses nothing", 0, num("pauseState"));
        assertEquals("all five loading steps ran", 0, num("loadStep"));
        assertNotNull(get("charSprites"));
        // The pause gives the menu time to be painted before its pixels are read.
        Thread.sleep(300);
        assertEquals("the menu strip", 0x555555, pixel(40, 60));
        assertEquals("the left soft key's box", 0, pixel(10, 60));
    }
}
