package dakar;

import static dakar.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: nine help pages, the pickup pages with the pickup's picture, and Back. */
public class ControlsTest {

    @Test
    public void ninePagesWithPictures() throws Exception {
        start();
        press(LEFT, SOFT_LEFT);
        assertEquals("the help pages", 2, num("menuMode"));
        for (int page = 0; page < 9; page++) {
            Thread.sleep(250);
            assertEquals(page, num("menuScroll"));
            // the pickup's picture is opaque; the text pages show the dimmed panel there
            assertEquals("page " + page, page < 2 ? 0x454545 : 0, pixel(75, 28));
            press(DOWN);
        }
        assertEquals("nine pages", 8, num("menuScroll"));
        press(UP);
        assertEquals(7, num("menuScroll"));
        press(SOFT_RIGHT);
        assertEquals("Back", 1, num("menuMode"));
    }
}
