/*
 * Toggles both options in the options menu, checks that the labels in menuText follow, and that
 * the stored flags change only on leaving the menu.
 */
package dakar;

import static dakar.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: vibration and sound toggled, shown in the labels, saved on leaving. */
public class OptionsTest {

    @Test
    public void togglesShownAndSaved() throws Exception {
        start();
        Object app = get("MainClass.app");
        press(RIGHT, SOFT_LEFT);
        assertEquals("the options' menu", 1, num("menuId"));
        assertTrue(((String) get("menuText")).startsWith("vibration on>sound on>"));
        // SOFT_LEFT toggles vibration, RIGHT moves to sound, and SOFT_LEFT toggles it.
        press(SOFT_LEFT, RIGHT, SOFT_LEFT);
        assertEquals(0, Inside.num(app, "vibrationOn"));
        assertEquals(0, Inside.num(app, "soundOn"));
        assertTrue(((String) get("menuText")).startsWith("vibration off>sound off>"));
        // Field 6 of the record is vibration, still 1 because nothing has saved yet.
        assertEquals("not saved before leaving", 1, record()[6]);
        // The item after sound leaves to the main menu and saves both flags.
        press(RIGHT, SOFT_LEFT);
        assertEquals(0, num("menuId"));
        int[] record = record();
        assertEquals(0, record[5]);
        assertEquals(0, record[6]);
    }
}
