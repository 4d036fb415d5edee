package dakar;

import static dakar.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 7: the clock from the start line, a pickup taken on the line, steering into the rock beside
 * it and coming back at the checkpoint, and the finish.
 */
public class RacingTest {

    @Test
    public void crashComeBackAndFinish() throws Exception {
        start();
        race(1);
        Object racer = get("racer");
        int[] timers = (int[]) get("playerTimers");
        Thread.sleep(1500);
        assertEquals("the clock waits for the start line", 90000, timers[0]);
        // the course climbs from the start: the block with the rock is the fourth above it
        int startY = Inside.num(racer, "posY") >> 16;
        int rockBlock = (startY / 192 - 4) * 192;
        boolean pickup = false;
        while (Inside.num(racer, "posY") >> 16 > rockBlock + 186) {
            pickup |= Inside.num(racer, "engineGuardTimer") + Inside.num(racer, "terrainGuardTimer") + Inside.num(racer, "crashGuardTimer") > 0;
            Thread.sleep(20);
        }
        assertTrue("the clock runs", timers[0] < 90000);
        assertTrue("a pickup on the line starts a guard", pickup);
        int checkpointX = Inside.num(racer, "posX") >> 16;
        display().keyPressed(RIGHT);
        for (int i = 0; i < 200 && !(Boolean) Inside.get(racer, "crashing"); i++)
            Thread.sleep(20);
        display().keyReleased(RIGHT);
        assertEquals("steering into the rock, the bike tumbles", 1, Inside.num(racer, "crashType"));
        while ((Boolean) Inside.get(racer, "crashing"))
            Thread.sleep(20);
        // the tick that brings it back moves it off again by a pixel at most
        assertEquals("back at the checkpoint", checkpointX, Inside.num(racer, "posX") >> 16, 1);
        assertEquals(rockBlock + 176, Inside.num(racer, "posY") >> 16, 1);
        assertEquals(20, Inside.num(racer, "direction"));
        waitFor(RESULTS, 30);
        assertTrue((Boolean) Inside.get(racer, "finished"));
    }
}
