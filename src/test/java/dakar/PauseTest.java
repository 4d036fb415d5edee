/*
 * Pauses a running race with a soft key and tracks the bike's posY to check that it stands still
 * and then moves again. It then hides the canvas behind a Form and pauses and restarts the MIDlet,
 * and finally leaves to the main menu from the pause menu.
 */
package dakar;

import static dakar.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Job 9: a soft key pauses the race, Resume goes on, Main menu leaves; losing the display pauses, and
 * a paused MIDlet resumes its race. */
public class PauseTest {

    @Test
    public void pauseResumeAndLeave() throws Exception {
        start();
        race(1);
        // The wait lets the race get going, so the bike is moving when it is paused.
        Thread.sleep(3500);
        Object racer = get("racer");
        press(SOFT_RIGHT);
        assertTrue(num("pauseState") != 0);
        int y = Inside.num(racer, "posY");
        Thread.sleep(500);
        assertEquals("the race stands still", y, Inside.num(racer, "posY"));
        press(SOFT_LEFT);
        assertEquals("Resume", 0, num("pauseState"));
        Thread.sleep(300);
        // The bike travels toward smaller y, so a lower posY shows the race moved on.
        assertTrue("the race goes on", Inside.num(racer, "posY") < y);

        Displayable canvas = canvas();
        // Putting another displayable in front and then restoring the canvas hides it, as an
        // incoming screen would.
        display().setCurrent(new Form("call"));
        Thread.sleep(300);
        display().setCurrent(canvas);
        Thread.sleep(300);
        assertTrue("losing the display pauses", num("pauseState") != 0);
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // pauseApp then startApp is the lifecycle the emulator drives; the same canvas must return
        // in the race state.
        midlet.pauseApp();
        midlet.startApp();
        Thread.sleep(300);
        assertSame("a resumed MIDlet keeps its race", canvas, canvas());
        assertEquals(RACE, state());
        // DOWN moves from Resume to the main menu item, which must reach the menu within 2 s and
        // clear pauseState.
        press(DOWN, SOFT_LEFT);
        waitFor(MENU, 2);
        assertEquals(0, num("pauseState"));
    }
}
