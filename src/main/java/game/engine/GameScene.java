/*
 * Runs one loaded level. `loadScene` reads a level record from "/res/s.bin" into static tables:
 * events, line segments, actor definitions, per-cell trigger, segment and actor lists, and
 * scripts. It then fills the sprite pools those tables refer to. `reloadLevel` empties the actor
 * slots, spawns the start actors and those of the visible cell, and picks a scene state. Each
 * tick, `update` and `paint` both switch on that state: free play, a running script, a fade, a
 * question duel, or the level ending. Most tables and counters are static, so a second `loadScene`
 * overwrites what the first one set. `dispose` clears them again, except pools that
 * `SpriteSet.isKept` reports as kept.
 */
package game.engine;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Has only a private constructor, so instances come from `loadScene`, which also fills the static
 * tables the instance methods read.
 */
public class GameScene {

    // ------------------------------------------------------------------
    //  Static fields
    // ------------------------------------------------------------------

    private static Sprite[][] actorPools = new Sprite[46][];
    /**
     * Indexed by definition slot. Set by `removeActorAndCache` so that `spawnActor` refuses that
     * slot until `reloadLevel` clears every entry.
     */
    private static boolean[] actorRemoved;
    /**
     * Indexed by event id. A true entry makes `checkTriggerRect` skip the event, so one-shot
     * commands set it and repeating ones leave it false.
     */
    private static boolean[] eventDone;
    /**
     * Holds actorCount + 20 entries. Slots below actorCount match `actorDefs` entries one to one,
     * and the 20 above them are filled by dynamic spawns.
     */
    public static Sprite[] actors;
    /**
     * Rebuilt from `actors` every update as a packed list of non-null sprites. `paintActors` then
     * reorders it in place by depth.
     */
    private static Sprite[] activeList;
    /**
     * Scratch list for `updateCellActors`. Slots to spawn are gathered here so that every removal
     * happens before any spawn.
     */
    private static byte[] spawnQueue = new byte[50];
    /**
     * One row per pool read from the level header: index 0 is the sprite type, index 1 the pool
     * size, stored as the sum of two header bytes.
     */
    private static int[][] poolSpecs = new int[46][2];
    /**
     * Each record is its stored length plus 22 bytes. Byte 0 is the command, bytes 2-5 a point,
     * bytes 14-21 a trigger rectangle, and bytes 22 onward arguments.
     */
    private static byte[][] events;
    /**
     * Byte 1 and byte 2 are event ids whose points form the two ends of the segment. Byte 3, when
     * positive, is passed to `setPatrol` as removeOnHit.
     */
    private static byte[][] segments;
    /**
     * Byte 0 of each definition is its sprite type. The whole record is handed to `readHeader`
     * when the slot spawns.
     */
    private static byte[][] actorDefs;
    /**
     * Number of map cells: rows of cellHeight times columns of cellWidth, counted in `loadScene`.
     */
    private int cellCount;
    private int cellWidth;
    private int cellHeight;
    /**
     * Index of the cell holding the view's top-left corner. `updateCellActors` compares it with
     * the new cell to decide whether actors change.
     */
    private int currentCell;
    /**
     * Per cell, the ids of events whose rectangles are tested each free-play or script tick. An
     * entry is null when the cell has none.
     */
    private static byte[][] cellTriggers;
    /**
     * Per cell, the ids of segments the player can land on. `paintWorld` also draws them.
     */
    private static byte[][] cellSegments;
    /** Actors that spawn while a map cell is in view */
    private static byte[][] cellActors;
    /**
     * Byte count of `startActors`. Those slots are spawned on every `reloadLevel`, whichever cell
     * is in view.
     */
    private static int startActorCount;
    /**
     * Number of defined actor slots. Dynamic spawns search upward from here, and `startScript` and
     * `beginLevelEnd` reset only slots below it.
     */
    public static int actorCount;
    /**
     * Count of valid entries at the front of `activeList`. Entries past it may be stale.
     */
    private static int activeCount;
    /**
     * Number of rows in `poolSpecs` in use, read from the level header.
     */
    private static int poolCount = 0;
    /**
     * Stays -1 until the first successful `loadScene`. The camera overrides in `reloadLevel` and
     * the saved stage number both depend on it.
     */
    public static int loadedLevel = -1;
    /**
     * Current scene state:
     *  0 — free play
     *  1 — script started
     *  2 — waiting for script conditions
     *  3 — script step ready
     *  5 — fade transition
     *  6 — question duel
     *  7 — level ending
     */
    public static int state;
    /**
     * Ticks since state 7 began. Runner spawns and effects run until it passes endDuration, then
     * results start.
     */
    public static int endTimer;
    /**
     * Definition slots spawned at every reload. Bytes are signed, so `spawnActor` adds 256 to
     * negative values.
     */
    private static byte[] startActors;

    /**
     * Scratch coordinates for `paintPaths`: one row per segment of the current cell, holding x1,
     * y1, x2, y2 in pixels. It has room for five segments.
     */
    private static int[][] segmentCoords = new int[5][4];
    private static int segmentCount;
    /**
     * While set, `updateActors` and `paint` use only the slots listed in `filterSlots`, and
     * `paint` skips the map.
     */
    public static boolean filterMode;
    /**
     * Filled by `addFilterSlot`, with room for four slots.
     */
    private static int[] filterSlots = new int[4];
    private static int filterCount;

    /** Wave spawning: number of path points */
    public static int waveSize;
    /**
     * Counts ticks between wave spawns. It restarts at 1 after each spawn.
     */
    public static int waveTimer;
    /**
     * Ticks between wave spawns. A new value from 30 upward is drawn after every spawn.
     */
    public static int waveInterval;
    /**
     * Waypoints from event command 11, already multiplied by the map tile size, passed unchanged
     * to every wave enemy.
     */
    public static int[] wavePath;

    /**
     * Fade progress. `fadeIn` climbs by 2 from 1 until past 14, then `fadeOut` falls by 2 from 15.
     * Only one of them is non-zero at a time.
     */
    private static int fadeIn;
    private static int fadeOut;
    /**
     * Ticks counted by the condition check of script op 11. The op itself sets it to zero.
     */
    public static int waitCounter;
    /**
     * Sprite sheet id of the speaker picture. A negative value draws the sheet of its absolute
     * value on the right, and 0 draws sheet 30 centred.
     */
    public static int portrait;
    public static String dialogText;
    public static int textPage;
    public static boolean dialogVisible;
    public static boolean controlsEnabled;
    /**
     * Raw script bytes, one array per script. In the duel, scripts 0 and 1 hold the question and
     * answer texts instead.
     */
    private byte[][] scripts;
    /**
     * Entries used in `pendingOps`. It is reset per op, except inside a block, where all the
     * block's ops accumulate.
     */
    private int pendingCount;
    private boolean inBlock;
    /**
     * Byte positions of ops waiting for their conditions, so `checkCondition` can read each op's
     * arguments again. It has room for ten.
     */
    private int[] pendingOps;
    /**
     * Script being run, or -1 when none. `stepScript` returns to free play when it sees -1.
     */
    private int scriptIndex;
    private int scriptPos;
    /**
     * Number of ids in `lockedIds`. `startScript` clears it.
     */
    private int lockedCount;
    /**
     * Slot ids of actors that keep getting `onIdle` during a script. Fixed at ten entries.
     */
    private static int[] lockedIds = new int[10];

    // ------------------------------------------------------------------
    //  Instance fields
    // ------------------------------------------------------------------

    private GameScreen screen;
    /**
     * Tile map and view. Its width and height size the cell grid.
     */
    private Config map;
    /**
     * Sprite the trigger and segment checks test. `reloadLevel` sets it to slot 0.
     */
    private Sprite current;
    /**
     * Checkpoint position in fixed point (pixels shifted left by 10). A fresh `reloadLevel`
     * restores it.
     */
    public int spawnX;
    public int spawnY;
    public boolean spawnMirrored;
    /**
     * Coin and life counts saved at the last checkpoint and restored with it.
     */
    public int savedCoins;
    public int savedPoints;
    public static int bonusCount;
    /**
     * Number of definitions that `Sprite.isGroundEnemyType` accepts, counted when the level loads.
     */
    public static int groundEnemyCount;
    public static SpriteSheet frameSprite;
    public static SpriteSheet iconSprite;
    /**
     * Two stored sprites. `setSlot` fills them and `activateSlot1` makes slot 1 current.
     */
    private static Sprite[] slots = new Sprite[2];

    /**
     * Set by event command 13 and cleared by 14 and by reloads. While true, `updateActors` spawns
     * a type 10 sprite every 22 ticks.
     */
    boolean autoSpawn = false;
    private int autoSpawnX = 0;
    private int autoSpawnY = 0;
    /** General-purpose timer */
    private int timer = 0;
    /**
     * Duel step: 0 question, 1 waiting for someone to answer, 2 choosing, 3 showing the choice, 5
     * result. No step 4 is used.
     */
    private int quizStage = 0;
    /**
     * Questions left in `deck`. A draw swaps the picked entry with the last live one and shrinks
     * this.
     */
    int deckSize = 20;
    String questionText;
    String answerText;
    /**
     * True when the next duel step must run its one-time work (draw a question, or resolve the
     * round) before painting.
     */
    private boolean stageInit = true;
    /**
     * Answer picked in the duel. Keys give 1 to 4, and 5 means no key was read this tick.
     */
    private int choice = 0;
    /**
     * Duel actors found by slot id 0, 1, 2 and 5 after a duel reload.
     */
    PlayerSprite playerFighter = null;
    Enemy opponent = null;
    Sprite judge = null;
    Turret spectator = null;
    /**
     * Result of the last `resolveRound`. While true, stage 5 keeps spawning effects.
     */
    boolean roundWon = false;
    /**
     * Question now on screen. It indexes `correctAnswers` and the text offset tables.
     */
    private int questionIndex = 0;
    /**
     * Set by `beginLevelEnd`. `update` then forces state 7 every tick until the end timer runs
     * out.
     */
    private boolean levelEnding = false;

    static String[] MESSAGES = {
            "\u55dc\u8d22\u5982\u547d",
            "\u94e2\u9531\u5fc5\u8ba1",
            "\u7231\u8d22\u6709\u9053",
            "\u4ed7\u4e49\u758f\u8d22",
            "\u89c6\u91d1\u94b1\u5982\u7caa\u571f",
            "\u51b7\u8840\u55dc\u6740",
            "\u5fc3\u72e0\u624b\u8fa3",
            "\u94c1\u77f3\u5fc3\u80a0",
            "\u5b85\u5fc3\u4ec1\u539a",
            "\u60b2\u5929\u60af\u4eba" };

    /**
     * Actor watched by event command 15. It is looked up once per trigger, and `watching` stays
     * true until that actor leaves the scene.
     */
    Sprite watchedActor = null;
    private boolean watching = false;

    // --- on-screen hint ---
    public static boolean hintVisible;
    /**
     * Keeps the hint drawn even after `hintVisible` turns off.
     */
    public static boolean hintForced;
    public static int hintX;
    public static int hintY;
    /**
     * Frame passed to `drawSpriteAt`. Types 2 and 3 can also be closed early by the left and right
     * keys.
     */
    public static int hintType;
    public static int hintTimer;
    /**
     * Bumped after each loading step in `preloadResources` and `loadScene`, including 50 steps
     * while sprite sets load.
     */
    public static int loadCounter;

    /**
     * Tile sheet per level number, read by `loadScene`, so level numbers range from 0 to 9.
     */
    private static final int[] tileSheetIds = {
            38, 38, 38, 38,
            38, 0, 38, 38,
            0, 0
    };
    /**
     * Last result of the wrapped-text drawer: true once the text fully shows. Script dialogs close
     * and the duel moves on only when it is true.
     */
    private static boolean textDone;
    /**
     * Scroll offset passed to the text drawer. It grows by 2 on each key press or duel timeout
     * while the text is not done.
     */
    private static int textScroll;

    /** Speaker labels, indexed by portrait id - 24 */
    private static final String[] speakerLabels = {
            "\u767d\u5c55\u5802\uff1a",
            "\u90ed\u8299\u84c9\uff1a",
            "\u674e\u5927\u5634\uff1a",
            "\u83ab\u5c0f\u8d1d\uff1a",
            "\u59ec\u65e0\u547d\uff1a",
            "\u5415\u79c0\u624d\uff1a",
            "\u4f5f\u6e58\u7389\uff1a"
    };

    // ---- Question duel tables: text offsets and lengths ----
    private static int[] questionOffsets = new int[21];
    /**
     * Start offsets and byte lengths of the 21 question and answer texts, filled by
     * `indexQuizText`.
     */
    private static byte[] questionLengths = new byte[21];
    private static int[] answerOffsets = new int[21];
    private static byte[] answerLengths = new byte[21];

    /** Question deck, drawn without repetition */
    private static byte[] deck = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
    /**
     * Correct answer, from 1 to 4, for each of the 20 question ids in `deck`.
     */
    private static byte[] correctAnswers = { 2, 4, 3, 3, 4, 4, 3, 3, 4, 3, 3, 1, 4, 4, 4, 4, 4, 1, 3, 4 };

    /**
     * Who answers this round: true when the opponent answered before the player pressed.
     */
    private boolean opponentAnswers;
    /**
     * Level 1 sets this, along with an 80-tick ending, so the ending also launches type 5 runners.
     */
    private boolean endSpawnsRunners;
    private int endDuration = 30;
    public static PostLevelScreen postLevelScreen;

    /**
     * Script index -1 means no script, and `pendingOps` gets room for ten waiting ops.
     */
    private GameScene() {
        this.scriptIndex = -1;
        pendingCount = 0;
        pendingOps = new int[10];
    }

    // ------------------------------------------------------------------
    //  Helpers
    // ------------------------------------------------------------------

    public void refreshView() { this.map.refresh(); }

    /**
     * `checkCellTriggers` and `checkCellSegments` act on this sprite every tick.
     */
    public void setCurrent(Sprite sprite) { this.current = sprite; }

    public final Sprite getCurrent() { return this.current; }

    /**
     * `n` must be 0 or 1, since only two slots exist.
     */
    public void setSlot(Sprite sprite, int n) { slots[n] = sprite; }

    public void activateSlot1() { setCurrent(slots[1]); }

    public final int getMapWidth() { return this.map.getWidth(); }

    public final int getMapHeight() { return this.map.getHeight(); }

    public final GameScreen getScreen() { return this.screen; }

    public final Config getMap() { return this.map; }

    /**
     * Returns the shared `activeList` itself. Only the first `outCount[0]` entries are valid, and
     * the next update overwrites them.
     */
    public final Sprite[] fillActors(int[] outCount) { outCount[0] = activeCount; return activeList; }

    /**
     * Always slot 0, even when another sprite has been made current.
     */
    public final Sprite getPlayer() { return actors[0]; }

    /**
     * Find an active actor by its slot id.
     */
    public Sprite findActor(int type) {
        // Linear scan of this tick's active list. An actor that exists but has not yet been
        // gathered into the list is not found.
        for (int i = 0; i < activeCount; i++) {
            if (activeList[i] != null && activeList[i].slot == type) {
                return activeList[i];
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    //  Segment end point readers
    // ------------------------------------------------------------------

    private void readSegmentStart(int eventId, int[] out) {
        // Byte 1 of the segment names an event, and that event's bytes 2-3 and 4-5 give x and y in
        // pixels. So segment bytes {_, 4, 9, _} start at event 4's point and end at event 9's.
        int sp = GameUtils.readLittleEndian(segments[eventId], 1, 1);
        out[0] = GameUtils.readLittleEndian(events[sp], 2, 2);
        out[1] = GameUtils.readLittleEndian(events[sp], 4, 2);
    }

    private void readSegmentEnd(int eventId, int[] out) {
        // Same as the start reader, but through segment byte 2.
        int sp = GameUtils.readLittleEndian(segments[eventId], 2, 1);
        out[0] = GameUtils.readLittleEndian(events[sp], 2, 2);
        out[1] = GameUtils.readLittleEndian(events[sp], 4, 2);
    }

    // ------------------------------------------------------------------
    //  Player area events
    // ------------------------------------------------------------------

    private final void checkCellTriggers() {
        // Cleared first on every tick, so a trigger that does not fire this tick leaves it false.
        getCurrent().finished = false;
        if (cellTriggers[this.currentCell] == null) {
            return;
        }
        // Every trigger of the cell is tested in stored order, and any of them may run its event
        // in the same tick.
        for (int i = 0; i < cellTriggers[this.currentCell].length; i++) {
            checkTriggerRect(cellTriggers[this.currentCell][i]);
        }
    }

    /**
     * Patrolling is cleared each tick and set again only by `setPatrol`. A grounded sprite skips
     * the tests, so only airborne sprites can catch a segment.
     */
    private final void checkCellSegments() {
        Sprite sp = getCurrent();
        sp.patrolling = false;
        if (sp.grounded) {
            return;
        }
        if (cellSegments[this.currentCell] == null) {
            return;
        }
        for (int i = 0; i < cellSegments[this.currentCell].length; i++) {
            checkSegmentLanding(cellSegments[this.currentCell][i]);
        }
    }

    // ------------------------------------------------------------------
    //  Update actors
    // ------------------------------------------------------------------
    private final void updateActors() {
        // The list is rebuilt before anything moves, so actors spawned or removed last tick are
        // reflected now.
        activeCount = 0;

        // Filter mode keeps only the listed slots, in list order. Empty slots are skipped.
        if (filterMode) {
            for (int i = 0; i < filterCount; i++) {
                if (actors[filterSlots[i]] != null) {
                    activeList[activeCount++] = actors[filterSlots[i]];
                }
            }
        } else {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    activeList[activeCount++] = actors[i];
                }
            }
        }

        // The moving-platform group updates once per tick, before any single actor steps.
        if (MovingPlatform.groupReady) { MovingPlatform.updateGroup(); }

        // Periodic spawner started by event type 13
        if (autoSpawn) {
            // Post-increment against 20: the check sees 0 to 20 without firing, and fires on the
            // 22nd call, then restarts at 0.
            if (timer++ > 20) {
                timer = 0;
                // Slot -1 asks for a dynamic slot. Null comes back when the type 10 pool or all 20
                // dynamic slots are full, and that tick's spawn is then skipped.
                Turret turret = (Turret) spawnActor(10, -1);
                if (turret != null) {
                    turret.applyFlags(1);
                    turret.collisionMask = 1;
                    turret.groupBits = 2;
                    // Pixels become fixed point by shifting left 10, so x = 340 becomes 348160.
                    turret.posX = autoSpawnX << 10;
                    turret.posY = autoSpawnY << 10;
                    // A fixed negative x velocity, so every spawned sprite moves toward lower x.
                    turret.velX = -6000;
                }
            }
        }

        // While a script runs, only unlocked actors keep updating
        if (state != 1 && state != 2 && state != 3) {
            // Outside states 1 to 3 every in-scene actor both steps and runs `onIdle`.
            for (int i = 0; i < activeCount; i++) {
                if (activeList[i].inScene) {
                    activeList[i].step();
                    activeList[i].onIdle();
                }
            }
        } else {
            for (int i = 0; i < activeCount; i++) {
                if (activeList[i].inScene) {
                    activeList[i].step();
                    // During a script every actor still steps, but only locked actors and those
                    // reporting `isBeyondScene` get `onIdle`.
                    if (isLocked(activeList[i]) || activeList[i].isBeyondScene()) { activeList[i].onIdle(); }
                }
            }
        }

        // Waves pause during scripts, fades, the duel and the ending, because only state 0 spawns
        // them.
        if (waveSize > 0 && state == 0) {
            spawnWave();
        }
    }

    // ------------------------------------------------------------------
    //  Wave spawning
    // ------------------------------------------------------------------
    private final void spawnWave() {
        // Fires when the pre-increment timer is a multiple of the interval. After event 11 sets
        // the timer to 0 the first call fires at once. After each reset to 1, an interval of 37
        // fires again 37 calls later.
        if (waveTimer++ % waveInterval != 0) {
            return;
        }
        waveTimer = 1;
        waveInterval = 30 + GameUtils.randomInt(20);

        // Pick 2 spawns a type 5 enemy with path mode 6, pick 3 a type 10 turret, and any other
        // value a type 6 enemy with path mode 5.
        int pick = GameUtils.randomInt(4);

        if (pick == 2) {
            PlatformEnemy c = (PlatformEnemy) spawnActor(5, -1);
            if (c != null) {
                c.startWaypointPath(6, wavePath);
            }
        } else if (pick == 3) {
            Turret h = (Turret) spawnActor(10, -1);
            if (h != null) {
                h.respawn();
            }
        } else {
            PlatformEnemy c = (PlatformEnemy) spawnActor(6, -1);
            if (c != null) {
                c.startWaypointPath(5, wavePath);
            }
        }
    }

    // ------------------------------------------------------------------
    //  Camera follow
    // ------------------------------------------------------------------
    private final void refreshCamera() {
        // Scroll first, then recompute the cell, so cell actors follow the scroll position of this
        // same tick.
        this.screen.updateScroll();
        updateCellActors();
    }

    /**
     * The fade-in runs 1, 3, … 15. The tick it passes 14, the player's target applies and the
     * fade-out starts at 15. That value falls 13 … 1, -1, and at -1 play returns to state 0, eight
     * ticks later.
     */
    private final void updateTransition() {
        if (fadeIn > 0) {
            fadeIn += 2;
            if (fadeIn > 14) {
                fadeIn = 0;
                fadeOut = 15;
                ((PlayerSprite) getCurrent()).applyTarget();
                // State 5 never calls `updateActors`, so the list is rebuilt here. The fade-out
                // then draws the slots as they stand after the target moved the player.
                activeCount = 0;
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i] != null) {
                        activeList[activeCount++] = actors[i];
                    }
                }
                return;
            }
        } else {
            fadeOut -= 2;
            if (fadeOut < 1) {
                fadeOut = 0;
                state = 0;
            }
        }
    }

    // ==================================================================
    //  MAIN UPDATE
    // ==================================================================
    public final void update() {
        // State 7 is reapplied every tick while ending, so nothing set elsewhere can leave it
        // early.
        if (levelEnding) { state = 7; }

        if (hintVisible) {
            hintTimer--;
            // Keys are compared for equality, so 128 or 4 count only when pressed alone.
            int key = this.screen.getKeyState();
            int rightPressed = key == 128 ? 1 : 0;
            int leftPressed = key == 4 ? 1 : 0;

            // A hint closes when its timer goes negative, or when type 3 sees key 128, or type 2
            // sees key 4.
            if (hintTimer < 0 || (rightPressed != 0 && hintType == 3) || (leftPressed != 0 && hintType == 2)) {
                hintVisible = false;
            }
        }

        switch (state) {
            case 0:
                checkCellTriggers();
                checkCellSegments();
                updateActors();
                refreshCamera();
                break;
            case 1:
            case 2:
            case 3:
                // The script steps before the trigger checks, so an op that ends the script
                // returns control to free play in this same tick.
                stepScript();
                checkCellTriggers();
                checkCellSegments();
                updateActors();
                refreshCamera();
                break;
            case 5:
                updateTransition();
                refreshCamera();
                break;
            case 6:
                // The duel only steps actors here. Its question logic runs inside `paintDuel`, so
                // it advances only when `paint` runs.
                refreshActorList();
                break;
            case 7:
                refreshActorList();
                endTimer++;
                if (endTimer <= endDuration) {
                    Sprite sp = getCurrent();
                    spawnEffect();
                    if (endSpawnsRunners && endTimer % 8 == 0) {
                        Sprite sp2 = spawnActor(5, -1);
                        // 40960 is 40 << 10, so runners appear 40 pixels before the view's left
                        // edge, at the current sprite's height.
                        int curX = this.screen.scrollX - 40960;
                        int curY = sp.posY;
                        if (sp2 != null) {
                            sp2.initAt(0, 1, curX, curY);
                            // 8192 is 8 << 10 in the fixed-point velocity units.
                            sp2.velX = 8192;
                        }
                    }
                } else {
                    levelEnding = false;
                    this.screen.beginResults();
                    // The stored stage is the next level number. Level 9 would give 10 and is
                    // pulled back to 9, and level 8 stays 8. For example, level 3 stores 4.
                    int stage = loadedLevel + 1;
                    if (stage > 9) { stage--; }
                    if (loadedLevel == 8) { stage = 8; }
                    // The stage, coins and lives are written only while `GameScreen.musicOn` is
                    // set.
                    if (GameScreen.musicOn) {
                        setStatusValues(stage, Collectible.coins, Collectible.lives);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Store progress values and write the save data.
     */
    public static void setStatusValues(int stage, int coins, int points) {
        // Save keys 1, 2 and 6 hold stage, coins and the third value, and `writeSaveData` persists
        // all three at once.
        GameUtils.setSaveValue(1, stage);
        GameUtils.setSaveValue(2, coins);
        GameUtils.setSaveValue(6, points);
        GameUtils.writeSaveData();
    }

    /**
     * Unlike `updateActors`, this ignores filter mode, never calls `onIdle`, and spawns nothing.
     * The duel and the ending use it to keep animations going.
     */
    private void refreshActorList() {
        activeCount = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                activeList[activeCount++] = actors[i];
            }
        }
        for (int i = 0; i < activeCount; i++) {
            if (activeList[i].inScene) {
                activeList[i].step();
            }
        }
    }

    // ------------------------------------------------------------------
    //  Hint overlay
    // ------------------------------------------------------------------
    private void paintHint(Graphics g) {
        // `hintForced` draws the hint even after the timer or a key has hidden it.
        if (hintVisible || hintForced) {
            this.screen.drawSpriteAt(g, hintX, hintY, hintType);
        }
    }

    // ==================================================================
    //  paint() — main render switch
    // ==================================================================
    public final void paint(Graphics g) {
        // Filter mode clears the whole 176 × 208 view with colour 0 and draws only the listed
        // actors, with no map, HUD or dialog.
        if (filterMode) {
            GameUtils.fillColorRect(g, 0, 0, 176, 208, 0);
            paintActors(g);
            return;
        }

        paintWorld(g);

        // Every state except 6 first gets the map and segments. The duel paints its own layers in
        // `paintDuel`.
        switch (state) {
            case 0:
            case 7:
                paintActors(g);
                paintPlayerHud(g);
                paintHint(g);
                // Frame 8 of the frame sheet is drawn at y = 196 only in free play and at the
                // level end.
                frameSprite.paint(g, 0, 196, 8);
                break;
            case 1:
            case 2:
            case 3:
                paintActors(g);
                // Script states draw the dialog panel only after an op 7 has made it visible and
                // before a key press has hidden it.
                if (dialogVisible) {
                    paintFrame(g);
                    paintMessage(g);
                    paintBubble(g);
                }
                paintPlayerHud(g);
                paintHint(g);
                break;
            case 5:
                paintActors(g);
                paintPlayerHud(g);
                paintFade(g);
                break;
            case 6:
                paintDuel(g);
                break;
            default:
                break;
        }
    }

    // ------------------------------------------------------------------
    //  Question duel (scene state 6)
    // ------------------------------------------------------------------
    private void paintDuel(Graphics g) {
        // Each duel stage changes state here, during painting, and every branch that does not
        // return ends by drawing the HUD.
        paintActors(g);

        switch (quizStage) {
            case 0:
                // Once a fighter is out, a result script starts and the frame is left without
                // panel or HUD.
                if (checkFighterDefeated()) { return; }
                paintFrame(g);
                // A new question is drawn only on the stage's first frame. Later frames reuse the
                // same text.
                if (stageInit) {
                    drawQuestion();
                    stageInit = false;
                }
                paintText(g, questionText, 0, false);
                portrait = 0;
                paintBubble(g);
                // Every 32 frames the question either scrolls 2 more (returning early, without the
                // HUD) or, once fully shown, moves to the buzzer stage.
                if (timer++ > 30) {
                    timer = 0;
                    if (!textDone) {
                        textScroll += 2;
                        return;
                    }
                    textScroll = 0;
                    quizStage = 1;
                }
                break;
            case 1:
                // The bar fills over 50 frames. After 25 the opponent buzzes on a random roll, and
                // at 51 it buzzes for sure.
                timer++;
                this.screen.drawSpriteAt(g, 40, 100, 5);
                this.screen.drawProgressBar(g, 25, 40, timer, 50, true);
                if ((timer > 25 && GameUtils.randomInt(15) == 0) || timer > 50) {
                    opponentAnswers = true;
                    quizStage = 2;
                    timer = 0;
                }
                // The player's key is checked after the opponent's roll, so a press in the same
                // frame takes the turn back.
                if (this.screen.getKeyState() == 16) {
                    opponentAnswers = false;
                    quizStage = 2;
                    timer = 0;
                }
                break;
            case 2:
                timer++;
                if (opponentAnswers) {
                    portrait = 28;
                    if (timer > 30) {
                        // Half the time the opponent picks a random answer, otherwise the correct
                        // one.
                        choice = (GameUtils.randomInt(2) == 0) ? (GameUtils.randomInt(4) + 1) : correctAnswers[questionIndex];
                        timer = 0;
                        quizStage = 3;
                    }
                } else {
                    // Negative portrait: sheet 24 is drawn on the right while the player chooses.
                    portrait = -24;
                    // Countdown shown as 5 - timer / 10: frames 1-9 show 5, 10-19 show 4, and
                    // frame 50 shows 0.
                    GameUtils.drawNumber(g, 40, 100, 5 - timer / 10, false, true);
                    if (timer > 50) {
                        choice = 0;
                        timer = 0;
                        quizStage = 3;
                    }
                    int k = this.screen.getKeyState();
                    // Keys 1, 4, 32 and 128 give answers 4, 2, 1 and 3. Any other key state gives
                    // 5, which keeps the stage waiting.
                    switch (k) {
                        case 1: choice = 4; break;
                        case 4: choice = 2; break;
                        case 32: choice = 1; break;
                        case 128: choice = 3; break;
                        default: choice = 5; break;
                    }
                    if (choice != 5) {
                        timer = 0;
                        quizStage = 3;
                    }
                }
                paintFrame(g);
                paintText(g, answerText, 0, true);
                paintBubble(g);
                break;
            case 3:
                if (opponentAnswers) {
                    portrait = 28;
                } else {
                    portrait = -24;
                }
                paintFrame(g);
                // The answer list is painted again with the chosen option marked.
                paintText(g, answerText, choice, true);
                paintBubble(g);
                // The choice stays on screen for 12 frames before the result stage.
                if (timer++ > 10) {
                    timer = 0;
                    stageInit = true;
                    quizStage = 5;
                }
                break;
            case 5:
                timer++;
                if (stageInit) {
                    // Runs exactly once per round, on the first result frame, because `stageInit`
                    // is cleared right after.
                    resolveRound();
                    stageInit = false;
                }
                if (roundWon) { spawnEffect(); }
                if (checkTimeOut()) {
                    // `textDone` is set only so the value is consistent. Stage 0 paints the new
                    // question and recomputes it before reading it.
                    textDone = true;
                    textScroll = 0;
                    quizStage = 0;
                    stageInit = true;
                }
                break;
            default:
                break;
        }
        paintPlayerHud(g);
    }

    // ------------------------------------------------------------------
    //  Spawn an effect sprite at a random spot on screen
    // ------------------------------------------------------------------
    private void spawnEffect() {
        // Only on screen ticks divisible by 6. Null from a full type 43 pool skips that effect.
        if (this.screen.tickCount % 6 == 0) {
            Sprite sp = spawnActor(43, -1);
            if (sp == null) { return; }
            GameUtils.playSound(8, 1);
            sp.resetState();
            // A random offset in pixels is shifted to fixed point, then the scroll, already fixed
            // point, is added so the effect lands inside the view.
            sp.posX = GameUtils.randomInt(160) << 10;
            sp.posX += this.screen.scrollX;
            sp.posY = GameUtils.randomInt(160) << 10;
            sp.posY += this.screen.scrollY;
        }
    }

    // ------------------------------------------------------------------
    //  Check whether one of the duelists is out of health
    // ------------------------------------------------------------------
    private boolean checkFighterDefeated() {
        // The player is checked first, so when both fall at once, script 3 runs rather than script
        // 2.
        if (this.playerFighter.hitPoints <= 0) {
            this.screen.unlockedExtra = false;
            startScript(3);
            return true;
        }
        if (this.opponent.hitPoints <= 0) {
            this.screen.unlockedExtra = true;
            startScript(2);
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    //  Round end timing
    // ------------------------------------------------------------------
    private boolean checkTimeOut() {
        // After 10 frames the spectator returns to flag 0 once its animation ends. At 51 frames
        // everyone resets and the stage reports done.
        if (timer > 10 && this.spectator.isAnimEnded()) {
            this.spectator.applyFlags(0);
        }
        if (timer > 50) {
            timer = 0;
            this.playerFighter.applyFlags(0);
            this.judge.applyFlags(3);
            this.opponent.applyFlags(0);
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    //  Resolve the answer of the round
    // ------------------------------------------------------------------
    private void resolveRound() {
        // When the opponent answered, a wrong choice counts for the player. With answer 3 correct,
        // the opponent choosing 1 wins the round for the player.
        roundWon = false;
        if (opponentAnswers) {
            if (correctAnswers[questionIndex] != choice) { roundWon = true; }
        } else {
            if (correctAnswers[questionIndex] == choice) { roundWon = true; }
        }

        if (roundWon) {
            this.playerFighter.applyFlags(14);
            this.judge.applyFlags(2);
            this.spectator.applyFlags(1);
            this.opponent.applyFlags(3);
            // Each lost round costs the loser 3 hit points.
            this.opponent.hitPoints -= 3;
        } else {
            this.opponent.applyFlags(-2147483644);
            this.judge.applyFlags(1);
            this.playerFighter.hitPoints -= 3;
            this.playerFighter.applyFlags(18);
        }
    }

    // ------------------------------------------------------------------
    //  Draw a random question from the deck (swap-remove)
    // ------------------------------------------------------------------
    public void drawQuestion() {
        // Swap-remove draw. With deckSize 20 and k = 7, the question is deck[7], deck[7] takes
        // deck[19]'s id, and 19 remain, so no question repeats until the deck is refilled.
        int k = GameUtils.randomInt(deckSize);
        questionIndex = deck[k];
        deck[k] = deck[deckSize - 1];
        deckSize--;
        // `readString` also clears keys, resets the text page and sets the portrait to 30.
        questionText = readString(30, scripts[0], questionOffsets[questionIndex], questionLengths[questionIndex]);
        answerText = readString(30, scripts[1], answerOffsets[questionIndex], answerLengths[questionIndex]);
    }

    // ------------------------------------------------------------------
    //  Base world render
    // ------------------------------------------------------------------
    private final void paintWorld(Graphics g) {
        // Segments are drawn only when the current cell lists some, over the map.
        this.map.paint(g);
        if (cellSegments[this.currentCell] != null) {
            paintPaths(g);
        }
    }

    // ------------------------------------------------------------------
    //  Draw the line segments of the current cell
    // ------------------------------------------------------------------
    private final void paintPaths(Graphics g) {
        // Segment ends are copied into pixel coordinates first, then all are shifted by the same
        // camera.
        segmentCount = 0;
        int[] wp = {0, 0};
        for (int i = 0; i < cellSegments[this.currentCell].length; i++) {
            byte eventId = cellSegments[this.currentCell][i];
            readSegmentStart(eventId, wp);
            segmentCoords[segmentCount][0] = wp[0];
            segmentCoords[segmentCount][1] = wp[1];
            readSegmentEnd(eventId, wp);
            segmentCoords[segmentCount][2] = wp[0];
            segmentCoords[segmentCount][3] = wp[1];
            segmentCount++;
        }

        int scrX = this.screen.scrollX >> 10;
        // The y shift also subtracts `Config.offsetY`, so lines match the map's vertical offset.
        int scrY = (this.screen.scrollY >> 10) - Config.offsetY;
        // The clip is reset to the full view, because the map or an earlier draw may have narrowed
        // it.
        g.setClip(0, 0, 176, 208);

        for (int i = 0; i < segmentCount; i++) {
            int c_x1 = segmentCoords[i][0] - scrX;
            int c_y1 = segmentCoords[i][1] - scrY;
            int c_x2 = segmentCoords[i][2] - scrX;
            int c_y2 = segmentCoords[i][3] - scrY;

            // Each segment is drawn as a bright middle line, one mid-tone line above and two dark
            // lines below.
            g.setColor(246, 184, 0);
            g.drawLine(c_x1, c_y1, c_x2, c_y2);
            g.setColor(200, 112, 0);
            g.drawLine(c_x1, c_y1 - 1, c_x2, c_y2 - 1);
            g.setColor(83, 46, 0);
            g.drawLine(c_x1, c_y1 + 1, c_x2, c_y2 + 1);
            g.setColor(83, 46, 0);
            g.drawLine(c_x1, c_y1 + 2, c_x2, c_y2 + 2);
        }
    }

    // ------------------------------------------------------------------
    //  Render actors
    // ------------------------------------------------------------------
    private final void paintActors(Graphics g) {
        // Sorting reorders `activeList` in place, so the depth order stays until the next rebuild.
        sortByDepth(activeList, activeCount);
        // Camera in whole pixels. Actors draw relative to it without the map's `offsetY`.
        int camX = this.screen.scrollX >> 10;
        int camY = this.screen.scrollY >> 10;
        for (int i = 0; i < activeCount; i++) {
            activeList[i].draw(g, camX, camY);
        }
    }

    // ------------------------------------------------------------------
    //  HUD layer on top
    // ------------------------------------------------------------------
    private final void paintPlayerHud(Graphics g) {
        // The HUD always belongs to slot 0, not to the current sprite.
        getPlayer().drawExtra(g);
    }

    // ------------------------------------------------------------------
    //  Fade effect
    // ------------------------------------------------------------------
    private final void paintFade(Graphics g) {
        // The non-zero fade counter, from 1 to 15, is shifted left 12 bits before the full-screen
        // fill. For example, 7 gives 28672.
        GameUtils.reserved((short) ((fadeIn > 0 ? fadeIn : fadeOut) << 12));
        GameUtils.fillRect(g, 0, 0, 176, 208);
    }

    /**
     * A fade starts with fade-in at 1 and stops updating actors. `updateTransition` later returns
     * to state 0.
     */
    public final void startFade() {
        fadeIn = 1;
        fadeOut = 0;
        state = 5;
    }

    // ==================================================================
    //  Player lost a life
    // ==================================================================
    public final void onContinue() {
        // A life is spent first. While any remain (zero included), the screen switches to state
        // 23. Only below zero does the dialog appear.
        Collectible.lives--;
        // Progress is recorded through the external manager before the life check, so it happens
        // on every continue.
        swordmansms.SmsManager.setProgress(1);
        swordmansms.SmsManager.save(8);
        if (Collectible.lives >= 0) {
            this.screen.screenState = 23;
            return;
        }

        postLevelScreen.saveScreenState();
        // Levels below 8 show message 0 with dialog state 0, later levels message 5 with state 2,
        // each with the same two button labels.
        if (this.screen.level < 8) {
            postLevelScreen.setState(0);
            postLevelScreen.showDialog(PostLevelScreen.messages[0], "\u7ee7\u7eed", "\u8fd4\u56de");
        } else {
            postLevelScreen.setState(2);
            postLevelScreen.showDialog(PostLevelScreen.messages[5], "\u7ee7\u7eed", "\u8fd4\u56de");
        }
        // Keys are cleared so the press that led here does not also answer the dialog.
        this.screen.clearKeys();
    }

    // ==================================================================
    //  Level end reached
    // ==================================================================
    public final void beginLevelEnd() {
        // The flag takes effect on the next `update`, which moves to state 7. `onReset` reaches
        // only defined slots, not dynamic ones.
        swordmansms.SmsManager.save(-1);
        levelEnding = true;
        endTimer = 0;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].onReset();
            }
        }
    }

    // ------------------------------------------------------------------
    //  Restricted actor list
    // ------------------------------------------------------------------
    public void beginFilter() {
        filterMode = true;
        filterCount = 0;
    }

    /**
     * No bound check: a fifth call goes past the four-entry array.
     */
    public void addFilterSlot(int slot) {
        filterSlots[filterCount++] = slot;
    }

    /**
     * The slot list is kept, so a later `beginFilter` must start it again.
     */
    public void endFilter() {
        filterMode = false;
    }

    // ==================================================================
    //  LOAD A LEVEL
    // ==================================================================
    public final void reloadLevel(boolean fresh) {
        // `fresh` restarts from the saved checkpoint. A false value treats the level as new and
        // records the start as the checkpoint with zero coins and lives.
        int i, j;

        // Reset actor pools
        for (i = 0; i < actorPools.length; i++) {
            // Every pooled sprite is marked free, so `spawnActor` can hand them out again.
            for (j = 0; actorPools[i] != null && j < actorPools[i].length; j++) {
                actorPools[i][j].inScene = false;
            }
        }
        for (i = 0; i < actorRemoved.length; i++) { actorRemoved[i] = false; }
        for (i = 0; i < eventDone.length; i++) { eventDone[i] = false; }
        for (i = 0; i < actors.length; i++) { actors[i] = null; }
        for (i = 0; i < activeList.length; i++) { activeList[i] = null; }

        waveSize = 0;
        wavePath = null;
        this.screen.autoScroll = false;

        // Start actors are spawned before the view cell's actors, so they get pool sprites first.
        for (i = 0; i < startActors.length; i++) {
            spawnActor(-1, startActors[i]);
        }

        // Slot 0 is taken as the current sprite, and the duel setup casts it to `PlayerSprite`.
        setCurrent(actors[0]);

        if (fresh) {
            refreshView();
            // Spawn player at the saved start position
            Sprite pl = getCurrent();
            pl.posX = spawnX;
            pl.posY = spawnY;
            // Flag 0, with the sign bit set when the checkpoint faced mirrored.
            pl.applyFlags(0 | (spawnMirrored ? Integer.MIN_VALUE : 0));
            pl.hideTimer = 10;

            Collectible.coins = savedCoins;
            Collectible.lives = savedPoints;
        } else {
            // A new level saves the player's spawned position as the checkpoint.
            spawnX = getCurrent().posX;
            spawnY = getCurrent().posY;
            spawnMirrored = getCurrent().mirrored;
            savedCoins = 0;
            savedPoints = 0;
            Collectible.coins = 0;
            Collectible.lives = 0;
        }

        // The screen resets before the level overrides, so these scroll values win.
        this.screen.resetScene();

        // ── Level-specific camera overrides ──
        switch (loadedLevel) {
            // Level 5 cannot scroll above 64 + offsetY. The view starts at that top, and the map's
            // full width and height bound the rest.
            case 5:
                int scrollLeft = 0;
                int scrollRight = this.map.getWidth();
                int scrollTop = 64 + Config.offsetY;
                int scrollBottom = this.map.getHeight();
                this.screen.scrollY = scrollTop << 10;
                this.screen.setScrollBounds(scrollLeft, scrollTop, scrollRight, scrollBottom);
                break;
            case 7:
                this.screen.scrollX = 0;
                // Level 7 starts at the left edge with the bottom 208-pixel screen of the map in
                // view.
                this.screen.scrollY = (this.map.getHeight() - 208 + Config.offsetY) << 10;
                this.screen.saveScroll();
                break;
            case 8:
                this.screen.scrollX = 50 << 10;
                this.screen.scrollY = (Config.offsetY + 46) << 10;
                this.screen.saveScroll();
                break;
            case 9:
                this.screen.scrollX = 13 << 10;
                this.screen.scrollY = (Config.offsetY + 70) << 10;
                this.screen.saveScroll();
                break;
            default:
                break;
        }

        // ── Current map cell ──
        int left = this.screen.scrollX >> 10;
        // The cell comes from the view's top-left pixel, using the same row-major formula as
        // `updateCellActors`.
        int top = this.screen.scrollY >> 10;
        this.map.setView(left, top);
        // For example, with 176 × 100 cells on a 528-wide map, a view at (352, 200) is in row 2 of
        // 3 columns, so the cell is 2 × 3 + 2 = 8.
        int cell = top / this.cellHeight * (this.map.getWidth() / this.cellWidth) + left / this.cellWidth;

        // Actors of the starting cell spawn directly, since there is no previous cell to merge
        // against.
        for (i = 0; cellActors[cell] != null && i < cellActors[cell].length; i++) {
            spawnActor(-1, cellActors[cell][i]);
        }
        this.currentCell = cell;

        // ── Reset flags ──
        dialogVisible = false;
        filterMode = false;
        controlsEnabled = true;
        state = 0;
        autoSpawn = false;
        hintVisible = false;
        hintForced = false;
        levelEnding = false;

        // ── Question duel setup ──
        if (getCurrent().type == 0 && ((PlayerSprite) getCurrent()).alternate) {
            // A current type 0 sprite flagged `alternate` turns the level into the question duel.
            state = 6;
            // The text offsets are rebuilt and all 20 questions are returned to the deck for a new
            // duel.
            indexQuizText();
            this.deckSize = 20;
            this.stageInit = true;
            textScroll = 0;
            for (i = 0; i < 20; i++) { deck[i] = (byte) i; }

            // `findActor` scans `activeList`, which is empty right after the reset, so it must be
            // rebuilt first.
            refreshActorList();
            // The duel roles sit in fixed slots: 0 the player, 1 the opponent, 2 the judge, 5 the
            // spectator.
            this.playerFighter = (PlayerSprite) findActor(0);
            this.opponent = (Enemy) findActor(1);
            this.judge = findActor(2);
            this.spectator = (Turret) findActor(5);
        }

        this.screen.scrollStepX = 0;

        // `screen.level` (not `loadedLevel`) picks the ending: level 1 runs 80 ticks with runners,
        // every other level 30 ticks without.
        if (this.screen.level == 1) {
            endDuration = 80;
            endSpawnsRunners = true;
        } else {
            endDuration = 30;
            endSpawnsRunners = false;
        }
    }

    // ------------------------------------------------------------------
    //  Spawn / remove actors when the view enters another map cell
    // ------------------------------------------------------------------
    public final void updateCellActors() {
        // The view corner in pixels also moves the map's view before the cell test.
        int newLeft = this.screen.scrollX >> 10;
        int newTop = this.screen.scrollY >> 10;
        this.map.setView(newLeft, newTop);
        int newTile = newTop / cellHeight * (map.getWidth() / cellWidth) + newLeft / cellWidth;
        // Staying within the same cell changes no actors.
        if (newTile == this.currentCell) {
            return;
        }

        int oldIdx = 0;
        int newIdx = 0;
        int toBeAdded = 0;

        // Both lists are sorted by unsigned slot, so they are merged
        while (cellActors[this.currentCell] != null && cellActors[newTile] != null
                && oldIdx < cellActors[this.currentCell].length && newIdx < cellActors[newTile].length) {
            // Walks both sorted lists at once. For old {3, 7} and new {5, 7}: 3 < 5 removes 3,
            // then 7 > 5 queues 5, then 7 = 7 keeps 7.
            int oldVal = cellActors[this.currentCell][oldIdx];
            int newVal = cellActors[newTile][newIdx];
            // Bytes are read as unsigned, so -56 becomes slot 200.
            int oldXlt = oldVal < 0 ? oldVal + 256 : oldVal;
            int newXlt = newVal < 0 ? newVal + 256 : newVal;

            if (oldXlt < newXlt) {
                if (actors[oldXlt] != null) { actors[oldXlt].removeSelf(); }
                oldIdx++;
            } else if (oldXlt > newXlt) {
                spawnQueue[toBeAdded++] = cellActors[newTile][newIdx++];
            } else {
                oldIdx++;
                newIdx++;
            }
        }

        // Old entries left after the merge have no match in the new cell and are removed.
        while (cellActors[this.currentCell] != null && oldIdx < cellActors[this.currentCell].length) {
            int val = cellActors[this.currentCell][oldIdx++];
            val = val < 0 ? val + 256 : val;
            if (actors[val] != null) { actors[val].removeSelf(); }
        }

        while (cellActors[newTile] != null && newIdx < cellActors[newTile].length) {
            // New entries left over are queued, except a zero byte.
            if (cellActors[newTile][newIdx++] != 0) {
                spawnQueue[toBeAdded++] = cellActors[newTile][newIdx - 1];
            }
        }

        // Spawning follows all removals, so pool sprites freed by leaving actors can be reused.
        for (int i = 0; i < toBeAdded; i++) {
            int actorType = spawnQueue[i];
            actorType = actorType < 0 ? actorType + 256 : actorType;
            spawnActor(-1, actorType);
        }

        // The cell changes only after spawning, so it is updated even when some spawns return
        // null.
        this.currentCell = newTile;
    }

    // ------------------------------------------------------------------
    //  Rectangle trigger — player zone entry
    // ------------------------------------------------------------------
    private final void checkTriggerRect(byte eventId) {
        // Once an event is done its rectangle is never tested again until a reload.
        if (eventDone[eventId]) {
            return;
        }

        // The trigger rectangle comes from event bytes 14 to 21, in pixels.
        int left = GameUtils.readLittleEndian(events[eventId], 14, 2);
        int top = GameUtils.readLittleEndian(events[eventId], 16, 2);
        int right = GameUtils.readLittleEndian(events[eventId], 18, 2);
        int bottom = GameUtils.readLittleEndian(events[eventId], 20, 2);

        Sprite sp = getCurrent();

        // On level 0, each untriggered event test shows an upload panel while the rank state is
        // not 2.
        if (this.screen.level == 0 && swordmansms.SmsManager.getRankState() != 2) {
            String notice = swordmansms.SmsManager.notice;
            postLevelScreen.showUploadPanel(notice, 2, 92, 20, GameScreen.systemFont, 0xFFFF00);
        }

        // `runEvent` runs on every tick the sprite overlaps, until the event marks itself done.
        if (sp.overlapsRect(left, top, right, bottom)) {
            runEvent(eventId);
        }
    }

    // ------------------------------------------------------------------
    //  Line segments — let the player land on them
    // ------------------------------------------------------------------
    private final void checkSegmentLanding(byte eventId) {
        // A sprite that reports no update pending is never attached to a segment.
        Sprite sp = getCurrent();
        if (!sp.needsUpdate()) {
            return;
        }

        int[] pt1 = {0, 0};
        int[] pt2 = {0, 0};
        readSegmentStart(eventId, pt1);
        readSegmentEnd(eventId, pt2);
        // Byte 3 of the segment decides whether `setPatrol` gets removeOnHit.
        boolean removeOnHit = GameUtils.readLittleEndian(segments[eventId], 3, 1) > 0;

        // The segment's bounding box is tested first, so only nearby segments build a landing
        // band.
        int minX = pt1[0] < pt2[0] ? pt1[0] : pt2[0];
        int maxX = pt1[0] > pt2[0] ? pt1[0] : pt2[0];
        int minY = pt1[1] < pt2[1] ? pt1[1] : pt2[1];
        int maxY = pt1[1] > pt2[1] ? pt1[1] : pt2[1];

        int bx1 = 0, bx2 = 0, by1 = 0, by2 = 0;
        // The landing band reaches 8 pixels on each side of the line.
        int halfW = 8, halfH = 8;

        // Fixed-point positions are shifted down to pixels to match segment coordinates.
        int px = sp.getX() >> 10;
        int py = sp.getY() >> 10;
        int c = py;
        // Horizontally the band is widened 3 pixels left and 5 right.
        int dx1 = -3, dx2 = 5;

        if (sp.overlapsRect(minX, minY, maxX, maxY)) {
            // A vertical segment gets a 16-pixel wide band over its height. Testing this case
            // first also keeps the slope division from dividing by zero.
            if (pt1[0] == pt2[0]) {
                bx1 = pt1[0] - halfW; bx2 = pt1[0] + halfW;
                by1 = minY; by2 = maxY;
            } else if (pt1[1] == pt2[1]) {
                bx1 = minX; bx2 = maxX;
                by1 = pt1[1] - halfH; by2 = pt1[1] + halfH;
            } else {
                // height of the sloped segment at the player's x
                int h = (px - pt1[0]) * (pt2[1] - pt1[1]) / (pt2[0] - pt1[0]) + pt1[1];
                // Linear interpolation from the first end. For ends (0,100) and (100,50) with the
                // player at x = 40: 40 × -50 / 100 + 100 = 80, so the band covers y 72 to 88.
                bx1 = minX; bx2 = maxX;
                by1 = h - halfH; by2 = h + halfH;
                c = h;
            }
        }

        // With no bounding-box overlap all band edges stay 0, so bx1 == bx2 rejects it. A sprite
        // outside the band is rejected the same way.
        if (bx1 == bx2 || by1 == by2
                || px < bx1 + dx1 || px > bx2 + dx2 || py < by1 || py > by2) {
            return;
        }

        // Only a sprite that is falling or level lands. One moving up passes through.
        if (sp.velY < 0) {
            return;
        }

        // The sprite patrols at surface height `c` toward the segment's second end.
        sp.setPatrol(c, pt2[0], pt2[1], removeOnHit);
    }

    // ------------------------------------------------------------------
    //  Count actor definitions of a type
    // ------------------------------------------------------------------
    private int countActorsOfType(int type, boolean checkPathActor) {
        // With `checkPathActor` the type argument is ignored and every ground-enemy definition is
        // counted.
        int count = 0;
        for (int i = 0; i < actorDefs.length; i++) {
            int idx = i < 0 ? i + 256 : i;
            byte atype = actorDefs[idx][0];
            if (checkPathActor) {
                if (Sprite.isGroundEnemyType(atype)) {
                    count++;
                }
            } else {
                if (atype == type) {
                    count++;
                }
            }
        }
        return count;
    }

    // ==================================================================
    //  Take a free pooled sprite and place it in an actor slot.
    //  A negative slot uses the first free dynamic slot.
    // ==================================================================
    public Sprite spawnActor(int type, int slot) {
        // A negative type means the actor is a defined slot whose type is read from its
        // definition.
        Sprite sp = null;
        if (type < 0) {
            // Slot bytes are signed, so -1 names slot 255. This also means a negative type with
            // slot -1 reads definition 255.
            if (slot < 0) {
                slot += 256;
            }
            type = actorDefs[slot][0];
        }

        int j;
        // Takes the first pool sprite not in the scene. When all are busy, null is returned and
        // nothing changes.
        for (j = 0; j < actorPools[type].length; j++) {
            sp = actorPools[type][j];
            if (!sp.inScene) {
                break;
            }
        }
        if (j >= actorPools[type].length) {
            return null;
        }

        // Dynamic spawns use the 20 extra slots past actorCount and get resetState instead of a
        // definition header. When those slots are full, null is returned.
        if (slot < 0) {
            // Dynamic spawns take the lowest empty slot at or above actorCount.
            for (int k = actorCount; k < actors.length; k++) {
                if (actors[k] == null) {
                    actors[k] = sp.attachTo(this, k);
                    actors[k].resetState();
                    return sp;
                }
            }
            return null;
        }

        // A slot removed with caching stays empty, so leaving and re-entering its cell does not
        // bring it back.
        if (actorRemoved[slot]) {
            return null;
        } else {
            actors[slot] = sp.attachTo(this, slot);
            // Defined slots initialise from their definition bytes, where dynamic ones use
            // `resetState`.
            actors[slot].readHeader(actorDefs[slot]);
            return sp;
        }
    }

    // ------------------------------------------------------------------
    //  Despawn actor
    // ------------------------------------------------------------------
    public final void removeActor(int slot) {
        // Frees the pool sprite without caching, so the slot can spawn again on the next cell
        // change.
        if (actors[slot] == null) { return; }
        actors[slot].inScene = false;
        actors[slot] = null;
    }

    // ------------------------------------------------------------------
    //  Despawn actor and keep it from respawning
    // ------------------------------------------------------------------
    public final void removeActorAndCache(int slot) {
        if (actors[slot] == null) { return; }
        actors[slot].inScene = false;
        // An actor for which isBeyondScene() is true is removed without being cached, so it can spawn
        // again.
        if (!actors[slot].isBeyondScene()) {
            actorRemoved[slot] = true;
        }
        actors[slot] = null;
    }

    // ------------------------------------------------------------------
    //  Trigger events
    // ------------------------------------------------------------------
    public void runEvent(int eventId) {
        // The command byte is read before anything else, and a hero with no hit points ignores
        // every event.
        int cmd = GameUtils.readLittleEndian(events[eventId], 0, 1);
        Collectible hero = (Collectible) getCurrent();
        if (hero.hitPoints <= 0) {
            return;
        }

        switch (cmd) {
            case 2: // checkpoint
                // The checkpoint point is stored in pixels and shifted into fixed point. For
                // example, x = 120 becomes 122880. The facing comes from byte 22.
                spawnX = GameUtils.readLittleEndian(events[eventId], 2, 2);
                spawnY = GameUtils.readLittleEndian(events[eventId], 4, 2);
                spawnMirrored = GameUtils.readLittleEndian(events[eventId], 22, 1) == 1;
                spawnX <<= 10;
                spawnY <<= 10;
                savedCoins = Collectible.coins;
                savedPoints = Collectible.lives;
                break;
            case 3: // exit level
                // Exiting needs the hero on the ground, except a type 9 hero. Otherwise the event
                // stays open for the next tick.
                if (!hero.grounded && hero.type != 9) {
                    break;
                }
                beginLevelEnd();
                eventDone[eventId] = true;
                break;
            case 4: // execute script
                if (hero.grounded) {
                    // Byte 22 picks the script. The hero's vertical speed is zeroed so it does not
                    // keep moving during the script.
                    startScript(events[eventId][22]);
                    eventDone[eventId] = true;
                    hero.velY = 0;
                }
                break;
            case 5:
                ((PlayerSprite) hero).startFalling();
                // This command is marked done at once, so it fires only once per level run.
                eventDone[eventId] = true;
                break;
            case 6:
                if (hero.grounded) {
                    // Bytes 22 and 23 are converted to the 0-255 range when read back negative.
                    // Byte 24 is passed as read.
                    int key = GameUtils.readLittleEndian(events[eventId], 22, 1);
                    if (key < 0) {
                        key += 256;
                    }
                    int ts = GameUtils.readLittleEndian(events[eventId], 23, 1);
                    if (ts < 0) {
                        ts += 256;
                    }
                    int actionId = GameUtils.readLittleEndian(events[eventId], 24, 1);
                    ((PlayerSprite) hero).setTarget(key, ts, actionId);
                }
                break;
            case 7: // lock the camera until the listed actors are gone
                if (hero.grounded) {
                    int numTargets = GameUtils.readLittleEndian(events[eventId], 22, 1);
                    boolean isTarget = true;
                    // Byte 22 counts target slots listed from byte 23. Any target still present
                    // keeps the event open.
                    for (int i = 0; i < numTargets; i++) {
                        int tIdx = GameUtils.readLittleEndian(events[eventId], 23 + i, 1);
                        if (actors[tIdx] != null) {
                            isTarget = false;
                            break;
                        }
                    }
                    if (isTarget) {
                        eventDone[eventId] = true;
                        this.screen.stopFollow();
                    } else {
                        // While targets remain, the scroll is confined to the event rectangle,
                        // widened 30 pixels to the left.
                        int leftBound = GameUtils.readLittleEndian(events[eventId], 14, 2) - 30;
                        int topBound = GameUtils.readLittleEndian(events[eventId], 16, 2);
                        int rightBound = GameUtils.readLittleEndian(events[eventId], 18, 2);
                        int bottomBound = GameUtils.readLittleEndian(events[eventId], 20, 2);
                        this.screen.setScrollBounds(leftBound, topBound, rightBound, bottomBound);
                    }
                }
                break;
            case 9:
                if (hero.grounded) {
                    int actorType = GameUtils.readLittleEndian(events[eventId], 22, 1);
                    int count = GameUtils.readLittleEndian(events[eventId], 23, 1);
                    int hitTimer = GameUtils.readLittleEndian(events[eventId], 24, 1);
                    ((PlayerSprite) hero).launchAt(actorType, count, hitTimer);
                    eventDone[eventId] = true;
                }
                break;
            case 10: // bump to position
                if (!hero.grounded && !hero.patrolling) {
                    break;
                }
                hero.setTarget(
                        GameUtils.readLittleEndian(events[eventId], 2, 2),
                        GameUtils.readLittleEndian(events[eventId], 4, 2),
                        GameUtils.readLittleEndian(events[eventId], 22, 1),
                        GameUtils.readLittleEndian(events[eventId], 23, 1),
                        GameUtils.readLittleEndian(events[eventId], 24, 1));
                break;
            case 11: // wave spawning
                // Byte 22 gives the path length and the following bytes give tile numbers. With a
                // tile size of 16, tile 12 becomes 192.
                waveSize = GameUtils.readLittleEndian(events[eventId], 22, 1);
                waveTimer = 0;
                wavePath = new int[waveSize];
                for (int i = 0; i < waveSize; i++) {
                    wavePath[i] = GameUtils.readLittleEndian(events[eventId], 23 + i, 1);
                    wavePath[i] *= map.tileSize;
                }
                eventDone[eventId] = true;
                waveInterval = 30 + GameUtils.randomInt(20);
                break;
            case 12: {
                // Ignored while a script, fade, duel or ending is active.
                if (state != 0) { return; }
                int actorType = GameUtils.readLittleEndian(events[eventId], 22, 1);
                boolean mirrored = GameUtils.readLittleEndian(events[eventId], 23, 1) != 0;
                // The action applies only when the hero faces the direction stored in byte 23.
                if (hero.mirrored == mirrored) {
                    ((PlayerSprite) hero).setAction(actorType, eventId);
                }
                break;
            }
            case 13: { // start the periodic spawner
                // X is built as byte 22 times 100 plus byte 23, so 3 and 40 give 340. Y is byte 24.
                int arg12 = GameUtils.readLittleEndian(events[eventId], 22, 1);
                int arg13msb = GameUtils.readLittleEndian(events[eventId], 23, 1);
                int yBase = GameUtils.readLittleEndian(events[eventId], 24, 1);
                int xBase = arg13msb + arg12 * 100;
                // The y byte is treated as unsigned, so -16 becomes 240.
                yBase = yBase < 0 ? yBase + 256 : yBase;
                autoSpawnX = xBase;
                autoSpawnY = yBase;
                autoSpawn = true;
                eventDone[eventId] = true;
                break;
            }
            case 14: // stop the periodic spawner
                autoSpawn = false;
                eventDone[eventId] = true;
                break;
            case 15: { // show an actor until it is gone
                if (state != 0) { return; }
                // The focus point is turned into fixed point for `scrollTo`.
                int focusX = GameUtils.readLittleEndian(events[eventId], 2, 2) << 10;
                int focusY = GameUtils.readLittleEndian(events[eventId], 4, 2) << 10;
                int actorId = GameUtils.readLittleEndian(events[eventId], 22, 1);
                // The first overlap finds the actor and starts scrolling. Later ticks keep
                // re-issuing the scroll whenever the screen stops following.
                if (!watching) {
                    watchedActor = findActor(actorId);
                    watching = true;
                    this.screen.scrollTo(focusX, focusY);
                }
                if (watchedActor != null && watchedActor.inScene) {
                    if (!this.screen.isFollowing()) {
                        this.screen.scrollTo(focusX, focusY);
                    }
                    break;
                }
                // Once the watched actor leaves the scene (or was never found), the camera is
                // released and the event closes.
                this.screen.stopFollow();
                eventDone[eventId] = true;
                watchedActor = null;
                watching = false;
                break;
            }
            case 16: // on-screen hint
                hintType = GameUtils.readLittleEndian(events[eventId], 22, 1);
                // The hint sits at x = 88 - 12 = 76, y = 80.
                hintX = 176 / 2 - 12;
                hintY = 80;
                hintVisible = true;
                // A type 5 hint gets no new timer and leaves the event open, so it shows again on
                // every tick inside the rectangle.
                if (hintType != 5) {
                    hintTimer = 40;
                    eventDone[eventId] = true;
                }
                break;
            default:
                // Unknown commands are marked done so they are not tested again.
                eventDone[eventId] = true;
                break;
        }
    }

    // ------------------------------------------------------------------
    //  Draw order sort (selection sort)
    // ------------------------------------------------------------------
    private final void sortByDepth(Sprite[] actors, int count) {
        // This is a selection sort, ascending by depth. Equal sizes may swap places, and null
        // entries are never moved forward.
        for (int i = 0; i < count - 1; i++) {
            // `min` tracks the smallest depth seen from `i` on. Swapping it into `i` fixes one
            // position per pass.
            int min = i;
            for (int j = i + 1; j < count; j++) {
                if (drawsBefore(actors[j], actors[min])) {
                    min = j;
                }
            }
            if (i != min) {
                Sprite tmp = actors[i];
                actors[i] = actors[min];
                actors[min] = tmp;
            }
        }
    }

    /**
     * Returns false when either side is null, so null entries never count as smaller.
     */
    private boolean drawsBefore(Sprite a, Sprite b) {
        if (a == null || b == null) {
            return false;
        }
        return a.depth < b.depth;
    }

    // ==================================================================
    //  Release level data
    // ==================================================================
    public void dispose() {
        // Map, actors, lists and level tables are all released, so a new `loadScene` must run
        // before this scene or the statics are used again.
        this.map.dispose();
        this.map = null;
        for (int i = 0; i < actors.length; i++) { actors[i] = null; }
        actors = null;
        for (int i = 0; i < activeList.length; i++) { activeList[i] = null; }
        activeList = null;
        for (int i = 0; i < actorPools.length; i++) {
            // Pools whose type `SpriteSet.isKept` reports stay alive across levels.
            if (!SpriteSet.isKept(i) && actorPools[i] != null) {
                for (int j = 0; j < actorPools[i].length; j++) { actorPools[i][j] = null; }
                actorPools[i] = null;
            }
        }

        for (int i = 0; i < cellTriggers.length; i++) { cellTriggers[i] = null; }
        cellTriggers = null;
        for (int i = 0; i < cellSegments.length; i++) { cellSegments[i] = null; }
        cellSegments = null;
        for (int i = 0; i < cellActors.length; i++) { cellActors[i] = null; }
        cellActors = null;
        for (int i = 0; i < actorDefs.length; i++) { actorDefs[i] = null; }
        actorDefs = null;
        for (int i = 0; i < events.length; i++) { events[i] = null; }
        events = null;
        for (int i = 0; segments != null && i < segments.length; i++) { segments[i] = null; }
        segments = null;
        for (int i = 0; scripts != null && i < scripts.length; i++) { scripts[i] = null; }
        scripts = null;
        eventDone = null;
        actorRemoved = null;
        startActors = null;
        slots[0] = null;
        slots[1] = null;
        // A collection is requested after the references are dropped.
        System.gc();
    }

    // ==================================================================
    //  Actor pools, one per sprite type
    // ==================================================================
    public static void ensureActorPool(int type, int count) {
        // An existing pool is kept as is, even when a different count is asked for.
        if (actorPools[type] != null) { return; }
        actorPools[type] = new Sprite[count];
        for (int i = 0; i < count; i++) {
            actorPools[type][i] = Sprite.create(type, SpriteSet.get(type));
        }
    }

    /**
     * No bounds or null check: the pool for `type` must exist.
     */
    public static Sprite getPooledActor(int type, int index) {
        return actorPools[type][index];
    }

    /**
     * Sheets 31 and 41 become the frame and icon sheets used by the panel and the HUD.
     */
    public static void loadFrameSprites() {
        frameSprite = SpriteSheet.load(31, 1);
        iconSprite = SpriteSheet.load(41, 1);
    }

    // ==================================================================
    //  Shared assets
    // ==================================================================
    public static void preloadResources() {
        // Loads the shared sets and pools before any level, so later `ensureActorPool` calls for
        // these types keep these sizes, for example three type 43 effects.
        loadCounter++;
        SpriteSet.load(2, 1);
        loadCounter++;
        SpriteSet.load(3, 1);
        loadCounter++;
        ensureActorPool(2, 1);
        ensureActorPool(3, 1);
        SpriteSet.load(12, 1);
        loadCounter++;
        ensureActorPool(12, 2);
        SpriteSet.load(21, 1);
        loadCounter++;
        ensureActorPool(21, 1);
        SpriteSet.load(30, 1);
        loadCounter++;
        ensureActorPool(30, 3);
        SpriteSet.load(43, 1);
        loadCounter++;
        ensureActorPool(43, 3);
        SpriteSet.load(44, 1);
        loadCounter++;
        ensureActorPool(44, 1);
        SpriteSheet.load(24, 1);
        loadCounter++;
        SpriteSheet.load(25, 1);
        loadCounter++;
        SpriteSheet.load(26, 1);
        loadCounter++;
        SpriteSheet.load(27, 1);
        loadCounter++;
        SpriteSheet.load(28, 1);
        loadCounter++;
        SpriteSheet.load(29, 1);
        loadCounter++;
        SpriteSheet.load(30, 1);
        loadCounter++;
    }

    // ==================================================================
    //  LEVEL LOAD — reads the level data from /res/s.bin
    // ==================================================================
    public static GameScene loadScene(GameScreen screen, int levelNum) {
        // Any exception while reading turns into a null result, with the static tables possibly
        // half filled.
        try {
            int i;
            int sectorLen;
            GameScene scene = new GameScene();
            // The map view is the 176 × 208 screen, with a tile sheet chosen per level.
            scene.map = new Config(176, 208);
            scene.map.configure(208, tileSheetIds[levelNum]);
            scene.screen = screen;
            // The shared post-level dialog is stored so that `onContinue` and the trigger checks
            // can reach it.
            postLevelScreen = GameScreen.dialog;
            loadCounter++;

            byte secondLayer = 0;

            // ── Level header ──
            DataInputStream in = GameUtils.openResourceStream("/res/s.bin", levelNum);
            // Cell width and height come first in the level record and size the cell grid built
            // later.
            scene.cellWidth = GameUtils.readShort(in);
            scene.cellHeight = GameUtils.readShort(in);
            loadCounter++;

            // With two layers the record holds an extra byte pair, whose second byte is the second
            // layer. The last pair always gives the first layer.
            int layerCount = in.read();
            if (layerCount == 2) {
                GameUtils.readByte(in);
                secondLayer = GameUtils.readByte(in);
            }
            GameUtils.readByte(in);
            byte firstLayer = GameUtils.readByte(in);
            scene.map.loadLayout(firstLayer, secondLayer, layerCount);
            loadCounter++;

            // Up to 46 pool specs fit, matching the `actorPools` table.
            poolCount = in.read();
            groundEnemyCount = 0;
            for (i = 0; i < poolCount; i++) {
                poolSpecs[i][0] = GameUtils.readByte(in);
                byte aL = GameUtils.readByte(in);
                byte bL = GameUtils.readByte(in);
                // The pool size is the sum of the two bytes. For example, 2 and 1 give a pool of
                // 3.
                poolSpecs[i][1] = bL + aL;
            }

            // Each event record adds 22 to its length byte, so every event has at least the fixed
            // 22-byte header.
            byte eventsLen = GameUtils.readByte(in);
            events = new byte[eventsLen][];
            eventDone = new boolean[eventsLen];
            for (i = 0; i < eventsLen; i++) {
                sectorLen = GameUtils.readByte(in);
                sectorLen += 22;
                events[i] = new byte[sectorLen];
                in.readFully(events[i]);
            }
            loadCounter++;

            // Segments add 3 to their length byte, covering the command and the two end
            // references.
            byte segmentLen = GameUtils.readByte(in);
            segments = new byte[segmentLen][];
            for (i = 0; i < segmentLen; i++) {
                sectorLen = GameUtils.readByte(in);
                sectorLen += 3;
                segments[i] = new byte[sectorLen];
                in.readFully(segments[i]);
            }

            // Read as an unsigned byte. The actor arrays get 20 extra slots for dynamic spawns.
            actorCount = in.read();
            actors = new Sprite[actorCount + 20];
            activeList = new Sprite[actorCount + 20];
            actorDefs = new byte[actorCount][];
            actorRemoved = new boolean[actorCount];

            for (i = 0; i < actorCount; i++) {
                sectorLen = GameUtils.readByte(in);
                // Definitions add 7 to their length byte.
                sectorLen += 7;
                actorDefs[i] = new byte[sectorLen];
                in.readFully(actorDefs[i]);
            }
            loadCounter++;

            // ── Per-cell triggers, segments and actors ──
            scene.cellCount = scene.map.getHeight() / scene.cellHeight * (scene.map.getWidth() / scene.cellWidth);

            // There is one entry per map cell, in the same row-by-row order as updateCellActors.
            // A zero length leaves the entry null.
            cellTriggers = new byte[scene.cellCount][];
            // Trigger lists, then segment lists, then (after the start actors) actor lists each
            // hold one entry per cell in the stored order.
            for (i = 0; i < scene.cellCount; i++) {
                byte len = GameUtils.readByte(in);
                if (len > 0) {
                    cellTriggers[i] = new byte[len];
                    in.readFully(cellTriggers[i]);
                }
            }

            cellSegments = new byte[scene.cellCount][];
            for (i = 0; i < scene.cellCount; i++) {
                byte len = GameUtils.readByte(in);
                if (len > 0) {
                    cellSegments[i] = new byte[len];
                    in.readFully(cellSegments[i]);
                }
            }
            loadCounter++;

            // Start actors come as a count byte followed by that many slot bytes.
            startActorCount = GameUtils.readByte(in);
            startActors = new byte[startActorCount];
            in.readFully(startActors);

            cellActors = new byte[scene.cellCount][];
            for (i = 0; i < scene.cellCount; i++) {
                // Cell actor lengths are read unsigned with `in.read`, unlike the signed trigger
                // and segment lengths.
                sectorLen = in.read();
                if (sectorLen > 0) {
                    cellActors[i] = new byte[sectorLen];
                    in.readFully(cellActors[i]);
                }
            }

            // ── Scripts ──
            if (in.read() > 0) {
                // A leading positive byte marks a script section: a count, then each script as a
                // length and its bytes.
                short scriptCount = GameUtils.readShort(in);
                scene.scripts = new byte[scriptCount][];
                for (i = 0; i < scriptCount; i++) {
                    short len = GameUtils.readShort(in);
                    scene.scripts[i] = new byte[len];
                    in.readFully(scene.scripts[i]);
                }
            }
            loadCounter++;

            // The stream is closed before sprite loading, because the remaining work uses only the
            // parsed specs.
            in.close();

            // ── Load the sprite sets and pools the level uses ──
            for (i = 0; i < 50; i++) {
                // The counter rises 50 times regardless of `poolCount`, so loading progress moves
                // the same distance for every level.
                loadCounter++;
                if (i < poolCount) {
                    SpriteSet.load(poolSpecs[i][0], 2);
                }
            }
            // Pools are created after all sets load, since `Sprite.create` takes the loaded set.
            for (i = 0; i < poolCount; i++) {
                ensureActorPool(poolSpecs[i][0], poolSpecs[i][1]);
            }

            // The level number is stored only after every table has been read successfully.
            loadedLevel = levelNum;
            groundEnemyCount = scene.countActorsOfType(-1, true);
            bonusCount = scene.countActorsOfType(17, false);
            loadCounter++;
            return scene;
        } catch (Exception e) {
            return null;
        }
    }

    // Read a 2-byte value from the current script
    public int readShort() {
        // Reads a 2-byte value at the cursor and moves past it, so ops read their arguments in the
        // order they are stored.
        int val = GameUtils.readLittleEndian(this.scripts[this.scriptIndex], this.scriptPos, 2);
        this.scriptPos += 2;
        return val;
    }

    // ==================================================================
    //  Dialog text and locked actors
    // ------------------------------------------------------------------
    /**
     * Decode a string of 2-byte char codes and set the speaker portrait.
     */
    public String readString(int portraitId, byte[] src, int offset, int bodySize) {
        // `bodySize` counts bytes, two per character, so 10 bytes give 5 characters. A body under
        // 4 bytes gives null and leaves the portrait and keys untouched.
        if (bodySize < 4) { return null; }
        // A string that is read also clears pending keys, sets the speaker portrait and returns
        // the text to page 0.
        this.screen.clearKeys();
        portrait = portraitId;
        textPage = 0;

        char[] chars = new char[bodySize / 2];
        for (int i = 0; i < bodySize / 2; i++) {
            chars[i] = (char) GameUtils.readLittleEndian(src, offset, 2);
            offset += 2;
        }
        return new String(chars);
    }

    /**
     * Let an actor keep updating while a script runs.
     */
    public void lockActor(int id) {
        // No bound check: an eleventh lock goes past the ten-entry array.
        lockedIds[lockedCount++] = id;
    }

    /**
     * Remove an id from the list.
     */
    public void unlockActor(int id) {
        // Removes the first match by shifting later ids down one place. An id that is not listed
        // changes nothing.
        if (lockedCount <= 0) { return; }
        int i;
        for (i = 0; i < lockedCount; i++) {
            if (lockedIds[i] == id) { break; }
        }
        if (i < lockedCount) {
            for (; i < lockedCount - 1; i++) { lockedIds[i] = lockedIds[i + 1]; }
            --lockedCount;
        }
    }

    /**
     * Is the actor on the list?
     */
    public boolean isLocked(Sprite sp) {
        // Matching is by `slot`, the same id scripts use to index `actors`.
        int id = sp.slot;
        for (int i = 0; i < lockedCount; i++) {
            if (lockedIds[i] == id) { return true; }
        }
        return false;
    }

    // ==================================================================
    //  SCRIPT ENGINE
    // ==================================================================
    public void startScript(int index) {
        // A negative index is ignored. Otherwise the locks are cleared and every defined actor is
        // reset before the first op runs in the same call.
        if (index < 0) { return; }
        this.scriptIndex = index;
        this.scriptPos = 0;
        lockedCount = 0;
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].onReset();
            }
        }
        state = 1;
        stepScript();
    }

    /** Advance the script by one tick */
    public void stepScript() {
        // With no script loaded the scene falls back to free play.
        if (this.scriptIndex == -1) {
            state = 0;
            return;
        }
        // State 2 waits for every pending op. When they finish it either ends the script (at the
        // last byte) or runs the next op. States 1 and 3 run an op directly.
        if (state == 2) {
            if (waitDone()) {
                if (this.scriptPos >= this.scripts[this.scriptIndex].length) {
                    this.scriptIndex = -1;
                    state = 0;
                    this.screen.clearKeys();
                } else {
                    state = 3;
                    executeOp();
                }
            }
        } else {
            executeOp();
        }
    }

    // ------------------------------------------------------------------
    //  All pending ops finished?
    // ------------------------------------------------------------------
    public boolean waitDone() {
        // Every condition is evaluated even after one fails, because the op 11 check counts its
        // ticks only when called.
        boolean allDone = true;
        for (int i = 0; i < pendingCount; i++) {
            boolean done = checkCondition(pendingOps[i]);
            allDone = allDone && done;
        }
        return allDone;
    }

    // ------------------------------------------------------------------
    //  Dispatch opcode
    // ------------------------------------------------------------------
    public void executeOp() {
        // Outside a block each op starts a new pending list. Inside one, every op of the block
        // adds to the same list.
        if (!inBlock) {
            pendingCount = 0;
        }

        switch (this.scripts[this.scriptIndex][this.scriptPos]) {
            // Runs every op up to the closing byte in one call. The closing byte stays unread, and
            // `inBlock` stays true until a later call reaches it, so that call keeps the block's
            // pending list.
            case 0: // block start: run every op up to the block end together
                this.scriptPos++;
                inBlock = true;
                while (this.scripts[this.scriptIndex][this.scriptPos] != 1) { executeOp(); }
                break;
            case 1: // block end
                this.scriptPos++;
                inBlock = false;
                break;
            case 2: {
                // The op's own position is recorded before its arguments are read, so
                // `checkCondition` can read them again.
                pendingOps[pendingCount++] = this.scriptPos++;
                int targetX = readShort();
                int targetY = readShort();
                this.screen.onPointerDragged(targetX, targetY);
                break;
            }
            case 3:
                pendingOps[pendingCount++] = this.scriptPos++;
                this.screen.stopFollow();
                break;
            case 4: {
                pendingOps[pendingCount++] = this.scriptPos++;
                int k = readShort();
                int actionId = readShort();
                this.screen.onPointerPressed(k, actionId);
                break;
            }
            case 6: {
                pendingOps[pendingCount++] = this.scriptPos++;
                int aId = readShort();
                int lifetime = readShort();
                int pathId = readShort();
                actors[aId].onEvent(lifetime, pathId);
                break;
            }
            case 7: { // show dialog text
                pendingOps[pendingCount++] = this.scriptPos++;
                int speaker = readShort();
                int cnt = readShort();
                // The speaker doubles as the portrait id, and `cnt` is the text's byte length, so
                // the cursor skips `cnt` bytes after decoding.
                dialogText = readString(speaker, this.scripts[this.scriptIndex], this.scriptPos, cnt);
                this.scriptPos += cnt;
                resetDialog(speaker);
                break;
            }
            case 8: { // set actor flags
                pendingOps[pendingCount++] = this.scriptPos++;
                int id = readShort();
                int flags = readShort();
                int flagLo = flags & 0xFF;
                // Only the low byte is kept, and bit 15 moves to the sign bit. For example, 0x8003
                // becomes 0x80000003.
                if ((flags & 0x8000) != 0) { flagLo |= 0x80000000; }
                actors[id].applyFlags(flagLo);
                break;
            }
            case 11: // wait a number of ticks
                pendingOps[pendingCount++] = this.scriptPos++;
                readShort();
                // The tick count stays in the script bytes and is read again by the condition
                // check, which counts from here.
                waitCounter = 0;
                break;
            case 15: // remove actor
                pendingOps[pendingCount++] = this.scriptPos++;
                // Removal caches the slot, so the actor does not respawn from its cell.
                removeActorAndCache(readShort());
                break;
            case 16: {
                pendingOps[pendingCount++] = this.scriptPos++;
                int tId = readShort();
                int a = readShort();
                int b = readShort();
                int c = readShort();
                actors[tId].onInit(a, b, c);
                break;
            }
            case 17: { // set motion
                pendingOps[pendingCount++] = this.scriptPos++;
                int sId = readShort();
                int dirX = readShort();
                int dirY = readShort();
                int spd = readShort();
                actors[sId].setMotion(dirX, dirY, spd);
                break;
            }
            case 18:
                pendingOps[pendingCount++] = this.scriptPos++;
                controlsEnabled = true;
                break;
            case 19:
                pendingOps[pendingCount++] = this.scriptPos++;
                controlsEnabled = false;
                break;
            case 22:
                pendingOps[pendingCount++] = this.scriptPos++;
                lockActor(readShort());
                break;
            case 23:
                pendingOps[pendingCount++] = this.scriptPos++;
                unlockActor(readShort());
                break;
            // An unknown opcode ends script processing for now by returning to free play, without
            // setting the waiting state.
            default:
                state = 0;
                return;
        }
        state = 2;
    }

    // ------------------------------------------------------------------
    //  Has the op at the given position finished?
    // ------------------------------------------------------------------
    public boolean checkCondition(int opIdx) {
        // Each case re-reads the op's arguments from its recorded position. Ops with no lasting
        // effect report done at once.
        switch (this.scripts[this.scriptIndex][opIdx]) {
            case 2: {
                opIdx++;
                int x2 = GameUtils.readLittleEndian(this.scripts[this.scriptIndex], opIdx, 2);
                opIdx += 2;
                int y2 = GameUtils.readLittleEndian(this.scripts[this.scriptIndex], opIdx, 2);
                opIdx += 2;
                if (this.screen.isAtPoint(x2, y2)) { return true; }
                break;
            }
            case 3:
                if (this.screen.canAdvanceScroll()) { return true; }
                break;
            case 4: {
                opIdx++;
                int newTx = GameUtils.readLittleEndian(this.scripts[this.scriptIndex], opIdx, 2);
                opIdx += 2;
                int iterations = GameUtils.readLittleEndian(this.scripts[this.scriptIndex], opIdx, 2);
                opIdx += 2;
                if (this.screen.onPointerReleased(newTx, iterations)) { return true; }
                break;
            }
            case 6: {
                opIdx++;
                int targetX6a = GameUtils.readLittleEndian(this.scripts[this.scriptIndex], opIdx, 2);
                opIdx += 2;
                int targetX6b = GameUtils.readLittleEndian(this.scripts[this.scriptIndex], opIdx, 2);
                opIdx += 2;
                int lastAction = GameUtils.readLittleEndian(this.scripts[this.scriptIndex], opIdx, 2);
                opIdx += 2;
                if (actors[targetX6a].canMoveTo(targetX6b, lastAction)) { return true; }
                break;
            }
            case 7:
                opIdx++;
                if (checkKeyPress(GameUtils.readLittleEndian(this.scripts[this.scriptIndex], opIdx, 2))) {
                    return true;
                }
                break;
            case 8:
            case 15:
            case 17:
            case 18:
            case 19:
            case 22:
            case 23:
                // These ops act at once in `executeOp`, so they never delay the script.
                return true;
            case 11:
                opIdx++;
                int loops = GameUtils.readLittleEndian(this.scripts[this.scriptIndex], opIdx, 2);
                opIdx += 2;
                // Counts calls from 0: with 20 loops the op finishes on the 20th waiting tick.
                if (++waitCounter >= loops) { return true; }
                break;
            case 16: {
                opIdx++;
                int cntActor = GameUtils.readLittleEndian(this.scripts[this.scriptIndex], opIdx, 2);
                opIdx += 2;
                int cntA = GameUtils.readLittleEndian(this.scripts[this.scriptIndex], opIdx, 2);
                opIdx += 2;
                int cntB = GameUtils.readLittleEndian(this.scripts[this.scriptIndex], opIdx, 2);
                opIdx += 2;
                int counterVal = GameUtils.readLittleEndian(this.scripts[this.scriptIndex], opIdx, 2);
                opIdx += 2;
                if (actors[cntActor].acceptsSpawn(cntA, cntB, counterVal)) { return true; }
                break;
            }
            default:
                break;
        }
        return false;
    }

    // ==================================================================
    //  UI RENDERING SUPPORT
    // ==================================================================

    /** Called when a new dialog text is shown */
    protected void resetDialog(int pageIdx) {
        // Each new dialog starts hidden text from the top and opens the panel. The text must be
        // fully shown again before it can be closed.
        textDone = false;
        textScroll = 0;
        dialogVisible = true;
    }

    /**
     * Keys 16 and 524288 advance the text. The first presses scroll by 2, and once the text fits a
     * press hides the panel and lets the script continue.
     */
    protected boolean checkKeyPress(int pageLen) {
        int k = this.screen.pollKey();
        if (k == 16 || k == 524288) {
            if (textDone) {
                dialogVisible = false;
                return true;
            }
            textScroll += 2;
        }
        return false;
    }

    // ---------------------------------------------------------------
    //  Dialog panel frame
    // ---------------------------------------------------------------
    public void paintFrame(Graphics g) {
        // The panel is the bottom 46 pixels of the 176 × 208 view, with rounded corners of radius
        // 20.
        int px1 = 0;
        int px2 = 176;
        int py1 = 208 - 46;
        int py2 = 208;
        int vpW = 176;
        int vpH = 208;

        g.setClip(0, 0, vpW, vpH);
        g.setColor(0, 52, 73);
        g.fillRoundRect(px1, py1, px2 - px1, py2 - py1, 20, 20);

        int cornerLeft = 0;
        // Right and bottom corners are placed from the frame sheet's frame 2 size, so they sit
        // flush with the view edge.
        int cornerRight = vpW - frameSprite.getWidth(2);
        int cornerTop = py1;
        int cornerBottom = vpH - frameSprite.getHeight(2);
        int inset = 0;

        drawDoubleLine(g, cornerLeft, cornerTop + inset, cornerLeft, py2 - inset);
        drawDoubleLine(g, vpW - 3, cornerTop + inset, vpW - 3, py2 - inset);
        drawDoubleLine(g, cornerLeft + inset, cornerTop, cornerRight - inset, cornerTop);
        drawDoubleLine(g, cornerLeft + inset, py2 - 3, cornerRight - inset, py2 - 3);

        frameSprite.paint(g, cornerLeft, cornerTop, 1);
        frameSprite.paint(g, cornerRight, cornerTop, 2);
        frameSprite.paint(g, cornerLeft, cornerBottom, 3);
        frameSprite.paint(g, cornerRight, cornerBottom, 4);

        // blinking marker
        if (this.screen.tickCount % 4 > 1) {
            // Shown on ticks where tickCount % 4 is 2 or 3, so the marker is visible half the
            // time.
            frameSprite.paint(g, px2 - 16, py2 - 25, 8);
        }
    }

    /**
     * Draws three 1-pixel lines, dark, light, dark, to the right of a vertical line or below a
     * horizontal one. The panel's right and bottom edges are therefore placed 3 pixels in.
     */
    public void drawDoubleLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.setClip(0, 0, 176, 208);
        if (x1 == x2) {
            g.setColor(0, 52, 73);
            g.drawLine(x1, y1, x2, y2);
            x1 = x2 = x1 + 1;
            g.setColor(0, 147, 156);
            g.drawLine(x1, y1, x2, y2);
            x1 = x2 = x1 + 1;
            g.setColor(0, 52, 73);
            g.drawLine(x1, y1, x2, y2);
        } else {
            g.setColor(0, 52, 73);
            g.drawLine(x1, y1, x2, y2);
            y1++;
            y2++;
            g.setColor(0, 147, 156);
            g.drawLine(x1, y1, x2, y2);
            y1++;
            y2++;
            g.setColor(0, 52, 73);
            g.drawLine(x1, y1, x2, y2);
        }
    }

    // ==================================================================
    //  Dialog text
    // ==================================================================

    /**
     * Paint the script dialog text, prefixed with the speaker label.
     */
    public void paintMessage(Graphics g) {
        // The speaker label is found from the absolute portrait minus 24, so portraits -24 and 28
        // pick labels 0 and 4. Only values from ±24 to ±30 have a label.
        int pageW = 176;
        int pageH = 208;
        int padLeft = 16;
        int panelH = pageH - 40;
        int padRight = pageW - padLeft * 2;
        // One spare pixel is added to the font height as line spacing.
        int fontH = g.getFont().getHeight() + 1;
        g.setClip(0, 0, pageW, pageH);
        g.setColor(255, 255, 255);
        // The drawer's result tells whether the scrolled text fully fits, and `checkKeyPress`
        // waits on it.
        textDone = GameUtils.drawWrappedText(
                g,
                speakerLabels[Math.abs(portrait) - 24] + dialogText,
                textScroll,
                2,
                padLeft, panelH, padRight, fontH,
                true, 538623, 9502715
        );
    }

    /**
     * Paint a text in the dialog panel. With {@code bulletedFollowUp} the text
     * is drawn with the given option highlighted, otherwise it scrolls.
     */
    public void paintText(Graphics g, String text, int offset, boolean bulletedFollowUp) {
        // Uses the same layout as `paintMessage`, without a speaker label.
        int pageW = 176;
        int pageH = 208;
        final int innerPadX = 16;
        final int padLeft = innerPadX;
        final int panelH = pageH - 40;
        final int padRight = pageW - innerPadX * 2;
        int fontH = g.getFont().getHeight() + 1;
        int opacityMask = 538623;
        int refillColor = 9502715;
        g.setClip(0, 0, pageW, pageH);
        g.setColor(255, 255, 255);
        // Answer lists are drawn as columns with option `offset` marked. Other text wraps and
        // scrolls, and updates `textDone`.
        if (bulletedFollowUp) {
            GameUtils.drawColumnText(g, text, padLeft, panelH, padRight, fontH, opacityMask, refillColor, offset);
        } else {
            textDone = GameUtils.drawWrappedText(g, text, textScroll, 2, padLeft, panelH, padRight, fontH, true, opacityMask, refillColor);
        }
    }

    /** Paint the speaker portrait above the panel: left, centred (0) or right (negative). */
    public void paintBubble(Graphics g) {
        // Portrait 0 uses sheet 30, and a negative portrait uses the sheet of its absolute value.
        SpriteSheet logo;
        if (portrait == 0) {
            logo = SpriteSheet.getCache(30);
        } else if (portrait < 0) {
            logo = SpriteSheet.getCache(-portrait);
        } else {
            logo = SpriteSheet.getCache(portrait);
        }
        int bLogoX = 0;
        // The picture sits directly on top of the 46-pixel panel.
        int bLogoY = 208 - 46 - logo.getHeight(0);

        // Negative portraits align right, 0 centres, and positive ones stay at the left edge.
        if (portrait < 0) {
            bLogoX = 176 - logo.getWidth(0);
        } else if (portrait == 0) {
            bLogoX = (176 - logo.getWidth(0)) / 2;
        }
        logo.paint(g, bLogoX, bLogoY, 0);
    }

    /**
     * Negative ids are ignored, so callers can pass -1 for no event.
     */
    public void setEventDone(int id, boolean flag) {
        if (id >= 0) {
            eventDone[id] = flag;
        }
    }

    // ------------------------------------------------------------------
    //  Index question and answer texts. Each entry is 3 header bytes,
    //  a 2-byte length, then the text.
    // ------------------------------------------------------------------
    private void indexQuizText() {
        // Each of the 21 entries skips 3 header bytes, reads a 2-byte length, and records the
        // text's start. For example, a first length of 40 puts the second entry's text at 5 + 40 +
        // 5 = 50.
        int pos = 0;
        for (int i = 0; i < 21; i++) {
            pos += 3;
            int len = GameUtils.readLittleEndian(scripts[0], pos, 2);
            pos += 2;
            questionOffsets[i] = pos;
            questionLengths[i] = (byte) len;
            pos += len;
        }
        int answerPos = 0;
        for (int i = 0; i < 21; i++) {
            answerPos += 3;
            int len = GameUtils.readLittleEndian(scripts[1], answerPos, 2);
            answerPos += 2;
            answerOffsets[i] = answerPos;
            answerLengths[i] = (byte) len;
            answerPos += len;
        }
    }
}
