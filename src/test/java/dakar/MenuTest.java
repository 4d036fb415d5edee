/*
 * Presses keys on the main menu and checks menuIndex and menuId through the players' menu and
 * back, then that exit ends the MIDlet.
 */
package dakar;

import static dakar.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: moving through the main menu, selecting an item, and exit. */
public class MenuTest {

    @Test
    public void moveSelectAndExit() throws Exception {
        start();
        assertEquals("the menu opens on start>", 2, num("menuIndex"));
        // From item 2, RIGHT and DOWN each move one item forward, giving 4; one more RIGHT wraps
        // to 0, so the menu holds five items.
        press(RIGHT, DOWN);
        assertEquals(4, num("menuIndex"));
        press(RIGHT);
        assertEquals("the items wrap round", 0, num("menuIndex"));
        // LEFT wraps 0 back to 4, then UP gives 3 and LEFT gives 2.
        press(LEFT, UP, LEFT);
        assertEquals(2, num("menuIndex"));
        press(SOFT_RIGHT);
        assertEquals("start> opens the players' menu", 2, num("menuId"));
        press(LEFT, SOFT_LEFT);
        assertEquals("main menu> goes back", 0, num("menuId"));
        press(RIGHT, RIGHT, SOFT_LEFT);
        assertNull("exit ends the MIDlet", get("MainClass.app"));
        // Once exit ends the MIDlet, the current MIDlet is no longer the game's class.
        assertNotSame(game("MainClass"), org.microemu.MIDletBridge.getCurrentMIDlet().getClass());
    }
}
