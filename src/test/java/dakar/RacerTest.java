package dakar;

import static dakar.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Racer's rules on the shipped course of the first stage, loaded by the game for a race that is
 * then paused. Each probe runs inside the game's class loader and rides a Racer of its own.
 */
public class RacerTest {

    @BeforeClass
    public static void pausedOnTheFirstStage() throws Exception {
        start();
        race(1);
        press(SOFT_RIGHT);
    }

    /** The course above the start at (450, 7614): the line of travel and the blocks' tops. */
    public static class Course {
        static final int X = 384, LINE = X + 101, WALL = X + 61;
        static final int START = 0, PICKUP = 1, ROUGH = 2, ROCK = 4, RAMP = 5;

        static int top(int block) {
            return (39 - block) * 192;
        }

        static int events(int block) {
            return RaceCanvas.lineOffsets[RaceCanvas.stageData[(39 - block) * 5 + 1]];
        }

        /** A bike placed as the game places it at a start, with no key held. */
        static Racer atStart(int x, int y) {
            Racer r = new Racer();
            r.init((short) x, (short) y);
            RaceCanvas.lastKey = 0;
            return r;
        }

        /** A bike at (x, y) going in direction at speed, drawn upright. */
        static Racer racer(int x, int y, int direction, int speed) {
            Racer r = atStart(x, y);
            r.direction = (byte) direction;
            r.frame = 20;
            r.headingFine = (short) (direction * 10);
            Inside.set(r, "roadDirection", (byte) direction);
            Inside.set(r, "exitDirection", (byte) direction);
            r.speed = (short) speed;
            Inside.call(r, "updateVelocity");
            return r;
        }

        static int terrain(int x, int y) {
            Racer r = racer(x, y, 20, 0);
            Inside.call(r, "readTerrain");
            return Inside.num(r, "terrain");
        }

        static void ride(Racer r, int ticks) {
            for (int i = 0; i < ticks; i++)
                r.update();
        }
    }

    public static class TerrainPriority implements Runnable {
        public void run() {
            assertEquals("rough ground over open", 2, Course.terrain(Course.LINE, Course.top(Course.ROUGH) + 45));
            assertEquals("a ramp over open", 20, Course.terrain(Course.LINE, Course.top(Course.RAMP) + 105));
            assertEquals("a wall over a ramp", 15, Course.terrain(Course.WALL, Course.top(Course.RAMP) + 111));
        }
    }

    @Test
    public void terrainPriority() throws Exception {
        probe(TerrainPriority.class);
    }

    public static class SkidOrTumble implements Runnable {
        // heading, then crash type and the direction it goes on in (0: no crash)
        static final int[][] LEFT_WALL = {{22, 2, 21}, {25, 1, 21}, {30, 1, 5}, {3, 2, 5}, {20, 0, 20}};

        public void run() {
            for (int[] c : LEFT_WALL) {
                Racer r = Course.racer(Course.WALL, Course.top(Course.PICKUP) + 100, c[0], 9000);
                r.update();
                assertEquals("heading " + c[0], c[1], r.crashType);
                assertEquals("heading " + c[0], c[2], r.direction);
                if (c[1] == 2)
                    assertEquals("a skid keeps two thirds of the speed", 6000, r.speed, 10);
            }
            Racer r = Course.racer(Course.X + 127, Course.top(Course.ROCK) + 110, 20, 9000);
            r.update();
            assertEquals("the rock is hit head on", 1, r.crashType);
            assertEquals(20, r.direction);
            // after a tumble in octant 4, one in octant 0, which wraps round direction 0
            r = Course.racer(Course.X + 127, Course.top(Course.ROCK) + 110, 31, 9000);
            Inside.set(r, "tumbleOctant", (byte) 4);
            r.update();
            assertEquals(1, r.crashType);
            assertEquals(0, Inside.num(r, "tumbleOctant"));
        }
    }

    @Test
    public void skidOrTumbleByAngle() throws Exception {
        probe(SkidOrTumble.class);
    }

    public static class Respawn implements Runnable {
        public void run() {
            Racer r = Course.atStart(450, 7614);
            int checkpoint = Course.events(Course.ROCK) + 4;
            for (int i = 0; i < 300 && Racer.eventIndex != checkpoint; i++)
                r.update();
            RaceCanvas.lastKey = 54;
            for (int i = 0; i < 30 && !r.crashing; i++)
                r.update();
            RaceCanvas.lastKey = 0;
            assertEquals("steering into the rock", 1, r.crashType);
            RaceCanvas.needsRedraw = false;
            for (int i = 0; i < 200 && r.crashing; i++)
                r.update();
            // the tick that brings it back moves it off again by a pixel at most
            assertEquals(Course.LINE, r.posX >> 16, 1);
            assertEquals(Course.top(Course.ROCK) + 176, r.posY >> 16, 1);
            assertEquals(20, r.direction);
            assertEquals("the events go on from the checkpoint", checkpoint, Racer.eventIndex);
            assertTrue(RaceCanvas.needsRedraw);
        }
    }

    @Test
    public void tumbleComesBackAtTheCheckpoint() throws Exception {
        probe(Respawn.class);
    }

    public static class JumpTiers implements Runnable {
        public void run() {
            // on a big ramp the tier comes from four fifths of the speed; each tier starts its own arc
            int[][] tiers = {{13056, 9}, {10000, 17}, {6000, 25}};
            for (int[] t : tiers) {
                Racer r = Course.racer(Course.LINE, Course.top(Course.RAMP) + 112, 20, t[0]);
                r.update();
                assertTrue(r.jumping);
                assertEquals("speed " + t[0], t[1], Inside.num(r, "jumpFrame"));
            }
        }
    }

    @Test
    public void jumpsBySpeedTier() throws Exception {
        probe(JumpTiers.class);
    }

    public static class PickupsAndGuards implements Runnable {
        public void run() {
            // the pickup block's event offers the high nibble: an engine guard, which repairs. In
            // the map's first column, one row up, once past its first block x runs from 1920 on.
            RaceCanvas.pickupFlags[37 * 5] = 0x3F;
            Racer r = Course.racer(1920 + 101, 37 * 192 + 191, 20, 13056);
            r.engineWear = 300;
            r.terrainGuardTimer = 50;
            for (int i = 0; i < 20 && r.engineGuardTimer == 0; i++)
                r.update();
            assertEquals(150, r.engineGuardTimer, 1);
            assertEquals(1, r.engineGuardIcon);
            assertEquals(0, r.engineWear);
            assertEquals("one guard at a time", 0, r.terrainGuardTimer);
            assertEquals("taken", (byte) 0xFF, RaceCanvas.pickupFlags[37 * 5]);

            // the rough block's event offers the low nibble: 9 s more, up to 99 s
            RaceCanvas.pickupFlags[37 * 5 + 1] = (byte) 0xF8;
            RaceCanvas.playerTimers[RaceCanvas.currentPlayer] = 95000;
            r = Course.racer(Course.LINE, Course.top(Course.ROUGH) + 191, 20, 13056);
            for (int i = 0; i < 20 && RaceCanvas.pickupFlags[37 * 5 + 1] != -1; i++)
                r.update();
            assertEquals(99000, RaceCanvas.playerTimers[RaceCanvas.currentPlayer]);
        }
    }

    @Test
    public void pickupsRepairGuardAndAddTime() throws Exception {
        probe(PickupsAndGuards.class);
    }

    public static class Wear implements Runnable {
        public void run() {
            RaceCanvas.pickupFlags[37 * 5 + 1] = (byte) 0xF1;
            Racer r = Course.racer(Course.LINE, Course.top(Course.ROUGH) + 180, 20, 13056);
            r.terrainWear = 39;
            r.update();
            assertEquals("worn tyres cost a tier", 1, r.speedPenalty);
            assertEquals(10880, Inside.num(r, "maxSpeed"));
            assertEquals(1, r.terrainWearIcon);
            for (int i = 0; i < 20 && r.terrainWear != 0; i++)
                r.update();
            assertEquals("the tyre repair gives it back", 0, r.speedPenalty);
            assertEquals(13056, Inside.num(r, "maxSpeed"));
            assertEquals(2, r.terrainWearIcon);
        }
    }

    @Test
    public void wearLowersAndRepairRestoresTopSpeed() throws Exception {
        probe(Wear.class);
    }

    public static class Curve implements Runnable {
        static Racer intoTheCurve() {
            Racer r = Course.atStart(450, 7614);
            for (int i = 0; i < 100 && Inside.num(r, "curveState") == 0; i++)
                r.update();
            return r;
        }

        public void run() {
            Racer r = intoTheCurve();
            Course.ride(r, 3);
            assertEquals("no key keeps the heading in a curve", 16, r.direction);
            Course.ride(r, 30);
            assertEquals("past its exit, the road's new direction", 20, r.direction);

            r = intoTheCurve();
            RaceCanvas.lastKey = 52;
            Course.ride(r, 3);
            RaceCanvas.lastKey = 0;
            assertTrue("key 4 turns into a left curve", r.direction > 16);
            assertEquals("drifting", 1, r.driftState);
        }
    }

    @Test
    public void curveSteering() throws Exception {
        probe(Curve.class);
    }

    public static class Chaining implements Runnable {
        public void run() {
            // the start block of the map's first column, one row up: (66, 7422)
            Racer r = Course.atStart(66, 7422);
            int start = Racer.eventIndex;
            for (int i = 0; i < 100 && Inside.num(r, "checkpointX") == 0; i++)
                r.update();
            assertEquals("the exit and its chained checkpoint fire together", 20, Inside.num(r, "exitDirection"));
            assertEquals(101, Inside.num(r, "checkpointX"));
            assertEquals("past both records, at the next trigger", start + 10, Racer.eventIndex);

            int above = RaceCanvas.lineOffsets[RaceCanvas.stageData[37 * 5]];
            for (int i = 0; i < 100 && Racer.eventIndex != above; i++)
                r.update();
            assertEquals("into the block above", 37 * 192, Inside.num(r, "blockY"));
            assertEquals("x below 384 moves on by the map's width", 101 + 1920, r.posX >> 16);
        }
    }

    @Test
    public void eventChainingAndBlockChanges() throws Exception {
        probe(Chaining.class);
    }
}
