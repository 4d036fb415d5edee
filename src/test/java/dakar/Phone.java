package dakar;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone of the tests: the game in MicroEmulator without a window, in the test's JVM, as
 * org.microemu.app.Headless runs it, its classes and resources served by the MIDlet class loader
 * and its records kept in memory. Surefire gives each test class a JVM of its own.
 */
class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = 52, RIGHT = 54, ANY = '0';
    static final int TITLE = 7, MENU = 1, STAGE = 3, RACE = 4, RESULTS = 9, STANDINGS = 10, END = 8;

    private static ClassLoader game;

    /** Starts the MIDlet; the game's class loader is kept, as the MIDlet may end. */
    static void boot() {
        Headless.main(new String[] {"--resizableDevice", "96", "65", "--appclasspath", "target/classes", "dakar.MainClass"});
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the MIDlet and waits for the main menu. */
    static void start() throws Exception {
        boot();
        waitFor(MENU, 10);
    }

    /** From the main menu, as a player would: start, the number of players, the first stage. */
    static void race(int players) throws Exception {
        press(SOFT_LEFT);
        if (players == 2)
            press(RIGHT);
        press(SOFT_LEFT);
        waitFor(STAGE, 2);
        press(SOFT_LEFT);
        waitFor(RACE, 2);
    }

    static Class<?> game(String name) throws ClassNotFoundException {
        return game.loadClass("dakar." + name);
    }

    /** Runs a probe inside the game's class loader, where it works on the game's own classes. */
    static void probe(Class<? extends Runnable> probe) throws Exception {
        ((Runnable) game.loadClass(probe.getName()).newInstance()).run();
    }

    static Displayable canvas() {
        return display().getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A member of the canvas, or a static one of another game class as "Class.field". */
    static Object get(String name) throws Exception {
        int dot = name.indexOf('.');
        return dot < 0 ? Inside.get(canvas(), name) : Inside.get(game(name.substring(0, dot)), name.substring(dot + 1));
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** The canvas's state, -1 while the game's canvas is not shown. */
    static int state() throws Exception {
        Displayable canvas = canvas();
        return canvas != null && canvas.getClass() == game("RaceCanvas") ? num("state") : -1;
    }

    /** Presses and releases each key, a tick and a half apart. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            display().keyPressed(key);
            display().keyReleased(key);
            Thread.sleep(150);
        }
    }

    static void waitFor(int state, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; state() != state; Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + state() + " after " + seconds + " s, not " + state);
    }

    static int pixel(int x, int y) {
        J2SEDeviceDisplay screen = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        return ((BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** The stored record: the five scores, then the sound and vibration flags. */
    static int[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("HiScore", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        int[] fields = new int[7];
        for (int i = 0; i < 7; i++)
            fields[i] = in.readInt();
        store.closeRecordStore();
        return fields;
    }
}
