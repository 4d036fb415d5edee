/*
 * Starts the game once on an empty in-memory store and runs the tests in name order, so each sees
 * the scores, flags and record left by the one before. Scores are written through the array
 * MainClass shares, flags through reflection, and saveScores and loadScores are invoked directly.
 */
package dakar;

import static dakar.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The records and options in the record store, as MainClass writes and reads them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainClassTest {

    static Object app;
    static int[] scores;

    @BeforeClass
    public static void startOnAnEmptyStore() throws Exception {
        start();
        app = get("MainClass.app");
        // This is the same array object the game uses, so writing its elements changes the game's
        // scores.
        scores = (int[]) get("MainClass.scores");
    }

    @Test
    public void defaultsOnAnEmptyStore() throws Exception {
        int[] defaults = (int[]) get("GameConstants.scoreDefaults");
        int[] record = record();
        for (int i = 0; i < 5; i++)
            assertEquals(defaults[i], record[i]);
        // Fields 5 and 6 of the record are the sound and vibration flags.
        assertEquals("sound on", 1, record[5]);
        assertEquals("vibration on", 1, record[6]);
    }

    @Test
    public void readsBackWhatItSaved() throws Exception {
        for (int i = 0; i < 5; i++)
            scores[i] = 1000 * (i + 1);
        Inside.set(app, "soundOn", 0);
        Inside.set(app, "vibrationOn", 0);
        // The byte argument is passed as (byte) 0 so the reflective call finds the one-parameter
        // method.
        Inside.call(app, "saveScores", (byte) 0);
        // Changing values after the save shows that loadScores really replaces them from the
        // store.
        scores[2] = 7;
        Inside.set(app, "soundOn", 1);
        Inside.call(app, "loadScores");
        assertArrayEquals(new int[] {1000, 2000, 3000, 4000, 5000}, scores);
        assertEquals(0, Inside.num(app, "soundOn"));
        assertEquals(0, Inside.num(app, "vibrationOn"));
        // Saving again rewrites record 1 instead of adding a record.
        assertEquals(1, RecordStore.openRecordStore("HiScore", false).getNumRecords());
    }

    @Test
    public void shortRecordKeepsTheRest() throws Exception {
        RecordStore store = RecordStore.openRecordStore("HiScore", false);
        // Two big-endian ints, 1 and 2, and two stray bytes fall short of seven ints, so only
        // scores 0 and 1 can be read back.
        byte[] two = {0, 0, 0, 1, 0, 0, 0, 2, 0, 0};
        store.setRecord(1, two, 0, two.length);
        store.closeRecordStore();
        scores[2] = 33;
        Inside.set(app, "vibrationOn", 1);
        Inside.call(app, "loadScores");
        assertEquals(1, scores[0]);
        assertEquals(2, scores[1]);
        assertEquals("fields past the end keep their values", 33, scores[2]);
        assertEquals(1, Inside.num(app, "vibrationOn"));
        // The load still goes on to the sprites after the short record ends.
        assertNotNull("the sprites still load", get("RaceCanvas.fontSprites"));
    }
}
