/*
 * Runs one race. update() first loads course data and images in staged steps. In state 255 it then
 * calls runSetup once per frame until the track, road rows and cars exist. After that it steps a
 * state machine through intro text, countdown, racing, result text, record saving and follow-up
 * prompts. Each racing frame calls runScript, which moves both cars along the map and executes the
 * byte-coded course script, and then updatePhysics, which moves cars, posts, walls and signs and
 * projects them to screen. render only draws what those methods left in fields. World points are
 * Triple values; projected SoundSlot results hold screen x, screen y and scale.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Screen through init, update, render and reset; update returns 0 on every path shown.
 */
public final class RaceScreen implements Screen {
    /**
     * Screen state read by update and render. 255 runs runSetup; 20 waits for the fade and shows
     * intro text; 10 waits while drawState's low bits are set, then starts the countdown; 0 counts
     * down; 1 races; 4 shows result text; 5 stores results; 30 and 31 are yes/no prompts; 40 and
     * 41 fade out. render draws nothing while the value is 240..255.
     */
    private int state = 255;
    /**
     * Story and challenge text, loaded only in modes 0 and 2. Entry raceLevel * 4 is the intro,
     * plus 1, 2 or 3 for endState 2, 3 or 1. Entry 20 + raceLevel is the challenge intro.
     */
    private String[] stringTable = null;
    /**
     * 16.16 factor applied when speed is turned into distance or acceleration. update sets 55453
     * (about 0.846) at the start of each frame, so a speed of 65536 advances raceDistance by 55453
     * per frame.
     */
    private long timeScale = 1L;
    /**
     * Raw resource bytes by slot (5 course scripts, 1 strings, 3 images). Filled at load step 10
     * and dropped at step 20 once unpacked.
     */
    private byte[][] levelData = null;
    /**
     * Unpacked string-resource arrays. Only entry 8 is read, as the text table, before the array
     * is dropped at load step 20.
     */
    private byte[][] tempData = null;
    /**
     * Divisor in the bounce set-up: a hard hit at speed s lasts about (s >> 8) / (2 * 66) frames.
     * 66 matches the 66 ms added to elapsedTime per update.
     */
    private int frameStep = 66;
    /**
     * Player car depth in 16.16, fixed by runSetup as the first depth whose projected row clears
     * the HUD. The opponent's depth is this plus a quarter of the distance gap.
     */
    private int playerDepth;
    /**
     * Top speed per car in the speed >> 14 units the HUD shows. The player's acceleration ratio
     * and speed cap both use entry 0.
     */
    private int[] speedCap = new int[2];
    /**
     * Player steering in 16.16: negative for key 0x2000, positive for key 0x4000. Each frame the
     * car's x moves by (steering >> 16) * speed >> 8.
     */
    private int steering;
    /**
     * Size of steering while a steer key was last held. After release, steering returns toward 0
     * by one eighth of this per frame, so it reaches 0 in about eight frames.
     */
    private int steerLimit;
    /**
     * Last steer key: 1 for 0x2000, 2 for 0x4000, -1 after a reset. Pressing the other key
     * restarts steering from 0 instead of reversing it gradually.
     */
    private int lastSteerDir;
    /**
     * 0 after steering with 0x2000, 1 after 0x4000. A drift started with 0 gets sideFlag 1.
     */
    private int steerSide;
    /**
     * Per-car one-pixel bob. Set to 1 each time the car covers more than 15 track units, or
     * toggled every frame of a drift. render adds it to the car's y and clears it after drawing.
     */
    private byte[] passFlag = new byte[2];
    /**
     * raceDistance at the last bob; the reference point for the next 15-unit step.
     */
    private long[] checkpoint = new long[2];
    /**
     * Frame clock in ms. update adds a fixed 66 per frame, so every timer in this class counts
     * frames rather than wall time.
     */
    private long elapsedTime;
    /**
     * elapsedTime at the previous frame. Since elapsedTime rises by exactly 66, frameDelta is
     * normally 66 and the countdown accumulator grows 66 per frame.
     */
    private long lastTick;
    /**
     * elapsedTime when the current brake press began. A drift needs the brake to have been held
     * since an earlier frame than this one.
     */
    private long brakeStartTime;
    private long lastSpecialTime = 0L;
    /**
     * Per car, 1 while braking is shown, which makes render draw brake lights. Set-up sets both to
     * 1. The race start, a mid-track start, hard wall hits and drift changes clear it.
     */
    private byte[] braking = new byte[2];
    /**
     * Player drift phase: 0 none, 1 drifting, 10 counter-steering, 2 winding down, 4 forces a wall
     * hit. Any nonzero value replaces normal steering and costs speed each frame.
     */
    private byte driftState;
    /**
     * Drift level; render adds it plus one to the player's lean frame. It grows with distance
     * while drifting, up to maxBoost - 1, and is counted down as the drift ends.
     */
    private byte boostCount;
    /**
     * Cap on boostCount, fixed at drift start as (speed >> 16) / 6. For example, speed 130 in
     * speed >> 14 units is 32 in speed >> 16 units, giving 5 and a top boostCount of 4.
     */
    private byte maxBoost;
    /**
     * Drift side: 1 when the drift began after steering with 0x2000, 0 after 0x4000. Pressing the
     * key of the other side starts counter-steering, and render mirrors the sprite when this is
     * nonzero.
     */
    private byte sideFlag;
    private int pushForce;
    /**
     * raceDistance when boostCount last rose. Drift growth and wind-down compare against it in
     * raceDistance >> 14 units, 64 of which make one track unit.
     */
    private long lastBoostDistance;
    /**
     * Number of hint arrows drawn. While inputBits is set it counts up every third frame and wraps
     * after (inputBits & 0xf) + 1.
     */
    private byte animFrame;
    private byte animTick;
    /**
     * Trap against a trick-zone edge: 1 on the left, 2 on the right, 3 recovering after the zone
     * ends, 0 free. While nonzero the player cannot steer and the opponent's distance gain is
     * scaled down.
     */
    private byte crashState;
    /**
     * Lowest speed the player can fall to while trapped: the speed's whole part at trap time times
     * 63000, about 0.96 of that speed.
     */
    private int crashSpeed;
    /**
     * Lean frame held while trapped, at most 6. During recovery it counts down every other frame
     * until the natural lean reaches it.
     */
    private int slideFrame;
    /**
     * Frame counter that makes slideFrame drop every second frame during recovery.
     */
    private int crashTimer;
    /**
     * Sprite frame last used for the player; the drift label is drawn only when this is above 0.
     */
    private int playerFrame = 0;
    /**
     * Consecutive drawn frames the drift-label conditions have held; the label appears after more
     * than five.
     */
    private int driftLabelTicks;
    private int brakeFlag;
    /**
     * Soft scrapes counted for the player; cleared once 400 ms pass without a new one.
     */
    private int wallHits;
    /**
     * Frame counter for counter-steering: boostCount drops by one every third frame.
     */
    private int boostTicks;
    /**
     * elapsedTime when brakeFlag was last set.
     */
    private long lastBrakeTime;
    /**
     * elapsedTime of the last soft scrape, checked by updatePhysics to clear wallHits.
     */
    private long lastWallHitTime;
    /**
     * Opponent speed logic per car id, indexed by GameScreen2.cars. Values 0..3 pick the four
     * cases in updatePhysics, which differ in the player-speed thresholds at which the opponent is
     * held near the player's speed.
     */
    private byte[] opponentTypes = {2, 3, 1, 0, 0, 2, 0};
    /**
     * The seven arrays from here form two effect slots, 0 for the player and 1 for the opponent,
     * filled by startEffect. While a slot is active, update adds stepValue to animIndex each frame
     * and resets it to startValue when it passes endValue. render draws the slot's marks only on
     * frames where animIndex equals startValue. A lifeLimit of -1 runs until cleared; otherwise
     * effectTime grows by 66 per frame until it passes the limit.
     */
    private byte[] active = new byte[2];
    private int[] animIndex = new int[2];
    private int[] lifeLimit = new int[2];
    private int[] startValue = new int[2];
    private int[] endValue = new int[2];
    private int[] stepValue = new int[2];
    private int[] effectTime = new int[2];
    private byte[][] laneFrames = {{13, 0, -13, 0}, {3, 0, -23, 0, 15, -12}, {-13, 0, -39, -3, 15, -12},
            {-23, 0, -49, -3, 9, -8}, {-35, 0, -59, -3, 7, -5}, {-45, 2, 7, -5}, {-49, 0, 3, 0}};
    /**
     * Starting time per course in seconds, stored in timerRemaining shifted left by 10; course 0
     * gets 60 << 10 = 61440.
     */
    private int[] timeLimits = {60, 65, 45, 45};
    /**
     * Acceleration per car. Player speed grows by about accel * ratio * 1000 per frame, the
     * opponent's by accel << 10, both scaled by timeScale.
     */
    private byte[] accel = new byte[2];
    /**
     * Handling per car; for the player's base car, handling lowers steerFactor by 1000 per point.
     */
    private byte[] handling = new byte[2];
    /**
     * Steering factor per car in 16.16. The steering clamp is 120 minus ((speed >> 16) *
     * steerFactor >> 16), so a larger factor or higher speed allows less steering.
     */
    private int[] steerFactor = new int[2];
    /**
     * 1 while the player holds the brake key in race state 1. render then shows brake lights, and
     * during the start phase the player's effect stays off.
     */
    private byte brakeHeld = 0;
    /**
     * ms since the race began. At 2000, update sets counters[20], which switches the opponent from
     * its start behaviour to full racing logic.
     */
    private int raceClock;
    /**
     * Half road width in world x units; a car outside ±this value touches the edge. 54, or 60 when
     * smallScreen is set.
     */
    private int roadHalfWidth;
    /**
     * scoreTime at the moment the opponent met the finish condition first; stays 0 otherwise.
     */
    private int finishTime = 0;
    /**
     * Height of the top HUD strip: viewHeight / 6, at most 40. The progress bar is drawn twice as
     * wide as this height.
     */
    private int hudHeight = 40;
    private byte[] flags = new byte[6];
    /**
     * Twelve road posts: 0..5 at x -120 and 6..11 at x 120. They are 48 depth units apart and wrap
     * back to depth 290 when passed. Post 0's first projection sets roadTopY.
     */
    private Triple[] roadObjects;
    /**
     * Twelve side walls, 0..5 left and 6..11 right, 41 depth units apart and wrapped back to depth
     * 250. Their x is a plain integer set from barrierType.
     */
    private Triple[] barriers;
    /**
     * Four sign and gate slots placed by script opcode 6; a slot is free while its pickupType is
     * -1.
     */
    private Triple[] pickups;
    /**
     * World positions of the player (0) and opponent (1). x and depth are 16.16, unlike posts and
     * walls, whose x is a plain integer.
     */
    private Triple[] carSprites;
    /**
     * Screen projections matching roadObjects, barriers, pickups and carSprites index for index.
     * They are rebuilt by each updatePhysics and read by render. startPos is screen x, length is
     * screen y and priority is the size scale.
     */
    private SoundSlot[] projectedRoad;
    private SoundSlot[] barrierScreen;
    private SoundSlot[] pickupScreen;
    private SoundSlot[] carScreen;
    /**
     * Three rows of twelve screen points around the posts, rebuilt every updatePhysics starting
     * from the farthest left post (roadIndex).
     */
    private int[] vertexX;
    private int[] vertexY;
    /**
     * Thirty [screen y, height] pairs sampled at depths 580 down to 58 in steps of 18. render uses
     * them to size the road-edge strips by screen row.
     */
    private int[][] laneLayout;
    /**
     * Index of the left post that wrapped most recently, which makes it the farthest. Loops that
     * start here visit the posts from far to near.
     */
    private int roadIndex;
    /**
     * Index of the left wall that wrapped most recently, the farthest; paintObstacles starts each
     * side here.
     */
    private int barrierIndex;
    private int spaceLeft;
    /**
     * Screen y of the farthest post (depth 290); road row 0 starts here.
     */
    private int roadTopY;
    /**
     * Number of 2-pixel road rows between roadTopY and the bottom footer, with an odd pixel count
     * rounded up; for example, 101 pixels give 51 rows.
     */
    private int segmentCount;
    /**
     * Road width per row: 110 world units scaled by the projection at that row.
     */
    private int[] segmentWidth;
    /**
     * Per-row left x that centres segmentWidth on the screen, before curve offsets.
     */
    private int[] segmentX;
    /**
     * Per-row curve weight in 16.16: 65536 at the top row, falling toward 0 at the bottom, so the
     * far road bends most.
     */
    private int[] segmentScale;
    /**
     * Per-row bend history in whole units. Row 0 takes the current roadPos, and older values move
     * down one row for every two units of travel, so a bend enters at the horizon and sweeps
     * toward the car.
     */
    private int[] segmentCurve;
    /**
     * Per-row screen x shift, equal to segmentCurve * segmentScale >> 16. Cars, signs, walls and
     * posts look up the row under them and add this shift.
     */
    private int[] segmentOffset;
    /**
     * Current road bend in 16.16, held within ±70. It feeds the curve history, pushes the player
     * sideways, sets camShift and scrolls the background.
     */
    private int roadPos;
    /**
     * Background scroll in 16.16, kept in [0, bgWidth) by wrapping.
     */
    private int bgOffset;
    private int[] segmentExtra;
    private int bgHeight;
    private int bgWidth;
    /**
     * Sign kind per slot after opcode 6 renumbering, -1 when free. 17..19 are gate banners, 8..11
     * draw nothing, and the rest are signs on posts.
     */
    private byte[] pickupType;
    /**
     * Occupied slot indices sorted farthest first and padded with -1. render draws signs in this
     * order, so nearer ones cover farther ones.
     */
    private byte[] pickupOrder;
    /**
     * 1 while the slot's depth is below 250 and it was projected this frame; render skips slots at
     * 0.
     */
    private byte[] pickupActive;
    /**
     * Wall kind per wall: low nibble 8 or 11 (any other kind ends drawing for that side), with bit
     * 0x80 set on right walls 6..11.
     */
    private byte[] barrierType;
    /**
     * Distance travelled per car with 20 fraction bits: raceDistance >> 20 is track units, the
     * units of the course script and of cumLength.
     */
    private long[] raceDistance;
    /**
     * Half the player's speed, summed each frame. Once it holds 2 or more whole units the curve
     * history shifts and the sum is reset to 0.
     */
    private int carryDist;
    /**
     * Set each frame by updatePhysics; render walks a copy low bit first and shifts it right once
     * per car.
     */
    private byte drawOrder;
    /**
     * Wall kind (8, 11 or 0) given to right walls as they wrap; set by script opcode 4.
     */
    private byte rightType;
    /**
     * Wall kind (8, 11 or 0) given to left walls as they wrap; set by script opcode 4.
     */
    private byte leftType;
    /**
     * Number of cars, 1 or 2; decided at load step 40 and read by every per-car loop.
     */
    private byte playerCount;
    private int[] sideOffset;
    private byte leadState;
    /**
     * Opponent lean level on sharp bends after the start phase; render uses half of it, clamped to
     * 0..5, as the opponent's frame.
     */
    private int slideAmount;
    private int pendingEffect;
    private int selectedOption;
    /**
     * Player lead in track units when the finish condition was met; positive means the player was
     * ahead.
     */
    private int finishGap;
    /**
     * elapsedTime of each car's last hard wall hit; hits close together raise crashCounts.
     */
    private long[] lastHardHitTimes;
    /**
     * Per-frame speed change during a bounce, -speed / div, so speed reaches 0 after about div
     * frames.
     */
    private int[] accelStep;
    /**
     * Sideways velocity during a bounce in 16.16. It shrinks by velDelta each frame until it is
     * smaller than one step, then both are zeroed.
     */
    private int[] velStep;
    /**
     * Per-frame change of velStep during a bounce; reversed together with velStep when the car
     * meets an edge.
     */
    private int[] velDelta;
    /**
     * Frames left in a short bounce; -1 means the bounce runs until speed reaches 0.
     */
    private int[] wobbleTimer;
    /**
     * 16.16 index into frameTable that picks the tumbling sprite; moves forward or backward by
     * speed / 10 per frame.
     */
    private int[] wobblePhase;
    /**
     * Per car, nonzero while bouncing after a hard hit. The player's steering and drift input are
     * ignored during this time.
     */
    private byte[] bounceState;
    /**
     * Counts hard hits that follow the previous one within 1100 - 40 * penalty ms; reset when a
     * bounce ends at speed 0.
     */
    private byte[] crashCounts;
    /**
     * Tumble frames for a bounce. The low nibble is the sprite frame and the high nibble the
     * mirror flag, so 21 (0x15) is frame 5 mirrored; the sequence turns through 0..6 and then back
     * through 5..1 mirrored.
     */
    private byte[] frameTable;
    /**
     * Speed per car with 14 fraction bits for display: speed >> 14 is the HUD value. The player's
     * speed is also the per-frame depth step for posts, walls and signs.
     */
    private int[] speed;
    /**
     * Time left with 10 fraction bits, lowered by frame ms; -1 when the mode has no time limit. At
     * 0 the race ends.
     */
    private int timerRemaining;
    /**
     * First stored time of this mode's record block, shown in the HUD for modes 0 and 1.
     */
    private int bestTime;
    /**
     * Best time drawn last frame, passed back to drawTime together with hudLevel.
     */
    private int lastBestShown;
    /**
     * ms of racing since the countdown ended, counted only while endState is 0. This is the result
     * that gets stored.
     */
    private int scoreTime;
    private int lastScore;
    private byte poseFlags;
    /**
     * Two bytes per map point, copied from the course's data table; the third byte of each point
     * goes to trackPointTypes.
     */
    private byte[] trackPoints;
    /**
     * Type byte per map point. Types 2 and 3 mark section ends; type 4 points are skipped when
     * numbering gates for the progress bar.
     */
    private byte[] trackPointTypes;
    private int pointCount;
    /**
     * For each type 2 or 3 point: its type in the low bits and its point index from bit 16 up.
     */
    private int[] segmentLane;
    private int totalLength;
    /**
     * Per section, the number of points counted since the previous type 2 or 3 point; runScript
     * spreads a section's distance over this many points.
     */
    private int[] segmentLen;
    /**
     * Track distance at which each section ends, including the look-ahead of the gate sign that
     * ends it.
     */
    private int[] cumLength;
    /**
     * Length of each section in track units; the divisor for progress within that section.
     */
    private int[] cumFinish;
    /**
     * Section each car is in; runScript moves it on by one per call once the car passes cumLength.
     */
    private int[] checkpointIndex;
    /**
     * Number of sections, which is the number of type 5 or 6 gate signs in the script.
     */
    private int segmentTotal;
    /**
     * Map point each car has reached, clamped to the last point; the progress bar reads it.
     */
    private int[] mapPosition;
    /**
     * Steering-hint events from opcode 8, packed as 0x80 | a << 4 | b; runScript copies the active
     * one into inputBits.
     */
    private int[] eventData;
    /**
     * Start and end distance of each hint event, with 20 fraction bits like raceDistance.
     */
    private long[][] eventTimes;
    /**
     * Next hint event, with eventSub saying whether its start (0) or its end (1) is awaited.
     */
    private int eventIndex;
    private int eventSub;
    private int eventCount;
    /**
     * Gate banner progress. render sets 1 when a banner other than type 17 appears and 2 once its
     * span reaches 250 pixels. updatePhysics treats 2 as passing the gate and resets it to 0.
     */
    private byte gateState;
    /**
     * Slope value in 16.16, held within 0..120 by script opcode 2; set-up starts it at 60.
     */
    private int pitch;
    /**
     * Player lean frame recorded while drifting, -1 when none; a trap right after a drift keeps
     * this lean.
     */
    private int lastDriftFrame;
    private SoundSlot[] labelScreen;
    /**
     * Byte offset of the next script opcode; each opcode occupies scriptSizes[opcode] bytes.
     */
    private int scriptPos;
    private byte[] script;
    /**
     * Length in bytes of opcodes 0..9, used both to execute the script and to scan it in set-up.
     */
    private byte[] scriptSizes;
    /**
     * Distance the current wait opcode still holds the script, with 20 fraction bits.
     */
    private long waitTime;
    /**
     * Sum of all wait lengths so far. A wait that starts after this planned end is shortened by
     * the overshoot.
     */
    private long scriptTime;
    /**
     * Steps left in the current curve; with curveRemaining also 0, no curve is running.
     */
    private int curveSteps;
    /**
     * Bend change per step for the current curve, in 16.16.
     */
    private int curveRate;
    /**
     * Player speed summed since the last whole curve step (1 << 20); pitchAccum does the same for
     * the slope.
     */
    private int curveAccum;
    private byte curveDir;
    private int pitchSteps;
    private int pitchRate;
    private int pitchAccum;
    private byte pitchDir;
    /**
     * Trick-zone progress: 1 before its start distance, 2 inside, 0 when over. trickStart and
     * trickEnd are in track units.
     */
    private int trickState;
    private int trickStart;
    private int trickEnd;
    /**
     * Sides of the trick zone that trap: low nibble left, high nibble right. render also uses the
     * values 1, 16 and 17 to choose the road marking pattern.
     */
    private byte trickMask;
    private int flipState;
    private int flipStart;
    private int flipEnd;
    private byte flipMask;
    /**
     * Active steering hint, 0 when none. The low nibble sets the arrow count and bit 0x10 the
     * side. While it is set, the brake key is turned into a steer key.
     */
    private byte inputBits;
    /**
     * Side whose next wrapped wall becomes the special type-11 wall: 1 left, 2 right, 0 none.
     */
    private byte specialSide;
    /**
     * Index of the wall drawn with the extra type-11 sprite, -1 when none; cleared when that wall
     * wraps.
     */
    private int specialIndex;
    /**
     * Bend amount still to apply in 16.16, kept non-negative.
     */
    private int curveRemaining;
    /**
     * roadPos to snap to when the curve ends, so per-step rounding does not accumulate.
     */
    private int curveTarget;
    private int[] progressBase;
    private int[] progressBonus;
    /**
     * progressBonus gained per passed section: the part of 65536 above progressBase, split evenly
     * across the sections.
     */
    private int progressStep;
    /**
     * 1 from the moment a finish sign is placed until the finish condition is handled.
     */
    private byte eventActive;
    /**
     * raceDistance when the current wait began; 0 when no wait holds the script.
     */
    private long waitStart;
    /**
     * raceDistance at placement plus the gate sign's distance byte plus 10 units, per car. -1 when
     * no gate is pending; updatePhysics handles gates only while entry 0 is set.
     */
    private long[] eventTargets;
    /**
     * Argument bytes of every opcode 9, in script order; the k-th passed gate adds
     * specialEvents[k] + 1 seconds to the timer.
     */
    private byte[] specialEvents;
    /**
     * Gates passed so far; the index into specialEvents.
     */
    private byte specialCount;
    /**
     * Sign type (5 or 6) of the latest gate. Passing a 6 ends the race and gives no time bonus.
     */
    private byte lastSpecialType;
    /**
     * Set when the race is paused. The next racing frame restarts the race music and clears it.
     */
    private boolean paused;
    /**
     * Opponent handicap: 1 plus the stored byte for that car. Each point takes a twentieth of the
     * car's acceleration.
     */
    private int skill;
    /**
     * Horizontal camera shift from roadPos, added to projected objects. On screens taller than 240
     * it follows roadPos; on 128-high screens it is negated and also split into camShiftRight and
     * camShiftLeft.
     */
    private int camShift;
    private int camShiftRight;
    private int camShiftLeft;
    /**
     * Opponent sprite size level held for a few frames: -1 free, 0 full, 1 medium, 2 small.
     */
    private int opponentLod;
    /**
     * Frames the current opponentLod has been held; above 3 the level is released.
     */
    private int lodTicks;
    /**
     * Selected option in the state 30 and 31 prompts, 0 or 1; toggled by keys 4096 and 32768.
     */
    private int menuCursor;
    /**
     * Set to 1 once the challenge prompt is answered. State 10 then stops offering the prompt, and
     * the replay prompt returns to story settings.
     */
    private int optionSet;
    /**
     * Outcome: 1 time up, 2 finished first or alone, 3 finished behind. Only 2 and 3 store
     * records.
     */
    private int resultType;
    /**
     * Value from lookupLevel for a single-car challenge finish; -1 hides the medal row.
     */
    private int medalLevel;
    /**
     * Gate count after which the race starts (fast-forwarded in set-up); -1 or 0 starts at the
     * beginning.
     */
    private byte startGate;
    /**
     * Gate count at which a gate sign becomes the finish; -1 or 0 for none.
     */
    private byte finishGate;
    /**
     * Gate signs (types 5 and 6) placed so far; fast-forwarding stops when this equals startGate.
     */
    private byte passCount;
    /**
     * Map point range the progress bar spans, taken from the start and finish gates.
     */
    private int minIndex;
    private int maxIndex;
    /**
     * Sound id of the running race music, -1 when none; a shared static.
     */
    public static int activeSoundId = -1;
    /**
     * Frame steps of a sound sequence: 0 starts the sound once, 1 switches it to a loop.
     */
    private int stateTicks;
    /**
     * Sound played as a loop for the countdown or result, -1 when none.
     */
    private int pendingSound;
    /**
     * Road band scroll in 16.16; grows by speed / 4 each racing frame and wraps after 20.
     */
    private int parallax;
    /**
     * Brake-light image, drawn centred on two points of a car's sprite.
     */
    private Image markerImage;

    /**
     * Only allocates buffers and sets defaults; runSetup resets the per-race values again each
     * time a race is built.
     */
    public RaceScreen() {
        carSprites = new Triple[2];
        carScreen = new SoundSlot[2];
        vertexX = new int[36];
        vertexY = new int[36];
        pickupType = new byte[4];
        pickupOrder = new byte[4];
        pickupActive = new byte[4];
        barrierType = new byte[12];
        raceDistance = new long[]{0L, 0L};
        carryDist = 0;
        drawOrder = 1;
        playerCount = 2;
        sideOffset = new int[2];
        leadState = 0;
        slideAmount = 0;
        pendingEffect = -1;
        selectedOption = 0;
        finishGap = 0;
        lastHardHitTimes = new long[2];
        accelStep = new int[2];
        velStep = new int[2];
        velDelta = new int[2];
        wobbleTimer = new int[2];
        wobblePhase = new int[2];
        bounceState = new byte[2];
        crashCounts = new byte[2];
        frameTable = new byte[]{0, 1, 2, 3, 4, 5, 6, 21, 20, 19, 18, 17};
        speed = new int[2];
        poseFlags = 0;
        trackPoints = null;
        trackPointTypes = null;
        segmentLane = new int[130];
        totalLength = 0;
        segmentLen = new int[130];
        cumLength = new int[130];
        cumFinish = new int[130];
        checkpointIndex = new int[2];
        mapPosition = new int[2];
        eventData = new int[50];
        eventTimes = new long[50][2];
        pitch = 0;
        labelScreen = new SoundSlot[30];
        scriptPos = 0;
        script = null;
        scriptSizes = new byte[]{2, 4, 4, 4, 3, 4, 4, 2, 5, 2};
        waitTime = 0L;
        scriptTime = 0L;
        curveAccum = 0;
        curveDir = 0;
        pitchAccum = 0;
        pitchDir = 0;
        trickMask = 0;
        flipMask = 0;
        specialSide = 0;
        specialIndex = -1;
        curveRemaining = 0;
        // Progress start per track kind in 16.16: kind 0 for courses 0 and 1, kind 1 otherwise.
        progressBase = new int[]{61800, 60000};
        progressBonus = new int[2];
        waitStart = 0L;
        eventTargets = new long[2];
        paused = false;
        skill = 0;
        camShift = 0;
        opponentLod = -1;
        lodTicks = 0;
        menuCursor = 0;
        optionSet = 0;
        resultType = 0;
        medalLevel = 0;
        startGate = 0;
        finishGate = 0;
        passCount = 0;
        stateTicks = 0;
        pendingSound = -1;
        markerImage = null;
    }

    /**
     * Starts a fresh load. update runs the load steps and sets state 255 at the last one, which
     * makes the following frames call runSetup.
     */
    public final void init() {
        // loading set here makes update run the staged asset loading and makes render draw
        // nothing until it is cleared.
        GameScreen2.loading = true;
        // loadProgress is the loading step counter, raised by 5 per frame.
        GameScreen2.loadProgress = 0;
    }

    // Builds the race in steps, one step per call; returns true once set-up is done.
    private boolean runSetup() {
        // Shows the loading bar for as long as set-up is in progress; cleared only when set-up
        // finishes.
        GameScreen2.settingUp = true;
        // Set-up spreads over frames by stepping loadProgress by 5. After loading it starts from
        // 60, so calls see 65, 70 and so on up to 105. At 70 race state is reset; 80 builds road
        // geometry and cars; 85 picks start and finish gates; 90 fast-forwards to the start gate;
        // 95 places the cars. Other values do nothing until 105 ends set-up. A replay starts from
        // 0 and simply takes more frames.
        setup: {
            if ((GameScreen2.loadProgress += 5) == 70) {
                activeSoundId = -1;
                paused = false;
                GameScreen2.sleepMillis(10);
                int slot = 0;
                // Thirty random screen points, stored in labelScreen.
                for (int n = labelScreen.length - 1; n >= 0; n--) {
                    labelScreen[slot] = new SoundSlot(this);
                    labelScreen[slot].priority = 1;
                    labelScreen[slot].startPos = GameScreen2.randomInt(GameScreen2.viewWidth);
                    labelScreen[slot].length = GameScreen2.randomInt(GameScreen2.viewHeight);
                    slot++;
                }
                active[0] = 0;
                active[1] = 0;
                poseFlags = 0;
                finishTime = 0;
                lastSpecialTime = 0L;
                slideAmount = 0;
                eventActive = 0;
                brakeHeld = 0;
                finishGap = 0;
                this.roadHalfWidth = 54;
                if (GameScreen2.smallScreen != 0) {
                    this.roadHalfWidth = 60;
                }
                progressBonus[0] = 0;
                progressBonus[1] = 0;
                // In story mode the last key is cleared before each race.
                if (GameScreen2.raceMode == 0) {
                    GameScreen2.lastKey = 0;
                }
                RaceScreen race = this;
                scriptPos = 0;
                race.curveSteps = 0;
                race.pitchSteps = 0;
                race.waitTime = 0L;
                race.scriptTime = 0L;
                race.trickMask = 0;
                // 60 in 16.16, the middle of the 0..120 slope range.
                race.pitch = 3932160;
                race.trickState = 0;
                race.flipState = 0;
                // Walls start as kind 8 on both sides until opcode 4 changes them.
                race.rightType = 8;
                race.leftType = 8;
                race.waitStart = 0L;
                race.gateState = 0;
                // course indexes courseScripts, dataTables and timeLimits, which hold 4 levels;
                // anything outside 0..3 falls back to level 0.
                if (GameScreen2.course < 0 || 3 < GameScreen2.course) {
                    GameScreen2.course = 0;
                }
                race.script = GameScreen2.courseScripts[GameScreen2.course];
                race.inputBits = 0;
                race.animFrame = 0;
                race.animTick = 0;
                race.specialSide = 0;
                race.specialIndex = -1;
                race.curveRemaining = 0;
                // Only modes 0, 1 and 3 gather gate bonuses; updatePhysics reads specialEvents
                // only outside mode 2.
                if (GameScreen2.raceMode == 0 || GameScreen2.raceMode == 1 || GameScreen2.raceMode == 3) {
                    int count = 0;
                    // The first pass counts opcode 9 entries to size the array, the second copies
                    // their argument bytes. Both step by scriptSizes, so argument bytes are never
                    // read as opcodes.
                    for (int n = 0; n < script.length; n += scriptSizes[script[n]]) {
                        switch (script[n]) {
                            case 9:
                                count++;
                                break;
                            default:
                                break;
                        }
                    }
                    specialEvents = new byte[count];
                    int eventNo = 0;
                    for (int n = 0; n < script.length; n += scriptSizes[script[n]]) {
                        switch (script[n]) {
                            case 9:
                                specialEvents[eventNo] = script[n + 1];
                                eventNo++;
                                break;
                            default:
                                break;
                        }
                    }
                }
                RaceScreen track = this;
                eventIndex = 0;
                track.eventSub = 0;
                track.eventCount = 0;
                track.mapPosition[0] = 0;
                track.mapPosition[1] = 0;
                track.trackPoints = null;
                track.trackPointTypes = null;
                byte level = GameScreen2.course;
                // The table starts with a 16-bit big-endian byte count, and each map point takes
                // three bytes; for example, a count of 300 gives 100 points.
                track.pointCount = ((GameScreen2.dataTables[level][0] & 0xff) << 8 | GameScreen2.dataTables[level][1] & 0xff) / 3;
                track.trackPoints = new byte[track.pointCount << 1];
                track.trackPointTypes = new byte[track.pointCount];
                for (int n = 0; n < track.pointCount; n++) {
                    track.trackPoints[n << 1] = GameScreen2.dataTables[level][2 + n * 3];
                    track.trackPoints[(n << 1) + 1] = GameScreen2.dataTables[level][2 + n * 3 + 1];
                    track.trackPointTypes[n] = GameScreen2.dataTables[level][2 + n * 3 + 2];
                }
                // Precomputes distances from the script alone. Waits (opcode 0) add to the running
                // total. Each gate sign (opcode 6, type 5 or 6) ends a section at the total plus
                // its look-ahead, which the next wait then pays back. For example, wait 100, gate
                // 30 ahead, wait 50 gives cumLength[0] = 130 and a total of 150 after the second
                // wait.
                int total = 0;
                int gapA = 0;
                int cumA = 0;
                int pending = 0;
                for (int n = 0; n < track.script.length; n += track.scriptSizes[track.script[n]]) {
                    switch (track.script[n]) {
                        case 0:
                            total += (track.script[n + 1] & 0xff) + pending;
                            gapA += (track.script[n + 1] & 0xff) + pending;
                            pending = 0;
                            break;
                        case 6: {
                            if (track.script[n + 2] != 5 && track.script[n + 2] != 6) {
                                break;
                            }
                            total += track.script[n + 3] & 0xff;
                            int gapValue = gapA + (track.script[n + 3] & 0xff);
                            track.cumLength[cumA] = total;
                            track.cumFinish[cumA] = gapValue;
                            gapA = 0;
                            pending = -(track.script[n + 3] & 0xff);
                            cumA++;
                            break;
                        }
                        // Hint events get absolute distances of (byte + 10 + total) track units,
                        // shifted into raceDistance's 20 fraction bits.
                        case 8:
                            track.eventData[track.eventCount] = 0x80 | track.script[n + 1] << 4 | track.script[n + 2];
                            track.eventTimes[track.eventCount][0] = ((track.script[n + 3] & 0xff) + 10L << 20) + ((long) total << 20);
                            track.eventTimes[track.eventCount][1] = ((track.script[n + 4] & 0xff) + 10L << 20) + ((long) total << 20);
                            track.eventCount++;
                            break;
                        default:
                            break;
                    }
                }
                // Number of gate sections; progressStep below divides by it.
                track.segmentTotal = cumA;
                int trackTypeIdx;
                if (GameScreen2.course != 0 && GameScreen2.course != 1) {
                    trackTypeIdx = 1;
                } else {
                    trackTypeIdx = 0;
                }
                track.progressBonus[0] = 0;
                track.progressBonus[1] = 0;
                // For example, for courses 0 and 1 with 4 sections, (65536 - 61800) / 4 = 934 per
                // section.
                track.progressStep = (65536 - track.progressBase[trackTypeIdx]) / track.segmentTotal;
                track.totalLength = total;
                int segCount = 0;
                int segSum = 0;
                // For each type 2 or 3 point, stores its index and the number of points since the
                // previous one. For example, types 1,1,2,1,3 store index 2 with count 2 and index
                // 4 with count 2.
                for (int n = 0; n < track.trackPoints.length >> 1; n++) {
                    if (track.trackPointTypes[n] == 2 || track.trackPointTypes[n] == 3) {
                        track.segmentLane[segSum] = track.trackPointTypes[n] | n << 16;
                        track.segmentLen[segSum] = segCount;
                        segSum++;
                        segCount = 0;
                    }
                    segCount++;
                }
                track.checkpointIndex[0] = 0;
                track.checkpointIndex[1] = 0;
                // For example, viewHeight 208 gives 34; 320 would give 53, capped at 40.
                hudHeight = GameScreen2.viewHeight / 6;
                if (hudHeight > 40) {
                    hudHeight = 40;
                }
                GameScreen2.startFade(0, 0, 700);
                leadState = 0;
                lastDriftFrame = -1;
                pendingEffect = -1;
                wallHits = 0;
                this.raceDistance[0] = 0L;
                this.raceDistance[1] = 0L;
                passFlag[0] = 0;
                checkpoint[0] = 0L;
                passFlag[1] = 0;
                checkpoint[1] = 0L;
                bounceState[0] = 0;
                bounceState[1] = 0;
                // Background size is taken only when the background image was loaded.
                if (GameScreen2.sprites[6] != null) {
                    bgHeight = GameScreen2.sprites[6].getHeight();
                    bgWidth = GameScreen2.sprites[6].getWidth();
                }
                GameScreen2.loadStep = 1;
                bestTime = 0;
                lastBestShown = 0;
                speed[0] = 0;
                speed[1] = 0;
                eventTargets[0] = -1L;
                eventTargets[1] = -1L;
                specialCount = 0;
                crashState = 0;
                // Per-car tables indexed by car id 0..6. Ids 1..5 read params 1..5 and ids 0 and 6
                // both read param 6; the same layout holds 10 and 20 places further on for
                // acceleration and handling.
                short[] speedCaps = {(short) (GameScreen2.params[6] & 0xff), (short) (GameScreen2.params[1] & 0xff), (short) (GameScreen2.params[2] & 0xff),
                        (short) (GameScreen2.params[3] & 0xff), (short) (GameScreen2.params[4] & 0xff), (short) (GameScreen2.params[5] & 0xff),
                        (short) (GameScreen2.params[6] & 0xff)};
                byte[] accels = {GameScreen2.params[16], GameScreen2.params[11], GameScreen2.params[12], GameScreen2.params[13], GameScreen2.params[14], GameScreen2.params[15], GameScreen2.params[16]};
                byte[] handlings = {GameScreen2.params[26], GameScreen2.params[21], GameScreen2.params[22], GameScreen2.params[23], GameScreen2.params[24], GameScreen2.params[25], GameScreen2.params[26]};
                // Steering factors per car in 16.16; they feed the steering limit.
                int[] steerFactors = {216608, 216608, 176608, 216608, 216608, 216608, 186608};
                // Outside modes 1 and 3, or with car 0, the player uses the base values params 0,
                // 10 and 20.
                if (GameScreen2.raceMode != 1 && GameScreen2.raceMode != 3 || GameScreen2.cars[0] == 0) {
                    speedCap[0] = GameScreen2.params[0] & 0xff;
                    accel[0] = GameScreen2.params[10];
                    handling[0] = GameScreen2.params[20];
                    // The factor drops 1000 per point of handling; for example handling 20 gives
                    // 196608.
                    steerFactor[0] = 216608 - handling[0] * 1000;
                } else {
                    speedCap[0] = speedCaps[GameScreen2.cars[0]];
                    accel[0] = accels[GameScreen2.cars[0]];
                    handling[0] = handlings[GameScreen2.cars[0]];
                    steerFactor[0] = steerFactors[GameScreen2.cars[0]];
                }
                if (playerCount == 2) {
                    speedCap[1] = speedCaps[GameScreen2.cars[1]];
                    accel[1] = accels[GameScreen2.cars[1]];
                    handling[1] = handlings[GameScreen2.cars[1]];
                    // The results step raises this byte after a loss and lowers it after a win, so
                    // losing lowers the opponent's acceleration. For example, accel 40 with a byte
                    // of 4 gives skill 5, which takes 40 * 5 / 20 = 10 and leaves 30; the result
                    // is not allowed below 10.
                    skill = (GameScreen2.saveData[52 + GameScreen2.cars[1]] & 0xff) + 1;
                    if (skill > 0) {
                        accel[1] -= accels[GameScreen2.cars[1]] * skill / 20;
                        if (accel[1] < 10) {
                            accel[1] = 10;
                        }
                    }
                } else {
                    // With one car, slot 1 still gets car 0's values so the per-car arrays hold
                    // data.
                    speedCap[1] = speedCaps[0];
                    accel[1] = accels[0];
                    handling[1] = handlings[0];
                }
                // Story mode: each level's record block is 20 bytes (five ints) from offset 72,
                // and the timer starts at that course's limit.
                if (GameScreen2.raceMode == 0) {
                    GameScreen2.recordOffset = 72 + 20 * GameScreen2.raceLevel;
                    bestTime = GameScreen2.readInt(GameScreen2.recordOffset);
                    timerRemaining = timeLimits[GameScreen2.course] << 10;
                } else {
                    // Mode 1 records live in 80-byte blocks per car, 20 bytes per course, from
                    // offset 192. Only modes 1 and 3 get a timer here; other modes run with -1.
                    if (GameScreen2.raceMode == 1) {
                        GameScreen2.recordOffset = 192 + 80 * GameScreen2.cars[0] + 20 * GameScreen2.course;
                        bestTime = GameScreen2.readInt(GameScreen2.recordOffset);
                    }
                    timerRemaining = -1;
                    if (GameScreen2.raceMode == 1 || GameScreen2.raceMode == 3) {
                        timerRemaining = timeLimits[GameScreen2.course] << 10;
                    }
                }
                scoreTime = 0;
                lastScore = 0;
                roadObjects = null;
                projectedRoad = null;
                roadObjects = new Triple[12];
                projectedRoad = new SoundSlot[12];
            } else {
                if (GameScreen2.loadProgress == 80) {
                    // Step 80: builds posts, perspective tables, walls, road rows and car depths.
                    for (int n = 0; n < 12; n++) {
                        projectedRoad[n] = new SoundSlot(this);
                    }
                    // Left and right posts share depths 290, 242 and so on down to 50.
                    for (int n = 0; n < 6; n++) {
                        roadObjects[n] = new Triple(this, -120, 60, 290 - n * 48 << 16);
                        roadObjects[n + 6] = new Triple(this, 120, 60, 290 - n * 48 << 16);
                    }
                    laneLayout = new int[30][2];
                    Triple[] probes = new Triple[30];
                    SoundSlot[] probeScreens = new SoundSlot[30];
                    for (int n = 0; n < 30; n++) {
                        probeScreens[n] = new SoundSlot(this);
                    }
                    // Probes at twice the post depths record the screen row and an 11-unit height
                    // at 30 depths, for the edge strips in render.
                    for (int n = 0; n < 30; n++) {
                        probes[n] = new Triple(this, -120, 60, 290 - n * 9 << 17);
                        probeScreens[n] = project(probes[n]);
                        int laneHeight = 11 * probeScreens[n].priority >> 16;
                        laneLayout[n][0] = probeScreens[n].length;
                        laneLayout[n][1] = laneHeight;
                    }
                    this.roadIndex = 0;
                    pickups = null;
                    pickupScreen = null;
                    pickups = new Triple[4];
                    pickupScreen = new SoundSlot[4];
                    for (int n = 0; n < 4; n++) {
                        pickupScreen[n] = new SoundSlot(this);
                    }
                    for (int n = 0; n < 4; n++) {
                        pickupType[n] = -1;
                        pickupOrder[n] = -1;
                    }
                    barriers = null;
                    barrierScreen = null;
                    barriers = new Triple[12];
                    barrierScreen = new SoundSlot[12];
                    // Initial walls at x -270 and 220, depths 250 down to 45 in steps of 41.
                    for (int n = 0; n < 6; n++) {
                        barriers[n] = new Triple(this, -270, 60, 250 - n * 41 << 16);
                        barrierType[n] = leftType;
                        barriers[n + 6] = new Triple(this, 220, 60, 250 - n * 41 << 16);
                        barrierType[n + 6] = (byte) (rightType | 0x80);
                    }
                    barrierIndex = 0;
                    SoundSlot first = project(roadObjects[0]);
                    roadTopY = first.length;
                    // Space between the road top and the bottom footer, divided into 2-pixel rows.
                    short footer = GameScreen2.layoutTable[1][17][3];
                    spaceLeft = GameScreen2.viewHeight - footer - roadTopY;
                    segmentCount = spaceLeft / 2;
                    if (spaceLeft % 2 != 0) {
                        segmentCount++;
                    }
                    segmentWidth = null;
                    segmentX = null;
                    segmentScale = null;
                    segmentCurve = null;
                    segmentOffset = null;
                    segmentExtra = null;
                    segmentWidth = new int[segmentCount];
                    segmentX = new int[segmentCount];
                    segmentScale = new int[segmentCount];
                    segmentCurve = new int[segmentCount];
                    segmentOffset = new int[segmentCount];
                    segmentExtra = new int[segmentCount];
                    roadPos = 0;
                    bgOffset = 0;
                    // Curve weights start at 65536 and fall by a step that itself shrinks by
                    // scaleDelta each row. With 60 rows scaleDelta is 850 * 19660 >> 16 = 254, so
                    // the steps are 8500, 8246 and so on, and the weight ends near 0 at the bottom
                    // row.
                    int scaleAcc = 65536;
                    int scaleStep = 8500;
                    int scaleDelta = 850 * (1179648 / segmentCount) >> 16;
                    for (int n = 0; n < segmentCount; n++) {
                        segmentCurve[n] = 0;
                        segmentExtra[n] = 0;
                        segmentScale[n] = scaleAcc;
                        scaleAcc -= scaleStep;
                        scaleStep -= scaleDelta;
                    }
                    // Moves a probe at height 30 from the farthest post toward the viewer, one
                    // depth unit at a time. A row is taken each time the probe's screen gap below
                    // the road top changes to a new even value; jumps of more than 2 are first
                    // rounded down to even. Each taken row gets the road width (110 units scaled)
                    // at that screen row, centred.
                    Triple probe = new Triple(this, roadObjects[0].first, roadObjects[0].second - 30, roadObjects[0].third);
                    int segNo = 0;
                    int lastGap = 255;
                    while (segNo < segmentCount) {
                        SoundSlot probeScreen;
                        int gap;
                        if ((gap = (probeScreen = project(probe)).length - first.length) - lastGap > 2) {
                            gap = gap / 2 << 1;
                        }
                        if (lastGap != gap && gap % 2 == 0) {
                            lastGap = gap;
                            segmentWidth[segNo] = 110 * probeScreen.priority >> 16;
                            segmentX[segNo] = GameScreen2.viewWidth - segmentWidth[segNo] >> 1;
                            segNo++;
                        }
                        probe.third -= 65536;
                    }
                    steering = 0;
                    steerLimit = 0;
                    lastSteerDir = -1;
                    driftState = 0;
                    brakeFlag = 0;
                    lastDriftFrame = -1;
                    // Cars start at x ∓34 and depth 150, both in 16.16.
                    carSprites[0] = new Triple(this, -2228224, 60, 9830400);
                    carSprites[1] = new Triple(this, 2228224, 60, 9830400);
                    // Extra margin of 4 on 128-wide screens and 8 on 128 by 128 screens.
                    int marginAdj = 0;
                    if (GameScreen2.viewWidth == 128) {
                        marginAdj = 4;
                        if (GameScreen2.viewHeight == 128) {
                            marginAdj += 4;
                        }
                    }
                    // Move the player's car forward until it sits just above the HUD
                    while (true) {
                        // Once the player's row clears the limit, the opponent takes the same
                        // depth. One physics pass at speed 20 fills every projection, then
                        // distances and speeds are zeroed. One script step then runs, so the walls
                        // rebuilt below use its types.
                        if (projectScaled(carSprites[0]).length > GameScreen2.viewHeight - hudHeight - GameScreen2.viewHeight / 10 - marginAdj) {
                            carSprites[1].third = carSprites[0].third;
                            playerDepth = carSprites[0].third;
                            speed[0] = 1310720;
                            speed[1] = 1310720;
                            updatePhysics();
                            this.raceDistance[0] = 0L;
                            this.raceDistance[1] = 0L;
                            speed[0] = 0;
                            speed[1] = 0;
                            runScript(1);
                            for (int n = 0; n < 6; n++) {
                                barriers[n] = new Triple(this, -270, 60, 250 - n * 41 << 16);
                                barrierType[n] = leftType;
                                // Pending special-wall requests are dropped because the walls are
                                // rebuilt directly.
                                if (specialSide == 1) {
                                    specialSide = 0;
                                }
                                barriers[n + 6] = new Triple(this, 220, 60, 250 - n * 41 << 16);
                                barrierType[n + 6] = (byte) (rightType | 0x80);
                                if (specialSide == 2) {
                                    specialSide = 0;
                                }
                            }
                            barrierIndex = 0;
                            updatePhysics();
                            break setup;
                        }
                        // One depth unit nearer per try.
                        carSprites[0].third -= 65536;
                    }
                }
                if (GameScreen2.loadProgress == 85) {
                    // Step 85: clears countdown and end state; both cars show brakes until the
                    // race starts.
                    GameScreen2.counters[10] = 0;
                    GameScreen2.counters[11] = 0;
                    GameScreen2.counters[12] = 0;
                    GameScreen2.endState = 0;
                    braking[0] = 1;
                    braking[1] = 1;
                    GameScreen2.counters[20] = 0;
                    medalLevel = -1;
                    resultType = 0;
                    this.startGate = -1;
                    this.finishGate = -1;
                    passCount = 0;
                    this.raceDistance[1] = 0L;
                    this.raceDistance[0] = 0L;
                    int q = GameScreen2.gateRow;
                    // In mode 2 with menuMode 0, the entry of pairs is chosen by pageStep instead
                    // of gateRow.
                    if (GameScreen2.menuMode == 0 && GameScreen2.raceMode == 2) {
                        if (GameScreen2.pageStep == 0) {
                            q = 7;
                        }
                        if (GameScreen2.pageStep == 1) {
                            q = 8;
                        }
                        if (GameScreen2.pageStep == 2) {
                            q = 11;
                        }
                        if (GameScreen2.pageStep == 3) {
                            q = 14;
                        }
                        if (GameScreen2.pageStep == 4) {
                            q = 15;
                        }
                    }
                    // Rows give [start gate, finish gate], with -1 for none; for example, row 7
                    // starts after gate 5 and finishes at gate 6.
                    byte[][] pairs = {{4, 8}, {3, 10}, {2, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}, {5, 6}, {7, 8},
                            {4, 5}, {8, 9}, {2, 3}, {9, 10}, {1, 2}, {10, -1}, {-1, 1}, {2, 3}, {4, 5}, {6, 7}};
                    this.startGate = pairs[q][0];
                    this.finishGate = pairs[q][1];
                    if (GameScreen2.raceMode == 2) {
                        GameScreen2.counters[11] = -1;
                    }
                    GameScreen2.counters[11] = -1;
                    // Numbers the points that are not type 4. The startGate-th becomes minIndex
                    // and the finishGate-th becomes maxIndex; the defaults are the first point and
                    // the point count. For example, types 2,4,3,1 with startGate 1 give minIndex
                    // 2.
                    try {
                        minIndex = 0;
                        maxIndex = trackPointTypes.length;
                        byte leftSlot = this.startGate;
                        byte rightSlot = this.finishGate;
                        int laneNo = 0;
                        for (int n = 0; n < pointCount; n++) {
                            if (trackPointTypes[n] != 4) {
                                if (laneNo == leftSlot) {
                                    minIndex = n;
                                }
                                if (laneNo == rightSlot) {
                                    maxIndex = n;
                                }
                                laneNo++;
                            }
                        }
                    } catch (Exception ex) {
                    }
                } else if (GameScreen2.loadProgress == 90) {
                    // Step 90, only when starting after a gate. The loop repeats the road, wall
                    // and post part of updatePhysics at speed 2457600 (150 in speed >> 14 units),
                    // without cars or signs. It runs entirely inside this one call.
                    if (this.startGate > 0) {
                        byte prevPass = passCount;
                        timeScale = 55453L;
                        // Fast-forward the road until the starting checkpoint is reached
                        while (passCount != this.startGate) {
                            speed[0] = 2457600;
                            runScript(0);
                            RaceScreen race = this;
                            carryDist += race.speed[0] / 2;
                            int steps;
                            if ((steps = race.carryDist >> 16) >= race.segmentCount) {
                                steps = race.segmentCount - 1;
                            }
                            if (race.carryDist >> 16 >= 2) {
                                for (int n = 0; n < steps; n++) {
                                    race.segmentCurve[0] = race.roadPos >> 16;
                                    for (int m = race.segmentCount - 1; m > 0; m--) {
                                        race.segmentCurve[m] = race.segmentCurve[m - 1];
                                    }
                                }
                                race.carryDist = 0;
                            }
                            for (int n = race.segmentCount - 1; n >= 0; n--) {
                                race.segmentOffset[n] = race.segmentCurve[n] * race.segmentScale[n] >> 16;
                            }
                            for (int n = 11; n >= 0; n--) {
                                race.barriers[n].third -= race.speed[0];
                                if (race.barriers[n].third < 0) {
                                    race.barriers[n].third = 16384000 - (0 - race.barriers[n].third);
                                    if (race.specialIndex != -1 && race.specialIndex == n) {
                                        race.specialIndex = -1;
                                    }
                                    if (n < 6) {
                                        race.barrierIndex = n;
                                        race.barrierType[n] = (byte) race.leftType;
                                        race.barriers[n].first = -1;
                                        if (race.specialSide == 1 && race.leftType == 11) {
                                            race.specialIndex = n;
                                            race.specialSide = 0;
                                        }
                                    } else {
                                        race.barrierType[n] = (byte) (race.rightType | 0x80);
                                        race.barriers[n].first = 1;
                                        if (race.specialSide == 2 && race.rightType == 11) {
                                            race.specialIndex = n;
                                            race.specialSide = 0;
                                        }
                                    }
                                    if ((race.barrierType[n] & 0xf) == 8) {
                                        race.barriers[n].first *= 220;
                                    } else if ((race.barrierType[n] & 0xf) == 11) {
                                        race.barriers[n].first *= 270;
                                    }
                                }
                                race.barrierScreen[n] = race.project(race.barriers[n]);
                            }
                            for (int n = 5; n >= 0; n--) {
                                int segAt;
                                if ((segAt = (race.barrierScreen[n].length - race.roadTopY) / 2) < 0) {
                                    segAt = 0;
                                }
                                if (segAt >= race.segmentCount) {
                                    segAt = race.segmentCount - 1;
                                }
                                race.barrierScreen[n].startPos += race.segmentOffset[segAt];
                                race.barrierScreen[n + 6].startPos += race.segmentOffset[segAt];
                            }
                            for (int n = 11; n >= 0; n--) {
                                race.roadObjects[n].third -= race.speed[0];
                                if (race.roadObjects[n].third < 0) {
                                    race.roadObjects[n].third = 19005440 - (0 - race.roadObjects[n].third);
                                    if (n < 6) {
                                        race.roadIndex = n;
                                    }
                                }
                                race.projectedRoad[n] = race.project(race.roadObjects[n]);
                            }
                            for (int n = 5; n >= 0; n--) {
                                int segAt;
                                if ((segAt = (race.projectedRoad[n].length - race.roadTopY) / 2) < 0) {
                                    segAt = 0;
                                }
                                if (segAt >= race.segmentCount) {
                                    segAt = race.segmentCount - 1;
                                }
                                race.projectedRoad[n].startPos += race.segmentOffset[segAt] + race.camShift;
                                race.projectedRoad[n + 6].startPos += race.segmentOffset[segAt];
                            }
                            int roadSlot = race.roadIndex;
                            for (int n = 0; n < 6; n++) {
                                int scaleW = 23 * race.projectedRoad[roadSlot].priority >> 16;
                                int rowOff = 4;
                                for (int r = 2; r >= 0; r--) {
                                    int rowY = race.projectedRoad[roadSlot].priority * (rowOff + 4 + (r << 2)) >> 16;
                                    rowOff = 0;
                                    race.vertexX[n + r * 12] = race.projectedRoad[roadSlot].startPos;
                                    race.vertexY[n + r * 12] = race.projectedRoad[roadSlot].length + rowY - (scaleW >> 1) + GameScreen2.offsetX;
                                    race.vertexX[n + 6 + r * 12] = race.projectedRoad[roadSlot + 6].startPos;
                                    race.vertexY[n + 6 + r * 12] = race.projectedRoad[roadSlot + 6].length + rowY - (scaleW >> 1) + GameScreen2.offsetX;
                                }
                                if (++roadSlot == 6) {
                                    roadSlot = 0;
                                }
                            }
                            // Distance grows as in updatePhysics, so script waits and gate
                            // counting advance.
                            this.raceDistance[0] += speed[0] * timeScale >> 16;
                            if (passCount != prevPass) {
                                prevPass = passCount;
                            }
                        }
                    }
                } else if (GameScreen2.loadProgress == 95) {
                    // Step 95: a mid-track start puts the opponent level with the player, places
                    // the cars at x ±40 and releases the brakes.
                    if (this.startGate > 0) {
                        speed[0] = 0;
                        speed[1] = 0;
                        this.raceDistance[1] = this.raceDistance[0];
                        carSprites[1].third = carSprites[0].third;
                        carSprites[0].first = -2621440;
                        carSprites[1].first = 2621440;
                        braking[0] = 0;
                        braking[1] = 0;
                        brakeHeld = 0;
                        startEffect(0, 40000, 160000, 61000, -1);
                        startEffect(1, 40000, 160000, 61000, -1);
                    }
                    // A final physics pass at speed 0 refreshes the projections before the first
                    // frame is drawn.
                    speed[0] = 0;
                    updatePhysics();
                }
            }
        }
        // Set-up is finished once the counter passes 100; loadProgress is cleared again for later use
        // as the loading counter.
        if (GameScreen2.loadProgress > 100) {
            GameScreen2.loadProgress = 0;
            GameScreen2.settingUp = false;
            return true;
        }
        return false;
    }

    /**
     * Frees the shared image data and course scripts. init must start a new load before the next
     * runSetup, which reads courseScripts.
     */
    public final void reset() {
        for (int n = 0; n < GameScreen2.raceImageData.length; n++) {
            GameScreen2.raceImageData[n] = null;
        }
        GameScreen2.raceImageData = null;
        for (int n = 0; n < GameScreen2.courseScripts.length; n++) {
            GameScreen2.courseScripts[n] = null;
        }
        GameScreen2.courseScripts = null;
        System.gc();
    }

    /**
     * Starts effect slot 0 (player) or 1 (opponent). With the common values 40000, 160000 and
     * 61000, animIndex goes 0, 61000, 122000, then wraps to 40000 and alternates 40000 and 101000,
     * so the marks show every other frame. A lifeVal of 400 stops the effect after seven 66 ms
     * frames.
     */
    private void startEffect(int slot, int startVal, int endVal, int stepVal, int lifeVal) {
        active[slot] = 1;
        animIndex[slot] = 0;
        startValue[slot] = startVal;
        endValue[slot] = endVal;
        stepValue[slot] = stepVal;
        lifeLimit[slot] = lifeVal;
        effectTime[slot] = 0;
    }

    /**
     * Returns the magnitude; Integer.MIN_VALUE comes back negative because its negation overflows.
     */
    private static int abs(int value) {
        if (value < 0) {
            value = -value;
        }
        return value;
    }

    // Perspective projection of a 16.16 world point onto the screen.
    private SoundSlot project(Triple tri) {
        SoundSlot result = new SoundSlot(this);
        int depth;
        // Depths below one unit are treated as 1 to avoid division by zero; negative depths give a
        // negative scale.
        if ((depth = tri.third >> 16) == 0) {
            depth = 1;
        }
        // scale is 45 / depth in 16.16; for example, depth 90 gives 32768, so a post at x 120
        // lands 60 pixels right of centerX. x and y here are plain integers, not 16.16.
        int scale = 2949120 / depth;
        result.startPos = GameScreen2.centerX + (tri.first * scale >> 16);
        result.length = GameScreen2.centerY + (tri.second * scale >> 16);
        // Adding 15000 gives every positive depth a positive size scale.
        result.priority = scale + 15000;
        return result;
    }

    private SoundSlot projectScaled(Triple tri) {
        SoundSlot result = new SoundSlot(this);
        int depth = tri.third >> 16;
        int xPos = tri.first >> 16;
        if (GameScreen2.viewHeight > 240) {
            xPos = (tri.first >> 15) / 3;
        }
        if (depth == 0) {
            depth = 1;
        }
        int scale = 2949120 / depth;
        result.length = GameScreen2.centerY + (tri.second * scale >> 16);
        result.startPos = GameScreen2.centerX + (xPos * scale >> 16);
        if (GameScreen2.smallScreen != 0) {
            scale = scale * 180 >> 8;
        }
        result.priority = scale + 15000;
        return result;
    }

    private void updatePhysics() {
        selectedOption = 0;
        for (int p = 0; p < playerCount; p++) {
            int delta;
            if (p != 0 && GameScreen2.endState == 0) {
                // Opponent speed control, by opponent type
                switch (opponentTypes[GameScreen2.cars[p]]) {
                    case 0: {
                        if (GameScreen2.counters[20] == 0) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + (42000L * timeScale >> 16));
                            break;
                        }
                        if (abs((int) (raceDistance[1] - raceDistance[0]) >> 20) < 30 && abs(roadPos >> 16) < 10) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[0] >> 14 < 115) {
                                if (this.speed[1] >> 14 > 120) {
                                    this.speed[1] = 1966080;
                                }
                                break;
                            }
                            if (this.speed[1] >> 14 > (this.speed[0] >> 14) + 20) {
                                this.speed[1] = this.speed[0] + 327680;
                            }
                            break;
                        }
                        if (this.speed[0] >> 14 > 138) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[1] >> 14 > (this.speed[0] >> 14) + 2) {
                                this.speed[1] = this.speed[0] + 32768;
                            }
                            break;
                        }
                        if (this.speed[0] >> 14 > 125) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[1] >> 14 > (this.speed[0] >> 14) + 4) {
                                this.speed[1] = this.speed[0] + 65536;
                            }
                            break;
                        }
                        if (this.speed[0] >> 14 > 115) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[1] >> 14 > (this.speed[0] >> 14) + 15) {
                                this.speed[1] = this.speed[0] + 245760;
                            }
                            break;
                        }
                        int[] speeds = this.speed;
                        speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                        if (this.speed[1] >> 14 > 120) {
                            this.speed[1] = 1966080;
                        }
                        break;
                    }
                    case 1: {
                        if (GameScreen2.counters[20] == 0) {
                            if (this.speed[0] >> 14 < 20) {
                                int[] speeds = this.speed;
                                speeds[1] = (int) (speeds[1] + (38000L * timeScale >> 16));
                                break;
                            }
                            if (this.speed[0] >> 14 < 5) {
                                this.speed[1] = 40;
                                break;
                            }
                            this.speed[1] = this.speed[0];
                            break;
                        }
                        if (abs((int) (raceDistance[1] - raceDistance[0]) >> 20) < 10 && abs(roadPos >> 16) < 10) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[0] >> 14 < 133) {
                                if (this.speed[1] >> 14 > 133) {
                                    this.speed[1] = 2179072;
                                }
                                break;
                            }
                            if (this.speed[1] >> 14 > (this.speed[0] >> 14) + 14) {
                                this.speed[1] = this.speed[0] + 229376;
                            }
                            break;
                        }
                        if (this.speed[0] >> 14 > 160) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[1] >> 14 > this.speed[0] >> 14) {
                                this.speed[1] = this.speed[0];
                            }
                            break;
                        }
                        if (this.speed[0] >> 14 > 145) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[1] >> 14 > (this.speed[0] >> 14) + 1) {
                                this.speed[1] = this.speed[0] + 16384;
                            }
                            break;
                        }
                        if (this.speed[0] >> 14 > 133) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[1] >> 14 > (this.speed[0] >> 14) + 15) {
                                this.speed[1] = this.speed[0] + 245760;
                            }
                            break;
                        }
                        int[] speeds = this.speed;
                        speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                        if (this.speed[1] >> 14 > 120) {
                            this.speed[1] = 1966080;
                        }
                        break;
                    }
                    case 2: {
                        if (GameScreen2.counters[20] == 0) {
                            if (this.speed[0] >> 14 < 20) {
                                int[] speeds = this.speed;
                                speeds[1] = (int) (speeds[1] + (33000L * timeScale >> 16));
                                break;
                            }
                            if (this.speed[0] >> 14 < 5) {
                                this.speed[1] = 40;
                                break;
                            }
                            this.speed[1] = this.speed[0];
                            break;
                        }
                        if (abs((int) (raceDistance[1] - raceDistance[0]) >> 20) < 30 && abs(roadPos >> 16) < 10 && totalLength >> 1 < raceDistance[p] >> 20) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[0] >> 14 < 130) {
                                if (this.speed[1] >> 14 > 130) {
                                    this.speed[1] = 2129920;
                                }
                                break;
                            }
                            if (this.speed[1] >> 14 > (this.speed[0] >> 14) + 10) {
                                this.speed[1] = this.speed[0] + 163840;
                            }
                            break;
                        }
                        if (this.speed[0] >> 14 > 163) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[1] >> 14 > (this.speed[0] >> 14) + 1) {
                                this.speed[1] = this.speed[0] + 16384;
                            }
                            break;
                        }
                        if (this.speed[0] >> 14 > 145) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[1] >> 14 > (this.speed[0] >> 14) + 2) {
                                this.speed[1] = this.speed[0] + 32768;
                            }
                            break;
                        }
                        if (this.speed[0] >> 14 > 130) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[1] >> 14 > (this.speed[0] >> 14) + 15) {
                                this.speed[1] = this.speed[0] + 245760;
                            }
                            break;
                        }
                        int[] speeds = this.speed;
                        speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                        if (this.speed[1] >> 14 > 120) {
                            this.speed[1] = 1966080;
                        }
                        break;
                    }
                    case 3: {
                        if (GameScreen2.counters[20] == 0) {
                            if (this.speed[0] >> 14 < 20) {
                                int[] speeds = this.speed;
                                speeds[1] = (int) (speeds[1] + (33000L * timeScale >> 16));
                                break;
                            }
                            if (this.speed[0] >> 14 < 5) {
                                this.speed[1] = 40;
                                break;
                            }
                            this.speed[1] = this.speed[0];
                            break;
                        }
                        int bonusA = 0;
                        int bonusB = 0;
                        if (GameScreen2.raceMode == 2) {
                            bonusA = 20;
                            bonusB = -5;
                        }
                        if (this.speed[0] >> 14 > 138 - bonusA) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[1] >> 14 > (this.speed[0] >> 14) + (bonusB + 0)) {
                                this.speed[1] = this.speed[0] + (bonusB + 0 << 14);
                            }
                            break;
                        }
                        if (this.speed[0] >> 14 > 125 - bonusA) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[1] >> 14 > (this.speed[0] >> 14) + (bonusB + 1)) {
                                this.speed[1] = this.speed[0] + (bonusB + 1 << 14);
                            }
                            break;
                        }
                        if (this.speed[0] >> 14 > 115 - bonusA) {
                            int[] speeds = this.speed;
                            speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                            if (this.speed[1] >> 14 > (this.speed[0] >> 14) + (bonusB + 15)) {
                                this.speed[1] = this.speed[0] + (bonusB + 15 << 14);
                            }
                            break;
                        }
                        int[] speeds = this.speed;
                        speeds[1] = (int) (speeds[1] + ((accel[1] << 10) * timeScale >> 16));
                        if (this.speed[1] >> 14 > 120) {
                            this.speed[1] = 1966080;
                        }
                        break;
                    }
                    default:
                        break;
                }
                slideAmount = 0;
                int turnSide = 0;
                if (abs(roadPos >> 16) < 15 && abs((int) (raceDistance[1] - raceDistance[0] >> 20)) < 3 && raceDistance[1] - raceDistance[0] < 0L && bounceState[0] == 0) {
                    if (carSprites[0].first < 0) {
                        if (abs(carSprites[0].first - carSprites[1].first >> 16) > 50) {
                            carSprites[1].first += 120000;
                        }
                        if (carSprites[1].first >> 16 > this.roadHalfWidth) {
                            carSprites[1].first = this.roadHalfWidth << 16;
                        }
                        turnSide = 1;
                    } else {
                        if (abs(carSprites[0].first - carSprites[1].first >> 16) > 50) {
                            carSprites[1].first -= 120000;
                        }
                        if (carSprites[1].first >> 16 < -this.roadHalfWidth) {
                            carSprites[1].first = -this.roadHalfWidth << 16;
                        }
                        turnSide = 1;
                    }
                }
                if (abs(roadPos >> 16) > 10 && turnSide == 0 && raceDistance[1] - raceDistance[0] > 0L) {
                    if (roadPos < 0) {
                        if (carSprites[1].first >> 16 < -20) {
                            carSprites[1].first += 786432;
                        }
                        carSprites[1].first += 262144;
                        if (carSprites[1].first >> 16 > 40) {
                            carSprites[1].first = 2621440;
                        }
                    } else {
                        if (carSprites[1].first >> 16 > 20) {
                            carSprites[1].first -= 786432;
                        }
                        carSprites[1].first -= 262144;
                        if (carSprites[1].first >> 16 < -40) {
                            carSprites[1].first = -2621440;
                        }
                    }
                }
                delta = this.speed[1];
                if (GameScreen2.counters[20] != 0) {
                    if (abs(roadPos >> 16) > 27) {
                        int curve;
                        slideAmount = ((curve = abs(roadPos)) - (carScreen[1].length - 130 << 15) >> 21) + 1 + (curve >> 16) / 10;
                        if (active[1] == 0) {
                            startEffect(1, 40000, 160000, 61000, -1);
                        }
                        delta = (delta >> 14) * ((accel[1] & 0xff) * 1000) >> 2;
                    } else if (active[1] != 0) {
                        active[1] = 0;
                    }
                }
                if (crashState != 0) {
                    if (this.speed[0] >> 14 > 140) {
                        delta = delta * 200 >> 8;
                    } else if (this.speed[0] >> 14 > 110) {
                        delta = delta * 230 >> 8;
                    } else if (this.speed[0] >> 14 > 80) {
                        delta = delta * 250 >> 8;
                    }
                } else if (raceDistance[1] - raceDistance[0] >> 20 > 90L) {
                    delta >>= 1;
                } else if (raceDistance[1] - raceDistance[0] >> 20 < -60L) {
                    delta <<= 1;
                }
                // More than 30 units ahead (31457280 = 30 << 20), the opponent moves 4 units per
                // frame back toward the middle.
                if (raceDistance[0] + 31457280L < raceDistance[1]) {
                    if (carSprites[1].first > 1966080) {
                        carSprites[1].first -= 262144;
                    }
                    if (carSprites[1].first < -1966080) {
                        carSprites[1].first += 262144;
                    }
                }
            } else {
                delta = this.speed[p];
            }
            raceDistance[p] += delta * timeScale >> 16;
            if ((p != 0 || driftState == 0) && raceDistance[p] - checkpoint[p] >> 20 > 15L) {
                checkpoint[p] = raceDistance[p];
                passFlag[p] = 1;
            }
        }
        if (GameScreen2.cars[1] != -1) {
            if (leadState != 1) {
                if (raceDistance[0] > raceDistance[1]) {
                    leadState = 1;
                }
            } else if (leadState != 2 && raceDistance[0] < raceDistance[1]) {
                leadState = 2;
            }
        }
        if (eventTargets[0] != -1L && GameScreen2.endState == 0) {
            if (eventActive != 0 && (gateState == 2 || raceDistance[1] >= cumLength[segmentTotal - 1] + 45L << 20)) {
                finishGap = (int) (raceDistance[0] - raceDistance[1] >> 20);
                if (gateState != 2 && finishTime == 0) {
                    finishTime = scoreTime;
                }
                eventActive = 0;
            }
            if (gateState == 2) {
                gateState = 0;
                if (GameScreen2.raceMode != 2) {
                    if (specialCount < specialEvents.length) {
                        if (lastSpecialType != 6) {
                            timerRemaining += specialEvents[specialCount] + 1 << 10;
                        }
                        if (timerRemaining >> 10 > 99) {
                            timerRemaining = 101376;
                        }
                        GameScreen2.endState = 0;
                        if (GameScreen2.cars[1] != -1) {
                            long gap;
                            if ((gap = raceDistance[0] - raceDistance[1] >> 20) > 0L) {
                                if (gap > 55L) {
                                    GameScreen2.randomInt(100);
                                } else {
                                    if ((GameScreen2.randomInt(100) & 1) == 0) {
                                        GameScreen2.randomInt(2);
                                    } else {
                                        GameScreen2.randomInt(3);
                                    }
                                }
                            } else if (gap < -55L) {
                                GameScreen2.randomInt(100);
                            } else {
                                if ((GameScreen2.randomInt(100) & 1) == 0) {
                                    GameScreen2.randomInt(3);
                                } else {
                                    GameScreen2.randomInt(2);
                                }
                            }
                            GameScreen2.resetTypeState();
                        }
                    }
                    specialCount++;
                }
                eventTargets[0] = -1L;
                if (lastSpecialType == 6) {
                    GameScreen2.loadStep = 1;
                    GameScreen2.resetTypeState();
                    active[0] = 0;
                    active[1] = 0;
                    boostCount = 0;
                    driftState = 0;
                    brakeFlag = 0;
                    braking[0] = 0;
                    lastDriftFrame = -1;
                    if (playerCount == 1) {
                        if (GameScreen2.endState == 0) {
                            GameScreen2.endState = 2;
                        }
                        GameScreen2.counters[12] = 5;
                        resultType = 2;
                        medalLevel = -1;
                        if (GameScreen2.raceMode == 2) {
                            medalLevel = lookupLevel(GameScreen2.raceLevel, scoreTime);
                        }
                    } else if (raceDistance[0] > raceDistance[1]) {
                        if (GameScreen2.endState == 0) {
                            GameScreen2.endState = 2;
                        }
                        GameScreen2.counters[12] = 3;
                        resultType = 2;
                    } else {
                        if (GameScreen2.endState == 0) {
                            GameScreen2.endState = 3;
                        }
                        GameScreen2.counters[12] = 4;
                        resultType = 3;
                    }
                    GameScreen2.setHudIcons(3, -1);
                    GameScreen2.counters[13] = 0;
                    SoundManager.stopSound(activeSoundId, false);
                    activeSoundId = -1;
                    if (resultType == 2) {
                        pendingSound = 8;
                    } else {
                        pendingSound = 7;
                    }
                    SoundManager.playLoop(pendingSound, 1);
                }
            }
        }
        bgOffset += (roadPos >> 16) * (this.speed[0] >> 16) << 5;
        if (bgOffset >> 16 >= bgWidth) {
            bgOffset = (bgOffset >> 16) - bgWidth << 16;
        }
        if (bgOffset >> 16 < 0) {
            bgOffset = bgWidth + (bgOffset >> 16) << 16;
        }
        carryDist += this.speed[0] / 2;
        int steps;
        if ((steps = carryDist >> 16) >= segmentCount) {
            steps = segmentCount - 1;
        }
        if (carryDist >> 16 >= 2) {
            for (int n = 0; n < steps; n++) {
                segmentCurve[0] = roadPos >> 16;
                for (int m = segmentCount - 1; m > 0; m--) {
                    segmentCurve[m] = segmentCurve[m - 1];
                }
            }
            carryDist = 0;
        }
        for (int n = segmentCount - 1; n >= 0; n--) {
            segmentOffset[n] = segmentCurve[n] * segmentScale[n] >> 16;
        }
        carSprites[1].third = (int) (raceDistance[1] - raceDistance[0] >> 2) + playerDepth;
        if (carSprites[1].third < 0) {
            carSprites[1].third = 0;
        }
        carScreen[0] = projectScaled(carSprites[0]);
        carScreen[1] = projectScaled(carSprites[1]);
        int horizon = 0;
        if (GameScreen2.viewHeight > 240) {
            horizon = 60;
        }
        for (int n = playerCount - 1; n >= 0; n--) {
            int segAt;
            if ((segAt = (carScreen[n].length - horizon - roadTopY) / 2) < 0) {
                segAt = 0;
            }
            if (segAt >= segmentCount) {
                segAt = segmentCount - 1;
            }
            sideOffset[n] = segmentOffset[segAt];
            carScreen[n].startPos += segmentOffset[segAt] + camShift;
        }
        if (playerCount == 2) {
            // drawOrder is the draw-order mask for render: 1 draws the player last, 2 draws the
            // opponent last. The nearer car (larger row) is drawn on top.
            drawOrder = 1;
            if (carScreen[0].length < carScreen[1].length) {
                drawOrder = 2;
            }
        } else {
            drawOrder = 2;
        }
        for (int n = 3; n >= 0; n--) {
            if (pickupType[n] != -1) {
                pickups[n].third -= this.speed[0];
                if (pickups[n].third < 0) {
                    for (int k = 3; k > 0; k--) {
                        if (pickupOrder[k] == n) {
                            pickupOrder[k] = -1;
                            break;
                        }
                    }
                    pickupType[n] = -1;
                    pickupActive[n] = 0;
                }
                if (pickups[n].third >> 16 >= 250) {
                    pickupActive[n] = 0;
                } else {
                    pickupActive[n] = 1;
                    pickupScreen[n] = project(pickups[n]);
                    int segAt;
                    if ((segAt = (pickupScreen[n].length - roadTopY) / 2) < 0) {
                        segAt = 0;
                    }
                    if (segAt >= segmentCount) {
                        segAt = segmentCount - 1;
                    }
                    pickupScreen[n].startPos += segmentOffset[segAt] + camShift;
                }
            }
        }
        for (int n = 11; n >= 0; n--) {
            barriers[n].third -= this.speed[0];
            if (barriers[n].third < 0) {
                barriers[n].third = 16384000 - (0 - barriers[n].third);
                if (specialIndex != -1 && specialIndex == n) {
                    specialIndex = -1;
                }
                if (n < 6) {
                    barrierIndex = n;
                    barrierType[n] = leftType;
                    if (leftType == 8 && n <= 3) {
                        barrierType[n] = 11;
                    }
                    if (leftType == 11 && n <= 1) {
                        barrierType[n] = 8;
                    }
                    barriers[n].first = -1;
                    if (specialSide == 1 && leftType == 11) {
                        specialIndex = n;
                        specialSide = 0;
                    }
                } else {
                    barrierType[n] = (byte) (rightType | 0x80);
                    if (rightType == 8 && n >= 9) {
                        barrierType[n] = -117;
                    }
                    if (rightType == 11 && n >= 11) {
                        barrierType[n] = -120;
                    }
                    barriers[n].first = 1;
                    if (specialSide == 2 && rightType == 11) {
                        specialIndex = n;
                        specialSide = 0;
                    }
                }
                if ((barrierType[n] & 0xf) == 8) {
                    barriers[n].first *= 220;
                } else if ((barrierType[n] & 0xf) == 11) {
                    barriers[n].first *= 270;
                }
            }
            barrierScreen[n] = project(barriers[n]);
        }
        for (int n = 5; n >= 0; n--) {
            int segAt;
            if ((segAt = (barrierScreen[n].length - roadTopY) / 2) < 0) {
                segAt = 0;
            }
            if (segAt >= segmentCount) {
                segAt = segmentCount - 1;
            }
            barrierScreen[n].startPos += segmentOffset[segAt] + camShift;
            barrierScreen[n + 6].startPos += segmentOffset[segAt] + camShift;
        }
        for (int n = 11; n >= 0; n--) {
            roadObjects[n].third -= this.speed[0];
            if (roadObjects[n].third < 0) {
                roadObjects[n].third = 19005440 - (0 - roadObjects[n].third);
                if (n < 6) {
                    this.roadIndex = n;
                }
            }
            projectedRoad[n] = project(roadObjects[n]);
        }
        for (int n = 5; n >= 0; n--) {
            int segAt;
            if ((segAt = (projectedRoad[n].length - roadTopY) / 2) < 0) {
                segAt = 0;
            }
            if (segAt >= segmentCount) {
                segAt = segmentCount - 1;
            }
            projectedRoad[n].startPos += segmentOffset[segAt] + camShift;
            projectedRoad[n + 6].startPos += segmentOffset[segAt] + camShift;
        }
        int roadSlot = this.roadIndex;
        for (int n = 0; n < 6; n++) {
            int scaleW = 23 * projectedRoad[roadSlot].priority >> 16;
            int rowOff = 4;
            for (int r = 2; r >= 0; r--) {
                int rowY = projectedRoad[roadSlot].priority * (rowOff + 4 + (r << 2)) >> 16;
                rowOff = 0;
                vertexX[n + r * 12] = projectedRoad[roadSlot].startPos;
                vertexY[n + r * 12] = projectedRoad[roadSlot].length + rowY - (scaleW >> 1) + GameScreen2.offsetX;
                vertexX[n + 6 + r * 12] = projectedRoad[roadSlot + 6].startPos;
                vertexY[n + 6 + r * 12] = projectedRoad[roadSlot + 6].length + rowY - (scaleW >> 1) + GameScreen2.offsetX;
            }
            if (++roadSlot == 6) {
                roadSlot = 0;
            }
        }
        if (wallHits != 0 && elapsedTime - lastWallHitTime > 400L) {
            wallHits = 0;
        }
        int leftEdge = -this.roadHalfWidth;
        int rightEdge = this.roadHalfWidth;
        if (GameScreen2.viewHeight > 240) {
            if (roadPos < 0) {
                rightEdge -= camShift;
            }
            if (roadPos > 0) {
                leftEdge -= camShift;
            }
        } else if (GameScreen2.viewHeight == 128) {
            rightEdge += camShiftLeft;
            leftEdge += camShiftRight;
        }
        for (int p = 0; p < playerCount; p++) {
            // bounceState non-zero means a bounce after a hard wall hit: speed decays by accelStep
            // and the car drifts sideways by a slowing velStep until speed or the timer runs out.
            if (bounceState[p] != 0) {
                this.speed[p] += accelStep[p];
                if (this.speed[p] <= 40) {
                    active[p] = 0;
                }
                if (this.speed[p] <= 0) {
                    this.speed[p] = 0;
                    bounceState[p] = 0;
                    crashCounts[p] = 0;
                } else {
                    carSprites[p].first += this.velStep[p];
                    if (abs(this.velStep[p]) < abs(velDelta[p])) {
                        velDelta[p] = 0;
                        this.velStep[p] = 0;
                    } else {
                        this.velStep[p] += velDelta[p];
                    }
                    if (carSprites[p].first >> 16 > rightEdge || carSprites[p].first >> 16 < leftEdge) {
                        if (carSprites[p].first < 0) {
                            carSprites[p].first = leftEdge << 16;
                        } else {
                            carSprites[p].first = rightEdge << 16;
                        }
                        this.velStep[p] = -this.velStep[p];
                        velDelta[p] = -velDelta[p];
                    }
                    if (this.velStep[p] >= 0) {
                        wobblePhase[p] += this.speed[p] / 10;
                        if (wobbleTimer[p] != -1 && wobblePhase[p] >> 16 > 2) {
                            wobblePhase[p] = 131072;
                        }
                        if (wobblePhase[p] >> 16 >= frameTable.length) {
                            wobblePhase[p] = wobblePhase[p] - (frameTable.length << 16);
                        }
                    } else {
                        wobblePhase[p] -= this.speed[p] / 10;
                        if (wobbleTimer[p] != -1 && wobblePhase[p] >> 16 < frameTable.length - 2 && wobblePhase[p] >> 16 > 1) {
                            wobblePhase[p] = frameTable.length - 2 << 16;
                        }
                        if (wobblePhase[p] < 0) {
                            wobblePhase[p] = (frameTable.length << 16) + wobblePhase[p];
                        }
                    }
                    if (wobbleTimer[p] != -1) {
                        wobbleTimer[p]--;
                        if (wobbleTimer[p] == -1) {
                            bounceState[p] = 0;
                        }
                    }
                }
            } else {
                if (p == 0 && crashState == 0 && GameScreen2.endState == 0) {
                    carSprites[p].first -= (roadPos >> 16) * this.speed[p] >> 8;
                }
                // driftState 4 forces a wall hit, used for a failed drift exit.
                if ((carSprites[p].first >> 16 > rightEdge || carSprites[p].first >> 16 < leftEdge || driftState == 4 && p == 0) && crashState == 0 && GameScreen2.endState == 0) {
                    if (this.speed[p] >> 14 > 100) {
                        // Hard hit against the road edge: bounce back
                        bounceState[p] = 2;
                        int penalty = 0;
                        if (this.speed[p] >> 14 < 30) {
                            penalty = 4;
                        } else if (this.speed[p] >> 14 < 60) {
                            penalty = 3;
                        } else if (this.speed[p] >> 14 < 90) {
                            penalty = 2;
                        } else if (this.speed[p] >> 14 < 130) {
                            penalty = 1;
                        }
                        if (driftState == 4) {
                            penalty = 0;
                        }
                        if (elapsedTime - lastHardHitTimes[p] < 1100 - penalty * 40) {
                            crashCounts[p]++;
                        } else {
                            crashCounts[p] = 0;
                        }
                        lastHardHitTimes[p] = elapsedTime;
                        braking[p] = 0;
                        int div;
                        if ((div = (this.speed[p] >> 8) / (frameStep << 1)) == 0) {
                            div = 1;
                        }
                        velDelta[p] = this.velStep[p] / div;
                        this.velStep[p] = -this.velStep[p];
                        if (carSprites[p].first > 0) {
                            this.velStep[p] = -this.velStep[p];
                            velDelta[p] = -velDelta[p];
                        }
                        accelStep[p] = -this.speed[p] / div;
                        wobblePhase[p] = 0;
                        if (p == 0) {
                            active[0] = 0;
                        }
                        wobbleTimer[p] = -1;
                        if (crashCounts[p] >= penalty && this.speed[p] >> 14 >= 185) {
                            if (p == 0) {
                                startEffect(0, 40000, 160000, 61000, -1);
                            }
                        } else {
                            wobbleTimer[p] = div / 12;
                            if (p == 0 && flags[3] == 0) {
                                selectedOption = 0;
                            }
                            if (p == 0) {
                                if (driftState == 0) {
                                    this.speed[0] -= (GameScreen2.params[31] & 0xff) << 14;
                                } else {
                                    this.speed[0] -= (GameScreen2.params[33] & 0xff) << 14;
                                }
                                if (this.speed[0] < 0) {
                                    this.speed[0] = 0;
                                }
                            }
                        }
                        if (p == 0) {
                            steering = 0;
                            steerLimit = 0;
                            lastSteerDir = -1;
                            brakeFlag = 0;
                            driftState = 0;
                            boostCount = 0;
                            lastDriftFrame = -1;
                            braking[0] = 0;
                        }
                    } else {
                        if (carSprites[p].first < 0) {
                            carSprites[p].first = leftEdge + 4 << 16;
                        } else {
                            carSprites[p].first = rightEdge - 4 << 16;
                        }
                        if (driftState == 0) {
                            this.speed[p] -= (GameScreen2.params[31] & 0xff) * 39000 >> 2;
                        } else {
                            this.speed[p] -= (GameScreen2.params[33] & 0xff) * 15000 >> 2;
                        }
                        if (this.speed[p] < 0) {
                            this.speed[p] = 0;
                        }
                        if (p == 0) {
                            lastWallHitTime = elapsedTime;
                            wallHits++;
                        }
                    }
                }
            }
        }
    }

    // Advances map progress and runs the track script (curves, slopes, signs, gates).
    private void runScript(int repeat) {
        if (trackPointTypes != null) {
            for (int p = 0; p < playerCount; p++) {
                if (checkpointIndex[p] < segmentTotal) {
                    if (cumLength[checkpointIndex[p]] > raceDistance[p] >> 20) {
                        int segStart = 0;
                        int laneStart = 0;
                        if (checkpointIndex[p] > 0) {
                            segStart = cumLength[checkpointIndex[p] - 1];
                            laneStart = segmentLane[checkpointIndex[p] - 1] >> 16 & 0xffff;
                        }
                        int segLen;
                        if ((segLen = cumFinish[checkpointIndex[p]]) == 0) {
                            segLen = 1;
                        }
                        int frac = (int) (((raceDistance[p] >> 20) - segStart << 16) / segLen);
                        mapPosition[p] = laneStart + (segmentLen[checkpointIndex[p]] * frac >> 16);
                        if (mapPosition[p] >= trackPointTypes.length) {
                            mapPosition[p] = trackPointTypes.length - 1;
                        }
                    } else {
                        checkpointIndex[p]++;
                        progressBonus[p] += progressStep;
                    }
                }
            }
        }
        if (eventIndex < eventCount) {
            if (raceDistance[0] > eventTimes[eventIndex][eventSub]) {
                if (eventSub == 0 && raceDistance[0] > eventTimes[eventIndex][eventSub + 1]) {
                    eventSub = 1;
                }
                if (eventSub == 0) {
                    inputBits = (byte) eventData[eventIndex];
                    eventSub++;
                } else {
                    eventIndex++;
                    inputBits = 0;
                    eventSub = 0;
                }
            }
        } else {
            inputBits = 0;
        }
        if (speed[0] == 0 && repeat == 0 && GameScreen2.blinkCount == 0) {
            return;
        }
        if (curveSteps != 0 || curveRemaining != 0) {
            curveAccum += speed[0];
            if (curveAccum >> 20 > 0) {
                if (curveDir == 0) {
                    roadPos -= curveRate * (curveAccum >> 20);
                    if (roadPos >> 16 < -70) {
                        roadPos = -4587520;
                    }
                } else {
                    roadPos += curveRate * (curveAccum >> 20);
                    if (roadPos >> 16 > 70) {
                        roadPos = 4587520;
                    }
                }
                curveRemaining -= abs(curveRate * (curveAccum >> 20));
                if (curveRemaining < 0) {
                    curveRemaining = 0;
                    roadPos = curveTarget;
                }
                curveSteps -= curveAccum >> 20;
                if (curveSteps <= 0) {
                    curveSteps = 0;
                    if (curveRemaining == 0) {
                        roadPos = curveTarget;
                    }
                }
                curveAccum = 0;
            }
        }
        if (GameScreen2.viewHeight > 240) {
            camShift = (roadPos >> 6) * (GameScreen2.viewWidth >> 2) >> 16;
        } else if (GameScreen2.viewHeight == 128) {
            camShift = -((roadPos >> 6) * (GameScreen2.viewWidth >> 2) >> 16);
            camShiftRight = 0;
            camShiftLeft = 0;
            if (roadPos > 0) {
                camShiftRight = camShift;
            }
            if (roadPos < 0) {
                camShiftLeft = camShift;
            }
        }
        if (pitchSteps != 0) {
            pitchAccum += speed[0];
            if (pitchAccum >> 20 > 0) {
                if (pitchDir == 0) {
                    pitch -= pitchRate * (pitchAccum >> 20);
                    if (pitch < 0) {
                        pitch = 0;
                    }
                } else {
                    pitch += pitchRate * (pitchAccum >> 20);
                    if (pitch >> 16 > 120) {
                        pitch = 7864320;
                    }
                }
                pitchSteps -= pitchAccum >> 20;
                if (pitchSteps <= 0) {
                    pitchSteps = 0;
                }
                pitchAccum = 0;
            }
        }
        if (trickState != 0) {
            if (trickStart <= raceDistance[0] >> 20 && trickState == 1) {
                trickState++;
            }
            if (trickEnd <= raceDistance[0] >> 20) {
                trickState = 0;
            }
            if (trickState == 0) {
                if (crashState != 0) {
                    crashState = 3;
                }
            } else {
                int edge = 24;
                if (GameScreen2.viewWidth == 176) {
                    edge = 54;
                }
                if (GameScreen2.viewWidth == 128) {
                    edge = 46;
                }
                if (crashState == 0 && bounceState[0] == 0 && speed[0] >> 14 > 70
                        && (carSprites[0].first >> 16 <= -edge && (trickMask & 0xf) != 0 || carSprites[0].first >> 16 >= edge && (trickMask & 0xf0) != 0)) {
                    if (carSprites[0].first >> 16 <= -edge) {
                        crashState = 1;
                        carSprites[0].first = -4587520;
                    } else {
                        crashState = 2;
                        carSprites[0].first = 4849664;
                    }
                    crashSpeed = (speed[0] >> 16) * 63000;
                    if (driftState == 0) {
                        lastDriftFrame = -1;
                    }
                    startEffect(0, 40000, 160000, 61000, -1);
                }
            }
        }
        if (flipState != 0) {
            if (flipStart <= raceDistance[0] >> 20 && flipState == 1) {
                flipState++;
            }
            if (flipEnd <= raceDistance[0] >> 20) {
                flipState = 0;
            }
        }
        if (waitStart != 0L) {
            if (waitTime > raceDistance[0] - waitStart) {
                return;
            }
            waitStart = 0L;
        }
        if (scriptPos >= script.length) {
            return;
        }
        switch (script[scriptPos]) {
            case 0:
                waitTime = (script[scriptPos + 1] & 0xff) << 20;
                scriptPos += scriptSizes[script[scriptPos]];
                scriptTime += waitTime;
                waitStart = raceDistance[0];
                if (raceDistance[0] > scriptTime) {
                    waitTime -= raceDistance[0] - scriptTime;
                    return;
                }
                return;
            case 1:
                curveDir = script[scriptPos + 1];
                curveRemaining = (script[scriptPos + 2] & 0xff) << 16;
                curveSteps = script[scriptPos + 3] & 0xff;
                if (curveSteps == 0) {
                    curveSteps = 1;
                }
                curveRate = curveRemaining / curveSteps;
                curveAccum = 0;
                if (curveDir == 0) {
                    curveTarget = roadPos - curveRemaining;
                } else {
                    curveTarget = roadPos + curveRemaining;
                }
                curveRemaining = abs(curveRemaining);
                break;
            case 2: {
                pitchDir = script[scriptPos + 1];
                int amount = (script[scriptPos + 2] & 0xff) << 16;
                pitchSteps = script[scriptPos + 3] & 0xff;
                if (pitchSteps == 0) {
                    pitchSteps = 1;
                }
                pitchRate = amount / pitchSteps;
                pitchAccum = 0;
                break;
            }
            case 3:
                trickMask = script[scriptPos + 1];
                if (trickMask == 0) {
                    trickMask = 1;
                } else if (trickMask == 1) {
                    trickMask = 16;
                } else {
                    trickMask = 17;
                }
                trickStart = (script[scriptPos + 2] & 0xff) * 10 + (int) (raceDistance[0] >> 20);
                trickEnd = (script[scriptPos + 3] & 0xff) * 10 + (int) (raceDistance[0] >> 20);
                trickState = 1;
                break;
            case 4: {
                int type = 0;
                switch (script[scriptPos + 2]) {
                    case 1:
                        type = 8;
                        break;
                    case 2:
                        type = 11;
                        break;
                    default:
                        break;
                }
                if (script[scriptPos + 1] == 0) {
                    leftType = (byte) type;
                    if (type == 11) {
                        specialSide = 1;
                    }
                } else {
                    rightType = (byte) type;
                    if (type == 11) {
                        specialSide = 2;
                    }
                }
                scriptPos += scriptSizes[script[scriptPos]];
                return;
            }
            case 5:
                flipMask = script[scriptPos + 1];
                if (flipMask == 0) {
                    flipMask = 32;
                } else if (flipMask == 1) {
                    flipMask = 64;
                } else {
                    flipMask = 96;
                }
                flipStart = (script[scriptPos + 2] & 0xff) * 10 + (int) (raceDistance[0] >> 20);
                flipEnd = (script[scriptPos + 3] & 0xff) * 10 + (int) (raceDistance[0] >> 20);
                flipState = 1;
                break;
            case 6: {
                int placed = 0;
                if (script[scriptPos + 2] == 5 || script[scriptPos + 2] == 6) {
                    passCount++;
                }
                int slot = 0;
                int left = 3;
                while (left >= 0) {
                    if (pickupType[slot] != -1) {
                        slot++;
                        left--;
                        continue;
                    }
                    pickupType[slot] = script[scriptPos + 2];
                    if (pickupType[slot] == 5 || pickupType[slot] == 6) {
                        if (pickupType[slot] == 6) {
                            eventTargets[0] = raceDistance[0] + ((script[scriptPos + 3] & 0xff) << 20) + 10485760L;
                            eventTargets[1] = raceDistance[1] + ((script[scriptPos + 3] & 0xff) << 20) + 10485760L;
                            eventActive = 1;
                        } else {
                            eventTargets[0] = raceDistance[0] + ((script[scriptPos + 3] & 0xff) << 20) + 10485760L;
                            eventTargets[1] = raceDistance[1] + ((script[scriptPos + 3] & 0xff) << 20) + 10485760L;
                        }
                        if (passCount >= finishGate && finishGate > 0) {
                            pickupType[slot] = 6;
                            eventActive = 1;
                        }
                        lastSpecialType = pickupType[slot];
                    }
                    switch (script[scriptPos + 1]) {
                        case 0:
                            pickups[slot] = new Triple(this, -190, 60, (script[scriptPos + 3] & 0xff) << 20);
                            break;
                        case 1:
                            pickups[slot] = new Triple(this, 190, 60, (script[scriptPos + 3] & 0xff) << 20);
                            break;
                        case 2:
                            pickups[slot] = new Triple(this, 0, 60, (script[scriptPos + 3] & 0xff) << 20);
                            break;
                        default:
                            break;
                    }
                    if (pickupType[slot] < 8) {
                        if (pickupType[slot] >= 7) {
                            pickupType[slot] += 6;
                        } else if (pickupType[slot] >= 4) {
                            pickupType[slot] += 13;
                            pickups[slot].first = -190;
                        }
                    }
                    placed = 1;
                    break;
                }
                if (placed != 0) {
                    // Rebuild the draw order, farthest first
                    int idx = 0;
                    for (int n = 3; n >= 0; n--) {
                        pickupOrder[idx] = -1;
                        idx++;
                    }
                    int visible = 0;
                    int[] depths = new int[4];
                    int slotNo = 0;
                    for (int n = 3; n >= 0; n--) {
                        if (pickupType[slotNo] != -1) {
                            depths[visible] = pickups[slotNo].third >> 16;
                            pickupOrder[visible] = (byte) slotNo;
                            visible++;
                        }
                        slotNo++;
                    }
                    int a = 0;
                    for (int n = visible - 1; n >= 0; n--) {
                        for (int m = a + 1; m < visible; m++) {
                            if (depths[a] < depths[m]) {
                                int tmp = depths[a];
                                depths[a] = depths[m];
                                depths[m] = tmp;
                                byte tmpSlot = pickupOrder[a];
                                pickupOrder[a] = pickupOrder[m];
                                pickupOrder[m] = tmpSlot;
                            }
                        }
                        a++;
                    }
                }
                scriptPos += scriptSizes[script[scriptPos]];
                return;
            }
            case 7: {
                int n = 0;
                int times = script[scriptPos + 1] & 0xff;
                scriptPos += scriptSizes[script[scriptPos]];
                for (; n < times; n++) {
                    runScript(1);
                }
                return;
            }
            case 8:
                scriptPos += scriptSizes[script[scriptPos]];
                return;
            case 9:
                break;
            default:
                return;
        }
        scriptPos += scriptSizes[script[scriptPos]];
    }

    public final int update() {
        if (GameScreen2.loading) {
            RaceScreen race = this;
            // Loading runs in steps at loadProgress 10, 20, 30, 40, 50 and 60. Loading stops when
            // loadProgress passes 60, by clamping it to 60 and clearing loading.
            if ((GameScreen2.loadProgress += 5) == 10) {
                race.levelData = null;
                race.tempData = null;
                race.frameStep = 66;
                race.levelData = new byte[10][];
                SaveStore.openResource("map_t2.out");
                race.levelData[5] = SaveStore.readRemaining();
                SaveStore.closeInput();
                SaveStore.openResource("string_t2.out");
                race.levelData[1] = SaveStore.readRemaining();
                SaveStore.closeInput();
                SaveStore.openResource("image_mid2.out");
                race.levelData[3] = SaveStore.readRemaining();
                SaveStore.closeInput();
                SaveStore.closeInput();
                SaveStore.openBytes(race.levelData[5]);
                GameScreen2.courseScripts = SaveStore.readByteArrays();
                SaveStore.closeInput();
                SaveStore.openBytes(race.levelData[1]);
                race.tempData = SaveStore.readByteArrays();
                SaveStore.closeInput();
                if (GameScreen2.raceMode == 0 || GameScreen2.raceMode == 2) {
                    SaveStore.openBytes(race.tempData[8]);
                    race.stringTable = SaveStore.readStringArray();
                    SaveStore.closeInput();
                }
            } else if (GameScreen2.loadProgress == 20) {
                for (int n = 0; n < race.tempData.length; n++) {
                    race.tempData[n] = null;
                }
                race.tempData = null;
                System.gc();
                SaveStore.openBytes(race.levelData[3]);
                GameScreen2.raceImageData = SaveStore.readByteArrays();
                SaveStore.closeInput();
                for (int n = 0; n < race.levelData.length; n++) {
                    race.levelData[n] = null;
                }
                race.levelData = null;
                System.gc();
            } else if (GameScreen2.loadProgress == 30) {
                GameScreen2.sprites[0] = GameScreen2.decodeImage(GameScreen2.raceImageData[2]);
                GameScreen2.cursorFrame = 1;
                GameScreen2.raceImageData[2] = null;
                System.gc();
                GameScreen2.sprites[1] = GameScreen2.decodeImage(GameScreen2.raceImageData[3]);
                GameScreen2.raceImageData[3] = null;
                System.gc();
                GameScreen2.sprites[2] = GameScreen2.decodeImage(GameScreen2.raceImageData[7]);
                GameScreen2.sprites[5] = GameScreen2.decodeImage(GameScreen2.raceImageData[4]);
                GameScreen2.raceImageData[4] = null;
                System.gc();
            } else if (GameScreen2.loadProgress == 40) {
                GameScreen2.sprites[6] = GameScreen2.decodeImage(GameScreen2.raceImageData[5]);
                GameScreen2.raceImageData[5] = null;
                System.gc();
                if (GameScreen2.raceMode == 0) {
                    GameScreen2.fadeStep = 10;
                    GameScreen2.sprites[20] = GameScreen2.decodeImage(GameScreen2.raceImageData[45]);
                    for (int n = 0; n < 10; n++) {
                        // Keeps only the portraits 80..89 this level's story uses, chosen by
                        // raceLevel; all others are dropped.
                        if (GameScreen2.raceLevel == 0 ? n != 0 && n != 1 && n != 2 && n != 7 && n != 8
                                : GameScreen2.raceLevel == 1 ? n != 0 && n != 2 && n != 3 && n != 7
                                : GameScreen2.raceLevel == 2 ? n != 0 && n != 3 && n != 4 && n != 8
                                : GameScreen2.raceLevel == 3 ? n != 0 && n != 4
                                : GameScreen2.raceLevel == 4 ? n != 0 && n != 8 && n != 5
                                : GameScreen2.raceLevel != 5 || n != 0 && n != 6) {
                            GameScreen2.raceImageData[n + 80] = null;
                        }
                    }
                    race.playerCount = 2;
                } else {
                    race.playerCount = 2;
                    for (int n = 0; n < 10; n++) {
                        GameScreen2.raceImageData[n + 80] = null;
                    }
                    if (GameScreen2.cars[1] == -1) {
                        race.playerCount = 1;
                    }
                    if (GameScreen2.raceMode == 2) {
                        GameScreen2.fadeStep = -1;
                        race.playerCount = 1;
                    }
                }
                GameScreen2.sprites[7] = GameScreen2.decodeImage(GameScreen2.raceImageData[9 + GameScreen2.cars[0]]);
                if (GameScreen2.cars[1] != -1) {
                    GameScreen2.sprites[8] = GameScreen2.decodeImage(GameScreen2.raceImageData[9 + GameScreen2.cars[1]]);
                }
                GameScreen2.raceImageData[9 + GameScreen2.cars[0]] = null;
                GameScreen2.raceImageData[9 + GameScreen2.cars[1]] = null;
                System.gc();
            } else if (GameScreen2.loadProgress == 50) {
                GameScreen2.sprites[25] = GameScreen2.decodeImage(GameScreen2.raceImageData[68]);
                GameScreen2.raceImageData[68] = null;
                System.gc();
                GameScreen2.sprites[27] = GameScreen2.decodeImage(GameScreen2.raceImageData[72]);
                GameScreen2.raceImageData[72] = null;
                System.gc();
            } else if (GameScreen2.loadProgress == 60) {
                // Opponent far-distance sprites are two images per car from 94, loaded only when
                // there is an opponent.
                int base = 94 + (GameScreen2.cars[1] << 1);
                if (GameScreen2.cars[1] >= 0) {
                    GameScreen2.sprites[29] = GameScreen2.decodeImage(GameScreen2.raceImageData[base + 1]);
                    GameScreen2.sprites[30] = GameScreen2.decodeImage(GameScreen2.raceImageData[base]);
                }
                race.markerImage = GameScreen2.decodeImage(GameScreen2.raceImageData[77]);
                GameScreen2.introShown = 0;
                for (int n = 0; n < GameScreen2.raceImageData.length; n++) {
                    if (80 > n || n >= 90) {
                        GameScreen2.raceImageData[n] = null;
                    }
                }
                System.gc();
                race.state = 255;
            }
            int resume;
            if (GameScreen2.loadProgress > 60) {
                GameScreen2.loadProgress = 60;
                GameScreen2.loading = false;
                resume = 1;
            } else {
                resume = 0;
            }
            if (resume == 0) {
                return 0;
            }
        }
        int keys = 0;
        this.timeScale = 55453L;
        elapsedTime += 66L;
        if (GameScreen2.pendingScreen != -1) {
            if (GameScreen2.pendingScreen == 41) {
                GameScreen2.startFade(2, 0, 700);
            }
            state = GameScreen2.pendingScreen;
            GameScreen2.pendingScreen = -1;
        }
        if (state == 0 || state == 1) {
            if (KeyInput.isHeld(131072) && GameScreen2.blinkCount == 0) {
                if (GameScreen2.endState == 0) {
                    paused = true;
                    SoundManager.stopIfStarted();
                    GameScreen2.pauseRequested = 1;
                    GameScreen2.loadStep = 1;
                    GameScreen2.openMenu(0);
                    return 0;
                }
            } else if (GameScreen2.pauseRequested != 0) {
                GameScreen2.pauseRequested = 0;
            }
            if (((keys = KeyInput.keysDown) & 0x10000) != 0 && inputBits != 0 && GameScreen2.endState == 0) {
                if ((inputBits & 0x10) == 0) {
                    keys |= 0x2000;
                    if (driftState != 0) {
                        keys &= ~0x10000;
                    }
                } else {
                    keys |= 0x4000;
                    if (driftState != 0) {
                        keys &= ~0x10000;
                    }
                }
            }
            if ((keys & 0x8000) != 0) {
                keys |= 0x10000;
            }
        }
        switch (state) {
            case 0: {
                // Start countdown
                // Countdown: each second raises counters[11] from -1 up to 3; at 3 the race
                // starts.
                GameScreen2.counters[10] += elapsedTime - lastTick;
                if (GameScreen2.counters[10] > 1000) {
                    GameScreen2.counters[10] = 0;
                    if (GameScreen2.counters[11] == -1) {
                        GameScreen2.counters[11] = 0;
                    } else {
                        GameScreen2.counters[11]++;
                    }
                    if (GameScreen2.counters[11] != 3) {
                        SoundManager.stopSound(pendingSound, true);
                    }
                    if (GameScreen2.counters[11] == 3) {
                        lastTick = elapsedTime;
                        SoundManager.stopSound(pendingSound, false);
                        pendingSound = -1;
                        int tileSel;
                        if (GameScreen2.course != 0 && GameScreen2.course != 1) {
                            tileSel = 1;
                        } else {
                            tileSel = 0;
                        }
                        activeSoundId = tileSel + 3;
                        stateTicks = 0;
                        braking[0] = 0;
                        braking[1] = 0;
                        startEffect(0, 40000, 160000, 61000, -1);
                        startEffect(1, 40000, 160000, 61000, -1);
                        state = 1;
                        raceClock = 0;
                        break;
                    }
                    SoundManager.playLoop(pendingSound, 1);
                }
                lastTick = elapsedTime;
                break;
            }
            case 1: {
                if (stateTicks == 0) {
                    SoundManager.playSound(activeSoundId, 0);
                    stateTicks = 1;
                } else if (stateTicks == 1) {
                    SoundManager.playLoop(activeSoundId, 0);
                    stateTicks = 2;
                    paused = false;
                } else if (activeSoundId >= 0 && GameScreen2.endState == 0 && paused) {
                    SoundManager.playLoop(activeSoundId, 0);
                    paused = false;
                }
                if (GameScreen2.loadStep > 0) {
                    GameScreen2.loadStep--;
                }
                if (GameScreen2.counters[20] == 0) {
                    if (raceClock > 2000) {
                        active[0] = 0;
                        active[1] = 0;
                        GameScreen2.counters[20] = 1;
                    } else if (brakeHeld == 1) {
                        active[0] = 0;
                    } else if (active[0] == 0) {
                        startEffect(0, 40000, 160000, 61000, -1);
                    }
                }
                if (GameScreen2.endState != 0) {
                    this.speed[0] -= 64000;
                    if (this.speed[0] >> 16 < 0) {
                        this.speed[0] = 0;
                    }
                    this.speed[1] -= 64000;
                    if (this.speed[1] >> 16 < 0) {
                        this.speed[1] = 0;
                    }
                    if (KeyInput.isHeld(131072) || KeyInput.isHeld(65536)) {
                        GameScreen2.counters[13] = 100;
                        this.speed[0] = 0;
                        this.speed[1] = 0;
                    }
                    if (this.speed[0] == 0) {
                        if (GameScreen2.endState == 1) {
                            GameScreen2.loadStep = 1;
                            active[0] = 0;
                            active[1] = 0;
                            boostCount = 0;
                            driftState = 0;
                            brakeFlag = 0;
                            braking[0] = 0;
                            lastDriftFrame = -1;
                        }
                        if (GameScreen2.counters[13]++ > 60) {
                            switch (GameScreen2.endState) {
                                case 1:
                                    SoundManager.stopSound(pendingSound, true);
                                    activeSoundId = -1;
                                    GameScreen2.setHudIcons(-1, -1);
                                    if (GameScreen2.raceMode == 0) {
                                        activeSoundId = 2;
                                        SoundManager.playSound(2, 0);
                                        stateTicks = 0;
                                        GameScreen2.layoutText(this.stringTable[(GameScreen2.raceLevel << 2) + 3], 0, GameScreen2.viewHeight - (GameScreen2.lineHeight * GameScreen2.textRows + 6) - 16, GameScreen2.textColumns, GameScreen2.textRows,
                                                0, 176, 0);
                                        state = 4;
                                        GameScreen2.setHudIcons(3, -1);
                                    } else {
                                        state = 5;
                                    }
                                    GameScreen2.counters[12] = 0;
                                    GameScreen2.counters[13] = GameScreen2.viewWidth;
                                    GameScreen2.counters[14] = 0;
                                    break;
                                case 2:
                                    GameScreen2.setHudIcons(-1, -1);
                                    SoundManager.stopSound(pendingSound, true);
                                    activeSoundId = -1;
                                    if (GameScreen2.raceMode == 0) {
                                        activeSoundId = 2;
                                        SoundManager.playSound(2, 0);
                                        stateTicks = 0;
                                        GameScreen2.layoutText(this.stringTable[(GameScreen2.raceLevel << 2) + 1], 0, GameScreen2.viewHeight - (GameScreen2.lineHeight * GameScreen2.textRows + 6) - 16, GameScreen2.textColumns, GameScreen2.textRows,
                                                0, 176, 0);
                                        state = 4;
                                        GameScreen2.setHudIcons(3, -1);
                                    } else {
                                        state = 5;
                                    }
                                    GameScreen2.counters[12] = 0;
                                    GameScreen2.counters[13] = GameScreen2.viewWidth;
                                    GameScreen2.counters[14] = 0;
                                    break;
                                case 3:
                                    GameScreen2.setHudIcons(-1, -1);
                                    SoundManager.stopSound(pendingSound, true);
                                    activeSoundId = -1;
                                    if (GameScreen2.raceMode == 0) {
                                        activeSoundId = 2;
                                        SoundManager.playSound(2, 0);
                                        stateTicks = 0;
                                        GameScreen2.layoutText(this.stringTable[(GameScreen2.raceLevel << 2) + 2], 0, GameScreen2.viewHeight - (GameScreen2.lineHeight * GameScreen2.textRows + 6) - 16, GameScreen2.textColumns, GameScreen2.textRows,
                                                0, 176, 0);
                                        state = 4;
                                        GameScreen2.setHudIcons(3, -1);
                                    } else {
                                        state = 5;
                                    }
                                    GameScreen2.counters[12] = 0;
                                    GameScreen2.counters[13] = GameScreen2.viewWidth;
                                    GameScreen2.counters[14] = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    brakeHeld = 0;
                    if ((keys & 0x10000) != 0) {
                        brakeHeld = 1;
                    }
                    if (GameScreen2.cars[0] == 0 && this.speed[0] >> 14 > 105 && elapsedTime - lastSpecialTime > 2000L) {
                        lastSpecialTime = elapsedTime;
                    }
                    if (crashState != 0) {
                        int curve;
                        int lane = (curve = abs(roadPos)) - (carScreen[0].length - 130 << 15) >> 21;
                        if (crashState == 3) {
                            if (crashTimer++ > 0) {
                                crashTimer = 0;
                                slideFrame--;
                            }
                            if (lane >= slideFrame) {
                                crashState = 0;
                                active[0] = 0;
                                if (carSprites[0].first < 0) {
                                    carSprites[0].first = -2621440;
                                } else {
                                    carSprites[0].first = 2621440;
                                }
                            }
                        } else {
                            boostCount = 0;
                            driftState = 0;
                            brakeFlag = 0;
                            braking[0] = 0;
                            if (lastDriftFrame != -1) {
                                slideFrame = lastDriftFrame;
                            } else {
                                slideFrame = lane + 1 + (curve >> 16) / 10;
                            }
                            if (slideFrame > 6) {
                                slideFrame = 6;
                            }
                            this.speed[0] -= 48000;
                            if (this.speed[0] < crashSpeed) {
                                this.speed[0] = crashSpeed;
                            }
                            crashTimer = 0;
                        }
                    } else if (driftState != 0) {
                        if (driftState == 2) {
                            if (raceDistance[0] - lastBoostDistance >> 14 > 5L) {
                                boostCount--;
                                if (boostCount < 0) {
                                    active[0] = 0;
                                    boostCount = 0;
                                    driftState = 0;
                                    brakeFlag = 0;
                                    braking[0] = 0;
                                    lastDriftFrame = -1;
                                    startEffect(0, 40000, 160000, 61000, 400);
                                }
                            }
                        } else {
                            int release = 0;
                            if ((keys & 0x2000) != 0) {
                                if (sideFlag == 0) {
                                    driftState = 10;
                                    release = 1;
                                }
                            } else if ((keys & 0x4000) != 0 && sideFlag != 0) {
                                driftState = 10;
                                release = 1;
                            }
                            if (this.speed[0] >> 14 < 50) {
                                driftState = 2;
                            }
                            if (driftState == 10) {
                                if (boostTicks++ > 1) {
                                    boostTicks = 0;
                                    boostCount -= release;
                                    if (boostCount <= 1) {
                                        boostCount = 1;
                                        driftState = 2;
                                    }
                                }
                            } else if (raceDistance[0] - lastBoostDistance >> 14 > 10L) {
                                if (driftState == 3) {
                                    driftState = 4;
                                } else {
                                    boostCount++;
                                    if (boostCount >= maxBoost) {
                                        boostCount = (byte) (maxBoost - 1);
                                    }
                                    lastBoostDistance = raceDistance[0];
                                }
                            }
                            pushForce = abs(roadPos >> 16) * 95536;
                            if (this.steering >> 16 < 0) {
                                pushForce = -pushForce;
                            }
                            int driftSpeed = this.speed[0] + 327680;
                            carSprites[0].first += (roadPos >> 16) * driftSpeed >> 8;
                            if (roadPos < 0 && sideFlag == 0 || roadPos > 0 && sideFlag != 0) {
                                carSprites[0].first -= (roadPos >> 18) * this.speed[0] >> 8;
                            }
                        }
                        passFlag[0] ^= 1;
                        this.speed[0] -= (GameScreen2.params[32] & 0xff) * 1000;
                        if (this.speed[0] >> 14 < 10) {
                            this.speed[0] = 163840;
                            boostCount = 0;
                            driftState = 0;
                            active[0] = 0;
                            brakeFlag = 0;
                            braking[0] = 0;
                            lastDriftFrame = -1;
                            startEffect(0, 40000, 80000, 61000, 400);
                        }
                    } else if (bounceState[0] == 0) {
                        int limit = 120 - ((this.speed[0] >> 16) * steerFactor[0] >> 16);
                        int minLimit = 7 + abs((roadPos >> 16) * 41152 >> 16);
                        if (limit < minLimit) {
                            limit = minLimit;
                        }
                        if ((keys & 0x2000) != 0) {
                            if (lastSteerDir != 1) {
                                this.steering = 0;
                            }
                            lastSteerDir = 1;
                            this.steering -= 630000;
                            if (this.steering >> 16 < -limit) {
                                this.steering = -limit << 16;
                            }
                            steerLimit = abs(this.steering);
                            steerSide = 0;
                        } else if ((keys & 0x4000) != 0) {
                            if (lastSteerDir != 2) {
                                this.steering = 0;
                            }
                            lastSteerDir = 2;
                            this.steering += 630000;
                            if (this.steering >> 16 > limit) {
                                this.steering = limit << 16;
                            }
                            steerLimit = abs(this.steering);
                            steerSide = 1;
                        } else if (this.steering != 0) {
                            if (this.steering < 0) {
                                this.steering += steerLimit >> 3;
                                if (this.steering >> 16 > 0) {
                                    this.steering = 0;
                                }
                            } else {
                                this.steering -= steerLimit >> 3;
                                if (this.steering >> 16 < 0) {
                                    this.steering = 0;
                                }
                            }
                        }
                        carSprites[0].first += (this.steering >> 16) * this.speed[0] >> 8;
                        if ((keys & 0x10000) != 0) {
                            if (braking[0] == 0) {
                                brakeStartTime = elapsedTime;
                            }
                            braking[0] = 1;
                            this.speed[0] -= 48000;
                            if (this.speed[0] >> 16 < 0) {
                                this.speed[0] = 0;
                            }
                            if (pendingEffect == -1) {
                                if (this.speed[0] >> 14 > 120) {
                                    startEffect(0, 40000, 190000, 91000, 600);
                                } else if (this.speed[0] >> 14 > 60) {
                                    startEffect(0, 40000, 160000, 61000, 400);
                                } else if (this.speed[0] >> 14 > 30) {
                                    startEffect(0, 40000, 120000, 61000, 200);
                                }
                            }
                        } else {
                            if ((GameScreen2.cars[0] == 2 || GameScreen2.cars[0] == 4) && brakeFlag != 0 && flags[4] == 0 && elapsedTime - lastBrakeTime > 400L) {
                                brakeFlag = 0;
                            }
                            if (pendingEffect != -1) {
                                if (flags[pendingEffect] == 0) {
                                    pendingEffect = -1;
                                }
                                brakeFlag = 1;
                                lastBrakeTime = elapsedTime;
                            }
                            braking[0] = 0;
                            int accelRatio;
                            if ((accelRatio = (this.speedCap[0] - (this.speed[0] >> 14) << 16) / this.speedCap[0]) < 12000) {
                                accelRatio = 12000;
                            }
                            int[] speeds = this.speed;
                            speeds[0] = (int) (speeds[0] + ((accel[0] * accelRatio >> 16) * 1000 * this.timeScale >> 16));
                            // Speed is capped at the car's top value (speedCap[0] << 14).
                            if (this.speed[0] >> 14 > this.speedCap[0]) {
                                this.speed[0] = this.speedCap[0] << 14;
                            }
                        }
                        if (braking[0] != 0 && driftState == 0 && abs(this.steering >> 16) >= 1 && elapsedTime - brakeStartTime > 0L
                                && this.speed[0] >> 14 > 55) {
                            // Brake while steering at speed starts a drift
                            driftState = 1;
                            boostCount = 0;
                            braking[0] = 0;
                            maxBoost = (byte) ((this.speed[0] >> 16) / 6);
                            pushForce = abs(roadPos >> 16) * 95536;
                            lastBoostDistance = raceDistance[0];
                            sideFlag = 1;
                            if (steerSide != 0) {
                                sideFlag = 0;
                                pushForce = -pushForce;
                            }
                            brakeFlag = 0;
                            if (this.speed[0] >> 14 <= 130) {
                                if (this.speed[0] >> 14 > 90) {
                                    if (GameScreen2.cars[0] != 0) {
                                        startEffect(0, 40000, 160000, 61000, -1);
                                    } else {
                                        startEffect(0, 40000, 160000, 61000, -1);
                                    }
                                } else if (this.speed[0] >> 14 > 5) {
                                    startEffect(0, 40000, 160000, 61000, -1);
                                }
                            } else {
                                startEffect(0, 40000, 160000, 61000, -1);
                            }
                        }
                    }
                }
                int frameDelta = (int) (elapsedTime - lastTick);
                lastTick = elapsedTime;
                if (frameDelta > 900) {
                    frameDelta = 0;
                }
                raceClock += frameDelta;
                if (GameScreen2.endState == 0) {
                    scoreTime += frameDelta;
                    if (timerRemaining != -1) {
                        timerRemaining -= frameDelta;
                        if (timerRemaining >> 10 <= 0) {
                            timerRemaining = 0;
                            GameScreen2.endState = 1;
                            GameScreen2.setHudIcons(3, -1);
                            GameScreen2.counters[12] = 2;
                            GameScreen2.counters[13] = 0;
                            resultType = 1;
                            SoundManager.stopSound(activeSoundId, false);
                            activeSoundId = -1;
                            pendingSound = 7;
                            SoundManager.playLoop(pendingSound, 1);
                        }
                    }
                }
                if (GameScreen2.counters[12] == 1 && scoreTime > 1500) {
                    GameScreen2.counters[12] = 0;
                }
                runScript(0);
                updatePhysics();
                RaceScreen race = this;
                for (int p = 0; p < 2; p++) {
                    if (race.active[p] != 0) {
                        race.animIndex[p] += race.stepValue[p];
                        if (race.animIndex[p] > race.endValue[p]) {
                            race.animIndex[p] = race.startValue[p];
                        }
                        if (race.lifeLimit[p] != -1) {
                            race.effectTime[p] += 66;
                            if (race.effectTime[p] > race.lifeLimit[p]) {
                                race.active[p] = 0;
                            }
                        }
                    }
                }
                if (inputBits != 0 && animTick++ > 1) {
                    animFrame++;
                    if (animFrame > (inputBits & 0xf) + 1) {
                        animFrame = 0;
                    }
                    animTick = 0;
                }
                break;
            }
            case 4:
                if (KeyInput.isHeld(131072)) {
                    GameScreen2.resetTypeState();
                    break;
                }
                if ((GameScreen2.drawState & 0xf) != 0) {
                    if (stateTicks == 0) {
                        SoundManager.playLoop(activeSoundId, 0);
                        stateTicks = 1;
                    }
                    break;
                }
                state = 5;
                menuCursor = 1;
                SoundManager.stopSound(activeSoundId, false);
                SoundManager.stopSound(pendingSound, false);
                activeSoundId = -1;
                pendingSound = -1;
                break;
            case 5:
                // Store results
                if (resultType == 2 || resultType == 3) {
                    if (GameScreen2.raceMode == 0 || GameScreen2.raceMode == 1) {
                        int[] times = new int[6];
                        for (int n = 0; n < 5; n++) {
                            times[n] = GameScreen2.readInt(GameScreen2.recordOffset + (n << 2));
                            if (times[n] == 0) {
                                times[n] = 1000000;
                            }
                        }
                        int found = 0;
                        for (int n = 0; n < 5; n++) {
                            if (times[n] == scoreTime) {
                                found = 1;
                                break;
                            }
                        }
                        if (found == 0) {
                            times[5] = scoreTime;
                        } else {
                            times[5] = 1000000;
                        }
                        for (int n = 0; n < times.length; n++) {
                            for (int m = n + 1; m < times.length; m++) {
                                if (times[n] > times[m]) {
                                    int tmp = times[n];
                                    times[n] = times[m];
                                    times[m] = tmp;
                                }
                            }
                        }
                        for (int n = 0; n < 5; n++) {
                            if (times[n] == 1000000) {
                                times[n] = 0;
                            }
                            GameScreen2.saveData[GameScreen2.recordOffset + (n << 2)] = (byte) (times[n] >>> 24);
                            GameScreen2.saveData[GameScreen2.recordOffset + (n << 2) + 1] = (byte) (times[n] >> 16);
                            GameScreen2.saveData[GameScreen2.recordOffset + (n << 2) + 2] = (byte) (times[n] >> 8);
                            GameScreen2.saveData[GameScreen2.recordOffset + (n << 2) + 3] = (byte) times[n];
                        }
                    } else if (GameScreen2.raceMode == 2) {
                        int rank = lookupLevel(GameScreen2.raceLevel, scoreTime) + 2;
                        int stored;
                        if ((stored = GameScreen2.saveData[756 + GameScreen2.raceLevel] & 0xff) == 0) {
                            stored = 10;
                        }
                        if (rank < stored) {
                            GameScreen2.saveData[756 + GameScreen2.raceLevel] = (byte) rank;
                        }
                    } else if (GameScreen2.raceMode == 3 && resultType == 2) {
                        int packed = GameScreen2.readIntLE(GameScreen2.saveData, 776 + (GameScreen2.cars[0] << 2)) | 1 << (GameScreen2.cars[1] << 2) + GameScreen2.pageStep;
                        GameScreen2.writeIntLE(GameScreen2.saveData, 776 + (GameScreen2.cars[0] << 2), packed);
                    }
                }
                if (GameScreen2.cars[1] >= 0) {
                    if (resultType == 2) {
                        GameScreen2.saveData[52 + GameScreen2.cars[1]]--;
                    } else {
                        GameScreen2.saveData[52 + GameScreen2.cars[1]]++;
                    }
                    if (GameScreen2.saveData[52 + GameScreen2.cars[1]] < 0) {
                        GameScreen2.saveData[52 + GameScreen2.cars[1]] = 0;
                    }
                    if (GameScreen2.saveData[52 + GameScreen2.cars[1]] > 20) {
                        GameScreen2.saveData[52 + GameScreen2.cars[1]] = 20;
                    }
                }
                SaveStore.saveBytes("save.dat", 0, GameScreen2.saveData);
                GameScreen2.setHudIcons(-1, -1);
                state = 30;
                menuCursor = 1;
                if (GameScreen2.raceMode == 0 && resultType == 2) {
                    if (GameScreen2.pageStep < 4) {
                        GameScreen2.pageStep++;
                    }
                    state = 40;
                    GameScreen2.startFade(2, 0, 700);
                }
                break;
            case 10:
                if (KeyInput.isHeld(131072)) {
                    GameScreen2.resetTypeState();
                }
                if ((GameScreen2.drawState & 0xf) != 0) {
                    if (stateTicks == 0) {
                        SoundManager.playLoop(activeSoundId, 0);
                        stateTicks = 1;
                    }
                    break;
                }
                if (GameScreen2.raceMode == 0 && optionSet == 0) {
                    int best = GameScreen2.readInt(72 + 20 * GameScreen2.raceLevel);
                    byte[] slotMap = {0, 1, 6, 10, 12};
                    byte rank = GameScreen2.saveData[756 + slotMap[GameScreen2.raceLevel]];
                    if (best == 0 && rank < 2) {
                        menuCursor = 1;
                        if (GameScreen2.raceLevel == 0) {
                            menuCursor = 0;
                        }
                        state = 31;
                        GameScreen2.setHudIcons(-1, -1);
                        SoundManager.stopSound(activeSoundId, true);
                        activeSoundId = -1;
                        break;
                    }
                }
                SoundManager.stopSound(activeSoundId, false);
                GameScreen2.setHudIcons(1, -1);
                brakeStartTime = elapsedTime;
                lastTick = elapsedTime;
                GameScreen2.counters[12] = 1;
                state = 0;
                activeSoundId = -1;
                pendingSound = 5;
                SoundManager.playLoop(pendingSound, 1);
                updatePhysics();
                break;
            case 20:
                if (GameScreen2.getFadeState() == 0) {
                    if (GameScreen2.introShown == 0) {
                        activeSoundId = 2;
                        SoundManager.playSound(2, 0);
                        stateTicks = 0;
                        if (GameScreen2.raceMode == 0) {
                            GameScreen2.layoutText(this.stringTable[GameScreen2.raceLevel << 2], 0, GameScreen2.viewHeight - (GameScreen2.lineHeight * GameScreen2.textRows + 6) - 16, GameScreen2.textColumns, GameScreen2.textRows, 0, 176, 0);
                        } else if (GameScreen2.raceMode == 2) {
                            GameScreen2.layoutText(this.stringTable[20 + GameScreen2.raceLevel], 0, GameScreen2.viewHeight - (GameScreen2.lineHeight * GameScreen2.textRows + 6) - 16, GameScreen2.textColumns, GameScreen2.textRows, 0, 176, 0);
                        }
                        GameScreen2.setHudIcons(3, -1);
                    }
                    GameScreen2.introShown = 1;
                    state = 10;
                }
                break;
            case 30:
                if (KeyInput.isHeld(65536)) {
                    if (menuCursor == 0) {
                        state = 255;
                        break;
                    }
                    if (GameScreen2.raceMode == 2 && optionSet == 1) {
                        state = 255;
                        GameScreen2.raceMode = (byte) GameScreen2.menuMode;
                        GameScreen2.raceLevel = (byte) GameScreen2.pageStep;
                        GameScreen2.cars[1] = (byte) GameScreen2.storyRival;
                        playerCount = 2;
                        GameScreen2.fadeStep = 10;
                        break;
                    }
                    state = 40;
                    GameScreen2.startFade(2, 0, 700);
                    break;
                }
                if (!KeyInput.isHeld(4096) && !KeyInput.isHeld(32768)) {
                    break;
                }
                menuCursor ^= 1;
                break;
            case 31:
                if (KeyInput.isHeld(65536)) {
                    optionSet = 1;
                    if (menuCursor == 0) {
                        state = 255;
                        GameScreen2.raceLevel = new byte[]{0, 1, 6, 10, 12}[GameScreen2.pageStep];
                        GameScreen2.raceMode = 2;
                        GameScreen2.cars[1] = -1;
                        playerCount = 1;
                        GameScreen2.introShown = 0;
                        GameScreen2.fadeStep = -1;
                        break;
                    }
                    state = 10;
                    SoundManager.stopSound(activeSoundId, false);
                    break;
                }
                if (!KeyInput.isHeld(4096) && !KeyInput.isHeld(32768)) {
                    break;
                }
                menuCursor ^= 1;
                break;
            case 40:
            case 41:
                if (GameScreen2.getFadeState() == 3) {
                    SoundManager.stopSound(activeSoundId, false);
                    SoundManager.stopSound(pendingSound, false);
                    activeSoundId = -1;
                    pendingSound = -1;
                    GameScreen2.resetTypeState();
                    if (state == 41) {
                        GameScreen2.returnMode = 0;
                        GameScreen2.pageIndex = 255;
                    } else {
                        GameScreen2.returnMode = 1;
                        GameScreen2.pageIndex = 2;
                    }
                    SaveStore.saveBytes("save.dat", 0, GameScreen2.saveData);
                    GameScreen2.nextMode = GameScreen2.returnMode;
                }
                break;
            case 255:
                if (runSetup()) {
                    if (GameScreen2.raceMode != 0 && GameScreen2.raceMode != 2) {
                        state = 10;
                    } else {
                        state = 20;
                    }
                }
                opponentLod = 0;
                break;
            default:
                break;
        }
        return 0;
    }

    public final void render(Graphics graphics) {
        if (GameScreen2.loading) {
            return;
        }
        if ((state & 0xf0) == 240) {
            return;
        }
        int rowY = roadTopY + GameScreen2.offsetX;
        if (state == 30) {
            GameScreen2.drawGradientFill(graphics, 0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight, 2097279);
            GameScreen2.blinkTick++;
            GameScreen2.drawOptionList(graphics, GameScreen2.replayPrompt, GameScreen2.yesNoLabels, menuCursor);
            return;
        }
        if (state == 31) {
            GameScreen2.drawGradientFill(graphics, 0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight, 2097279);
            String[] labelsA;
            String[] valuesA;
            if (GameScreen2.raceLevel == 0) {
                labelsA = GameScreen2.challengeRequiredText;
                valuesA = GameScreen2.okLabels;
                menuCursor = 0;
            } else {
                labelsA = GameScreen2.challengePrompt;
                valuesA = GameScreen2.yesNoLabels;
            }
            GameScreen2.blinkTick++;
            GameScreen2.drawOptionList(graphics, labelsA, valuesA, menuCursor);
            return;
        }
        int hudLevel = GameScreen2.loadStep;
        Graphics gfx = graphics;
        RaceScreen race = this;
        short hudSep = GameScreen2.layoutTable[2][0][2];
        if (GameScreen2.pauseFlag == 2) {
            GameScreen2.pauseFlag = 0;
            hudLevel = 1;
            GameScreen2.drawState = 0;
            GameScreen2.loadStep = 2;
        }
        GameScreen2.fillBackground(gfx);
        if (GameScreen2.pauseFlag != 1) {
            if (GameScreen2.raceMode < 2) {
                int yTop = ((race.hudHeight >> 1) - GameScreen2.layoutTable[0][0][3] >> 1) + (race.hudHeight >> 1);
                GameScreen2.drawSprite(gfx, 0, 0, 2, yTop, Graphics.TOP | Graphics.LEFT);
                GameScreen2.drawTime(gfx, GameScreen2.sprites[0], 2 + GameScreen2.layoutTable[0][0][2] + 2, yTop, race.bestTime, race.lastBestShown + (hudLevel << 16));
                race.lastBestShown = race.bestTime;
            }
            int yBottom = (race.hudHeight >> 1) - GameScreen2.layoutTable[0][1][3] >> 1;
            GameScreen2.drawSprite(gfx, 0, 1, 2, yBottom, Graphics.TOP | Graphics.LEFT);
            GameScreen2.drawTime(gfx, GameScreen2.sprites[0], 2 + GameScreen2.layoutTable[0][1][2] + 2, yBottom, race.scoreTime, race.lastScore + (hudLevel << 16));
            race.lastScore = race.scoreTime;
        }
        int timerX = hudSep + 2;
        int hudBottom = GameScreen2.viewHeight;
        GameScreen2.drawSprite(gfx, 0, 2, timerX, hudBottom, Graphics.BOTTOM | Graphics.LEFT);
        if (race.timerRemaining == -1) {
            GameScreen2.drawSprite(gfx, 1, 17, timerX + GameScreen2.layoutTable[0][2][2] + 2, hudBottom, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            int timerY = GameScreen2.viewHeight - GameScreen2.layoutTable[0][5][3];
            GameScreen2.drawDigits(gfx, GameScreen2.sprites[0], timerX + GameScreen2.layoutTable[0][2][2] + 2, timerY, GameScreen2.layoutTable[0][5][0], GameScreen2.layoutTable[0][5][1], GameScreen2.layoutTable[0][5][2],
                    GameScreen2.layoutTable[0][5][3], race.timerRemaining >> 10, 2, 0);
        }
        int speedVal = race.speed[0] << 2;
        int speedW = (GameScreen2.layoutTable[0][5][2] + 1 << 1) + (GameScreen2.layoutTable[0][5][2] + 1);
        int speedX = GameScreen2.viewWidth - (speedW + GameScreen2.layoutTable[0][7][2]) - hudSep;
        int speedY = GameScreen2.viewHeight - GameScreen2.layoutTable[0][5][3];
        GameScreen2.drawDigits(gfx, GameScreen2.sprites[0], speedX, speedY, GameScreen2.layoutTable[0][5][0], GameScreen2.layoutTable[0][5][1], GameScreen2.layoutTable[0][5][2], GameScreen2.layoutTable[0][5][3], speedVal >> 16,
                3, 0);
        GameScreen2.drawSprite(gfx, 0, 7, speedX + speedW, speedY + GameScreen2.layoutTable[0][5][3], Graphics.BOTTOM | Graphics.LEFT);
        Graphics gfxB = graphics;
        RaceScreen raceB = this;
        if (GameScreen2.pauseFlag != 1) {
            // Progress bar in the top right corner
            int barW = raceB.hudHeight << 1;
            int barH = raceB.hudHeight;
            int barX = GameScreen2.viewWidth - barW;
            gfxB.setClip(barX, 0, barW, barH);
            gfxB.setColor(6710886);
            gfxB.fillRect(barX, 0, barW, barH);
            gfxB.setColor(16776960);
            int minI = raceB.minIndex;
            int posA = raceB.mapPosition[0] - raceB.minIndex;
            int posB = raceB.mapPosition[1] - raceB.minIndex;
            int maxI = raceB.maxIndex;
            int barLeft = barX + 4;
            int barY = barH - 4 >> 1;
            int barInner = barW - 8;
            int fillA = posA * barInner / (maxI - minI);
            int fillB = posB * barInner / (maxI - minI);
            if (fillA > barInner) {
                fillA = barInner;
            }
            if (fillB > barInner) {
                fillB = barInner;
            }
            gfxB.setColor(16777215);
            gfxB.fillRect(barLeft, barY, barInner, 4);
            gfxB.setColor(16776960);
            gfxB.fillRect(barLeft, barY, fillA, 4);
            GameScreen2.drawSprite(gfxB, 0, 18, barLeft, barY - 2, Graphics.BOTTOM | Graphics.HCENTER);
            GameScreen2.drawSprite(gfxB, 0, 19, barLeft + barInner, barY - 2, Graphics.BOTTOM | Graphics.HCENTER);
            if (raceB.playerCount == 2) {
                GameScreen2.drawSprite(gfxB, 0, 17, barLeft + fillB, barY - 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
            GameScreen2.drawSprite(gfxB, 0, 16, barLeft + fillA, barY + 4 + 2, Graphics.TOP | Graphics.HCENTER);
        }
        graphics.setClip(0, this.hudHeight, GameScreen2.viewWidth, GameScreen2.viewHeight - (this.hudHeight + GameScreen2.layoutTable[1][17][3] + 1));
        GameScreen2.fillBackground(graphics);
        if (GameScreen2.sprites[6] != null) {
            int bgY = roadTopY + GameScreen2.offsetX - 6;
            int bgTop = this.hudHeight;
            int bgHeightCut;
            if ((bgHeightCut = bgY - this.hudHeight) > bgHeight) {
                bgHeightCut = bgHeight;
            }
            int bgSrcY = bgHeight - bgHeightCut;
            int bgSrcX = bgOffset >> 16;
            int bgW;
            if ((bgW = bgWidth - bgSrcX) > GameScreen2.viewWidth) {
                bgW = GameScreen2.viewWidth;
            }
            if (bgW > 0 && bgHeightCut > 0) {
                GameScreen2.drawFrame(graphics, GameScreen2.sprites[6], 0, bgTop, bgSrcX, bgSrcY, bgW, bgHeightCut, 0);
            }
            if (bgSrcX > 0 && bgHeightCut > 0 && GameScreen2.viewWidth + bgSrcX >= bgWidth) {
                GameScreen2.drawFrame(graphics, GameScreen2.sprites[6], bgW, bgTop, 0, bgSrcY, bgSrcX, bgHeightCut, 0);
            }
        }
        int curve = abs(roadPos);
        int order = this.drawOrder;
        paintObstacles(graphics, 0);
        paintObstacles(graphics, 6);
        if (GameScreen2.blinkCount == 0 && state == 1) {
            parallax += speed[0] >> 2;
            if (parallax >> 16 > 20) {
                parallax = 0;
            }
        }
        int[][] bands = new int[14][2];
        int roadTop = rowY;
        graphics.setColor(65280);
        graphics.setColor(8355711);
        for (int n = bands.length - 1; n >= 0; n--) {
            int bandTop = 4587520 / (332 - n * 20 - (parallax >> 16)) * 120 >> 16;
            int bandLen = (4587520 / (332 - n * 20 - 10 - (parallax >> 16)) * 120 >> 16) - bandTop + 1;
            bands[n][0] = bandTop + (GameScreen2.viewHeight >> 2) + GameScreen2.offsetX;
            bands[n][1] = bands[n][0] + bandLen;
        }
        int segI = 0;
        int[][] segSpans = new int[segmentCount][2];
        // Road surface, one 2-pixel row per segment
        for (int n = segmentCount - 1; n >= 0; n--) {
            graphics.setColor(4144959);
            for (int b = bands.length - 1; b >= 0; b--) {
                if (bands[b][0] < rowY && bands[b][1] > rowY + 2) {
                    graphics.setColor(5197647);
                    break;
                }
            }
            byte segType = 0;
            if (trickState != 0 && trickMask != 0) {
                segType = trickMask;
            }
            int segX = segmentX[segI] + camShift + segmentOffset[segI];
            byte segKind = segType;
            int segDrawW = segmentWidth[segI];
            int segDrawY = rowY;
            int segDrawX = segX;
            Graphics segGfx = graphics;
            graphics.fillRect(segDrawX, segDrawY, segDrawW, 2);
            int viewW = GameScreen2.viewWidth;
            if (segDrawW > viewW) {
                int scaleQ = (segDrawW << 10) / viewW;
                int midX = segDrawX + (segDrawW >> 1);
                segDrawW = viewW + (segDrawW - viewW << 10) / scaleQ;
                segDrawX = midX - (segDrawW >> 1);
            }
            if (segKind == 0) {
                int tickX = segDrawX + (segDrawW * 14 >> 7);
                int tickW = segDrawW * 3;
                segGfx.setColor(12566463);
                if (tickW > 128) {
                    segGfx.fillRect(tickX, segDrawY, tickW >> 7, 2);
                }
                int redX = segDrawX + (segDrawW * 62 >> 7);
                int redW = segDrawW << 2;
                segGfx.setColor(16711680);
                segGfx.fillRect(redX, segDrawY, redW >> 7, 2);
                int tick2X = segDrawX + (segDrawW * 110 >> 7);
                int tick2W = segDrawW * 3;
                segGfx.setColor(12566463);
                if (tick2W > 128) {
                    segGfx.fillRect(tick2X, segDrawY, tick2W >> 7, 2);
                }
            } else if (segKind == 16) {
                int tickX = segDrawX + (segDrawW * 14 >> 7);
                int tickW = segDrawW * 3;
                segGfx.setColor(12566463);
                if (tickW > 128) {
                    segGfx.fillRect(tickX, segDrawY, tickW >> 7, 2);
                }
                int redX = segDrawX + (segDrawW * 62 >> 7);
                int redW = segDrawW << 2;
                segGfx.setColor(16711680);
                segGfx.fillRect(redX, segDrawY, redW >> 7, 2);
                int greenX = segDrawX + (segDrawW * 108 >> 7);
                int greenW = segDrawW * 14;
                segGfx.setColor(3092271);
                if (greenW > 128) {
                    segGfx.fillRect(greenX, segDrawY, greenW >> 7, 2);
                }
                int blueX = segDrawX + (segDrawW * 108 >> 7);
                int blueW = segDrawW << 1;
                segGfx.setColor(11513775);
                if (blueW > 128) {
                    segGfx.fillRect(blueX, segDrawY, blueW >> 7, 2);
                }
            } else if (segKind == 1) {
                int greenX = segDrawX + (segDrawW * 6 >> 7);
                int greenW = segDrawW * 14;
                segGfx.setColor(3092271);
                if (greenW > 128) {
                    segGfx.fillRect(greenX, segDrawY, greenW >> 7, 2);
                }
                int blueX = segDrawX + (segDrawW * 18 >> 7);
                int blueW = segDrawW << 1;
                segGfx.setColor(11513775);
                if (blueW > 128) {
                    segGfx.fillRect(blueX, segDrawY, blueW >> 7, 2);
                }
                int redX = segDrawX + (segDrawW * 62 >> 7);
                int redW = segDrawW << 2;
                segGfx.setColor(16711680);
                segGfx.fillRect(redX, segDrawY, redW >> 7, 2);
                int tickX = segDrawX + (segDrawW * 110 >> 7);
                int tickW = segDrawW * 3;
                segGfx.setColor(12566463);
                if (tickW > 128) {
                    segGfx.fillRect(tickX, segDrawY, tickW >> 7, 2);
                }
            }
            segSpans[n][0] = segmentX[segI] + segmentOffset[segI] + camShift;
            segSpans[n][1] = segSpans[n][0] + segmentWidth[segI];
            rowY += 2;
            segI++;
        }
        int spanOffset = rowY - roadTop >> 2;
        int spanA = roadTop + spanOffset;
        int spanB = roadTop + (spanOffset << 1);
        int spanIdx = 0;
        int spanSlot = 3;
        while (spanSlot >= 0) {
            byte pickSlot;
            if ((pickSlot = pickupOrder[spanIdx]) != -1 && pickupType[pickSlot] != -1 && pickupActive[pickSlot] != 0) {
                if (pickupType[pickSlot] >= 17) {
                    // Gate with a banner across the road
                    byte pType = pickupType[pickSlot];
                    int wPx = 4 * this.pickupScreen[pickSlot].priority >> 16;
                    int hPx;
                    int wScale = ((hPx = (GameScreen2.viewWidth >> 1) - (this.pickupScreen[pickSlot].startPos - (wPx >> 1)) << 1) << 16) / 120 * 40 >> 16;
                    int hScale = (hPx << 16) / 120 * 66 >> 16;
                    if (gateState == 1 && hPx >= 250) {
                        gateState++;
                    }
                    if (hPx >= 1000) {
                        gateState = 0;
                    }
                    if (wPx > 0 && hScale > 0 && hPx > 0 && hPx < 350 && wScale > 0) {
                        if (gateState == 0 && pType != 17) {
                            gateState = 1;
                        }
                        graphics.setColor(16777215);
                        fillRectSafe(graphics, this.pickupScreen[pickSlot].startPos - (wPx >> 1), this.pickupScreen[pickSlot].length - hScale + 30 + GameScreen2.offsetX, wPx, hScale);
                        graphics.setColor(16777215);
                        fillRectSafe(graphics, GameScreen2.viewWidth - this.pickupScreen[pickSlot].startPos - (wPx >> 1), this.pickupScreen[pickSlot].length - hScale + 30 + GameScreen2.offsetX, wPx, hScale);
                        int lvlIdx = 0;
                        if (pType == 18) {
                            lvlIdx = 1;
                        }
                        if (pType == 19) {
                            lvlIdx = 2;
                        }
                        if (GameScreen2.sprites[27] != null) {
                            int sprW = GameScreen2.sprites[27].getWidth();
                            int sprH = GameScreen2.sprites[27].getHeight() / 3;
                            int centerPx = this.pickupScreen[pickSlot].startPos - (wPx >> 1) + (hPx >> 1);
                            int baseY = this.pickupScreen[pickSlot].length - hScale + 30 - (hScale >> 2) + (wScale >> 1) + GameScreen2.offsetX;
                            int edgeW;
                            if ((edgeW = hPx - sprW >> 1) > 0) {
                                int leftEdge = this.pickupScreen[pickSlot].startPos - (wPx >> 1);
                                int rightEdge = this.pickupScreen[pickSlot].startPos - (wPx >> 1) + hPx;
                                int tiles = edgeW >> 3;
                                if (edgeW % 8 != 0) {
                                    tiles++;
                                }
                                for (int t = 0; t < tiles; t++) {
                                    GameScreen2.drawFrame(graphics, GameScreen2.sprites[27], leftEdge + (t << 3), baseY - (sprH >> 1), 0, 0 + lvlIdx * sprH, 8,
                                            sprH, 0);
                                }
                                for (int t = 0; t < tiles; t++) {
                                    GameScreen2.drawFrame(graphics, GameScreen2.sprites[27], rightEdge - (t << 3) - 8, baseY - (sprH >> 1), sprW - 8,
                                            0 + lvlIdx * sprH, 8, sprH, 0);
                                }
                                GameScreen2.drawFrame(graphics, GameScreen2.sprites[27], centerPx - (sprW >> 1), baseY - (sprH >> 1), 0, 0 + lvlIdx * sprH, sprW,
                                        sprH, 0);
                            } else {
                                int cropX = 0;
                                if (hPx >= sprW >> 1) {
                                    if (hPx < sprW) {
                                        cropX = sprW - hPx >> 1;
                                        sprW = hPx;
                                    }
                                    GameScreen2.drawFrame(graphics, GameScreen2.sprites[27], this.pickupScreen[pickSlot].startPos - (wPx >> 1),
                                            this.pickupScreen[pickSlot].length - hScale + 30 - (hScale >> 2) + GameScreen2.offsetX, cropX, 0 + lvlIdx * sprH, sprW,
                                            sprH, 0);
                                }
                            }
                        }
                    }
                } else if (pickupType[pickSlot] >= 8 && pickupType[pickSlot] <= 11) {
                    // Types 8..11 draw nothing.
                } else {
                    // Road sign on a post
                    int pickH = 32 * this.pickupScreen[pickSlot].priority >> 16;
                    int pickW = 80 * this.pickupScreen[pickSlot].priority >> 16;
                    if (pickH > 0 && pickW > 0) {
                        int side = 0;
                        if (this.pickupScreen[pickSlot].startPos - segmentOffset[0] > GameScreen2.viewWidth >> 1) {
                            side = 1;
                        }
                        int typeRow;
                        if (pickupType[pickSlot] >= 13) {
                            typeRow = pickupType[pickSlot];
                        } else {
                            typeRow = pickupType[pickSlot] + (side << 2);
                        }
                        int typeRowAdj = typeRow;
                        if (typeRow == 13) {
                            typeRowAdj = 8;
                        }
                        int typeCol = typeRowAdj + 11;
                        int lanesCount;
                        if ((lanesCount = (pickH - 13) / 5) >= 4) {
                            lanesCount = 4;
                        }
                        int pinTop = this.pickupScreen[pickSlot].length - (pickW >> 1) - 10 + GameScreen2.offsetX;
                        int pinBottom = this.pickupScreen[pickSlot].length - (pickW >> 1) - 10 + GameScreen2.offsetX + pickW;
                        if (GameScreen2.sprites[5] != null) {
                            graphics.setColor(16777215);
                            graphics.drawLine(this.pickupScreen[pickSlot].startPos, pinTop, this.pickupScreen[pickSlot].startPos, pinBottom);
                            if (lanesCount >= 1) {
                                graphics.drawLine(this.pickupScreen[pickSlot].startPos - 1, pinTop, this.pickupScreen[pickSlot].startPos - 1, pinBottom);
                            }
                            if (lanesCount >= 3) {
                                graphics.drawLine(this.pickupScreen[pickSlot].startPos + 1, pinTop, this.pickupScreen[pickSlot].startPos + 1, pinBottom);
                            }
                            if (GameScreen2.viewHeight > 240) {
                                if (pinTop + pickW < spanA) {
                                    typeCol = typeRowAdj + 29;
                                } else if (pinTop + pickW < spanB) {
                                    typeCol = typeRowAdj + 20;
                                }
                            } else {
                                typeCol = typeRowAdj;
                            }
                            int iconW = GameScreen2.layoutTable[5][typeCol][2] * GameScreen2.scaleX >> 16;
                            int iconH = GameScreen2.layoutTable[5][typeCol][3] * GameScreen2.scaleX >> 16;
                            GameScreen2.drawFrame(graphics, GameScreen2.sprites[5], this.pickupScreen[pickSlot].startPos - (iconW >> 1), pinTop, GameScreen2.layoutTable[5][typeCol][0],
                                    GameScreen2.layoutTable[5][typeCol][1], iconW, iconH, 0);
                        }
                    }
                }
            }
            spanSlot--;
            spanIdx++;
        }
        graphics.setColor(9342606);
        int projIdx = 0;
        int projLeft = 11;
        while (projLeft >= 0) {
            int projW = 4 * projectedRoad[projIdx].priority >> 16;
            int projH = 23 * projectedRoad[projIdx].priority >> 16;
            if (projW > 0 && projW <= GameScreen2.viewWidth && projH > 0 && projH <= GameScreen2.viewHeight) {
                graphics.fillRect(projectedRoad[projIdx].startPos, projectedRoad[projIdx].length - (projH >> 1) + GameScreen2.offsetX, projW, projH);
            }
            projLeft--;
            projIdx++;
        }
        graphics.setColor(14671839);
        int stripeY = roadTop - 4;
        int stripeIdx = 0;
        int stripeScale = 1024;
        for (int n = segmentCount - 1; n >= 1; n--) {
            int sA = segSpans[n - 1][0];
            int sB = segSpans[n][0];
            if (sA > sB) {
                sA = segSpans[n][0];
                sB = segSpans[n - 1][0];
            }
            int sWidth = sB - sA;
            int sY1 = segSpans[n][1];
            int sY2 = segSpans[n - 1][1];
            if (sY1 > sY2) {
                sY1 = segSpans[n - 1][1];
                sY2 = segSpans[n][1];
            }
            int sHeight = sY2 - sY1;
            int stripeLen = stripeScale >> 10;
            stripeScale += 768;
            for (int k = stripeIdx; k < laneLayout.length; k++) {
                int laneY = laneLayout[k][0] + GameScreen2.offsetX;
                stripeLen = laneLayout[k][1];
                if (stripeY < laneY) {
                    stripeIdx = k;
                    break;
                }
            }
            graphics.fillRect(sA, stripeY, sWidth, stripeLen);
            graphics.fillRect(sY1, stripeY, sHeight, stripeLen);
            stripeY += 2;
        }
        graphics.setColor(12632256);
        int diffPx = (int) (raceDistance[1] - raceDistance[0]) >> 16;
        int carIdx = playerCount - 1;
        // Cars, drawn in order from back to front
        while (carIdx >= 0) {
            drawCar: {
                if (diffPx <= 420 || order != 1) {
                    if ((order & 1) == 0) {
                        poseFlags = 0;
                    }
                    int lvl = 0;
                    int tumbling = 0;
                    byte dirFlag = 0;
                    int lvlAdj = 0;
                    if ((order & 1) != 0) {
                        if ((lvl = slideAmount >> 1) < 0) {
                            lvl = 0;
                        }
                        if (lvl > 5) {
                            lvl = 5;
                        }
                        lvlAdj = GameScreen2.layoutTable[6 + GameScreen2.cars[order & 1]][lvl][2] - GameScreen2.layoutTable[6 + GameScreen2.cars[order & 1]][0][2] >> 1;
                    }
                    if (bounceState[order & 1] == 2) {
                        lvl = frameTable[wobblePhase[order & 1] >> 16] & 0xf;
                        dirFlag = (byte) (frameTable[wobblePhase[order & 1] >> 16] >> 4);
                        tumbling = 1;
                        if ((order & 1) == 0) {
                            poseFlags = 2;
                        }
                    } else if ((order & 1) == 0) {
                        if (crashState != 0) {
                            if ((lvl = slideFrame) < 0) {
                                lvl = 0;
                            }
                            if (lvl > 5) {
                                lvl = 5;
                            }
                            lvlAdj = GameScreen2.layoutTable[6 + GameScreen2.cars[order & 1]][lvl][2] - GameScreen2.layoutTable[6 + GameScreen2.cars[order & 1]][0][2] >> 1;
                            if ((order & 1) == 0) {
                                poseFlags = 1;
                            }
                        } else {
                            lvl = curve - (carScreen[order & 1].length - 130 << 15) >> 21;
                        }
                        if (state != 1) {
                            lvl = 0;
                        }
                        if (lvl < 0) {
                            lvl = 0;
                        }
                        if (driftState != 0) {
                            lvl += boostCount + 1;
                            lastDriftFrame = lvl;
                            if (lvl > 5) {
                                lvl = 5;
                            }
                            dirFlag = sideFlag;
                            tumbling = 1;
                            if ((order & 1) == 0) {
                                poseFlags = 1;
                            }
                            lvlAdj = GameScreen2.layoutTable[6 + GameScreen2.cars[order & 1]][lvl][2] - GameScreen2.layoutTable[6 + GameScreen2.cars[order & 1]][0][2] >> 1;
                        }
                    }
                    int flipDir = 0;
                    if (roadPos >> 16 < 0 && lvl != 0 && bounceState[order & 1] == 0 && tumbling == 0 || dirFlag != 0) {
                        flipDir = 1;
                        if (GameScreen2.smallScreen != 0 && lvl != 0) {
                            lvlAdj -= 12 * GameScreen2.scaleFactor >> 16;
                        }
                    } else {
                        if (lvl == 0) {
                            int lanePush = 524288;
                            if ((order & 1) == 0) {
                                if (roadPos > lanePush) {
                                    lvl = 1;
                                } else if (roadPos < -lanePush) {
                                    lvl = 1;
                                    flipDir = 1;
                                }
                                if (state == 1 && GameScreen2.blinkCount == 0 && GameScreen2.endState == 0) {
                                    if ((KeyInput.keysDown & 0x4000) != 0) {
                                        lvl = 1;
                                    } else if ((KeyInput.keysDown & 0x2000) != 0) {
                                        lvl = 1;
                                        flipDir = 1;
                                    }
                                }
                            } else if (roadPos > lanePush) {
                                lvl = 1;
                            } else if (roadPos < -lanePush) {
                                lvl = 1;
                                flipDir = 1;
                            }
                        }
                        if ((order & 1) == 0) {
                            poseFlags |= 0x10;
                        }
                        lvlAdj = -lvlAdj;
                        if (GameScreen2.smallScreen != 0 && lvl != 0) {
                            lvlAdj += 12 * GameScreen2.scaleFactor >> 16;
                        }
                    }
                    short carW = GameScreen2.layoutTable[6 + GameScreen2.cars[order & 1]][lvl][2];
                    int carH = (GameScreen2.layoutTable[6 + GameScreen2.cars[order & 1]][lvl][3] * 45000 >> 16) * carScreen[order & 1].priority >> 16;
                    int carBaseY = carScreen[order & 1].length - carH + GameScreen2.offsetX + 5 + passFlag[order & 1] + 10;
                    if (GameScreen2.mode == 2) {
                        carBaseY -= 5;
                    }
                    int carPosX = carScreen[order & 1].startPos + lvlAdj;
                    int carFrameRow = 6 + GameScreen2.cars[order & 1];
                    int carCol = 0;
                    int carX1;
                    int carX2;
                    int carY;
                    if (order == 1) {
                        // Opponent sprite, smaller versions when far ahead
                        if (diffPx > 200 && opponentLod < 0 || opponentLod == 2) {
                            int fadeA = 128;
                            if (diffPx > 400) {
                                fadeA = 108;
                            } else if (diffPx > 300) {
                                fadeA = 118;
                            }
                            carCol = 2;
                            carX2 = (carX1 = carPosX - (GameScreen2.layoutTable[carFrameRow][lvl + 70][2] >> 1)) + GameScreen2.layoutTable[carFrameRow][lvl + 70][2];
                            int fadeH = GameScreen2.layoutTable[carFrameRow][lvl + 70][3] * (128 - fadeA) >> 7;
                            carY = carBaseY - (GameScreen2.layoutTable[carFrameRow][lvl + 70][3] >> 1) - fadeH;
                            GameScreen2.drawQuadImage(graphics, GameScreen2.sprites[30], carX1, carY, GameScreen2.layoutTable[carFrameRow][lvl + 70][0], GameScreen2.layoutTable[carFrameRow][lvl + 70][1],
                                    GameScreen2.layoutTable[carFrameRow][lvl + 70][2], GameScreen2.layoutTable[carFrameRow][lvl + 70][3], flipDir, fadeA);
                        } else if (diffPx > 80 && opponentLod < 0 || opponentLod == 1) {
                            int fadeA = 128;
                            if (diffPx > 160) {
                                fadeA = 108;
                            } else if (diffPx > 120) {
                                fadeA = 118;
                            }
                            carCol = 1;
                            carX2 = (carX1 = carPosX - (GameScreen2.layoutTable[carFrameRow][lvl + 35][2] >> 1)) + GameScreen2.layoutTable[carFrameRow][lvl + 35][2];
                            int fadeH = GameScreen2.layoutTable[carFrameRow][lvl + 35][3] * (128 - fadeA) >> 7;
                            carY = carBaseY - (GameScreen2.layoutTable[carFrameRow][lvl + 35][3] >> 1) - fadeH;
                            GameScreen2.drawQuadImage(graphics, GameScreen2.sprites[29], carX1, carY, GameScreen2.layoutTable[carFrameRow][lvl + 35][0], GameScreen2.layoutTable[carFrameRow][lvl + 35][1],
                                    GameScreen2.layoutTable[carFrameRow][lvl + 35][2], GameScreen2.layoutTable[carFrameRow][lvl + 35][3], flipDir, fadeA);
                        } else if (diffPx > 10) {
                            int fadeA = 128;
                            if (diffPx > 50) {
                                fadeA = 112;
                            } else if (diffPx > 30) {
                                fadeA = 120;
                            }
                            carCol = 0;
                            carX2 = (carX1 = carPosX - (GameScreen2.layoutTable[carFrameRow][lvl][2] >> 1)) + GameScreen2.layoutTable[carFrameRow][lvl][2];
                            int fadeH = GameScreen2.layoutTable[carFrameRow][lvl][3] * (128 - fadeA) >> 7;
                            carY = carBaseY - (GameScreen2.layoutTable[carFrameRow][lvl][3] >> 1) - fadeH;
                            GameScreen2.drawQuadImage(graphics, GameScreen2.sprites[7 + (order & 1)], carX1, carY, GameScreen2.layoutTable[carFrameRow][lvl][0], GameScreen2.layoutTable[carFrameRow][lvl][1],
                                    GameScreen2.layoutTable[carFrameRow][lvl][2], GameScreen2.layoutTable[carFrameRow][lvl][3], flipDir, fadeA);
                        } else {
                            carX2 = (carX1 = carPosX - (carW >> 1)) + carW;
                            carY = carBaseY - (GameScreen2.layoutTable[carFrameRow][lvl][3] >> 1);
                            GameScreen2.drawFrame(graphics, GameScreen2.sprites[7 + (order & 1)], carX1, carY, GameScreen2.layoutTable[carFrameRow][lvl][0], GameScreen2.layoutTable[carFrameRow][lvl][1],
                                    GameScreen2.layoutTable[carFrameRow][lvl][2], GameScreen2.layoutTable[carFrameRow][lvl][3], flipDir);
                        }
                        lodTicks++;
                        if (carCol != opponentLod) {
                            lodTicks = 0;
                            opponentLod = carCol;
                        }
                        if (lodTicks > 3) {
                            opponentLod = -1;
                        }
                    } else {
                        if (carW <= 0 || carH <= 0) {
                            break drawCar;
                        }
                        if (GameScreen2.viewHeight > 240) {
                            if (crashState == 1) {
                                carPosX += GameScreen2.layoutTable[carFrameRow][lvl][3];
                            }
                            if (crashState == 2) {
                                carPosX -= GameScreen2.layoutTable[carFrameRow][lvl][3];
                            }
                        }
                        playerFrame = lvl;
                        carX2 = (carX1 = carPosX - (carW >> 1)) + carW;
                        carY = carBaseY - (GameScreen2.layoutTable[carFrameRow][lvl][3] >> 1);
                        GameScreen2.drawFrame(graphics, GameScreen2.sprites[7 + (order & 1)], carX1, carY, GameScreen2.layoutTable[carFrameRow][lvl][0], GameScreen2.layoutTable[carFrameRow][lvl][1],
                                GameScreen2.layoutTable[carFrameRow][lvl][2], GameScreen2.layoutTable[carFrameRow][lvl][3], flipDir);
                    }
                    passFlag[order & 1] = 0;
                    if ((brakeHeld != 0 && (order & 1) == 0 || braking[order & 1] != 0) && bounceState[order & 1] == 0 && carCol == 0) {
                        // Brake lights
                        int markOff = carCol * 7 * 5;
                        for (int m = 0; m < 2; m++) {
                            int markDX = GameScreen2.layoutTable[carFrameRow][7 + (lvl << 1) + m + markOff][0]
                                    + (GameScreen2.layoutTable[carFrameRow][7 + (lvl << 1) + m + markOff][2] >> 1) - GameScreen2.layoutTable[carFrameRow][lvl + markOff][0];
                            int markDY = GameScreen2.layoutTable[carFrameRow][7 + (lvl << 1) + m + markOff][1]
                                    + (GameScreen2.layoutTable[carFrameRow][7 + (lvl << 1) + m + markOff][3] >> 1) - GameScreen2.layoutTable[carFrameRow][lvl + markOff][1];
                            int markX = carX1;
                            if (flipDir == 1) {
                                markX = carX2;
                                markDX = -markDX;
                            }
                            if (markerImage == null) {
                                break;
                            }
                            GameScreen2.drawImageAt(graphics, markerImage, markX + markDX - (markerImage.getWidth() >> 1), carY + markDY - (markerImage.getHeight() >> 1),
                                    0);
                        }
                    }
                    if (active[order & 1] != 0 && GameScreen2.endState == 0) {
                        short markW = GameScreen2.layoutTable[1][28][2];
                        int markH = GameScreen2.layoutTable[1][28][3];
                        if (carCol > 0) {
                            markH -= markH >> 3 - carCol;
                        }
                        for (int m = 0; m < 2; m++) {
                            int offY = 0;
                            if (carCol == 1) {
                                offY = 35;
                            } else if (carCol == 2) {
                                offY = 70;
                            }
                            int markDX = GameScreen2.layoutTable[carFrameRow][offY + 21 + (lvl << 1) + m][0]
                                    + (GameScreen2.layoutTable[carFrameRow][offY + 21 + (lvl << 1) + m][2] >> 1) - GameScreen2.layoutTable[carFrameRow][offY + lvl][0];
                            int markDY = GameScreen2.layoutTable[carFrameRow][offY + 21 + (lvl << 1) + m][1]
                                    + GameScreen2.layoutTable[carFrameRow][offY + 21 + (lvl << 1) + m][3] - GameScreen2.layoutTable[carFrameRow][offY + lvl][1] - markH;
                            int markBase = carX1;
                            if (flipDir == 1) {
                                markBase = carX2;
                                markDX = -markDX;
                            }
                            int markShift = markDX - (markW >> 1);
                            if (animIndex[order & 1] == this.startValue[order & 1] && markH > 0) {
                                GameScreen2.drawFrame(graphics, GameScreen2.sprites[1], markBase + markShift, carY + markDY, GameScreen2.layoutTable[1][28][0], GameScreen2.layoutTable[1][28][1], markW,
                                        markH, flipDir);
                            }
                        }
                    }
                }
            }
            carIdx--;
            order >>= 1;
        }
        if (inputBits != 0 && GameScreen2.endState == 0) {
            // Steering hint arrows
            if ((inputBits & 0x10) == 0) {
                int sIdx = inputBits & 0xf;
                int sCount = 0;
                for (; sIdx >= 0 && sCount < animFrame; sIdx--, sCount++) {
                    GameScreen2.drawFrame(graphics, GameScreen2.sprites[0], 2 + sIdx * GameScreen2.layoutTable[0][21][2], GameScreen2.viewHeight - GameScreen2.layoutTable[0][21][3] >> 1, GameScreen2.layoutTable[0][21][0],
                            GameScreen2.layoutTable[0][21][1], GameScreen2.layoutTable[0][21][2], GameScreen2.layoutTable[0][21][3], 0);
                }
            } else {
                int sIdx = inputBits & 0xf;
                int sCount = 0;
                for (; sIdx >= 0 && sCount < animFrame; sIdx--, sCount++) {
                    GameScreen2.drawFrame(graphics, GameScreen2.sprites[0], GameScreen2.viewWidth - GameScreen2.layoutTable[0][22][2] - 2 - sIdx * GameScreen2.layoutTable[0][22][2],
                            GameScreen2.viewHeight - GameScreen2.layoutTable[0][22][3] >> 1, GameScreen2.layoutTable[0][22][0], GameScreen2.layoutTable[0][22][1], GameScreen2.layoutTable[0][22][2],
                            GameScreen2.layoutTable[0][22][3], 0);
                }
            }
        }
        if (driftState != 0 && GameScreen2.endState == 0 && state == 1 && scoreTime > 5000 && playerFrame > 0) {
            driftLabelTicks++;
            if (driftLabelTicks > 5) {
                int labelH = GameScreen2.lineHeight + 4;
                graphics.setColor(16711680);
                graphics.drawRect(GameScreen2.viewWidth - 80 >> 1, this.hudHeight + 4, 80, labelH);
                graphics.drawString("\u6f02\u79fb", GameScreen2.viewWidth >> 1, this.hudHeight + 6, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            driftLabelTicks = 0;
        }
        int hudIcon = 0;
        switch (GameScreen2.counters[12]) {
            case 1:
                if (GameScreen2.counters[11] == -1) {
                    hudIcon = 8;
                    break;
                }
                hudIcon = 9 + GameScreen2.counters[11];
                break;
            case 2:
                hudIcon = 13;
                break;
            case 3:
                hudIcon = 15;
                break;
            case 4:
                hudIcon = 14;
                break;
            case 5:
                hudIcon = 16;
                break;
            default:
                break;
        }
        if (hudIcon > 0) {
            GameScreen2.drawSprite(graphics, 1, hudIcon, GameScreen2.viewWidth >> 1, GameScreen2.viewHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            if (medalLevel >= 0) {
                short leftW = GameScreen2.layoutTable[1][22][2];
                short rightW = GameScreen2.layoutTable[1][23][2];
                int podX = (GameScreen2.viewWidth - leftW - rightW >> 1) + leftW;
                GameScreen2.drawSprite(graphics, 1, 22, podX, (GameScreen2.viewHeight >> 1) + GameScreen2.layoutTable[1][23][3] + 4, Graphics.VCENTER | Graphics.RIGHT);
                GameScreen2.drawSprite(graphics, 1, 23 + medalLevel, podX, (GameScreen2.viewHeight >> 1) + GameScreen2.layoutTable[1][23][3] + 4, Graphics.VCENTER | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight);
        GameScreen2.drawHudIcons(graphics, false);
    }

    private void paintObstacles(Graphics graphics, int lane) {
        int slot = this.barrierIndex;
        int k = 0;
        int flagA = 0;
        try {
            if ((barrierType[slot + lane] & 0xf) == 11 && lane != 0) {
                flagA = 1;
            }
            graphics.setColor(2763306);
            while (k < 6) {
                int bt = barrierType[slot + lane] & 0xf;
                int frameIdx;
                if (bt == 8) {
                    frameIdx = 9;
                } else {
                    if (bt != 11) {
                        return;
                    }
                    frameIdx = 10;
                }
                if (bt != -1) {
                    short srcX = GameScreen2.layoutTable[5][frameIdx][0];
                    int obsW;
                    int obsH;
                    if ((barrierType[slot + lane] & 0xf) == 11) {
                        obsW = 140 * barrierScreen[slot + lane].priority >> 16;
                        obsH = 300 * barrierScreen[slot + lane].priority >> 16;
                        if (obsW > 0 && obsH > 0 && obsH < 300 && specialIndex != -1 && specialIndex == slot + lane) {
                            int offX;
                            if (lane == 0) {
                                offX = -(GameScreen2.viewWidth >> 2);
                            } else {
                                offX = obsW;
                            }
                            if (GameScreen2.sprites[5] != null) {
                                GameScreen2.drawFrame(graphics, GameScreen2.sprites[5], barrierScreen[slot + lane].startPos - (obsW >> 1) + offX, barrierScreen[slot + lane].length - obsH + 20 + GameScreen2.offsetX,
                                        srcX, GameScreen2.layoutTable[5][frameIdx][1], GameScreen2.layoutTable[5][frameIdx][2] >> 1, GameScreen2.layoutTable[5][frameIdx][3], flagA);
                            }
                        }
                    } else {
                        obsW = 123 * barrierScreen[slot + lane].priority >> 16;
                        obsH = 190 * barrierScreen[slot + lane].priority >> 16;
                    }
                    if (obsW <= 0 || obsH <= 0 || obsH > 300) {
                        if (++slot >= 6) {
                            slot = 0;
                        }
                        k++;
                        continue;
                    }
                    if (bt == 8 && GameScreen2.sprites[25] != null) {
                        int bottomY = barrierScreen[slot + lane].length - obsH + 20 + GameScreen2.offsetX + obsH;
                        int capH = obsH;
                        int imgW = GameScreen2.sprites[25].getWidth();
                        int imgH = GameScreen2.sprites[25].getHeight();
                        if (capH >= 168) {
                            capH = 168;
                        }
                        int yA;
                        int yB;
                        int yC = (yB = (yA = bottomY - capH / 2) - capH / 8) - capH / 2;
                        if (GameScreen2.fadeStep <= 10) {
                            GameScreen2.drawFrame(graphics, GameScreen2.sprites[25], barrierScreen[slot + lane].startPos - (obsW >> 1), bottomY - imgH, 0, 0, imgW, imgH, 0);
                        } else {
                            GameScreen2.drawFrame(graphics, GameScreen2.sprites[25], barrierScreen[slot + lane].startPos - (obsW >> 1), yC, 0, 0, imgW, capH / 2, 0);
                            GameScreen2.drawFrame(graphics, GameScreen2.sprites[25], barrierScreen[slot + lane].startPos - (obsW >> 1), yB, 0, imgH / 2 + 10 - capH / 8,
                                    imgW, capH / 4, 0);
                            GameScreen2.drawFrame(graphics, GameScreen2.sprites[25], barrierScreen[slot + lane].startPos - (obsW >> 1), yA, 0, imgH - capH / 2, imgW,
                                    capH / 2, 0);
                        }
                    }
                    graphics.setColor(0);
                }
                if (++slot >= 6) {
                    slot = 0;
                }
                k++;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void fillRectSafe(Graphics graphics, int x, int y, int width, int height) {
        try {
            graphics.fillRect(x, y, width, height);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Medal level (0..3) for a time on the given challenge track; -1 when there is no time.
    private static int lookupLevel(int slot, int time) {
        if (time == 0) {
            return -1;
        }
        int scaled = time / 10;
        int[][] ranges;
        int low = (ranges = new int[][]{{2800, 3500}, {3300, 3700}, {8850, 9750}, {3450, 3950}, {1700, 2000}, {13000, 16000},
                {2800, 3200}, {1800, 2100}, {20000, 24000}, {3800, 4100}, {4600, 5000}, {24000, 26000}, {2300, 2500},
                {2000, 2400}, {1480, 1580}, {2700, 3000}, {16000, 18000}})[slot][0];
        int high;
        int step = ((high = ranges[slot][1]) - low) / 2;
        int level = 0;
        for (int t = low; t <= high && scaled >= t; t += step) {
            level++;
        }
        if (level > 3) {
            level = 3;
        }
        return level;
    }
}
