/*
 * Simulates and draws one rider on a track made of 384 by 192 pixel blocks that wraps horizontally
 * every 1920 pixels. Each tick, update reads the terrain under the bike, resolves crashes and
 * obstacle hits, and adjusts speed, steering, drift, jumps and dust. It then moves the 16.16
 * fixed-point position and lets followCurve and the lineData event script steer curves, place
 * pickups, set checkpoints and end the race. Terrain comes from the RaceCanvas stage, tile and
 * cell tables, and most tuning lives in the static tables at the top. drawBike, drawDust and
 * drawHud render the results and clear the one-shot icon flags that update raises.
 */
package dakar;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static members (eventIndex, pickups, icons, cornerTerrain) exist once for all instances, so
 * the script position and the pickup slots belong to the class rather than to a single Racer.
 */
public class Racer
   implements GameConstants
{
    /**
     * Index into RaceCanvas.lineData of the pending trigger word.
     */
    public static short eventIndex;
    /**
     * Sprite index for the bike body. While riding it is a direction 0..31, offset from direction
     * by the drift angle while drifting. During a crash it is a raw sprite index taken from
     * SKID_FRAMES or TUMBLE_SEQUENCES.
     */
    public byte frame;
    /**
     * Direction index used to look up FRAME_OFFSETS and shadow data when drawing. drawBike copies
     * frame into it, then replaces it during a crash because frame then holds a sprite index
     * rather than a direction.
     */
    public byte drawFrame;
    public int posX; // 16.16 fixed point
    public int posY; // 16.16 fixed point
    public short screenX;
    public short screenY;
    public short headingFine; // direction * 10, range 0..319
    public short savedHeadingFine;
    public boolean finished;
    /**
     * Scalar speed that updateVelocity turns into velocity. Acceleration caps it at maxSpeed, and
     * key-5 braking and curve braking never push it below 3840.
     */
    public short speed;
    public boolean crashing;
    public byte crashType; // 1 = tumble, 2 = skid
    /**
     * 0 = not drifting, 1 = drift building with the frame turned further into the turn, 2 = frame
     * easing back to the travel direction.
     */
    public byte driftState;
    /**
     * True from take-off until the last arc or bounce ends. jumpFrame then indexes JUMP_HEIGHTS,
     * or BOUNCE_HEIGHTS while bouncing is also set.
     */
    public boolean jumping;
    public boolean bouncing;
    /**
     * Set at the peak of each arc to hold jumpFrame still for hoverCounter ticks.
     */
    public boolean hovering;
    /**
     * Ramp size chosen by checkJump (1 when small-ramp corners outnumber big ones, 2 otherwise).
     * It is cleared again before the jump starts, so outside checkJump it stays 0.
     */
    public short jumpType;
    /**
     * Index 0..3 into MAX_SPEEDS. Each meter that reaches its limit raises it by one, and each
     * repair of a maxed meter lowers it by one.
     */
    public byte speedPenalty;
    /**
     * Top speed for penalty levels 0 to 3. Level 0 (13056) is also the divisor that scales crash
     * damage and the starting acceleration step.
     */
    public static final short MAX_SPEEDS[] = {13056, 10880, 9792, 8704};
    /**
     * Counts grounded ticks on terrain 2 up to 40. Reaching 40 costs one speed penalty level and
     * switches drawBike to a steady shake.
     */
    public int terrainWear;
    /**
     * Ticks left during which terrainWear cannot grow; pickup kind 4 sets it to 200.
     */
    public short terrainGuardTimer;
    /**
     * Sums accelLevel every tick up to 650, where one speed penalty level is applied.
     */
    public int engineWear;
    /**
     * Ticks left during which engineWear cannot grow; pickup kind 3 sets it to 150.
     */
    public short engineGuardTimer;
    /**
     * Grows on each skid or tumble while below 250. A value above 250 is clamped to 250 and costs
     * one speed penalty level.
     */
    public int crashDamage;
    /**
     * Ticks left during which crashes add no damage; pickup kind 5 sets it to 200.
     */
    public short crashGuardTimer;
    /**
     * One-shot requests for drawHud: 1 when a meter reaches its limit (load the worn image), 2
     * when a maxed meter is repaired (load the normal image). drawHud resets each flag to 0 after
     * use.
     */
    public byte engineWearIcon;
    public byte terrainWearIcon;
    public byte crashDamageIcon;
    /**
     * Same one-shot scheme for the guards: 1 when a guard starts, 2 when its timer runs out. All
     * three guards share HUD slot 4.
     */
    public byte engineGuardIcon;
    public byte terrainGuardIcon;
    public byte crashGuardIcon;
    // flags, x, y of the pickups placed on the track
    public static short pickups[][] = {
        {
            0, 0, 0
        }, {
            0, 0, 0
        }, {
            0, 0, 0
        }, {
            0, 0, 0
        }
    };
    /**
     * Slots 0 to 3 hold the images of the active pickups, with the same index as pickups. Slot 4
     * holds the guard icon, and slots 5, 6 and 7 hold the engine, terrain and crash meter icons.
     */
    public static Image icons[] = new Image[8];
    /**
     * x, y pairs per direction 0..31 giving the sprite's corner relative to the position. Most
     * callers scale them by 6/8, and integer division truncates toward zero. For direction 0 that
     * gives -5 * 6 / 8 = -3 across and -11 * 6 / 8 = -8 down.
     */
    public static final byte FRAME_OFFSETS[] = {
        -5, -11, -5, -11, -6, -12, -6, -12, -8, -12, 
        -9, -12, -9, -12, -10, -11, -10, -11, -12, -10, 
        -12, -7, -12, -6, -12, -4, -12, -4, -12, -3, 
        -11, -3, -10, -3, -9, -3, -8, -3, -8, -3, 
        -8, -3, -7, -3, -7, -3, -6, -2, -5, -3, 
        -4, -3, -3, -3, -3, -4, -3, -4, -3, -6, 
        -3, -7, -3, -10
    };
    /**
     * Extra x, y pairs per direction, added unscaled to the scaled FRAME_OFFSETS when placing the
     * shadow.
     */
    public static final byte SHADOW_OFFSETS[] = {
        0, 3, 0, 2, 0, 2, 0, 2, 0, 1, 
        0, 2, 0, 2, 0, 2, 0, 3, 0, 2, 
        0, 1, 0, 1, 0, -1, 1, 0, 0, -1, 
        0, 0, 1, 1, 1, 1, 1, 0, 0, 1, 
        0, 0, 0, 1, -1, 0, -1, 1, 0, 2, 
        0, 0, 0, -1, 0, 0, 0, -1, 1, 1, 
        0, 1, 0, 2
    };
    /**
     * Speed gain per tick, indexed by accelStep / 3 and scaled by 6/8 on use. accelStep climbs
     * every tick, so the gain grows the longer acceleration lasts.
     */
    public static final short ACCEL_STEPS[] = {
        8, 12, 18, 27, 42, 73, 128, 225, 393, 650
    };
    /**
     * Speed loss per tick while braking or above top speed, indexed by decelStep, which rises by
     * one each tick up to 9. After the 6/8 scaling, the loss goes from 96 up to 2550 per tick.
     */
    public static final short DECEL_STEPS[] = {
        128, 192, 224, 280, 400, 640, 1200, 1800, 2636, 3400
    };
    /**
     * Per-direction x, y pairs placing the front wheel's dust relative to the sprite corner.
     * emitDust scales them by 6/8 and subtracts 4.
     */
    public static final byte FRONT_DUST_OFFSETS[] = {
        9, 5, 8, 5, 6, 6, 5, 5, 4, 5,
        10, 5, 10, 6, 8, 5, 8, 5, 5, 4, 
        3, 4, 2, 5, 1, 4, 1, 5, 1, 7, 
        2, 8, 2, 10, 3, 11, 3, 11, 4, 12, 
        11, 12, 11, 12, 12, 11, 12, 11, 13, 10,
        13, 8, 13, 7, 14, 5, 14, 4, 13, 4, 
        12, 3, 10, 3
    };
    /**
     * Rear-wheel counterpart of FRONT_DUST_OFFSETS, used the same way.
     */
    public static final byte REAR_DUST_OFFSETS[] = {
        14, 8, 13, 7, 12, 7, 11, 6, 11, 5, 
        4, 6, 4, 7, 2, 7, 1, 8, 1, 7, 
        0, 7, 1, 9, 1, 9, 2, 10, 4, 11, 
        6, 12, 7, 12, 8, 12, 9, 12, 11, 13, 
        4, 12, 4, 13, 6, 12, 7, 12, 8, 12, 
        9, 12, 11, 11, 13, 10, 14, 9, 14, 9, 
        15, 8, 14, 7
    };
    /**
     * Priority of each terrain type 0..21 when the four corners disagree. Obstacles (3..18 and 21)
     * beat ramps (19, 20), which beat type 1, then type 2, then type 0.
     */
    public static final byte TERRAIN_PRIORITY[] = {
        0, 2, 1, 10, 10, 10, 10, 10, 10, 10,
        10, 10, 10, 10, 10, 10, 10, 10, 10, 3,
        3, 10
    };
    /**
     * Per tumble octant: frame and DirectGraphics manipulation for tumbleSide 1, then frame and
     * manipulation for side 2. checkObstacle uses them when the hit is a skid.
     */
    public static final short SKID_FRAMES[][] = {
        {
            19, 90, 19, 16384
        }, {
            17, 90, 17, 8282
        }, {
            19, 180, 19, 8282
        }, {
            17, 180, 17, 8192
        }, {
            19, 270, 19, 8192
        }, {
            17, 270, 17, 8462
        }, {
            19, 0, 19, 16474
        }, {
            17, 0, 17, 16384
        }
    };
    /**
     * Pairs per octant of the direction used as drawFrame while tumbling, first for tumbleSide 1,
     * then for side 2. These keep the offsets and shadow matched to the rolling sprite.
     */
    public static final byte TUMBLE_FRAMES[] = {
        8, 24, 12, 28, 16, 0, 20, 4, 24, 8, 
        28, 12, 0, 16, 4, 20
    };
    /**
     * Row octant * 2 serves tumbleSide 1 and row octant * 2 + 1 serves side 2. Each row holds four
     * frame, manipulation pairs that setTumbleFrame cycles through with tumbleStep 0..3.
     */
    public static final short TUMBLE_SEQUENCES[][] = {
        {
            19, 180, 20, 180, 20, 8282, 19, 8282
        }, {
            19, 16474, 20, 16474, 20, 0, 19, 0
        }, {
            17, 16384, 18, 16384, 18, 0, 17, 0
        }, {
            17, 180, 18, 180, 18, 8192, 17, 8192
        }, {
            19, 270, 20, 270, 20, 8192, 19, 8192
        }, {
            19, 16384, 20, 16384, 20, 90, 19, 90
        }, {
            17, 270, 18, 270, 18, 8462, 17, 8462
        }, {
            17, 8282, 18, 8282, 18, 90, 17, 90
        }, {
            19, 0, 20, 0, 20, 16474, 19, 16474
        }, {
            19, 8282, 20, 8282, 20, 180, 19, 180
        }, {
            17, 0, 18, 0, 18, 16384, 17, 16384
        }, {
            17, 8192, 18, 8192, 18, 180, 17, 180
        }, {
            19, 90, 20, 90, 20, 16384, 19, 16384
        }, {
            19, 8192, 20, 8192, 20, 270, 19, 270
        }, {
            17, 90, 18, 90, 18, 8282, 17, 8282
        }, {
            17, 8462, 18, 8462, 18, 270, 17, 270
        }
    };
    // per speed tier: ticks per tumble step, tumble steps, speed divisor
    public static final byte TUMBLE_PARAMS[] = {
        2, 8, 12, 2, 12, 19, 1, 16, 25, 1, 
        20, 30
    };
    /**
     * Four 8-entry height arcs indexed by jumpFrame, peaking at 12, 8, 4 and 4. speedTier starts a
     * jump at 0, 8, 16 or 24, so faster jumps use the higher arcs.
     */
    public static final byte JUMP_HEIGHTS[] = {
        0, 3, 6, 9, 12, 9, 6, 3, 0, 2, 
        4, 6, 8, 6, 4, 2, 0, 1, 2, 3, 
        4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 
        2, 1
    };
    /**
     * Heights for the short hop after a jump that lands above speed 6528, indexed by jumpFrame
     * 0..3.
     */
    public static final byte BOUNCE_HEIGHTS[] = {
        0, 2, 3, 2
    };
    /**
     * Bounce direction for obstacle types 3..18, indexed by terrain - 3. Used when direction is
     * below 4 or at least 21.
     */
    public static final byte WALL_DIRECTIONS_A[] = {
        15, 1, 19, 5, 23, 9, 27, 13, 13, 31, 
        17, 3, 21, 7, 25, 11
    };
    /**
     * Used for directions 4..20. It differs from WALL_DIRECTIONS_A only at terrain 9 and 10.
     */
    public static final byte WALL_DIRECTIONS_B[] = {
        15, 1, 19, 5, 23, 9, 29, 11, 13, 31, 
        17, 3, 21, 7, 25, 11
    };
    /**
     * Terrain types of the four sampled cells: top-left, top-right, bottom-left, bottom-right.
     * readTerrain fills them; checkJump and nextObstacleCorner scan them.
     */
    public static byte cornerTerrain[] = new byte[4];
    // sprite index and transform for each of the 32 directions
    public static final short BIKE_FRAMES[][] = {
        {
            0, 0
        }, {
            1, 0
        }, {
            2, 0
        }, {
            3, 0
        }, {
            4, 0
        }, {
            3, 8192
        }, {
            2, 8192
        }, {
            1, 8192
        }, {
            0, 8192
        }, {
            16, 8192
        }, {
            15, 8192
        }, {
            14, 8192
        }, {
            13, 8192
        }, {
            12, 8192
        }, {
            11, 8192
        }, {
            10, 8192
        }, {
            9, 8192
        }, {
            8, 8192
        }, {
            7, 8192
        }, {
            6, 8192
        }, {
            5, 0
        }, {
            6, 0
        }, {
            7, 0
        }, {
            8, 0
        }, {
            9, 0
        }, {
            10, 0
        }, {
            11, 0
        }, {
            12, 0
        }, {
            13, 0
        }, {
            14, 0
        }, {
            15, 0
        }, {
            16, 0
        }
    };
    /**
     * Per direction, the shadow sprite (plus 21 to index bikeSprites.frameImages) and its
     * manipulation. Five shadow shapes are rotated and flipped where the bike body uses 17 shapes.
     */
    public static final short SHADOW_FRAMES[][] = {
        {
            0, 0
        }, {
            1, 0
        }, {
            2, 0
        }, {
            3, 0
        }, {
            4, 0
        }, {
            3, 8192
        }, {
            2, 8192
        }, {
            1, 8192
        }, {
            0, 8192
        }, {
            1, 270
        }, {
            2, 270
        }, {
            3, 270
        }, {
            4, 270
        }, {
            3, 16654
        }, {
            2, 16654
        }, {
            1, 16654
        }, {
            0, 24576
        }, {
            1, 24576
        }, {
            2, 24576
        }, {
            3, 24576
        }, {
            4, 16384
        }, {
            3, 16384
        }, {
            2, 16384
        }, {
            1, 16384
        }, {
            0, 16384
        }, {
            1, 90
        }, {
            2, 90
        }, {
            3, 90
        }, {
            4, 90
        }, {
            3, 16474
        }, {
            2, 16474
        }, {
            1, 16474
        }
    };
    /**
     * Squared ring boundaries, three per curveRadius, measured in u, v coordinates. Radius 0
     * splits at distances 36, 48 and 60; radius 1 at 60, 72 and 84; radius 2 at 132, 144 and 156.
     */
    public static final int CURVE_RADII_SQ[] = {
        1296, 2304, 3600, 3600, 5184, 7056, 17424, 20736, 24336
    };
    /**
     * Upper bounds on deltaV * 256 / deltaU that split each quadrant around a curve centre into
     * sectors. Each bound the slope reaches moves the SLOPE_DIRECTIONS lookup two entries on.
     */
    public static final short SLOPE_LIMITS[] = {
        25, 78, 137, 210, 312, 479, 844, 2599, 32767
    };
    /**
     * Tangent direction per quadrant and sector, 18 entries per quadrant. Even entries serve
     * curveSide 0 and odd entries curveSide 1; followCurve then bends the tangent by ring.
     */
    public static final byte SLOPE_DIRECTIONS[] = {
        16, 0, 15, 31, 14, 30, 13, 29, 12, 28, 
        11, 27, 10, 26, 9, 25, 8, 24, 16, 0, 
        17, 1, 18, 2, 19, 3, 20, 4, 21, 5, 
        22, 6, 23, 7, 24, 8, 0, 16, 31, 15, 
        30, 14, 29, 13, 28, 12, 27, 11, 26, 10,
        25, 9, 24, 8, 0, 16, 1, 17, 2, 18, 
        3, 19, 4, 20, 5, 21, 6, 22, 7, 23, 
        8, 24
    };
    private byte curveState; // 0 = none, 1 = in curve, 2 = leaving curve
    /**
     * 1 while the curve came from a branch event (type 3328). Together with forcedCurve, it raises
     * the in-curve rate given to the opposing turn key from 3 to 10.
     */
    private byte branchCurve;
    /**
     * Velocity in 16.16 per tick, added to posX and posY near the end of update. It is always
     * rebuilt from speed and direction by updateVelocity.
     */
    private int velX;
    private int velY;
    /**
     * Whole-pixel part of the velocity as the tick began, used to give new dust particles two
     * thirds of the bike's motion.
     */
    private short stepX;
    private short stepY;
    public byte direction; // 0..31
    /**
     * Direction the road leaves a curve in, from a curve-end event. On leaving a curve it becomes
     * roadDirection, and checkJump launches along it.
     */
    private byte exitDirection;
    /**
     * Heading that steer eases back to at 9 units per tick when no key is held outside a curve.
     */
    private byte roadDirection;
    /**
     * headingFine units turned per tick by steer and the drift methods: 6 outside curves,
     * curveSteerRate inside them.
     */
    private byte steerRate;
    /**
     * Chosen by followCurve at the end of a tick, so it takes effect as steerRate on the next
     * tick.
     */
    private byte curveSteerRate;
    /**
     * 0 or 1 from the curve event. It selects the even or odd SLOPE_DIRECTIONS entry and whether
     * the curve raises (0) or lowers (1) the direction index.
     */
    private byte curveSide;
    /**
     * Row of CURVE_RADII_SQ, from the low two bits of the curve event.
     */
    private byte curveRadius;
    /**
     * Curve centre in the rotated axes u = y + x and v = y - x, in world pixels.
     */
    private short curveCenterU;
    private short curveCenterV;
    /**
     * 1 when the drift was started with key 6 (right), 2 when started with key 4 (left).
     */
    private byte driftDirection;
    /**
     * Accumulated step amounts that decide when driftAngle may grow by one.
     */
    private byte rightDriftTicks;
    private byte leftDriftTicks;
    /**
     * Number of directions the drawn frame is turned past the travel direction while drifting.
     */
    private byte driftAngle;
    /**
     * Ticks the bike holds at a jump peak: tier - 1 at take-off, or 1 for a bounce.
     */
    private byte hoverCounter;
    /**
     * Speed removed per tick while airborne; set to 64 at take-off.
     */
    private short jumpDeceleration;
    /**
     * Offset drawBike used last frame, letting a worn bike alternate between 0 and 1.
     */
    private byte lastBump;
    // flags, x, y, dx, dy of the dust particles
    private short dust[][] = {
        {
            0, 0, 0, 0, 0
        }, {
            0, 0, 0, 0, 0
        }, {
            0, 0, 0, 0, 0
        }, {
            0, 0, 0, 0, 0
        }
    };
    /**
     * Index into DECEL_STEPS, reset to 0 whenever the bike accelerates.
     */
    private byte decelStep;
    /**
     * Ranges 0..27, and accelStep / 3 indexes ACCEL_STEPS. 0 means no run is under way and gets
     * replaced by a value based on the current speed.
     */
    private byte accelStep;
    /**
     * Current top speed, always MAX_SPEEDS[speedPenalty].
     */
    private short maxSpeed;
    /**
     * Set by followCurve when the bike is more than two directions off the curve target without
     * the opposing key. On the next tick applyCurveBrake slows the bike and updateAcceleration
     * does not accelerate.
     */
    private boolean curveBraking;
    /**
     * Highest-priority terrain type under the bike this tick. checkObstacle may swap it for
     * another obstacle type found under a corner.
     */
    private byte terrain;
    /**
     * Obstacle type of the last hit, so a running crash does not restart on the same obstacle.
     */
    private byte lastObstacle;
    /**
     * Corner index where nextObstacleCorner resumes its scan.
     */
    private byte cornerScan;
    /**
     * Direction the obstacle throws the bike off in; it becomes direction once the hit is applied.
     */
    private byte bounceDirection;
    /**
     * True when an obstacle is hit while already tumbling. The running tumble then keeps its side
     * and timing instead of restarting.
     */
    private boolean tumbleChain;
    /**
     * Position 0..3 in the four-frame tumble sequence.
     */
    private byte tumbleStep;
    /**
     * 1 when bounceDirection - direction, modulo 32, is 16 or more; 2 otherwise.
     */
    private byte tumbleSide;
    /**
     * Which four-direction band (0..7) bounceDirection falls in; it picks rows of the crash
     * tables.
     */
    private byte tumbleOctant;
    /**
     * DirectGraphics manipulation applied to the crash sprite.
     */
    private short frameTransform;
    /**
     * Ticks per tumble step. It starts from TUMBLE_PARAMS and grows by one every 8 steps, slowing
     * the roll.
     */
    private byte tumbleDelay;
    /**
     * Number of tumble steps before the bike stops, from TUMBLE_PARAMS.
     */
    private byte tumbleLength;
    /**
     * Speed lost each tumble tick: the entry speed divided by the tier's divisor.
     */
    private short tumbleSpeedLoss;
    /**
     * Ticks the bike lies still after a tumble before it is put back at the checkpoint; set to 7.
     */
    private byte recoverDelay;
    private byte tumbleTick;
    private byte tumbleCount;
    /**
     * Respawn data from the last checkpoint event: direction, world position, and the script index
     * just past that event.
     */
    private byte checkpointDirection;
    private short checkpointX;
    private short checkpointY;
    private short checkpointEvent;
    /**
     * Index into JUMP_HEIGHTS or BOUNCE_HEIGHTS. Tumble steps also advance it, so a tumbling bike
     * bounces on the same arcs.
     */
    private byte jumpFrame;
    /**
     * Ticks left of a skid; set to 3.
     */
    private byte skidTimer;
    /**
     * 0..9 while accelerating below top speed, 1 at top speed, 0 otherwise. updateMeters adds it
     * to engineWear on the next tick.
     */
    private byte accelLevel;
    /**
     * World origin of the current block, a multiple of 384 across and 192 down. The x origin is
     * not wrapped, so it can be 1920 or more.
     */
    private short blockX;
    private short blockY;
    /**
     * Block number from stageData, used to find the block's event list through lineOffsets.
     */
    private short blockId;
    /**
     * Set by event type 1024. While set, an unreached trigger lets the next record's trigger be
     * tried as well.
     */
    private boolean altEventPending;
    /**
     * Set by event type 1024 and cleared by events 768 and 512. In a curve it raises the opposing
     * key's rate to 10 and lets either turn key restart a drift.
     */
    private byte forcedCurve;
    /**
     * Trigger and data words of the event being tested or run.
     */
    private short eventTrigger;
    private short eventData;
    /**
     * Value from bits 3..7 of the block-change event (16 at start). Event type 3072 compares
     * against it to choose a branch.
     */
    private byte entrySide;
    /**
     * Column 0..4 and row * 5 of the current block, the two parts of a stageData or pickupFlags
     * index.
     */
    private short blockColumn;
    private short blockRowOffset;
    /**
     * dx, dy pairs for the eight neighbouring blocks, chosen by the low three bits of a
     * block-change event. Index 0 is left and down, 1 is left, and so on round to 7, which is
     * straight down.
     */
    private final short blockShifts[] = {
        -384, 192, -384, 0, -384, -192, 0, -192, 384, -192, 
        384, 0, 384, 192, 0, 192
    };

    /**
     * Places the bike at pixel x, y facing direction 16, stopped, with meters, guards, crash,
     * drift and jump state cleared. enterBlock runs first because eventIndex is taken from the
     * block it finds. Zeroing each flag word empties every dust and pickup slot.
     */
    public void init(short x, short y)
    {
        enterBlock(x, y);
        eventIndex = RaceCanvas.lineOffsets[blockId];
        entrySide = 16;
        posX = x << 16;
        posY = y << 16;
        drawFrame = 16;
        frame = 16;
        direction = 16;
        exitDirection = 16;
        roadDirection = 16;
        headingFine = (short)(direction * 10);
        savedHeadingFine = headingFine;
        speed = 0;
        crashGuardTimer = 0;
        crashGuardIcon = 0;
        engineGuardTimer = 0;
        engineGuardIcon = 0;
        terrainGuardIcon = 0;
        terrainGuardTimer = 0;
        crashDamage = 0;
        engineWear = 0;
        terrainWear = 0;
        crashDamageIcon = 0;
        engineWearIcon = 0;
        terrainWearIcon = 0;
        crashType = 0;
        driftState = 0;
        terrain = 0;
        crashing = false;
        tumbleChain = false;
        jumpType = 0;
        // Equals MAX_SPEEDS[0], matching the speedPenalty reset on the next line.
        maxSpeed = 13056;
        speedPenalty = 0;
        // Speed is 0 here, so this zeroes velX and velY.
        updateVelocity();
        finished = false;
        altEventPending = false;
        bouncing = false;
        jumping = false;
        hovering = false;
        jumpFrame = 0;
        for(int i = 0; i < 4; i++)
        {
            dust[i][0] = 0;
            pickups[i][0] = 0;
        }
    }

    /**
     * Advances the bike one tick, and the order matters. Terrain is read before any crash or jump
     * test, and steering uses the curve rate followCurve chose last tick. updateMeters adds last
     * tick's accelLevel. The position moves only after all speed and direction changes, so
     * followCurve, pickups and events see the new position.
     */
    public void update()
    {
        readTerrain();
        updateCrash();
        checkObstacle();
        // curveSteerRate was chosen by followCurve at the end of the previous tick.
        if(curveState == 0)
        {
            steerRate = 6;
        } else
        {
            steerRate = curveSteerRate;
        }
        updateMeters();
        // Whole-pixel velocity before this tick's changes, kept for emitDust.
        stepX = (short)(velX >> 16);
        stepY = (short)(velY >> 16);
        // Rebuilds speed from the current velocity by inverting updateVelocity.
        updateSpeed();
        updateDrift();
        steer();
        updateAcceleration();
        // Old dust is aged before emitDust adds new particles, so a new particle is not moved
        // twice in its first tick.
        moveDust();
        // Uses curveBraking from last tick's followCurve, which clears the flag when it starts.
        applyCurveBrake();
        updateJump();
        // Runs after updateJump, so a jump that lands this tick can start another at once on a
        // ramp.
        checkJump();
        emitDust();
        // Applies this tick's velocity to the 16.16 position.
        posX += velX;
        posY += velY;
        followCurve();
        collectPickups();
        // Events run last on the moved position, so a checkpoint or block change takes effect from
        // the next tick.
        processEvents();
    }

    /**
     * Draws the shadow and then the bike at screenX, screenY plus per-frame offsets scaled by 6/8,
     * in one of three cases. In a crash the sprite comes from frame with frameTransform, and
     * offsets come from a direction derived from tumbleOctant. In a jump the shadow is moved by
     * the arc height while the bike stays put. On the ground a one-pixel shake lifts the bike.
     */
    public void drawBike(DirectGraphics graphics)
    {
        drawFrame = frame;
        if(crashing)
        {
            byte bump;
            if(crashType == 1)
            {
                if(tumbleSide == 1)
                {
                    drawFrame = TUMBLE_FRAMES[tumbleOctant * 2];
                } else
                {
                    drawFrame = TUMBLE_FRAMES[tumbleOctant * 2 + 1];
                }
                // Tumbling reuses the jump arcs, since tumble steps advance jumpFrame. The height
                // is scaled by 6/8, so a peak of 12 becomes 9.
                bump = (byte)(JUMP_HEIGHTS[jumpFrame] * 6 / 8);
                // Once the tumble has stopped, the shadow sits right under the bike.
                if(speed == 0)
                {
                    bump = 0;
                }
                // Vibrates once at the start of each 8-frame arc.
                if(jumpFrame % 8 == 0)
                {
                    RaceCanvas.vibrate(200);
                }
            } else
            {
                // A skid shows the sprite from SKID_FRAMES but places it with the offsets of
                // direction octant * 4 and no height.
                drawFrame = (byte)(tumbleOctant * 4);
                bump = 0;
            }
            // Shadow images start at index 21 of bikeSprites.frameImages. The shadow moves down
            // and right by the height, so the bike looks raised.
            graphics.drawImage(RaceCanvas.bikeSprites.frameImages[SHADOW_FRAMES[drawFrame][0] + 21], screenX + FRAME_OFFSETS[drawFrame * 2] * 6 / 8 + SHADOW_OFFSETS[drawFrame * 2] + bump,
                    screenY + FRAME_OFFSETS[drawFrame * 2 + 1] * 6 / 8 + SHADOW_OFFSETS[drawFrame * 2 + 1] + bump, 0, SHADOW_FRAMES[drawFrame][1]);
            // frame holds a sprite index here, not a direction, so it indexes frameImages
            // directly.
            graphics.drawImage(RaceCanvas.bikeSprites.frameImages[frame], screenX + FRAME_OFFSETS[drawFrame * 2] * 6 / 8, screenY + FRAME_OFFSETS[drawFrame * 2 + 1] * 6 / 8, 0, frameTransform);
        } else
        if(jumping)
        {
            byte bump;
            if(bouncing)
            {
                // During the short hop after a fast landing, jumpFrame indexes BOUNCE_HEIGHTS.
                bump = (byte)(BOUNCE_HEIGHTS[jumpFrame] * 6 / 8);
            } else
            {
                bump = (byte)(JUMP_HEIGHTS[jumpFrame] * 6 / 8);
            }
            if(jumpFrame % 8 == 0)
            {
                RaceCanvas.vibrate(200);
            }
            graphics.drawImage(RaceCanvas.bikeSprites.frameImages[SHADOW_FRAMES[frame][0] + 21], screenX + FRAME_OFFSETS[frame * 2] * 6 / 8 + SHADOW_OFFSETS[frame * 2] + bump,
                    screenY + FRAME_OFFSETS[frame * 2 + 1] * 6 / 8 + SHADOW_OFFSETS[frame * 2 + 1] + bump, 0, SHADOW_FRAMES[frame][1]);
            // In the air the bike keeps its place and only the shadow moves, so no shake is
            // applied.
            graphics.drawImage(RaceCanvas.bikeSprites.frameImages[BIKE_FRAMES[frame][0]], screenX + FRAME_OFFSETS[frame * 2] * 6 / 8, screenY + FRAME_OFFSETS[frame * 2 + 1] * 6 / 8, 0, BIKE_FRAMES[frame][1]);
        } else
        {
            graphics.drawImage(RaceCanvas.bikeSprites.frameImages[SHADOW_FRAMES[frame][0] + 21], screenX + FRAME_OFFSETS[frame * 2] * 6 / 8 + SHADOW_OFFSETS[frame * 2],
                    screenY + FRAME_OFFSETS[frame * 2 + 1] * 6 / 8 + SHADOW_OFFSETS[frame * 2 + 1], 0, SHADOW_FRAMES[frame][1]);
            byte bump;
            // random shake while moving, stronger on terrain 2
            if(RaceCanvas.randomUpTo(5) >= (terrain == 2 ? 4 : 5) && speed != 0)
            {
                bump = 1;
            } else
            {
                bump = 0;
            }
            // Off terrain 2, a worn bike (terrainWear 40) replaces the random shake with a steady
            // 0, 1 alternation based on lastBump and vibrates on each raised frame. On terrain 2
            // the device vibrates every frame until the finish.
            if(terrain != 2)
            {
                if(terrainWear >= 40)
                {
                    bump = (byte)(lastBump ^ 1);
                    if(bump == 1 && !finished)
                    {
                        RaceCanvas.vibrate(20);
                    }
                }
            } else
            if(!finished)
            {
                RaceCanvas.vibrate(20);
            }
            // No shake after the finish. lastBump stores the value used so the alternation
            // continues from it.
            if(finished)
            {
                bump = 0;
            }
            lastBump = bump;
            // The bump lifts the bike one pixel above its shadow.
            graphics.drawImage(RaceCanvas.bikeSprites.frameImages[BIKE_FRAMES[frame][0]], screenX + FRAME_OFFSETS[frame * 2] * 6 / 8, screenY + FRAME_OFFSETS[frame * 2 + 1] * 6 / 8 - bump, 0,
                    BIKE_FRAMES[frame][1]);
        }
    }

    /**
     * Draws each active particle with digitSprites image counter + 1, where the counter is the
     * flag word without its top two bits. Positions are world pixels made screen-relative by
     * subtracting the view.
     */
    public void drawDust(DirectGraphics graphics)
    {
        for(int i = 0; i < 4; i++)
        {
            if((dust[i][0] & 0x8000) != 0)
            {
                // While tumbling, every particle is drawn at the bike's unscaled offset for
                // drawFrame instead of at its own position.
                if(crashType == 1)
                {
                    graphics.drawImage(RaceCanvas.digitSprites.frameImages[(dust[i][0] & 0x3fff) + 1], screenX + FRAME_OFFSETS[drawFrame * 2], screenY + FRAME_OFFSETS[drawFrame * 2 + 1], 0, 0);
                } else
                {
                    graphics.drawImage(RaceCanvas.digitSprites.frameImages[(dust[i][0] & 0x3fff) + 1], dust[i][1] - RaceCanvas.viewX, dust[i][2] - RaceCanvas.viewY, 0, 0);
                }
            }
        }
    }

    /**
     * Refreshes and draws the meter icons at x 79 (engine at y 18, terrain at 33, crash at 48) and
     * the shared guard icon at y 1. An image is only rebuilt when its one-shot flag asks for it,
     * and each flag is cleared after drawing so the swap happens once.
     */
    public void drawHud(Graphics graphics)
    {
        // 1 loads source 5 (terrain worn), 2 loads source 1. The image stays in slot 6 until the
        // next change.
        if(terrainWearIcon == 1)
        {
            loadHudImage((byte)5, (byte)6);
        } else
        if(terrainWearIcon == 2)
        {
            loadHudImage((byte)1, (byte)6);
        }
        drawHudImage((byte)6, (short)33, graphics);
        terrainWearIcon = 0;
        if(engineWearIcon == 1)
        {
            loadHudImage((byte)4, (byte)5);
        } else
        if(engineWearIcon == 2)
        {
            loadHudImage((byte)0, (byte)5);
        }
        drawHudImage((byte)5, (short)18, graphics);
        engineWearIcon = 0;
        if(crashDamageIcon == 1)
        {
            loadHudImage((byte)6, (byte)7);
        } else
        if(crashDamageIcon == 2)
        {
            loadHudImage((byte)2, (byte)7);
        }
        drawHudImage((byte)7, (short)48, graphics);
        crashDamageIcon = 0;
        if(engineGuardIcon == 1)
        {
            loadHudImage((byte)7, (byte)4);
        } else
        if(engineGuardIcon == 2)
        {
            loadHudImage((byte)3, (byte)4);
        } else
        if(engineGuardTimer != 0 && engineGuardTimer < 30)
        {
            // Below 30 ticks the guard icon blinks with stateTimer. The guard image loads at phase
            // 0 of 8, and source 3, the image loaded when a guard ends, loads at phase 4 unless
            // the race is finished.
            if(RaceCanvas.stateTimer % 8 == 0)
            {
                loadHudImage((byte)7, (byte)4);
            } else
            if(RaceCanvas.stateTimer % 8 == 4 && !finished)
            {
                loadHudImage((byte)3, (byte)4);
            }
        }
        engineGuardIcon = 0;
        if(terrainGuardIcon == 1)
        {
            loadHudImage((byte)8, (byte)4);
        } else
        if(terrainGuardIcon == 2)
        {
            loadHudImage((byte)3, (byte)4);
        } else
        if(terrainGuardTimer != 0 && terrainGuardTimer < 30)
        {
            if(RaceCanvas.stateTimer % 8 == 0)
            {
                loadHudImage((byte)8, (byte)4);
            } else
            if(RaceCanvas.stateTimer % 8 == 4 && !finished)
            {
                loadHudImage((byte)3, (byte)4);
            }
        }
        terrainGuardIcon = 0;
        if(crashGuardIcon == 1)
        {
            loadHudImage((byte)9, (byte)4);
        } else
        if(crashGuardIcon == 2)
        {
            loadHudImage((byte)3, (byte)4);
        } else
        if(crashGuardTimer != 0 && crashGuardTimer < 30)
        {
            if(RaceCanvas.stateTimer % 8 == 0)
            {
                loadHudImage((byte)9, (byte)4);
            } else
            if(RaceCanvas.stateTimer % 8 == 4 && !finished)
            {
                loadHudImage((byte)3, (byte)4);
            }
        }
        // Slot 4 is drawn once after all three guard checks, so the last image loaded into it is
        // what shows.
        drawHudImage((byte)4, (short)1, graphics);
        crashGuardIcon = 0;
    }

    /**
     * Renders frame source of iconSprites into icons[slot] for later drawing. Each call rebuilds a
     * sprite frame, and drawHud only calls it on flags or blink phases.
     */
    public static void loadHudImage(byte source, byte slot)
    {
        RaceCanvas.iconSprites.buildFrames(source, (byte)1);
        RaceCanvas.iconSprites.drawFrames((byte)0, (byte)1, icons[slot], null);
    }

    // runs the track script events whose trigger line has been crossed
    public void processEvents()
    {
        // After the finish, no further events are processed.
        if(!finished)
        {
            // sum and diff are the u = y + x and v = y - x coordinates that diagonal trigger lines
            // and curve centres use.
            short x = (short)(posX >> 16);
            short y = (short)(posY >> 16);
            short sum = (short)(y + x);
            short diff = (short)(y - x);
            eventTrigger = RaceCanvas.lineData[eventIndex];
            eventData = RaceCanvas.lineData[eventIndex + 1];
            // When the current trigger is not reached, the record two words further on may be
            // tried, but only once an event of type 1024 has set altEventPending.
            if(!triggerReached(x, y, sum, diff))
            {
                if(!altEventPending)
                {
                    return;
                }
                eventTrigger = RaceCanvas.lineData[eventIndex + 2];
                eventData = RaceCanvas.lineData[eventIndex + 3];
                if(!triggerReached(x, y, sum, diff))
                {
                    return;
                }
                // The alternate record becomes current, and the record that was waiting is
                // skipped.
                eventIndex += 2;
            }
            boolean done = false;
            // The loop runs the events chained behind the trigger that fired. Each handler moves
            // eventIndex on through advanceEvent and stops when its record is the last in the
            // chain.
            altEventPending = false;
            while(!done)
            {
                // In the data word, bits 8..12 give the type, bits 13..14 link the chain, bit 15
                // gives the crossing side read by crossed, and the low byte is the argument.
                eventData = RaceCanvas.lineData[eventIndex + 1];
                short type = (short)(eventData & 0x1f00);
                // Chain bits equal to 0x4000 mark a record that is skipped without running and
                // ends the chain.
                if((eventData & 0x6000) == 16384)
                {
                    eventIndex += 2;
                    done = true;
                    continue;
                }
                if(type == 512)
                {
                    branchCurve = 0;
                    forcedCurve = 0;
                    exitDirection = (byte)(eventData & 0xff);
                    // A curve-end event only moves an active curve to the leaving state;
                    // followCurve completes the exit.
                    if(curveState == 1)
                    {
                        curveState = 2;
                    }
                    done = advanceEvent(eventData, (short)2);
                    continue;
                }
                // Curve start: radius from bits 0..1, side from bit 7, and a centre in u, v
                // relative to the block, scaled by 6/8 like every script coordinate.
                if(type == 768)
                {
                    branchCurve = 0;
                    forcedCurve = 0;
                    curveState = 1;
                    curveRadius = (byte)(eventData & 3);
                    if((eventData & 0x80) == 0)
                    {
                        curveSide = 0;
                    } else
                    {
                        curveSide = 1;
                    }
                    // blockY + blockX and blockY - blockX are the block origin in u and v.
                    curveCenterU = (short)(RaceCanvas.lineData[eventIndex + 2] * 6 / 8 + (blockY + blockX));
                    curveCenterV = (short)(RaceCanvas.lineData[eventIndex + 3] * 6 / 8 + (blockY - blockX));
                    done = advanceEvent(eventData, (short)4);
                    continue;
                }
                // Branching curve, six words long. Holding key 6 when the trigger is crossed takes
                // side 1 with the centre in words 4 and 5; anything else takes side 0 with words 2
                // and 3.
                if(type == 3328)
                {
                    curveState = 1;
                    branchCurve = 1;
                    curveRadius = (byte)(eventData & 3);
                    if(RaceCanvas.lastKey == 54)
                    {
                        curveSide = 1;
                        curveCenterU = (short)(RaceCanvas.lineData[eventIndex + 4] * 6 / 8 + (blockY + blockX));
                        curveCenterV = (short)(RaceCanvas.lineData[eventIndex + 5] * 6 / 8 + (blockY - blockX));
                    } else
                    {
                        curveSide = 0;
                        curveCenterU = (short)(RaceCanvas.lineData[eventIndex + 2] * 6 / 8 + (blockY + blockX));
                        curveCenterV = (short)(RaceCanvas.lineData[eventIndex + 3] * 6 / 8 + (blockY - blockX));
                    }
                    done = advanceEvent(eventData, (short)6);
                    continue;
                }
                // Finish line: stops the race clock and restarts stateTimer. From here on,
                // updateAcceleration brakes the bike to a stop.
                if(type == 1792)
                {
                    finished = true;
                    RaceCanvas.stateTimer = 0;
                    RaceCanvas.clockRunning = 0;
                    done = advanceEvent(eventData, (short)2);
                    continue;
                }
                // Starts the race clock.
                if(type == 1536)
                {
                    RaceCanvas.clockRunning = 1;
                    done = advanceEvent(eventData, (short)2);
                    continue;
                }
                // Type 2304 is stepped over with no effect here.
                if(type == 2304)
                {
                    done = advanceEvent(eventData, (short)2);
                    continue;
                }
                // Shows the direction arrow chosen by the low byte and builds its sprite.
                if(type == 0)
                {
                    RaceCanvas.showArrow = true;
                    RaceCanvas.arrowIndex = (byte)(eventData & 0xff);
                    RaceCanvas.arrowSprites.buildFrames((byte)RaceCanvas.arrowFrames[RaceCanvas.arrowIndex][0], (byte)1);
                    RaceCanvas.arrowSprites.drawFrames((byte)0, (byte)1, null, null);
                    done = advanceEvent(eventData, (short)2);
                    continue;
                }
                if(type == 256)
                {
                    RaceCanvas.showArrow = false;
                    done = advanceEvent(eventData, (short)2);
                    continue;
                }
                // Checkpoint: stores the respawn direction from bits 0..4 and the position from
                // the next two words. checkpointEvent is taken after advancing, so a respawn
                // resumes with the following event.
                if(type == 2048)
                {
                    checkpointDirection = (byte)(eventData & 0x1f);
                    checkpointX = (short)(RaceCanvas.lineData[eventIndex + 2] * 6 / 8 + blockX);
                    checkpointY = (short)(RaceCanvas.lineData[eventIndex + 3] * 6 / 8 + blockY);
                    done = advanceEvent(eventData, (short)4);
                    checkpointEvent = eventIndex;
                    continue;
                }
                // Pickup spawn. pickupFlags holds two 4-bit slots per block. Argument 0 uses the
                // high nibble and flag 0x8000; any other argument uses the low nibble and 0xc000,
                // so removePickup knows which nibble to mark. A nibble of 15 means the pickup was
                // already taken or left behind.
                if(type == 1280)
                {
                    short flags = RaceCanvas.pickupFlags[blockRowOffset + blockColumn];
                    short pickup;
                    if((eventData & 0xff) == 0)
                    {
                        pickup = (short)((flags & 0xf0) >> 4 | 0x8000);
                    } else
                    {
                        pickup = (short)(flags & 0xf | 0xc000);
                    }
                    if((pickup & 0xf) != 15)
                    {
                        for(int i = 0; i < 4; i++)
                        {
                            // The pickup goes into the first free slot of four; if all are busy it
                            // is not placed.
                            if((pickups[i][0] & 0x8000) == 0)
                            {
                                pickups[i][0] = pickup;
                                pickups[i][1] = (short)(RaceCanvas.lineData[eventIndex + 2] * 6 / 8 + blockX - 2);
                                pickups[i][2] = (short)(RaceCanvas.lineData[eventIndex + 3] * 6 / 8 + blockY - 2);
                                // Builds the pickup's icon from icon sprite kind + 4.
                                RaceCanvas.iconSprites.buildFrames((byte)((pickup & 0x3fff) + 4), (byte)1);
                                RaceCanvas.iconSprites.drawFrames((byte)0, (byte)1, icons[i], null);
                                break;
                            }
                        }
                    }
                    done = advanceEvent(eventData, (short)4);
                    continue;
                }
                // Arms the alternate trigger and marks the curves that follow as forced.
                if(type == 1024)
                {
                    altEventPending = true;
                    forcedCurve = 1;
                    done = advanceEvent(eventData, (short)2);
                    continue;
                }
                // Skips a record of low byte + 2 words.
                if(type == 2560)
                {
                    done = advanceEvent(eventData, (short)(byte)((eventData & 0xff) + 2));
                    continue;
                }
                if(type == 2816)
                {
                    // move to a neighbouring block, wrapping the track horizontally
                    short newX = (short)(blockX + blockShifts[(eventData & 7) << 1]);
                    // A new block at x 2304 or beyond shifts everything in world coordinates 1920
                    // pixels left, keeping the bike, view, curve centre and live pickups in their
                    // relative places. Curve u (y + x) drops by 1920 and v (y - x) rises by 1920.
                    // Example: blockX 1920 with shift +384 gives 2304, which becomes 384.
                    if(newX >= 2304)
                    {
                        newX = (short)(newX - 1920);
                        RaceCanvas.viewX -= 1920;
                        posX -= 1920 << 16;
                        RaceCanvas.prevViewX -= 1920;
                        curveCenterU = (short)(curveCenterU - 1920);
                        curveCenterV = (short)(curveCenterV + 1920);
                        for(int i = 0; i < 4; i++)
                        {
                            if((pickups[i][0] & 0x8000) != 0)
                            {
                                pickups[i][1] = (short)(pickups[i][1] - 1920);
                            }
                        }
                    } else
                    if(newX < 384)
                    {
                        // Mirror case: a new block below x 384 moves everything 1920 right, so
                        // after a block change blockX lies within 384..2303.
                        newX = (short)(newX + 1920);
                        RaceCanvas.viewX += 1920;
                        posX += 1920 << 16;
                        RaceCanvas.prevViewX += 1920;
                        curveCenterU = (short)(curveCenterU + 1920);
                        curveCenterV = (short)(curveCenterV - 1920);
                        for(int i = 0; i < 4; i++)
                        {
                            if((pickups[i][0] & 0x8000) != 0)
                            {
                                pickups[i][1] = (short)(pickups[i][1] + 1920);
                            }
                        }
                    }
                    // The row shift is the second entry of the same blockShifts pair.
                    enterBlock(newX, (short)(blockY + blockShifts[((eventData & 7) << 1) + 1]));
                    entrySide = (byte)((eventData & 0xf8) >> 3);
                    // Processing restarts at the start of the new block's event list on the next
                    // tick.
                    eventIndex = RaceCanvas.lineOffsets[blockId];
                    done = true;
                    continue;
                }
                // Side test. When bits 0..4 equal entrySide, this three-word record and the word
                // count held in its third word are skipped, and processing stops for the tick.
                // Otherwise the words that follow run as the rest of the chain.
                if(type == 3072)
                {
                    int length = 3;
                    if((eventData & 0x1f) == entrySide)
                    {
                        eventIndex += RaceCanvas.lineData[eventIndex + 2] + length;
                        done = true;
                        continue;
                    }
                    done = advanceEvent(eventData, (short)length);
                }
            }
        }
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so y is the icon's top edge.
     */
    private void drawHudImage(byte slot, short y, Graphics graphics)
    {
        graphics.drawImage(icons[slot], 79, y, 20);
    }

    // samples the terrain under the four corners of the bike
    private void readTerrain()
    {
        // Samples at the sprite corner for the current frame, with x wrapped into 0..1919.
        short x = (short)((posX >> 16) + FRAME_OFFSETS[frame * 2] * 6 / 8);
        if(x >= 1920)
        {
            x = (short)(x - 1920);
        } else
        if(x < 0)
        {
            x = (short)(x + 1920);
        }
        short y = (short)((posY >> 16) + FRAME_OFFSETS[frame * 2 + 1] * 6 / 8);
        // Above the top of the track the bike is stopped, and the previous corner data is kept.
        if(y < 0)
        {
            speed = 0;
            updateVelocity();
            return;
        }
        // The 2 by 2 window of 6-pixel cells starts at the cell holding the point, or one cell
        // further on when the point is 3 or more pixels into it. Example: x 98 has subX 2, so
        // columns 96 and 102 are read.
        byte subX = (byte)(x % 6);
        byte subY = (byte)(y % 6);
        short cellX = (short)(x / 6 * 6);
        short cellY = (short)(y / 6 * 6);
        if(subY >= 3)
        {
            cellY += 6;
        }
        if(subX >= 3)
        {
            cellX = (short)RaceCanvas.wrapAdd(cellX, 6);
        }
        cornerTerrain[0] = terrainAt(cellX, cellY);
        cornerTerrain[1] = terrainAt((short)RaceCanvas.wrapAdd(cellX, 6), cellY);
        cornerTerrain[2] = terrainAt(cellX, (short)(cellY + 6));
        cornerTerrain[3] = terrainAt((short)RaceCanvas.wrapAdd(cellX, 6), (short)(cellY + 6));
        // Keeps the corner with the highest TERRAIN_PRIORITY; the test is strict, so on a tie the
        // earlier corner wins.
        terrain = 0;
        for(int i = 0; i < 4; i++)
        {
            if(TERRAIN_PRIORITY[cornerTerrain[i]] > TERRAIN_PRIORITY[terrain])
            {
                terrain = cornerTerrain[i];
            }
        }
    }

    /**
     * Advances a jump each tick. While hovering it only counts hoverCounter down; otherwise it
     * moves jumpFrame on. A normal jump hovers at frames 4, 12, 20 and 28. At each 8-frame
     * boundary it either lands or, above speed 6528, starts a four-frame bounce that hovers one
     * tick at frame 2.
     */
    private void updateJump()
    {
        if(jumping)
        {
            if(hovering)
            {
                hoverCounter--;
                // hoverCounter 2 holds two ticks, while 1, 0 or -1 release after one.
                if(hoverCounter <= 0)
                {
                    hovering = false;
                }
            } else
            {
                jumpFrame++;
                if(bouncing)
                {
                    if(jumpFrame == 2)
                    {
                        hovering = true;
                        hoverCounter = 1;
                    } else
                    if(jumpFrame == 4)
                    {
                        bouncing = false;
                        jumping = false;
                    }
                } else
                {
                    // A multiple of 4 whose quarter is odd is an arc peak; for example, frame 4 is
                    // where JUMP_HEIGHTS reaches 12.
                    if(jumpFrame % 4 == 0 && (jumpFrame / 4 & 1) != 0)
                    {
                        hovering = true;
                    }
                    if(jumpFrame % 8 == 0)
                    {
                        if(speed > 6528)
                        {
                            bouncing = true;
                            jumpFrame = 0;
                        } else
                        {
                            jumping = false;
                        }
                    }
                }
            }
        }
    }

    // starts a jump when the bike runs onto a ramp (terrain 19 or 20)
    private void checkJump()
    {
        // Only on the ground and not tumbling. Ramp types 19 and 20 outrank plain ground in
        // TERRAIN_PRIORITY, so terrain shows them whenever any corner is a ramp and none is an
        // obstacle.
        if(!jumping && crashType != 1 && (terrain == 19 || terrain == 20))
        {
            int smallRamps = 0;
            int bigRamps = 0;
            // Counts ramp types over corners 0 to 2 only. A tie, including zero of each, takes the
            // big-ramp case.
            for(int i = 0; i < 3; i++)
            {
                if(cornerTerrain[i] == 19)
                {
                    smallRamps++;
                }
                if(cornerTerrain[i] == 20)
                {
                    bigRamps++;
                }
            }
            if(smallRamps > bigRamps)
            {
                jumpType = 1;
            } else
            {
                jumpType = 2;
            }
            if(jumpType != 0)
            {
                // jumpSpeed only chooses the arc; the bike keeps its real speed. Example at 13056:
                // a small ramp gives 6528, tier 0 and the low arc from frame 25. A big ramp gives
                // 10444, tier 2, the 8-high arc from frame 9 and one hover tick.
                short jumpSpeed = 0;
                if(jumpType == 1)
                {
                    jumpSpeed = (short)(speed * 1 / 2);
                } else
                if(jumpType == 2)
                {
                    jumpSpeed = (short)(speed * 4 / 5);
                }
                jumpDeceleration = 64;
                jumpType = 0;
                driftState = 0;
                crashing = false;
                // Take-off puts the bike onto the road's exit direction and drops any drift or
                // skid.
                direction = exitDirection;
                headingFine = (short)(direction * 10);
                frame = drawFrame = direction;
                bouncing = false;
                // speedTier also sets jumpFrame to the start of the arc, which the next line moves
                // one step on.
                hoverCounter = (byte)(speedTier(jumpSpeed) - 1);
                jumpFrame++;
                hovering = false;
                jumping = true;
                updateVelocity();
            }
        }
    }

    /**
     * Runs an ongoing crash. A skid lasts skidTimer ticks. A tumble loses tumbleSpeedLoss every
     * tick and steps the roll every tumbleDelay ticks. After tumbleLength steps or a stop, it lies
     * still for 7 ticks, then, unless the race is over, the bike respawns at the last checkpoint.
     */
    private void updateCrash()
    {
        if(crashing)
        {
            if(crashType == 2)
            {
                skidTimer--;
                if(skidTimer == 0)
                {
                    crashing = false;
                    crashType = 0;
                    // The skid sprite gives way to the plain frame for the current direction.
                    frame = direction;
                }
            } else
            if(recoverDelay == 0)
            {
                speed -= tumbleSpeedLoss;
                if(speed < 0)
                {
                    speed = 0;
                }
                updateVelocity();
                tumbleTick++;
                if(tumbleTick == tumbleDelay)
                {
                    tumbleTick = 0;
                    tumbleCount++;
                    jumpFrame++;
                    // Every 8 steps the roll slows by one tick per step.
                    if(tumbleCount % 8 == 0)
                    {
                        tumbleDelay++;
                    }
                    tumbleStep++;
                    if(tumbleStep == 4)
                    {
                        tumbleStep = 0;
                    }
                    setTumbleFrame(tumbleStep);
                    // Example: tier 3 at 13056 loses 435 per tick, so speed hits 0 on tick 31. The
                    // next step then ends the tumble, even though fewer than 20 steps have run.
                    if(tumbleCount == tumbleLength || speed == 0)
                    {
                        recoverDelay = 7;
                        speed = 0;
                        updateVelocity();
                    }
                }
            } else
            {
                recoverDelay--;
                if(recoverDelay == 0)
                {
                    crashing = false;
                    if(!finished)
                    {
                        // put the bike back on the last checkpoint
                        roadDirection = checkpointDirection;
                        direction = checkpointDirection;
                        headingFine = (short)(direction * 10);
                        savedHeadingFine = headingFine;
                        frame = drawFrame = checkpointDirection;
                        crashType = 0;
                        tumbleChain = false;
                        curveState = 0;
                        RaceCanvas.showArrow = false;
                        // eventIndex returns to just after the checkpoint event, so events between
                        // the checkpoint and the crash site run again when crossed.
                        eventIndex = checkpointEvent;
                        posX = checkpointX << 16;
                        posY = checkpointY << 16;
                        enterBlock(checkpointX, checkpointY);
                        jumpType = 0;
                        // Terrain is read again at once, so the rest of this tick sees the
                        // checkpoint ground instead of the crash site.
                        readTerrain();
                        RaceCanvas.needsRedraw = true;
                    }
                }
            }
        }
    }

    // starts a skid or a tumble when the bike hits an obstacle
    private void checkObstacle()
    {
        // Airborne bikes pass over obstacles.
        if(!jumping)
        {
            cornerScan = 0;
            // Obstacle types are 3..18 and 21.
            if(terrain >= 3 && terrain < 19 || terrain == 21)
            {
                // While a crash from this obstacle type is running, only a different obstacle type
                // under another corner can start a new hit.
                if(crashing && terrain == lastObstacle && !nextObstacleCorner(cornerScan))
                {
                    return;
                }
                // A wall only counts when the bike heads into it; otherwise the other obstacle
                // types under the corners are tried until none remain.
                while(!isFacingObstacle())
                {
                    if(!nextObstacleCorner(cornerScan))
                    {
                        return;
                    }
                }
                lastObstacle = terrain;
                if(crashType == 1)
                {
                    tumbleChain = true;
                } else
                {
                    tumbleStep = 0;
                }
                // angle is the shorter turn between the travel and bounce directions, 0..16.
                // Example: direction 20 against bounce 15 gives 5, which is a tumble.
                byte angle = (byte)Math.abs(direction - bounceDirection);
                if(angle >= 16)
                {
                    angle = (byte)((angle - 32) * -1);
                }
                // Steep hits (8 or more) reverse the bounce direction by 16, and glancing ones
                // keep it. A chained hit always becomes a tumble, and an exactly opposite angle of
                // 16 is ignored.
                if(angle >= 8)
                {
                    if(angle < 12)
                    {
                        crashType = 1;
                    } else
                    {
                        if(angle >= 16)
                        {
                            return;
                        }
                        if(tumbleChain)
                        {
                            crashType = 1;
                        } else
                        {
                            crashType = 2;
                        }
                    }
                    bounceDirection += 16;
                    if(bounceDirection >= 32)
                    {
                        bounceDirection -= 32;
                    }
                } else
                if(angle >= 4)
                {
                    crashType = 1;
                } else
                if(angle > 0)
                {
                    if(tumbleChain)
                    {
                        crashType = 1;
                    } else
                    {
                        crashType = 2;
                    }
                } else
                {
                    // Travelling exactly along a wall's bounce direction is no hit. Type 21 always
                    // produces angle 0, so it always tumbles.
                    if(terrain != 21)
                    {
                        return;
                    }
                    crashType = 1;
                }
                crashing = true;
                // turn is bounceDirection - direction modulo 32, and a new crash rolls to side 1
                // when it is 16 or more. Example: bounce 15 from direction 20 gives 27, so side 1.
                byte turn = (byte)(bounceDirection - direction);
                if(turn < 0)
                {
                    turn += 32;
                }
                if(!tumbleChain)
                {
                    if(turn >= 16)
                    {
                        tumbleSide = 1;
                    } else
                    {
                        tumbleSide = 2;
                    }
                }
                // Finds the band holding bounceDirection: 30..1, 2..5, and so on up to 26..29.
                // Example: 15 falls in 14..17, octant 4.
                byte octantStart = 30;
                byte octantEnd = 2;
                // Each octant spans four directions, the first wrapping round 0 (30 to 1). For
                // example, bounceDirection 9 lies in the 6 to 9 range and gives octant 2.
                for(byte octant = 0; octant < 8; octant++)
                {
                    if(octantStart < octantEnd ? bounceDirection >= octantStart && bounceDirection < octantEnd
                            : bounceDirection >= octantStart || bounceDirection < octantEnd)
                    {
                        tumbleOctant = octant;
                        break;
                    }
                    octantStart += 4;
                    if(octantStart > 31)
                    {
                        octantStart -= 32;
                    }
                    octantEnd += 4;
                }
                if(crashType == 2)
                {
                    RaceCanvas.vibrate(200);
                    // Damage grows with speed: at 13056 a skid adds 40 + 20 = 60 and a tumble 80 +
                    // 40 = 120. It is only added while below 250 and unguarded, and updateMeters
                    // clamps the total.
                    if(crashDamage < 250 && crashGuardTimer == 0)
                    {
                        crashDamage += 40 + speed * 20 / 13056;
                    }
                    if(tumbleSide == 2)
                    {
                        frame = (byte)SKID_FRAMES[tumbleOctant][2];
                        frameTransform = SKID_FRAMES[tumbleOctant][3];
                    } else
                    {
                        frame = (byte)SKID_FRAMES[tumbleOctant][0];
                        frameTransform = SKID_FRAMES[tumbleOctant][1];
                    }
                    skidTimer = 3;
                    // A skid keeps two thirds of the speed.
                    speed -= speed / 3;
                } else
                {
                    RaceCanvas.vibrate(500);
                    if(crashDamage < 250 && crashGuardTimer == 0)
                    {
                        crashDamage += 80 + speed * 40 / 13056;
                    }
                    // A new tumble takes its timing from the speed tier. A chained one keeps the
                    // running timing and redraws its current step on the new octant.
                    if(!tumbleChain)
                    {
                        setTumbleFrame((byte)0);
                        byte tier = speedTier(speed);
                        tumbleDelay = TUMBLE_PARAMS[tier * 3];
                        tumbleLength = TUMBLE_PARAMS[tier * 3 + 1];
                        // Example: speed 9000 is tier 2, giving 1 tick per step, 16 steps, and a
                        // loss of 9000 / 25 = 360 per tick.
                        tumbleSpeedLoss = (short)(speed / TUMBLE_PARAMS[tier * 3 + 2]);
                        tumbleTick = 0;
                        tumbleCount = 0;
                    } else
                    {
                        setTumbleFrame(tumbleStep);
                    }
                }
                // The bike is thrown onto the bounce direction with its drift cleared.
                direction = bounceDirection;
                headingFine = (short)(direction * 10);
                resetDrift();
                updateVelocity();
                return;
            }
        }
    }

    // also sets the starting jump frame for that tier
    private byte speedTier(short value)
    {
        // Maps a speed to tier 0..3 by being strictly above 6528, 8704 or 10880. It also sets
        // jumpFrame to that tier's arc start (24, 16, 8 or 0), so the fastest tier gets the
        // highest arc.
        int tier = 0;
        jumpFrame = 24;
        if(value > 10880)
        {
            tier = 3;
            jumpFrame = 0;
        } else
        if(value > 8704)
        {
            tier = 2;
            jumpFrame = 8;
        } else
        if(value > 6528)
        {
            tier = 1;
            jumpFrame = 16;
        }
        return (byte)tier;
    }

    private void setTumbleFrame(byte step)
    {
        // Chooses the row from octant and side, then the frame and manipulation pair for step
        // 0..3.
        if(tumbleSide == 1)
        {
            frame = (byte)TUMBLE_SEQUENCES[tumbleOctant * 2][step * 2];
            frameTransform = TUMBLE_SEQUENCES[tumbleOctant * 2][step * 2 + 1];
        } else
        {
            frame = (byte)TUMBLE_SEQUENCES[tumbleOctant * 2 + 1][step * 2];
            frameTransform = TUMBLE_SEQUENCES[tumbleOctant * 2 + 1][step * 2 + 1];
        }
    }

    /**
     * Decides whether the current obstacle is hit, and sets bounceDirection. Type 21 always hits
     * and bounces straight on. For walls, the bounce comes from the table chosen by heading, and
     * the hit counts when direction lies 0..15 steps above it modulo 32. Example: direction 20 on
     * terrain 3 uses table B, bounce 15 and difference 5, so it hits.
     */
    private boolean isFacingObstacle()
    {
        if(terrain == 21)
        {
            bounceDirection = this.direction;
            return true;
        }
        byte dir = this.direction;
        if(this.direction < 4 || this.direction >= 21)
        {
            bounceDirection = WALL_DIRECTIONS_A[terrain - 3];
        } else
        {
            bounceDirection = WALL_DIRECTIONS_B[terrain - 3];
        }
        // Adding 32 makes dir - bounceDirection a modulo-32 distance in 0..31.
        if(dir < bounceDirection)
        {
            dir += 32;
        }
        if((byte)(dir - bounceDirection) < 16)
        {
            return true;
        }
        return false;
    }

    /**
     * Looks from corner start onward for an obstacle type different from the current terrain. On
     * success it makes that type the terrain and leaves cornerScan just after it; otherwise it
     * sets cornerScan to 4 and returns false.
     */
    private boolean nextObstacleCorner(byte start)
    {
        int i;
        for(i = start; i < 4; i++)
        {
            byte corner = cornerTerrain[i];
            if(corner != terrain && (corner >= 3 && corner < 19 || corner == 21))
            {
                terrain = corner;
                cornerScan = (byte)(i + 1);
                return true;
            }
        }
        cornerScan = (byte)i;
        return false;
    }

    /**
     * Returns the terrain type (low 5 bits of a cell) at world pixel x, y, with x already in
     * 0..1919. A stage row is 5 blocks of 384 by 192; a block is 8 by 4 tiles of 48 pixels; a tile
     * is 8 by 8 cells of 6 pixels. Example: x 400, y 100 reads block column 1, row 0, tile column
     * 0, row 2, cell column 2, row 0.
     */
    private byte terrainAt(short x, short y)
    {
        byte block = RaceCanvas.stageData[y / 192 * 5 + x / 384];
        int tile = RaceCanvas.superTiles[block * 4 * 8 + y % 192 / 48 * 8 + x % 384 / 48];
        short cell;
        // Tile numbers from 64 up reuse tile - 64 mirrored. The cell column is read from the far
        // side (7 - column), and the cell passes through mirroredCells.
        if(tile > 63)
        {
            // mirrored tile
            tile -= 64;
            short mirrored = RaceCanvas.tileBlocks[tile * 8 * 8 + y % 48 / 6 * 8 + (7 - x % 48 / 6)];
            cell = RaceCanvas.mirroredCells[mirrored & 0x1f];
        } else
        {
            cell = RaceCanvas.tileBlocks[tile * 8 * 8 + y % 48 / 6 * 8 + x % 48 / 6];
        }
        return (byte)(cell & 0x1f);
    }

    /**
     * Splits speed into 16.16 velocity using the two cosTable entries for the direction, each
     * divided by 1024. The y part is negated, so a positive second entry decreases posY.
     */
    private void updateVelocity()
    {
        velX = speed * RaceCanvas.cosTable[direction * 2] / 1024;
        velY = -(speed * RaceCanvas.cosTable[direction * 2 + 1]) / 1024;
    }

    /**
     * Recovers speed from velocity by dividing the larger component by its own cosTable factor,
     * undoing updateVelocity. Choosing the larger component keeps small factors out of the
     * division, and a zero factor takes a shift path instead.
     */
    private void updateSpeed()
    {
        int absX = Math.abs(velX);
        int absY = Math.abs(velY);
        if(absX > absY)
        {
            int factor = Math.abs(RaceCanvas.cosTable[direction * 2]);
            if(factor != 0)
            {
                speed = (short)(absX * 1024 / factor);
            } else
            {
                speed = (short)(absX * 1024 >> 16);
            }
        } else
        {
            int factor = Math.abs(RaceCanvas.cosTable[direction * 2 + 1]);
            if(factor != 0)
            {
                speed = (short)(absY * 1024 / factor);
            } else
            {
                speed = (short)(absY * 1024 >> 16);
            }
        }
    }

    /**
     * Slows the bike by 202 per tick, but not below 3840, while followCurve has flagged it as off
     * line in a curve.
     */
    private void applyCurveBrake()
    {
        if(curveState == 1 && !crashing && curveBraking)
        {
            speed -= 202;
            if(speed < 3840)
            {
                speed = 3840;
            }
            updateVelocity();
        }
    }

    /**
     * Changes speed for the tick. It brakes with key 5 above 3840, after the finish (1650 per tick
     * to 0), in the air (jumpDeceleration per tick), or above maxSpeed (a growing DECEL_STEPS
     * loss, floored at 3840). Otherwise, on the ground, not crashing and not curve braking, it
     * accelerates toward maxSpeed. accelLevel records the engine effort for updateMeters.
     */
    private void updateAcceleration()
    {
        accelLevel = 0;
        if(!crashing && (RaceCanvas.lastKey == 53 && speed >= 3840 || finished || jumping || speed > maxSpeed))
        {
            accelStep = 0;
            if(finished)
            {
                speed -= 1650;
                if(speed <= 0)
                {
                    speed = 0;
                }
            } else
            if(jumping)
            {
                speed -= jumpDeceleration;
            } else
            {
                speed -= DECEL_STEPS[decelStep] * 6 / 8;
                decelStep++;
                if(decelStep > 9)
                {
                    decelStep = 9;
                }
                if(speed < 3840)
                {
                    speed = 3840;
                }
            }
            updateVelocity();
        } else
        if(!curveBraking && !crashing && !jumping)
        {
            decelStep = 0;
            if(speed < maxSpeed)
            {
                if(accelStep == 0)
                {
                    // A new run starts further along the table the slower the bike is. Speed 0
                    // gives step 15, a gain of 73 * 6 / 8 = 54; speed 6528 gives step 9, a gain of
                    // 20.
                    accelStep = (byte)((5 - speed * 5 / 13056) * 3);
                }
                short gain = (short)(ACCEL_STEPS[accelStep / 3] * 6 / 8);
                // Drifting costs acceleration. State 1 gives 80% of the gain and a slower climb of
                // 2 steps per tick instead of 3; state 2 gives 90%.
                if(driftState == 1)
                {
                    gain = (short)(gain * 8 / 10);
                    accelStep += 2;
                } else
                if(driftState == 2)
                {
                    gain = (short)(gain * 9 / 10);
                    accelStep += 3;
                } else
                {
                    accelStep += 3;
                }
                speed += gain;
                if(speed > maxSpeed)
                {
                    speed = maxSpeed;
                }
                // Step 27 selects the last entry, giving 650 * 6 / 8 = 487 per tick.
                if(accelStep > 27)
                {
                    accelStep = 27;
                }
                updateVelocity();
                accelLevel = (byte)(accelStep / 3);
            } else
            {
                // At top speed the engine still counts as working at level 1.
                accelLevel = 1;
            }
        } else
        {
            accelLevel = 0;
        }
    }

    // key 6 turns right, key 4 turns left, otherwise the bike drifts back to the road direction
    private void steer()
    {
        // Turning only happens while not drifting, moving, and on the ground. A turn key turns by
        // steerRate. With no key outside a curve, the bike eases back to roadDirection by 9 units
        // per tick along the shorter way.
        if(driftState == 0 && speed != 0 && !crashing && !jumping)
        {
            if(RaceCanvas.lastKey == 54 && !finished)
            {
                turnRight(steerRate);
            } else
            if(RaceCanvas.lastKey == 52 && !finished)
            {
                turnLeft(steerRate);
            } else
            if(curveState == 0 && direction != roadDirection)
            {
                // Example: direction 2 with road 30 is 28 steps below, so the bike turns right
                // through 1, 0 and 31 to 30.
                if(direction > roadDirection)
                {
                    if(direction - roadDirection < 16)
                    {
                        turnRight((short)9);
                    } else
                    {
                        turnLeft((short)9);
                    }
                } else
                if(roadDirection - direction < 16)
                {
                    turnLeft((short)9);
                } else
                {
                    turnRight((short)9);
                }
            }
        }
    }

    /**
     * Right turns lower headingFine and so the direction index; left turns raise it.
     */
    private void turnRight(short amount)
    {
        rotateRight(amount);
        applyHeading();
    }

    private void turnLeft(short amount)
    {
        rotateLeft(amount);
        applyHeading();
    }

    /**
     * Wraps within 0..319 for any amount up to 320.
     */
    private void rotateRight(short amount)
    {
        headingFine -= amount;
        if(headingFine < 0)
        {
            headingFine += 320;
        }
    }

    private void rotateLeft(short amount)
    {
        headingFine += amount;
        if(headingFine >= 320)
        {
            headingFine -= 320;
        }
    }

    private void applyHeading()
    {
        // Rounds to the nearest direction: 164 gives 16, and 315 gives 32, which wraps to 0.
        direction = (byte)((headingFine + 5) / 10);
        if(direction >= 32)
        {
            direction = 0;
        }
        // Outside a drift, the drawn frame is the travel direction.
        frame = direction;
        updateVelocity();
    }

    private void resetDrift()
    {
        driftState = 0;
        leftDriftTicks = 0;
        rightDriftTicks = 0;
        driftAngle = 0;
    }

    /**
     * Runs the drift state machine before steer. In state 1, holding the same key keeps drifting;
     * releasing it or pressing the other key eases the frame back (state 2), or ends the drift at
     * once if the frame already matches. In state 2, the same key, or either key in a forced
     * curve, restarts a drift. From state 0 a drift only starts inside a curve.
     */
    private void updateDrift()
    {
        if(driftState == 1)
        {
            if(RaceCanvas.lastKey == 54)
            {
                if(driftDirection == 1)
                {
                    driftRight();
                } else
                if(direction == frame)
                {
                    resetDrift();
                } else
                {
                    // The opposite key eases the frame back by up to two directions per tick.
                    driftState = 2;
                    straightenDown();
                }
            } else
            if(RaceCanvas.lastKey == 52)
            {
                if(driftDirection == 2)
                {
                    driftLeft();
                } else
                if(direction == frame)
                {
                    resetDrift();
                } else
                {
                    driftState = 2;
                    straightenUp();
                }
            } else
            if(direction == frame)
            {
                resetDrift();
            } else
            {
                driftState = 2;
                straighten();
            }
        } else
        if(driftState == 2)
        {
            if(RaceCanvas.lastKey == 54)
            {
                if(driftDirection != 1 && forcedCurve != 1)
                {
                    straightenDown();
                } else
                {
                    driftState = 0;
                    startDrift();
                }
            } else
            if(RaceCanvas.lastKey == 52)
            {
                if(driftDirection != 2 && forcedCurve != 1)
                {
                    straightenUp();
                } else
                {
                    driftState = 0;
                    startDrift();
                }
            } else
            {
                straighten();
            }
        } else
        if(curveState != 0)
        {
            startDrift();
        }
    }

    /**
     * Starts a drift toward the held turn key from angle 0 and applies its first step. Nothing
     * happens without a turn key or while crashing or airborne.
     */
    private void startDrift()
    {
        if(RaceCanvas.lastKey == 54 && !crashing && !jumping)
        {
            driftDirection = 1;
            driftState = 1;
            driftAngle = 0;
            driftRight();
        } else
        if(RaceCanvas.lastKey == 52 && !crashing && !jumping)
        {
            driftDirection = 2;
            driftState = 1;
            driftAngle = 0;
            driftLeft();
        }
    }

    /**
     * One tick of a right drift: headingFine turns by steerRate and the rounded heading becomes
     * the travel direction, while the drawn frame turns driftAngle further right. When leaving a
     * curve, the direction only follows while the exit is still ahead. Once the exit is reached or
     * passed, the bike is set onto it.
     */
    private void driftRight()
    {
        rotateRight(steerRate);
        byte target = (byte)((headingFine + 5) / 10);
        if(target == 32)
        {
            target = 0;
        }
        byte step;
        if(curveState == 2)
        {
            byte steps = stepsDown(target, exitDirection);
            if(steps < 16 && steps != 0)
            {
                if(target != direction)
                {
                    direction = target;
                    updateVelocity();
                    step = 1;
                } else
                {
                    step = steerRate;
                    if(step == 0)
                    {
                        step = 1;
                    }
                }
            } else
            {
                direction = exitDirection;
                headingFine = (short)(direction * 10);
                updateVelocity();
                step = 0;
            }
        } else
        if(target != direction)
        {
            direction = target;
            updateVelocity();
            step = 4;
        } else
        {
            step = steerRate;
            if(step == 0)
            {
                step = 4;
            }
        }
        // The step is 4 when the direction changed (1 when leaving a curve), otherwise steerRate.
        // driftAngle grows once 4 or more have gathered while the frame is fewer than 4 directions
        // right of the heading, and the count then restarts.
        rightDriftTicks += step;
        byte gap = (byte)(target - frame);
        if(gap < 0)
        {
            gap += 32;
        }
        if(gap < 4 && rightDriftTicks >= 4)
        {
            rightDriftTicks = 0;
            driftAngle++;
        }
        // The frame is direction minus driftAngle; for example, direction 10 with angle 2 draws
        // frame 8.
        frame = directionMinus(direction, driftAngle);
    }

    /**
     * Left-turn mirror of driftRight: headingFine rises, the exit check counts upward, and the
     * frame sits driftAngle directions above the travel direction.
     */
    private void driftLeft()
    {
        rotateLeft(steerRate);
        byte target = (byte)((headingFine + 5) / 10);
        if(target == 32)
        {
            target = 0;
        }
        byte step;
        if(curveState == 2)
        {
            byte steps = stepsUp(target, exitDirection);
            if(steps < 16 && steps != 0)
            {
                if(target != direction)
                {
                    direction = target;
                    updateVelocity();
                    step = 1;
                } else
                {
                    step = steerRate;
                    if(step == 0)
                    {
                        step = 1;
                    }
                }
            } else
            {
                direction = exitDirection;
                headingFine = (short)(direction * 10);
                updateVelocity();
                step = 0;
            }
        } else
        if(target != direction)
        {
            direction = target;
            updateVelocity();
            step = 4;
        } else
        {
            step = steerRate;
            if(step == 0)
            {
                step = 4;
            }
        }
        leftDriftTicks += step;
        byte gap = (byte)(frame - target);
        if(gap < 0)
        {
            gap += 32;
        }
        if(gap < 4 && leftDriftTicks >= 4)
        {
            leftDriftTicks = 0;
            driftAngle++;
        }
        frame = directionPlus(direction, driftAngle);
    }

    /**
     * Moves the frame down by up to two directions toward the travel direction. On reaching it the
     * drift ends and the counters clear; driftAngle is left for startDrift to reset.
     */
    private void straightenDown()
    {
        for(int i = 0; i < 2; i++)
        {
            frame = directionMinus(frame, (byte)1);
            if(frame == direction)
            {
                driftState = 0;
                leftDriftTicks = 0;
                rightDriftTicks = 0;
                break;
            }
        }
    }

    /**
     * Same as straightenDown, moving the frame up.
     */
    private void straightenUp()
    {
        for(int i = 0; i < 2; i++)
        {
            frame = directionPlus(frame, (byte)1);
            if(frame == direction)
            {
                driftState = 0;
                leftDriftTicks = 0;
                rightDriftTicks = 0;
                break;
            }
        }
    }

    /**
     * A right drift's frame lies below the direction, so it is brought up; a left drift's frame is
     * brought down.
     */
    private void straighten()
    {
        if(driftDirection == 1)
        {
            straightenUp();
        } else
        {
            straightenDown();
        }
    }

    /**
     * Counts upward steps modulo 32 from one direction to another: 0 when equal, up to 31. Callers
     * treat 1..15 as the target lying ahead on the rising side. Example: from 30 to 2 is 4 steps.
     */
    private byte stepsUp(byte from, byte to)
    {
        byte steps = 0;
        while(from != to)
        {
            from = directionPlus(from, (byte)1);
            steps++;
        }
        return steps;
    }

    /**
     * Downward counterpart of stepsUp; for example, from 2 to 30 is 4 steps.
     */
    private byte stepsDown(byte from, byte to)
    {
        byte steps = 0;
        while(from != to)
        {
            from = directionMinus(from, (byte)1);
            steps++;
        }
        return steps;
    }

    // picks the steering rate used while going through a curve
    private void followCurve()
    {
        // Cleared every tick. Only the in-curve branch below sets it, for applyCurveBrake on the
        // next tick.
        curveBraking = false;
        if(curveState != 0)
        {
            if(curveState == 2)
            {
                // Leaving a curve while drifting, the opposing key gets a low rate and anything
                // else a higher one until the exit direction is reached. Without a drift the curve
                // simply ends, and the exit direction becomes the road direction.
                if(driftState != 0)
                {
                    if(curveSide == 0)
                    {
                        // Side 0 curves raise the index, so the exit is still ahead while it lies
                        // 1..15 steps up, and key 6 works against the turn.
                        byte steps = stepsUp(direction, exitDirection);
                        if(steps < 16 && steps != 0)
                        {
                            if(RaceCanvas.lastKey == 54)
                            {
                                curveSteerRate = 1;
                            } else
                            {
                                curveSteerRate = 10;
                            }
                        } else
                        if(RaceCanvas.lastKey == 54)
                        {
                            curveSteerRate = 3;
                        } else
                        {
                            // Exit reached with no opposing key: the bike locks onto the exit and
                            // stops turning.
                            curveSteerRate = 0;
                            direction = exitDirection;
                            headingFine = (short)(direction * 10);
                            updateVelocity();
                        }
                    } else
                    {
                        byte steps = stepsDown(direction, exitDirection);
                        if(steps < 16 && steps != 0)
                        {
                            if(RaceCanvas.lastKey == 52)
                            {
                                curveSteerRate = 1;
                            } else
                            {
                                curveSteerRate = 10;
                            }
                        } else
                        if(RaceCanvas.lastKey == 52)
                        {
                            curveSteerRate = 3;
                        } else
                        {
                            curveSteerRate = 0;
                            direction = exitDirection;
                            headingFine = (short)(direction * 10);
                            updateVelocity();
                        }
                    }
                } else
                {
                    curveState = 0;
                    roadDirection = exitDirection;
                }
            } else
            {
                // The target comes from where the bike sits relative to the centre in u, v. The
                // squared distance gives the ring, and the slope gives the sector and so a
                // tangent, which the ring then bends.
                short x = (short)(posX >> 16);
                short y = (short)(posY >> 16);
                short u = (short)(y + x);
                short v = (short)(y - x);
                int deltaU = u - curveCenterU;
                int deltaV = v - curveCenterV;
                int distanceSq = deltaU * deltaU + deltaV * deltaV;
                int ring;
                // Example for radius 0: deltaU 40 and deltaV 0 give 1600, between 1296 and 2304,
                // so ring 1.
                if(distanceSq < CURVE_RADII_SQ[curveRadius * 3])
                {
                    ring = 0;
                } else
                if(distanceSq < CURVE_RADII_SQ[curveRadius * 3 + 1])
                {
                    ring = 1;
                } else
                if(distanceSq < CURVE_RADII_SQ[curveRadius * 3 + 2])
                {
                    ring = 2;
                } else
                {
                    ring = 3;
                }
                // deltaU 0 would divide by zero in the slope. Last tick's rate is kept instead,
                // and no braking is flagged.
                if(deltaU == 0)
                {
                    return;
                }
                short slopeIndex = 0;
                // Quadrant bases: deltaU > 0 with deltaV >= 0 is 0, deltaU > 0 with deltaV < 0 is
                // 18, both negative is 36, and deltaU < 0 with deltaV >= 0 is 54. Both deltas are
                // then made positive.
                if(deltaU > 0)
                {
                    if(deltaV < 0)
                    {
                        deltaV = -deltaV;
                        slopeIndex += 18;
                    }
                } else
                {
                    deltaU = -deltaU;
                    slopeIndex += 36;
                    if(deltaV < 0)
                    {
                        deltaV = -deltaV;
                    } else
                    {
                        slopeIndex += 18;
                    }
                }
                // The slope is scaled by 256, and each SLOPE_LIMITS bound it reaches adds 2.
                // Example: slope 100 passes 25 and 78, adding 4.
                short slope = (short)(deltaV * 256 / deltaU);
                for(int j = 0; j < 9 && slope >= SLOPE_LIMITS[j]; j++)
                {
                    slopeIndex += 2;
                }
                if(curveSide == 0)
                {
                    byte tangent = SLOPE_DIRECTIONS[slopeIndex];
                    byte target;
                    // Side 0: rings 0 and 1 set the target 2 or 1 below the tangent, and rings 2
                    // and 3 set it 1 or 2 above. Example: quadrant 0, sector 0 gives tangent 16,
                    // and ring 1 gives target 15.
                    if(ring == 0)
                    {
                        target = directionMinus(tangent, (byte)2);
                    } else
                    if(ring == 1)
                    {
                        target = directionMinus(tangent, (byte)1);
                    } else
                    if(ring == 3)
                    {
                        target = directionPlus(tangent, (byte)2);
                    } else
                    {
                        target = directionPlus(tangent, (byte)1);
                    }
                    // When the target is still ahead on the rising side, key 6 gets rate 3, or 10
                    // in a branch or forced curve. Otherwise the rate is 20, and being more than 2
                    // steps off also sets curveBraking.
                    byte steps = stepsUp(direction, target);
                    if(steps < 16 && steps != 0)
                    {
                        if(RaceCanvas.lastKey == 54)
                        {
                            if(branchCurve == 0 && forcedCurve == 0)
                            {
                                curveSteerRate = 3;
                            } else
                            {
                                curveSteerRate = 10;
                            }
                        } else
                        {
                            if(steps > 2)
                            {
                                curveBraking = true;
                            }
                            curveSteerRate = 20;
                        }
                    } else
                    if(RaceCanvas.lastKey == 54)
                    {
                        if(branchCurve == 0 && forcedCurve == 0)
                        {
                            curveSteerRate = 3;
                        } else
                        {
                            curveSteerRate = 10;
                        }
                    } else
                    {
                        // Target reached or behind: only key 6 gets a rate, otherwise there is no
                        // turning.
                        curveSteerRate = 0;
                    }
                } else
                {
                    // Side 1 mirrors side 0: odd table entries, inner rings above the tangent, the
                    // target counted downward, and key 4 as the opposing key.
                    byte tangent = SLOPE_DIRECTIONS[slopeIndex + 1];
                    byte target;
                    if(ring == 0)
                    {
                        target = directionPlus(tangent, (byte)2);
                    } else
                    if(ring == 1)
                    {
                        target = directionPlus(tangent, (byte)1);
                    } else
                    if(ring == 3)
                    {
                        target = directionMinus(tangent, (byte)2);
                    } else
                    {
                        target = directionMinus(tangent, (byte)1);
                    }
                    byte steps = stepsDown(direction, target);
                    if(steps < 16 && steps != 0)
                    {
                        if(RaceCanvas.lastKey == 52)
                        {
                            if(branchCurve == 0 && forcedCurve == 0)
                            {
                                curveSteerRate = 3;
                            } else
                            {
                                curveSteerRate = 10;
                            }
                        } else
                        {
                            if(steps > 2)
                            {
                                curveBraking = true;
                            }
                            curveSteerRate = 20;
                        }
                    } else
                    if(RaceCanvas.lastKey == 52)
                    {
                        if(branchCurve == 0 && forcedCurve == 0)
                        {
                            curveSteerRate = 3;
                        } else
                        {
                            curveSteerRate = 10;
                        }
                    } else
                    {
                        curveSteerRate = 0;
                    }
                }
            }
        }
    }

    /**
     * Subtracts count directions one at a time, wrapping below 0 to 31.
     */
    private byte directionMinus(byte value, byte count)
    {
        for(int i = 0; i < count; i++)
        {
            value--;
            if(value < 0)
            {
                value += 32;
            }
        }
        return value;
    }

    /**
     * Adds count directions one at a time, wrapping 32 to 0.
     */
    private byte directionPlus(byte value, byte count)
    {
        for(int i = 0; i < count; i++)
        {
            value++;
            if(value >= 32)
            {
                value = 0;
            }
        }
        return value;
    }

    // the sign bit of the event data tells in which direction the line must be crossed
    private boolean crossed(short position, short line)
    {
        // With bit 15 clear, the line is reached once the position is below it; with bit 15 set,
        // once it is above. Being exactly on the line never counts.
        if((eventData & 0x8000) == 0)
        {
            if(position >= line)
            {
                return false;
            }
        } else
        if(position <= line)
        {
            return false;
        }
        return true;
    }

    /**
     * Makes the block containing x, y current. blockX keeps the unwrapped x, while the stageData
     * index uses x wrapped into 0..1919. Example: x 2000 gives blockX 1920 but column 80 / 384 =
     * 0.
     */
    private void enterBlock(short x, short y)
    {
        blockX = (short)(x / 384 * 384);
        blockY = (short)(y / 192 * 192);
        if(x >= 1920)
        {
            x = (short)(x - 1920);
        } else
        if(x < 0)
        {
            x = (short)(x + 1920);
        }
        // Stage rows are 5 blocks wide.
        blockRowOffset = (short)(y / 192 * 5);
        blockColumn = (short)(x / 384);
        blockId = RaceCanvas.stageData[blockRowOffset + blockColumn];
    }

    /**
     * Checks the active pickups against the bike. A pickup stays only while its block is the bike
     * point's block or the current block; any other is removed, which also marks it taken.
     * Collection needs the point's block to match and the sprite box to touch the pickup, and in
     * the air or while tumbling only on an arc boundary.
     */
    private void collectPickups()
    {
        // The bike point is the position plus unscaled FRAME_OFFSETS looked up by the sprite index
        // of drawFrame.
        short x = (short)((posX >> 16) + FRAME_OFFSETS[BIKE_FRAMES[drawFrame][0] * 2]);
        short y = (short)((posY >> 16) + FRAME_OFFSETS[BIKE_FRAMES[drawFrame][0] * 2 + 1]);
        short areaX = (short)(x / 384 * 384);
        short areaY = (short)(y / 192 * 192);
        for(int i = 0; i < 4; i++)
        {
            if((pickups[i][0] & 0x8000) != 0)
            {
                short pickupAreaX = (short)(pickups[i][1] / 384 * 384);
                short pickupAreaY = (short)(pickups[i][2] / 192 * 192);
                if(areaX == pickupAreaX && areaY == pickupAreaY || blockX == pickupAreaX && blockY == pickupAreaY)
                {
                    if(areaX == pickupAreaX & areaY == pickupAreaY && touchesPickup(x, y, BIKE_FRAMES[drawFrame][0], i) && (!jumping || jumpFrame % 8 == 0)
                            && (crashType != 1 || jumpFrame % 8 == 0))
                    {
                        RaceCanvas.playSound(RaceCanvas.pickupSound);
                        // Kinds 0..2 repair the engine, terrain wear and crash damage. Kinds 3..5
                        // repair the same and start that guard, cancelling the other two. Kinds
                        // 6..8 add 3000, 6000 or 9000 to the player's timer, capped at 99000.
                        byte kind = (byte)(pickups[i][0] & 0xf);
                        if(kind == 0)
                        {
                            repairEngine();
                        } else
                        if(kind == 1)
                        {
                            repairTerrainWear();
                        } else
                        if(kind == 2)
                        {
                            repairCrashDamage();
                        } else
                        if(kind >= 6 && kind <= 8)
                        {
                            RaceCanvas.playerTimers[RaceCanvas.currentPlayer] += (kind - 5) * 3 * 1000;
                            if(RaceCanvas.playerTimers[RaceCanvas.currentPlayer] > 99000)
                            {
                                RaceCanvas.playerTimers[RaceCanvas.currentPlayer] = 99000;
                            }
                        } else
                        if(kind == 3)
                        {
                            repairEngine();
                            engineGuardTimer = 150;
                            engineGuardIcon = 1;
                            crashGuardTimer = 0;
                            terrainGuardTimer = 0;
                        } else
                        if(kind == 4)
                        {
                            repairTerrainWear();
                            terrainGuardIcon = 1;
                            terrainGuardTimer = 200;
                            engineGuardTimer = 0;
                            crashGuardTimer = 0;
                        } else
                        if(kind == 5)
                        {
                            repairCrashDamage();
                            crashGuardIcon = 1;
                            crashGuardTimer = 200;
                            engineGuardTimer = 0;
                            terrainGuardTimer = 0;
                        }
                        removePickup(i);
                    }
                } else
                {
                    // A pickup left behind is released and marked taken.
                    removePickup(i);
                }
            }
        }
    }

    /**
     * Clears the meter. If it had reached its limit, the speed penalty it caused is undone and
     * drawHud is asked to restore the normal icon.
     */
    private void repairEngine()
    {
        if(engineWear >= 650)
        {
            raiseMaxSpeed();
            engineWearIcon = 2;
        }
        engineWear = 0;
    }

    private void repairTerrainWear()
    {
        if(terrainWear >= 40)
        {
            raiseMaxSpeed();
            terrainWearIcon = 2;
        }
        terrainWear = 0;
    }

    private void repairCrashDamage()
    {
        if(crashDamage >= 250)
        {
            raiseMaxSpeed();
            crashDamageIcon = 2;
        }
        crashDamage = 0;
    }

    /**
     * Tests whether a corner of the bike's sprite box lies inside pickup i's 16 by 16 box, edges
     * included. The top row y or bottom row y + height is checked, each with the left edge x or
     * right edge x + width. The width and height come from frameSizes for spriteFrame.
     */
    private boolean touchesPickup(short x, short y, short spriteFrame, int i)
    {
        if(y >= pickups[i][2] && y <= pickups[i][2] + 16)
        {
            if(x >= pickups[i][1] && x <= pickups[i][1] + 16
                    || x + RaceCanvas.bikeSprites.frameSizes[spriteFrame * 2] >= pickups[i][1] && x + RaceCanvas.bikeSprites.frameSizes[spriteFrame * 2] <= pickups[i][1] + 16)
            {
                return true;
            }
        } else
        if(y + RaceCanvas.bikeSprites.frameSizes[spriteFrame * 2 + 1] >= pickups[i][2] && y + RaceCanvas.bikeSprites.frameSizes[spriteFrame * 2 + 1] <= pickups[i][2] + 16 && (x >= pickups[i][1]
                && x <= pickups[i][1] + 16 || x + RaceCanvas.bikeSprites.frameSizes[spriteFrame * 2] >= pickups[i][1] && x + RaceCanvas.bikeSprites.frameSizes[spriteFrame * 2] <= pickups[i][1] + 16))
        {
            return true;
        }
        return false;
    }

    // frees the slot and marks the pickup as taken in the block's flags
    private void removePickup(int i)
    {
        // Clearing bit 15 frees the slot. Bit 14 then selects the nibble (clear for high, set for
        // low), and setting that nibble to 15 stops the pickup from spawning again.
        pickups[i][0] &= 0x7fff;
        // x is wrapped into 0..1919 before taking the column, so unwrapped pickup positions map to
        // the right block.
        byte flags = RaceCanvas.pickupFlags[pickups[i][2] / 192 * 5 + pickups[i][1] % 1920 / 384];
        byte updated;
        if((pickups[i][0] & 0x4000) == 0)
        {
            updated = (byte)(flags | 0xf0);
        } else
        {
            updated = (byte)(flags | 0xf);
        }
        RaceCanvas.pickupFlags[pickups[i][2] / 192 * 5 + pickups[i][1] % 1920 / 384] = updated;
    }

    /**
     * Tests the current trigger word. Bits 14..15 choose the axis: 0 for x, 0x4000 for u = y + x,
     * 0x8000 for y, 0xc000 for v = y - x. The low 14 bits give the line's offset from the block
     * origin on that axis; bit 13 marks a negative offset, extended to 16 bits by setting bits 14
     * and 15.
     */
    private boolean triggerReached(short x, short y, short sum, short diff)
    {
        short line;
        if((eventTrigger & 0x2000) != 0)
        {
            line = (short)(eventTrigger | 0xc000);
        } else
        {
            line = (short)(eventTrigger & 0x3fff);
        }
        int axis = eventTrigger & 0xc000;
        if(axis == 0)
        {
            if(crossed(x, (short)(line + blockX)))
            {
                return true;
            }
        } else
        if(axis == 16384)
        {
            if(crossed(sum, (short)(line + (blockY + blockX))))
            {
                return true;
            }
        } else
        if(axis == 32768)
        {
            if(crossed(y, (short)(line + blockY)))
            {
                return true;
            }
        } else
        if(crossed(diff, (short)(line + (blockY - blockX))))
        {
            return true;
        }
        return false;
    }

    /**
     * Moves eventIndex past a record of length words and reports whether the chain ends. With bits
     * 13..14 clear the record is last: it is skipped whole and true is returned. Otherwise the
     * next record has no trigger word, so the index stops one short and eventIndex + 1 lands on
     * its data. Example: a 2-word record at 10 ends at 12, or chains to 11 with data read at 12.
     */
    private boolean advanceEvent(short data, short length)
    {
        if((data & 0x6000) == 0)
        {
            eventIndex += length;
            return true;
        }
        eventIndex += length - 1;
        return false;
    }

    /**
     * Adds up to one particle per wheel, front then rear, while moving on terrain 0 or 2, on the
     * ground or at an arc boundary. Each takes the first free slot of four, and a wheel gets none
     * if all are busy.
     */
    private void emitDust()
    {
        if(speed > 0 && (terrain == 0 || terrain == 2) && (!jumping || jumpFrame % 8 == 0) && (crashType != 1 || jumpFrame % 8 == 0))
        {
            for(int wheel = 0; wheel < 2; wheel++)
            {
                int i = 0;
                while(i < 4)
                {
                    if((dust[i][0] & 0x8000) != 0)
                    {
                        i++;
                        continue;
                    }
                    // The flag is 0x8000 or 0x8002 at random, so the counter starts at 0 or 2,
                    // which sets the images drawDust shows.
                    dust[i][0] = RaceCanvas.randomUpTo(1) == 0 ? (short)-32768 : (short)-32766;
                    if(wheel == 0)
                    {
                        // Position at the wheel: sprite corner plus the scaled wheel offset, less
                        // 4.
                        dust[i][1] = (short)((posX >> 16) + FRAME_OFFSETS[frame * 2] * 6 / 8 + FRONT_DUST_OFFSETS[frame * 2] * 6 / 8 - 4);
                        dust[i][2] = (short)((posY >> 16) + FRAME_OFFSETS[frame * 2 + 1] * 6 / 8 + FRONT_DUST_OFFSETS[frame * 2 + 1] * 6 / 8 - 4);
                    } else
                    {
                        dust[i][1] = (short)((posX >> 16) + FRAME_OFFSETS[frame * 2] * 6 / 8 + REAR_DUST_OFFSETS[frame * 2] * 6 / 8 - 4);
                        dust[i][2] = (short)((posY >> 16) + FRAME_OFFSETS[frame * 2 + 1] * 6 / 8 + REAR_DUST_OFFSETS[frame * 2 + 1] * 6 / 8 - 4);
                    }
                    // Particles move at two thirds of the bike's whole-pixel step and are advanced
                    // one step straight away.
                    dust[i][3] = (short)(stepX * 2 / 3);
                    dust[i][4] = (short)(stepY * 2 / 3);
                    dust[i][1] += (short)(stepX * 2 / 3);
                    dust[i][2] += (short)(stepY * 2 / 3);
                    break;
                }
            }
        }
    }

    /**
     * Ages and moves each active particle by its step. A particle is cleared when its counter
     * reaches 2 or 4, so it lives through two calls; after the finish, every particle is cleared.
     */
    private void moveDust()
    {
        for(int i = 0; i < 4; i++)
        {
            if((dust[i][0] & 0x8000) != 0)
            {
                dust[i][0]++;
                dust[i][1] += dust[i][3];
                dust[i][2] += dust[i][4];
                if((dust[i][0] & 7) == 2 || (dust[i][0] & 7) == 4 || finished)
                {
                    dust[i][0] = 0;
                }
            }
        }
    }

    /**
     * Updates the wear meters, then counts down the guards. Terrain 2 adds 1 per grounded tick up
     * to 40, engine wear adds accelLevel up to 650, and crash damage above 250 is clamped.
     * Reaching each of these limits applies one speed penalty level and raises that meter's icon
     * flag once.
     */
    private void updateMeters()
    {
        if(terrainWear < 40 && terrainGuardTimer == 0 && terrain == 2 && (!jumping || jumpFrame % 8 == 0) && (crashType != 1 || jumpFrame % 8 == 0))
        {
            terrainWear++;
            if(terrainWear == 40)
            {
                terrainWearIcon = 1;
                lowerMaxSpeed();
            }
        }
        // Example: at full acceleration, accelLevel 9, the engine meter fills in 73 ticks.
        if(engineWear < 650 && engineGuardTimer == 0)
        {
            engineWear += accelLevel;
            if(engineWear >= 650)
            {
                engineWear = 650;
                engineWearIcon = 1;
                lowerMaxSpeed();
            }
        }
        if(crashDamage > 250)
        {
            crashDamage = 250;
            crashDamageIcon = 1;
            lowerMaxSpeed();
        }
        // A guard that runs out sets its icon flag to 2 for drawHud.
        if(engineGuardTimer != 0)
        {
            engineGuardTimer--;
            if(engineGuardTimer == 0)
            {
                engineGuardIcon = 2;
            }
        }
        if(terrainGuardTimer != 0)
        {
            terrainGuardTimer--;
            if(terrainGuardTimer == 0)
            {
                terrainGuardIcon = 2;
            }
        }
        if(crashGuardTimer != 0)
        {
            crashGuardTimer--;
            if(crashGuardTimer == 0)
            {
                crashGuardIcon = 2;
            }
        }
    }

    /**
     * Moves one level slower, stopping at level 3: 13056, 10880, 9792, then 8704.
     */
    private void lowerMaxSpeed()
    {
        speedPenalty++;
        if(speedPenalty == 4)
        {
            speedPenalty = 3;
        }
        maxSpeed = MAX_SPEEDS[speedPenalty];
    }

    /**
     * Moves one level faster, stopping at level 0.
     */
    private void raiseMaxSpeed()
    {
        speedPenalty--;
        if(speedPenalty < 0)
        {
            speedPenalty = 0;
        }
        maxSpeed = MAX_SPEEDS[speedPenalty];
    }
}
