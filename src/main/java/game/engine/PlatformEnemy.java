/*
 * Runs one enemy sprite's per-tick behaviour, chosen by type. onIdle sends types 6 and 7 through
 * updateCombat and most other types through updateIdle, and it follows waypoints instead when
 * onPath is set. step checks blockPlayer for live enemies and the downed timer before super.step
 * moves the sprite. readHeader fills the ranges, health and wander bounds from level bytes, and
 * applyFlags makes every state change. Contacts reach isBlockedBy, which hands types 6 and 7 to
 * applyHitEffect and type 5 to react; both encode their response as a two-digit action and share
 * timer, downed, pendingJump and hasTarget with the tick logic, so a hit can restart a countdown
 * the next tick depends on.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy whose behaviour depends on type. Types 6 and 7 run the state machine in updateCombat, and
 * other types use updateIdle. With onPath set, the sprite follows a waypoint path instead. A
 * nonnegative shotIndex marks a shot started by launchAt. Positions and speeds use 10 fraction
 * bits: 1024 is one pixel, so 3072 is 3 px per tick. applyFlags takes a state number in the low
 * bits and the leftward facing in the high bit. For example, -2147483647 is state 1 facing left
 * and -2147483640 is state 8 facing left.
 */
public class PlatformEnemy
extends MovingSprite {
    /**
     * Half-widths of the detection box in fixed-point units; the player is in range only when
     * strictly inside both. readHeader sets them per type.
     */
    private int rangeX;
    private int rangeY;
    /**
     * posX as read in readHeader. It is the centre of random patrols for most types and the return
     * point for types 6 and 7 when canWander is off.
     */
    private int homeX;
    /**
     * Set by knockdown responses; tickDownedTimer then freezes the sprite for up to 100 ticks
     * while draw shows the countdown.
     */
    private boolean downed;
    /**
     * Cleared by responses whose ones digit is 1 and set by the others. When false, the slide in
     * state 4 (types 6 and 7) or state 6 (other types) ends at its next check.
     */
    private boolean canStrike;
    /**
     * Recomputed each tick by the update methods. The hit handlers read the value left from the
     * last tick, so category 10 and 11 hits depend on it.
     */
    private boolean inRange;
    /**
     * Set by a category 7 hit on types 6 and 7. updateCombat then frees the sprite and spawns
     * remains, and applyHitEffect ignores further hits.
     */
    private boolean detonated;
    private boolean landing;
    /**
     * True while pendingTarget holds a hitter recorded when the player was out of range. State 0
     * turns to chase it.
     */
    private boolean hasTarget;
    /**
     * Starts true. readHeader clears it when data[7] is zero, and touchdown after the last life
     * clears it too; patrol then walks home instead of between minX and maxX.
     */
    private boolean canWander;
    /**
     * Shared counter for the downed wait, rapid-fire cadence, landing waits, detonation delay and
     * state 6 hold. Hit handlers also zero it.
     */
    private int timer;
    private int attackRange;
    /**
     * Set from a nonzero data[10] for types 6 and 7; the enemy then attacks in place through its
     * turret instead of walking.
     */
    private boolean rapidFire;
    private int turretId;
    private Turret turret;
    /**
     * Wander bounds for types 6 and 7, data[7] times 8 px either side of homeX, each pulled 4 px
     * toward it.
     */
    private int minX;
    private int maxX;
    private Sprite pendingTarget;
    private Sprite target;
    /**
     * Armed by the first category 6 hit. While armed, it keeps the state 4 slide going, and some
     * later hits are ignored. State 5 clears it when it returns to state 0.
     */
    private boolean pendingJump;
    /**
     * Counted down by onFrameChanged; a negative value ends the bounces and refuses platform
     * grabs.
     */
    private int lives;
    private int shotIndex;
    /**
     * Set only by launchAt; asked for getShotCount when the shot is freed off screen.
     */
    private SummonedAlly shooter;
    /**
     * Stays zero when data[7] is zero, which keeps a non-combat enemy standing in state 0 while
     * the player is away.
     */
    private int patrolRange;
    /**
     * A second counter, used by reactToAlly's stop timing, the state 6 slide limit and react.
     */
    private int attackCooldown;
    /**
     * Random target x for the current patrol walk, chosen in state 0 and checked in state 1.
     */
    private int patrolEdge;
    /**
     * Holds the 8 px per tick that rightDash set, for reactToAlly to restore.
     */
    private int savedSpeed;

    /**
     * Defaults give a 40 px attack reach and group bit 2; readHeader sets the type-specific
     * values.
     */
    public PlatformEnemy(int info, SpriteSet cfg) {
        super(info, cfg);
        this.attackRange = 40;
        this.target = null;
        this.pendingTarget = null;
        this.attackCooldown = 0;
        this.timer = 0;
        this.canWander = true;
        this.hasTarget = false;
        this.landing = false;
        this.detonated = false;
        this.pendingJump = false;
        this.inRange = false;
        this.canStrike = true;
        this.downed = false;
        this.rapidFire = false;
        this.groupBits = 2;
    }

    protected boolean readHeader(byte[] data) {
        super.readHeader(data);
        // Read after super.readHeader, so homeX holds the position that call leaves in posX.
        this.homeX = this.posX;
        this.waypoints = null;
        this.onPath = false;
        // Types 6 and 7 get the combat set-up below; every other type gets patrol values.
        if (this.type != 6 && this.type != 7) {
            if (data[7] != 0) {
                // data[7] << 13 is data[7] times 8 px. For example, 5 gives 40960, a 40 px patrol
                // radius.
                this.patrolRange = data[7];
                this.patrolRange <<= 13;
            }
            if (data[8] != 0) {
                this.rangeX = data[8];
                this.rangeX <<= 13;
            } else {
                // Default reach is 100 px (102400 units); a nonzero data[8] gives data[8] times 8
                // px instead.
                this.rangeX = 100;
                this.rangeX <<= 10;
            }
            // 20480 units is a vertical reach of 20 px.
            this.rangeY = 20480;
            this.collisionMask = 3;
            this.health = 6;
            // -1 means reactToAlly has not yet triggered the run; launchAt replaces it with the
            // shot index.
            this.shotIndex = -1;
            this.feetOffset = 4;
        } else {
            this.pendingJump = false;
            this.detonated = false;
            if (data[8] != 0) {
                this.rangeX = data[8];
                this.rangeX <<= 13;
            } else {
                // Combat types default to a 160 px horizontal reach.
                this.rangeX = 160;
                this.rangeX <<= 10;
            }
            this.rangeY = 20480;
            this.rapidFire = false;
            if (data[10] != 0) {
                // A nonzero data[10] makes a rapid-fire fighter with a 400 px square range.
                // data[10] is the id of the turret that updateCombat looks up on first use.
                this.rangeY = this.rangeX = 400;
                this.rangeX <<= 10;
                this.rangeY <<= 10;
                this.rapidFire = true;
                this.timer = 13;
                this.turretId = data[10];
                this.turret = null;
            }
            // With data[7] zero the enemy does not wander, and patrol walks it back to homeX.
            if (data[7] == 0) {
                this.canWander = false;
            } else {
                this.minX = data[7];
                // Example: data[7] = 5 and homeX at 200 px give minX = 200 - 40 + 4 = 164 px and
                // maxX = 236 px.
                this.minX = this.homeX - (this.minX << 13) + 4096;
                this.maxX = data[7];
                this.maxX = this.homeX + (this.maxX << 13) - 4096;
            }
            this.collisionMask = 3;
            // Combat types take 17 health and bounce through two lives in onFrameChanged.
            this.health = 17;
            this.lives = 2;
        }
        return true;
    }

    /**
     * This starts the sprite as a shot moving 8 px per tick. index is kept in shotIndex for the
     * check when the shot leaves the level.
     */
    public void launchAt(int dir, int x, int y, SummonedAlly shooter, int index) {
        int speed = 8192;
        // the high bit of dir marks a leftward launch
        if ((dir & Integer.MIN_VALUE) != 0) {
            speed = -speed;
        }
        this.shooter = shooter;
        this.shotIndex = index;
        this.initWithVelocity(0, dir, x, y, speed, 0);
    }

    /**
     * Begins on leg 1 just past the map's right edge (width + 5 px) at the height in waypoints[1],
     * moving left in state 1. followPath later reads waypoints[2], so the array needs at least
     * three entries. Mode 6 moves 1500 units (about 1.5 px) per tick and mode 5 moves 2000; other
     * modes skip initWithVelocity.
     */
    public void startWaypointPath(int mode, int[] waypoints) {
        this.health = 1;
        this.waypointLeg = 1;
        this.waypoints = waypoints;
        this.onPath = true;
        int startX = this.tileMap.getWidth() + 5 << 10;
        int startY = waypoints[this.waypointLeg] << 10;
        if (mode == 6) {
            this.initWithVelocity(0, -2147483647, startX, startY, -1500, 0);
        } else if (mode == 5) {
            this.initWithVelocity(0, -2147483647, startX, startY, -2000, 0);
        }
    }

    public void onIdle() {
        // A type 5 on a path is freed once its state 5 animation ends, yet followPath still runs
        // that tick.
        if (this.onPath) {
            if (this.type == 5 && this.tileIndex == 5 && this.isAnimEnded()) {
                this.releaseSlot();
            }
            this.followPath();
            return;
        }
        if (this.type == 7) {
            this.updateCombat();
            // In states 0, 1, 2 and 6 a type 7 enemy puts a standing player who faces it into
            // action 5. The box reaches 80 px in front of the enemy on the side it faces and spans
            // its vertical bounds.
            if (this.tileIndex == 0 || this.tileIndex == 1 || this.tileIndex == 2 || this.tileIndex == 6) {
                PlayerSprite hero;
                int right;
                int left;
                Sprite other = this.scene.getPlayer();
                if (other.type == 0 && this.mirrored != other.mirrored && (hero = (PlayerSprite)other).grounded && !hero.airborne && !hero.crouching) {
                    int top = (this.posY >> 10) + this.boundTop;
                    int bottom = (this.posY >> 10) + this.boundBottom;
                    if (this.mirrored) {
                        left = (this.posX >> 10) - 80;
                        right = this.posX >> 10;
                    } else {
                        left = this.posX >> 10;
                        right = (this.posX >> 10) + 80;
                    }
                    if (hero.overlapsRect(left, top, right, bottom)) {
                        hero.setAction(5, -1);
                    }
                }
            }
        } else if (this.type == 6) {
            this.updateCombat();
            Sprite other = this.scene.getPlayer();
            // A type 9 player touching a type 6 enemy gets its own isBlockedBy called with this
            // enemy.
            if (other.type == 9 && this.collidesWith(other)) {
                other.isBlockedBy(this);
            }
        } else {
            this.updateIdle();
        }
    }

    /**
     * Each leg ends when the sprite is more than 5 px off the map on the side it moves toward. It
     * then drops to the next waypoint height and reverses: leg 0 goes right, leg 1 left, and leg 2
     * right until scene.onContinue runs, each tick while past the edge. Example: on a 240 px map
     * leg 1 ends below -5 px and leg 2 at 246 px.
     */
    protected void followPath() {
        int x = this.posX >> 10;
        int lowX = -5;
        int highX = this.scene.getMapWidth() + 5;
        if (this.waypointLeg == 0) {
            if (x > highX) {
                ++this.waypointLeg;
                this.posY = this.waypoints[this.waypointLeg] << 10;
                this.velX = -this.velX;
                if (this.type == 6) {
                    this.applyFlags(-2147483647);
                } else if (this.type == 5) {
                    this.applyFlags(-2147483647);
                }
            }
        } else if (this.waypointLeg == 1) {
            if (x < lowX) {
                ++this.waypointLeg;
                this.posY = this.waypoints[this.waypointLeg] << 10;
                this.velX = -this.velX;
                if (this.type == 6) {
                    this.applyFlags(1);
                } else if (this.type == 5) {
                    this.applyFlags(1);
                }
            }
        } else if (this.waypointLeg == 2 && x > highX) {
            this.scene.onContinue();
        }
    }

    private void updateCombat() {
        // Leaving the top of the level, or being stuck on the ground, frees the slot, but the rest
        // of the tick still runs.
        if (this.posY < 0 || this.stuck && this.grounded) {
            this.releaseSlot();
        }
        // timer++ > 2 fires on the call that sees 3, so counting from timer 0 the release comes on
        // the fourth tick.
        if (this.detonated && this.timer++ > 2) {
            this.timer = 0;
            this.releaseSlot();
            this.spawnRemains(this.type);
        }
        if (this.downed) {
            return;
        }
        Sprite other = this.scene.getPlayer();
        // side is true when the player is left of or level with this enemy.
        boolean side = true;
        if (other.posX > this.posX) {
            side = false;
        }
        if (Math.abs(other.posX - this.posX) < this.rangeX && Math.abs(other.posY - this.posY) < this.rangeY) {
            this.inRange = true;
        } else {
            this.inRange = false;
        }
        switch (this.tileIndex) {
            // State 1 walks. It chases the player in range, chases a remembered hitter while
            // hasTarget holds, and otherwise patrols.
            case 1: {
                if (this.inRange) {
                    if (this.hasTarget) {
                        this.target = other;
                        this.pendingTarget = null;
                        this.hasTarget = false;
                    }
                    this.target = other;
                    this.chaseTarget(this.target);
                    break;
                }
                if (!this.hasTarget) {
                    this.target = null;
                    this.patrol();
                    break;
                }
                if (this.target != null) {
                    this.chaseTarget(this.target);
                    break;
                }
                this.hasTarget = false;
                break;
            }
            case 0: {
                if (this.inRange) {
                    if (this.rapidFire) {
                        // Rapid fire switches between states 0 and 2 without moving. From timer 0
                        // the 24th in-range tick starts an attack; the readHeader start of 13
                        // brings the first on the 11th tick.
                        if (this.timer++ <= 22) break;
                        this.timer = 0;
                        this.applyFlags(2 | this.edgeFlags);
                        break;
                    }
                    this.hasTarget = false;
                    this.target = other;
                    this.tileIndex = 1;
                    if (side) {
                        this.applyFlags(-2147483647);
                        break;
                    }
                    this.applyFlags(1);
                    break;
                }
                // A hitter remembered while out of range is chased next, facing toward it.
                if (this.hasTarget) {
                    this.target = this.pendingTarget;
                    this.tileIndex = 1;
                    if (this.target.posX < this.posX) {
                        this.applyFlags(-2147483647);
                        break;
                    }
                    this.applyFlags(1);
                    break;
                }
                // With no player and no remembered hitter, a wandering enemy starts walking;
                // otherwise the tick ends here.
                if (this.canWander) {
                    this.applyFlags(1 | this.edgeFlags);
                    break;
                }
                return;
            }
            case 2: {
                // When the attack animation ends, rapid fire returns to state 0 facing left;
                // others go to state 0 with no target or keep chasing it.
                if (this.isAnimEnded()) {
                    if (this.rapidFire) {
                        this.applyFlags(Integer.MIN_VALUE);
                    } else if (this.target == null) {
                        this.applyFlags(0 | this.edgeFlags);
                    } else {
                        this.chaseTarget(this.target);
                    }
                    break;
                }
                // Frames 9 to 11 are the striking frames. With rapid fire, frame 9 drives the
                // turret instead. The turret found is cached in turret; if none is found or it is
                // inactive, the state does not change.
                if (this.frame == 9 || this.frame == 10 || this.frame == 11) {
                    if (this.rapidFire && this.frame == 9) {
                        if (this.turret == null) {
                            this.turret = (Turret)this.scene.findActor(this.turretId);
                        }
                        if (this.turret != null && this.turret.inScene) {
                            this.turret.configureAim(0, 0, null);
                            this.applyFlags(0 | this.edgeFlags);
                        }
                        return;
                    }
                    // Other sprites are only checked for hits on the striking frames.
                    this.collideWithOthers();
                    break;
                }
                break;
            }
            case 3: {
                // After the hit animation, the next state faces the player: 5 when out of health,
                // 6 for type 7, and 0 otherwise.
                if (!this.isAnimEnded()) break;
                if (!side) {
                    if (this.health <= 0) {
                        this.applyFlags(5);
                        break;
                    }
                    if (this.type == 7) {
                        this.applyFlags(6);
                        break;
                    }
                    this.applyFlags(0);
                    break;
                }
                if (this.health <= 0) {
                    this.applyFlags(-2147483643);
                    break;
                }
                if (this.type == 7) {
                    this.applyFlags(-2147483642);
                    break;
                }
                this.applyFlags(Integer.MIN_VALUE);
                break;
            }
            case 4: {
                // While rising faster than 5 px per tick nothing is checked.
                if (this.velY < -5120) {
                    return;
                }
                // onAirborne sets landing once lives run out. On touchdown, wandering is switched off
                // for good.
                if (this.landing) {
                    if (this.grounded) {
                        this.landing = false;
                        this.canWander = false;
                        this.timer = 0;
                        if (this.health <= 0) {
                            this.applyFlags(5 | this.edgeFlags);
                        } else {
                            this.applyFlags(0 | this.edgeFlags);
                        }
                    }
                    return;
                }
                // The slide goes on while canStrike holds or findTarget sees something ahead of
                // the facing, and pendingJump always keeps it going. The ninth call after timer
                // was reset ends it, and so does velX reaching zero.
                boolean remain = true;
                if (!this.canStrike) {
                    remain = false;
                }
                Sprite found = this.findTarget(0);
                if (found != null) {
                    if (found.posX < this.posX && this.mirrored || found.posX > this.posX && !this.mirrored) {
                        remain = true;
                    } else {
                        remain = false;
                    }
                }
                if (this.pendingJump) {
                    remain = true;
                }
                if (this.timer++ >= 8) {
                    this.timer = 0;
                    remain = false;
                }
                if (!remain || this.velX == 0) {
                    this.velX = 0;
                    this.timer = 0;
                    this.applyFlags(5 | this.edgeFlags);
                }
                // The screen shakes on the tick the enemy touches down.
                if (!this.wasGrounded && this.grounded) {
                    this.level.startShakeFor(2);
                }
                break;
            }
            case 5: {
                // State 5 waits for ground. On the first grounded tick it stops and shakes; from
                // timer 0, the seventh grounded tick frees a dead enemy or sends a live one to
                // state 0.
                if (!this.grounded) {
                    return;
                }
                if (!this.wasGrounded) {
                    this.velX = 0;
                    this.level.startShakeFor(2);
                }
                if (this.timer++ > 5) {
                    this.timer = 0;
                    if (this.health <= 0) {
                        if (this.carrier != null) {
                            this.carrier.detachRider();
                        }
                        this.releaseSlot();
                        break;
                    }
                    this.pendingJump = false;
                    this.applyFlags(0 | this.edgeFlags);
                    break;
                }
                break;
            }
            case 6: {
                // State 6 holds for 52 ticks from timer 0, then returns to state 0.
                if (this.timer++ <= 50) break;
                this.timer = 0;
                this.applyFlags(0 | this.edgeFlags);
                break;
            }
        }
    }

    /**
     * This only reacts to a SummonedAlly (type 4); returning true makes updateIdle skip the rest of
     * that tick. While shotIndex is -1, coming within 60 px starts a 5 px per tick run and moves
     * shotIndex to -2 for good. The difference is negative whenever the SummonedAlly is to the right,
     * so that also triggers it. After that, it stops on a state 1 call once more than 21 calls
     * have passed.
     */
    private boolean reactToAlly(Sprite other) {
        int otherX;
        if (other.type != 4) {
            return false;
        }
        // States 2 and 3 get back the speed rightDash stored.
        if (this.tileIndex == 2 || this.tileIndex == 3) {
            this.velX = this.savedSpeed;
        }
        otherX = other.posX >> 10;
        int myX = this.posX >> 10;
        if (this.shotIndex == -1) {
            // Example: ally at 100 px and this at 150 px gives 50, under 60, so the run starts;
            // ally at 200 px gives -50 and also starts it.
            if (myX - otherX < 60) {
                this.velX = 5120;
                this.shotIndex = -2;
                this.applyFlags(1);
            }
        } else if (this.attackCooldown++ > 20 && this.tileIndex == 1) {
            this.attackCooldown = 0;
            this.velX = 0;
            this.applyFlags(0 | this.edgeFlags);
        }
        return true;
    }

    private void updateIdle() {
        if (this.downed) {
            return;
        }
        // A negative shotIndex means a placed enemy; a nonnegative one means a shot from
        // launchAt.
        if (this.shotIndex < 0) {
            boolean side = true;
            Sprite foe = this.scene.getPlayer();
            if (this.reactToAlly(foe)) {
                return;
            }
            if (foe.posX > this.posX) {
                side = false;
            }
            if (Math.abs(foe.posX - this.posX) < this.rangeX && Math.abs(foe.posY - this.posY) < this.rangeY) {
                this.inRange = true;
            } else {
                this.inRange = false;
            }
            switch (this.tileIndex) {
                // State 0 waits for its animation. It then charges a player in range at 6 px per
                // tick in state 8, or walks at 3 px per tick toward a new random point around
                // homeX.
                case 0: {
                    if (!this.isAnimEnded()) break;
                    if (this.inRange) {
                        if (side) {
                            this.velX = -6144;
                            this.applyFlags(-2147483640);
                            break;
                        }
                        this.velX = 6144;
                        this.applyFlags(8);
                        break;
                    }
                    if (this.patrolRange == 0) break;
                    // The point starts at homeX - patrolRange and adds randomInt(2 * patrolRange);
                    // for patrolRange 40960 (40 px), randomInt gets 81920.
                    this.patrolEdge = this.homeX - this.patrolRange + GameUtils.randomInt(this.patrolRange << 1);
                    if (this.posX > this.patrolEdge) {
                        this.velX = -3072;
                        this.applyFlags(-2147483647);
                        break;
                    }
                    this.velX = 3072;
                    this.applyFlags(1);
                    break;
                }
                case 6: {
                    // The slide ends, stopping in state 4, once canStrike is off, on the ninth
                    // tick after attackCooldown was reset, or when a wall contact set frameIndex
                    // this step.
                    boolean remain = true;
                    if (!this.canStrike) {
                        remain = false;
                    }
                    if (this.attackCooldown++ >= 8 || this.frameIndex != 0) {
                        this.attackCooldown = 0;
                        remain = false;
                    }
                    if (remain) break;
                    this.velX = 0;
                    this.applyFlags(4 | this.edgeFlags);
                    break;
                }
                case 7: {
                    // Once the animation ends, a live enemy goes back to state 0 and a dead one is
                    // freed.
                    if (!this.isAnimEnded()) break;
                    if (this.health > 0) {
                        this.applyFlags(0 | this.edgeFlags);
                        break;
                    }
                    this.releaseSlot();
                    break;
                }
                case 1: {
                    if (this.inRange) {
                        if (side) {
                            this.velX = -6144;
                            this.applyFlags(-2147483640);
                            break;
                        }
                        this.velX = 6144;
                        this.applyFlags(8);
                        break;
                    }
                    // Out of range, the walk ends after its animation once the sprite is within 10
                    // px of patrolEdge or has drifted at least patrolRange from homeX.
                    if (!this.isAnimEnded() || Math.abs(this.posX - this.patrolEdge) > 10240 && Math.abs(this.posX - this.homeX) < this.patrolRange) break;
                    this.velX = 0;
                    this.applyFlags(0 | this.edgeFlags);
                    break;
                }
                case 4: {
                    // After this animation, an enemy out of health moves to state 7, where it is
                    // freed; a live one returns to state 0.
                    if (!this.isAnimEnded()) break;
                    if (this.health > 0) {
                        this.applyFlags(0 | this.edgeFlags);
                        break;
                    }
                    this.applyFlags(7 | this.edgeFlags);
                    break;
                }
                case 5: {
                    if (!this.isAnimEnded()) break;
                    if (this.health <= 0) {
                        this.releaseSlot();
                        break;
                    }
                    this.applyFlags(0 | this.edgeFlags);
                    break;
                }
                case 8: {
                    // A charge heading toward a category 0 or 11 sprite that faces it turns away
                    // at the same speed. Anything else found stops it, and so does a wall contact
                    // marked in frameIndex.
                    Sprite found = this.findTarget(0);
                    if (found != null) {
                        int category = found.getCategory();
                        if (category == 0 || category == 11) {
                            if (found.posX < this.posX && !found.mirrored && this.velX < 0) {
                                this.velX *= -1;
                                this.applyFlags(8);
                                return;
                            }
                            if (found.posX > this.posX && found.mirrored && this.velX > 0) {
                                this.velX *= -1;
                                this.applyFlags(-2147483640);
                                return;
                            }
                        } else {
                            this.velX = 0;
                            this.applyFlags(0 | this.edgeFlags);
                        }
                    }
                    if (this.frameIndex == 0) break;
                    this.velX = 0;
                    this.applyFlags(0 | this.edgeFlags);
                    break;
                }
            }
        } else if (!this.onScreen) {
            // A shot is freed once it is off screen and past the level edge it moves toward. Only
            // when the freed shot is the shooter's latest (its index equals getShotCount) does
            // stopFollow run.
            boolean released = false;
            if (this.mirrored) {
                if (this.posX < this.level.scrollX) {
                    this.releaseSlot();
                    released = true;
                }
            } else if (this.posX > this.level.scrollX + this.level.viewWidth) {
                this.releaseSlot();
                released = true;
            }
            if (released) {
                int shots = this.shooter.getShotCount();
                if (this.shotIndex == shots) {
                    this.level.stopFollow();
                }
            }
        }
    }

    /**
     * Live enemies check hits first. While downed, the timer blocks super.step, so the sprite
     * neither moves nor animates. frameIndex is cleared first so that onWallLeft and onWallRight can mark
     * 1 or 2 for this step only.
     */
    public void step() {
        if (this.health > 0) {
            this.blockPlayer();
        }
        if (!this.tickDownedTimer()) {
            return;
        }
        this.frameIndex = 0;
        super.step();
    }

    /**
     * Returns false while the sprite must stay frozen. The timer counts 100 frozen ticks, and the
     * next call clears downed and lets the step run. A sprite whose health is gone meanwhile
     * leaves downed at once, types 6 and 7 entering state 5, but stays frozen that tick.
     */
    private boolean tickDownedTimer() {
        if (this.downed) {
            if (this.timer++ < 100) {
                if (this.health <= 0) {
                    this.timer = 0;
                    this.downed = false;
                    if (this.type == 6 || this.type == 7) {
                        this.applyFlags(5 | this.edgeFlags);
                    }
                }
                return false;
            }
            this.timer = 0;
            this.downed = false;
            return true;
        }
        return true;
    }

    private void patrol() {
        // With canWander off the enemy walks back to homeX at 3 px per tick and stops in state 0
        // once within 3100 units (about 3 px).
        if (!this.canWander) {
            if (Math.abs(this.homeX - this.posX) < 3100) {
                this.velX = 0;
                this.applyFlags(0);
            } else if (this.homeX < this.posX) {
                this.velX = -3072;
                // applyFlags is only called when the facing or the state is wrong, so a walk
                // already under way is not applied again.
                if (!this.mirrored || this.tileIndex != 1) {
                    this.applyFlags(-2147483647);
                }
            } else {
                this.velX = 3072;
                if (this.mirrored || this.tileIndex != 1) {
                    this.applyFlags(1);
                }
            }
        } else {
            // A velX below 10, including any leftward speed, becomes 3 px per tick in the facing
            // direction, so a stopped enemy starts moving again.
            if (this.velX < 10) {
                if (this.mirrored) {
                    this.velX = -3072;
                } else {
                    this.velX = 3072;
                }
            }
            // The enemy turns at maxX when facing right and at minX when facing left.
            if (!this.mirrored) {
                if (this.posX > this.maxX) {
                    this.velX = -3072;
                    this.applyFlags(-2147483647);
                }
            } else if (this.posX < this.minX) {
                this.velX = 3072;
                this.applyFlags(1);
            }
        }
    }

    /**
     * The enemy stops and attacks within attackRange pixels horizontally (40 gives 40960
     * units) and 10 px vertically. The distance is measured to this.target, so callers pass
     * this.target.
     */
    private void chaseTarget(Sprite target) {
        boolean side = true;
        if (target.posX > this.posX) {
            side = false;
        }
        // Example: attackRange 40 and a target 35 px away at the same height gives 35840 <= 40960,
        // so it stops and attacks in state 2 facing the target.
        if (Math.abs(this.posX - this.target.posX) <= this.attackRange * 1024 && Math.abs(this.posY - this.target.posY) < 10240) {
            this.velX = 0;
            if (side) {
                this.applyFlags(-2147483646);
            } else {
                this.applyFlags(2);
            }
        } else if (side) {
            this.velX = -3072;
            if (!this.mirrored || this.tileIndex != 1) {
                this.applyFlags(-2147483647);
            }
        } else {
            this.velX = 3072;
            if (this.mirrored || this.tileIndex != 1) {
                this.applyFlags(1);
            }
        }
    }

    /**
     * Categories 6 to 8 cost getDamage(category) health, restore canStrike and knock the enemy
     * back. Category 5 knocks it down with the 100-tick timer. Other categories only spawn the
     * effect.
     */
    private void takeHit(int category, boolean onLeft) {
        // The effect appears 20 px above posY.
        this.spawnEffect(this.posX, this.posY - 20480, 3);
        if (category == 6 || category == 7 || category == 8) {
            this.canStrike = true;
            this.health -= this.getDamage(category);
            // onLeft means the hitter is left of or level with this enemy, so the push is 5 px per
            // tick to the right while the enemy turns left toward it.
            if (onLeft) {
                this.velX = 5120;
                this.applyFlags(-2147483644);
            } else {
                this.velX = -5120;
                this.applyFlags(4);
            }
        } else if (category == 5) {
            this.applyFlags(3 | this.edgeFlags);
            this.velX = 0;
            this.velY = 0;
            this.downed = true;
            this.timer = 0;
        }
    }

    /**
     * Other sprites' hit handlers read this as the kind of hit this one delivers. Types 6 and 7
     * give 11 while attacking and 9 in state 4; type 5 gives 15 in state 8 and 9 in state 6. Every
     * other case gives -1, which applyHitEffect and react ignore.
     */
    public int getCategory() {
        if (this.type == 6 || this.type == 7) {
            if (this.tileIndex == 2) {
                return 11;
            }
            if (this.tileIndex == 4) {
                return 9;
            }
        } else if (this.type == 5) {
            if (this.tileIndex == 8) {
                return 15;
            }
            if (this.tileIndex == 6) {
                return 9;
            }
        }
        return -1;
    }

    /**
     * Type 5 tests for a tile ahead. Other types on a path return false without resolving the
     * wall.
     */
    protected boolean resolveWallLeft() {
        if (this.type == 5) {
            return this.tryLeftHit();
        }
        if (!this.onPath) {
            return super.resolveWallLeft();
        }
        return false;
    }

    protected boolean resolveWallRight() {
        if (this.type == 5) {
            return this.tryRightHit();
        }
        if (!this.onPath) {
            return super.resolveWallRight();
        }
        return false;
    }

    /**
     * For types 6 and 7 a left wall only sets frameIndex to 1 for this step; a right wall goes to
     * the superclass for every type but 5.
     */
    protected void onWallLeft() {
        if (this.type == 5) {
            this.leftDash();
        } else if (this.type == 6 || this.type == 7) {
            this.frameIndex = 1;
        } else {
            super.onWallLeft();
        }
    }

    protected void onWallRight() {
        if (this.type == 5) {
            this.rightDash();
        } else if (this.type == 6 || this.type == 7) {
            super.onWallRight();
        } else {
            super.onWallRight();
        }
    }

    protected void onLanded() {
        if (this.type == 5) {
            this.faceAndJump();
        } else {
            super.onLanded();
        }
    }

    /**
     * Types 6 and 7 ignore this until onFrameChanged takes lives below zero. They then stop, enter
     * state 4 and set landing, so updateCombat finishes the fall.
     */
    protected void onAirborne() {
        if (this.type == 5) {
            this.finishJump();
        } else if (this.type == 6 || this.type == 7) {
            if (this.lives >= 0) {
                return;
            }
            this.landing = true;
            this.velX = 0;
            this.applyFlags(4 | this.edgeFlags);
        } else {
            super.onAirborne();
        }
    }

    /**
     * This runs only for a positive shotIndex or -2. While grounded and not moving right, it
     * scans the row at its top bound from 20 to 40 px past its left edge.
     */
    private final boolean tryLeftHit() {
        if (this.shotIndex > 0 || this.shotIndex == -2) {
            if (this.prevX <= 0 && this.grounded) {
                int col = this.posX >> 10;
                int row = this.posY >> 10;
                int[] point = new int[]{1, 0};
                return this.scanTiles(col + this.boundLeft - 20, row + this.boundTop, col + this.boundLeft - 40, row + this.boundTop, -1, 0, point);
            }
            return false;
        }
        return super.resolveWallLeft();
    }

    /**
     * While grounded and not moving left, this scans the row at the top bound, 20 to 40 px past
     * the right bound, stepping +1.
     */
    private final boolean tryRightHit() {
        if (this.shotIndex > 0 || this.shotIndex == -2) {
            if (this.prevX >= 0 && this.grounded) {
                int col = this.posX >> 10;
                int row = this.posY >> 10;
                int[] point = new int[]{1, 0};
                return this.scanTiles(col + this.boundRight + 20, row + this.boundTop, col + this.boundRight + 40, row + this.boundTop, 1, 0, point);
            }
            return false;
        }
        return super.resolveWallRight();
    }

    /**
     * This jumps 8 px per tick left and 12 px per tick up, with prevY kept equal to velY. Other
     * shotIndex values only set frameIndex.
     */
    private final void leftDash() {
        if (this.shotIndex > 0) {
            this.velX = -8192;
            this.velY = -12288;
            this.prevY = this.velY;
            this.applyFlags(2 | this.edgeFlags);
        } else {
            this.frameIndex = 1;
        }
    }

    /**
     * savedSpeed keeps the 8 px per tick so that reactToAlly can restore it in states 2 and
     * 3.
     */
    private final void rightDash() {
        if (this.shotIndex > 0 || this.shotIndex == -2) {
            this.velX = 8192;
            this.savedSpeed = this.velX;
            this.velY = -12288;
            this.prevY = this.velY;
            this.applyFlags(2);
        } else {
            // frameIndex 2 marks the right wall for the state 6 check in updateIdle.
            this.frameIndex = 2;
        }
    }

    /**
     * On the tick a launched type 5 lands, it runs 8 px per tick in its facing direction in state
     * 1. A landing while already grounded does nothing.
     */
    private final void faceAndJump() {
        if ((this.shotIndex > 0 || this.shotIndex == -2) && !this.wasGrounded) {
            if (this.mirrored) {
                this.velX = -8192;
            } else {
                this.velX = 8192;
            }
            this.applyFlags(1 | this.edgeFlags);
        }
    }

    /**
     * At the top of the jump or once falling, a launched type 5 enters state 3.
     */
    private final void finishJump() {
        if ((this.shotIndex > 0 || this.shotIndex == -2) && this.velY >= 0) {
            this.applyFlags(3 | this.edgeFlags);
        }
    }

    /**
     * A contact counts only when its collision mask overlaps this sprite's group and isNewTouch
     * accepts it. Types 6 and 7 return applyHitEffect's answer; a live type 5 passes the hit to
     * react unless running from reactToAlly (-2); other types return true without reacting.
     */
    public boolean isBlockedBy(Sprite other) {
        if (this.hasGroup(other.getCollisionMask()) && this.isNewTouch(other)) {
            int prevHealth = this.health;
            boolean result = true;
            if (this.type == 7 || this.type == 6) {
                if (this.health <= 0) {
                    return false;
                }
                if (!this.applyHitEffect(other)) {
                    result = false;
                }
            } else if (this.type == 5) {
                if (this.health <= 0) {
                    return false;
                }
                if (this.shotIndex != -2) {
                    this.react(other);
                }
            }
            // A hit that takes health from above zero to zero or below, inside the scene, adds one
            // to Collectible.lives.
            if (this.health <= 0 && prevHealth > 0 && !this.isBeyondScene()) {
                ++Collectible.lives;
            }
            return result;
        }
        return false;
    }

    /**
     * Returns false when the hit is ignored. Damage comes off before the response is chosen, and
     * the knockdown and state 5 paths add it back.
     */
    private boolean applyHitEffect(Sprite hitter) {
        int category = hitter.getCategory();
        // A crouching player that checkCollision(hitter, 0) rejects lands only category 6 hits; a
        // detonated enemy takes no hits.
        if (hitter.type == 0 && ((PlayerSprite)hitter).crouching && !this.checkCollision(hitter, 0) && category != 6 || this.detonated) {
            return false;
        }
        // The first category 6 hit arms pendingJump and zeroes timer, and any other category
        // clears it. While armed, hits in states 4 and 5 are ignored.
        if (!this.pendingJump) {
            if (category == 6) {
                this.timer = 0;
                this.pendingJump = true;
            } else {
                this.pendingJump = false;
            }
        } else if (this.tileIndex == 4 || this.tileIndex == 5) {
            return false;
        }
        int dmg = this.getDamage(category);
        int action = 10;
        boolean side = true;
        if (hitter.posX > this.posX) {
            side = false;
        }
        // In state 6 a hitter facing away does nothing. If this enemy also faces the hitter,
        // takeHit handles the hit instead of the action table.
        if (this.tileIndex == 6 && side && hitter.mirrored || this.tileIndex == 6 && !side && !hitter.mirrored) {
            return false;
        }
        if (this.tileIndex == 6 && (side && this.mirrored || !side && !this.mirrored)) {
            this.takeHit(category, side);
            return true;
        }
        // The tens digit of action picks the response and the ones digit a variant. Unlisted
        // categories, and category 11 while out of range, keep the default 10.
        switch (category) {
            case 15: {
                // Category 15 lands only when the hitter faces this enemy.
                if (hitter.posX > this.posX && hitter.mirrored || hitter.posX < this.posX && !hitter.mirrored) {
                    action = 21;
                    break;
                }
                return false;
            }
            case 1: 
            case 6: 
            case 16: {
                action = 20;
                break;
            }
            case 5: {
                action = 30;
                break;
            }
            case 12: 
            case 13: 
            case 14: {
                action = 40;
                break;
            }
            case 7: {
                // Category 7 detonates unless the enemy is in state 4 rising faster than 3096
                // units per tick; updateCombat then frees it.
                if (this.tileIndex == 4 && this.velY < -3096) {
                    return false;
                }
                if (this.carrier != null) {
                    this.carrier.detachRider();
                }
                this.spawnEffect(this.posX, this.posY, 2);
                this.detonated = true;
                return true;
            }
            case 8: {
                // Category 8 kills outright. The enemy is thrown right at 12 px per tick and up at
                // 18 with gravity 100, in state 4 facing left.
                this.spawnEffect(this.posX, this.posY, 2);
                this.applyFlags(-2147483644);
                this.gravity = 100;
                this.velX = 12288;
                this.velY = -18432;
                this.health = 0;
                return true;
            }
            case -1: {
                return false;
            }
            case 19: {
                return true;
            }
            case 9: 
            case 17: {
                action = 21;
                break;
            }
            case 10: {
                if (this.inRange) {
                    return false;
                }
                action = 12;
                break;
            }
            case 11: {
                if (!this.inRange) break;
                return false;
            }
        }
        this.health -= dmg;
        if (action / 10 == 1) {
            // Variant 2, a category 10 hit while out of range, remembers the hitter as
            // pendingTarget if none is pending, so state 0 turns to chase it.
            if (action % 10 == 2 && !this.inRange && !this.hasTarget) {
                this.pendingTarget = hitter;
                this.hasTarget = true;
            }
            this.velX = 0;
            // In states 0 to 4 and 6 the enemy jumps 3 px up and 3 px away from the hitter into
            // state 3 facing it; a downed enemy gets only the effect. Any other state refunds the
            // damage and returns true only for a player in state 3.
            switch (this.tileIndex) {
                case 0: 
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                case 6: {
                    this.spawnEffect(this.posX, this.posY - 20480, 1);
                    if (this.downed) {
                        return true;
                    }
                    this.timer = 0;
                    if (side) {
                        this.posY -= 3072;
                        this.posX += 3072;
                        this.applyFlags(-2147483645);
                    } else {
                        this.posY -= 3072;
                        this.posX -= 3072;
                        this.applyFlags(3);
                    }
                    return true;
                }
            }
            this.health += dmg;
            if (hitter.tileIndex == 3 && hitter.type == 0) {
                return true;
            }
            return false;
        }
        if (action / 10 == 2) {
            // A downed enemy hit this way loses all its health.
            if (this.downed) {
                this.health = 0;
            }
            if (action % 10 == 1) {
                this.canStrike = false;
            } else {
                this.canStrike = true;
            }
            this.spawnEffect(this.posX, this.posY - 20480, 2);
            this.velY = -8192;
            // Example: a hitter on the left moving right at 3072 throws this enemy right at 3072 +
            // 8192 = 11264 (11 px per tick) while it faces left.
            if (side) {
                this.velX = hitter.velX + 8192;
                this.applyFlags(-2147483644);
            } else {
                this.velX = hitter.velX - 8192;
                this.applyFlags(4);
            }
            return true;
        }
        if (action / 10 == 3) {
            // Knockdown freezes the enemy in state 3 with no loss of health; tickDownedTimer
            // counts the 100 ticks.
            this.applyFlags(3 | this.edgeFlags);
            this.velX = 0;
            this.velY = 0;
            this.downed = true;
            this.timer = 0;
            this.health += dmg;
        }
        if (action / 10 == 4) {
            Sprite enemy;
            // Categories 12 to 14 replace the enemy: actor 11 appears 15 px higher (put into state
            // 1 when this is type 7) and this slot is freed.
            if (this.carrier != null) {
                this.carrier.detachRider();
            }
            if ((enemy = this.scene.spawnActor(11, -1)) != null) {
                enemy.posX = this.posX;
                enemy.posY = this.posY - 15360;
            }
            if (enemy != null && this.type == 7) {
                enemy.applyFlags(1);
            }
            this.releaseSlot();
            return true;
        }
        return true;
    }

    /**
     * Spawns actor 12 as a Missile in state 0 for type 6 or state 1 for type 7, with edgeFlags
     * added, or actor 14 for type 5. Nothing is placed when spawnActor returns null.
     */
    private void spawnRemains(int type) {
        Missile enemy;
        if (type == 6) {
            Missile enemy2;
            if ((enemy2 = (Missile)this.scene.spawnActor(12, -1)) != null) {
                enemy2.posX = this.posX;
                enemy2.posY = this.posY;
                enemy2.applyFlags(0 | this.edgeFlags);
            }
        } else if (this.type == 7) {
            Missile enemy3;
            if ((enemy3 = (Missile)this.scene.spawnActor(12, -1)) != null) {
                enemy3.posX = this.posX;
                enemy3.posY = this.posY;
                enemy3.applyFlags(1 | this.edgeFlags);
            }
        } else if (this.type == 5 && (enemy = (Missile)this.scene.spawnActor(14, -1)) != null) {
            enemy.posX = this.posX;
            enemy.posY = this.posY;
        }
    }

    /**
     * This handles hits for type 5. SummonedAlly is handled by reactToAlly instead. Hits from a type
     * 0 sprite facing away are ignored, and unlisted categories use action 11.
     */
    private void react(Sprite other) {
        if (other.type == 4) {
            return;
        }
        int category = other.getCategory();
        // pendingJump is armed the same way as in applyHitEffect, but while armed this ignores
        // hits in states 6 and 7.
        if (!this.pendingJump) {
            if (category == 6) {
                this.timer = 0;
                this.pendingJump = true;
            } else {
                this.pendingJump = false;
            }
        } else if (this.tileIndex == 6 || this.tileIndex == 7) {
            return;
        }
        int dmg = this.getDamage(category);
        int action = 11;
        boolean side = true;
        if (other.posX > this.posX) {
            side = false;
        }
        if (side && other.mirrored || !side && !other.mirrored) {
            if (other.type == 0) {
                return;
            }
        }
        switch (category) {
            case 12: 
            case 13: 
            case 14: {
                action = 40;
                break;
            }
            case 9: {
                action = 21;
                break;
            }
            case 5: {
                action = 30;
                break;
            }
            case 1: 
            case 6: 
            case 8: {
                action = 20;
                break;
            }
            // Category 7 frees the slot and spawns remains, then still takes damage and, keeping
            // action 11, runs the response below.
            case 7: {
                if (this.carrier != null) {
                    this.carrier.detachRider();
                }
                this.releaseSlot();
                this.spawnRemains(this.type);
                break;
            }
            case -1: {
                return;
            }
            case 19: {
                return;
            }
        }
        this.health -= dmg;
        // Knockdown here keeps the damage and sets no new state; tickDownedTimer freezes the
        // sprite.
        if (action / 10 == 3) {
            this.velX = 0;
            this.attackCooldown = 0;
            this.downed = true;
            return;
        }
        if (action / 10 == 1) {
            // Out of health goes to state 7, where updateIdle frees the sprite after the
            // animation. Otherwise the enemy stops in state 4 facing the hitter.
            if (this.health <= 0) {
                this.applyFlags(7 | this.edgeFlags);
                return;
            }
            this.spawnEffect(this.posX, this.posY - 10240, 1);
            this.velX = 0;
            if (side) {
                this.applyFlags(-2147483644);
            } else {
                this.applyFlags(4);
            }
        } else if (action / 10 == 2) {
            // The push sends the enemy away from the hitter at 6 px per tick in state 6, facing
            // it; updateIdle ends the slide.
            if (this.downed) {
                this.downed = false;
                this.attackCooldown = 0;
            }
            if (action % 10 == 1) {
                this.canStrike = false;
            } else {
                this.canStrike = true;
            }
            this.attackCooldown = 0;
            this.spawnEffect(this.posX, this.posY - 10240, 2);
            if (side) {
                this.velX = 6144;
                this.applyFlags(-2147483642);
            } else {
                this.velX = -6144;
                this.applyFlags(6);
            }
        } else if (action / 10 == 4) {
            // The enemy stops in state 5 unless it is already in state 7.
            if (this.downed) {
                this.downed = false;
                this.attackCooldown = 0;
            }
            if (this.tileIndex == 7) {
                return;
            }
            this.velX = 0;
            this.velY = 0;
            this.applyFlags(5 | this.edgeFlags);
        }
    }

    protected boolean checkState(int state) {
        return state == 1 || state == 2 || state == 5;
    }

    protected void onCollide(Sprite other) {
        // Example: other at 100 px with boundLeft -10 and this boundLeft -8 places this at 100 -
        // 10 - 10 = 80 px. On the right side, with bounds 10 and 8, it lands at 120 px.
        if (this.posX < other.posX) {
            this.posX = other.posX + (other.boundLeft << 10);
            this.posX += this.boundLeft - 2 << 10;
        } else {
            this.posX = other.posX + (other.boundRight << 10);
            this.posX += this.boundRight + 2 << 10;
        }
        this.velX = 0;
    }

    /**
     * Clears both counters and stops. Only a live enemy is put back in state 0.
     */
    protected void onReset() {
        this.timer = 0;
        this.attackCooldown = 0;
        this.velX = 0;
        if (this.health > 0) {
            this.applyFlags(0 | this.edgeFlags);
        }
    }

    protected void onEvent(int value, int unused) {
        // value is an x in pixels. The enemy runs toward it at 6 px per tick in state 1, turning
        // left when value is below its own pixel x.
        if (value < this.posX >> 10) {
            this.velX = -6144;
            this.applyFlags(-2147483647);
        } else {
            this.velX = 6144;
            this.applyFlags(1);
        }
    }

    /**
     * This succeeds when within 8 px of x, snapping there and resetting. GameScreen.moveWaitCounter
     * is shared by every caller: once it passes 600, the next call succeeds regardless and
     * restarts the count.
     */
    protected boolean canMoveTo(int x, int y) {
        if (GameScreen.moveWaitCounter++ > 600) {
            GameScreen.moveWaitCounter = 0;
            return true;
        }
        // Example: x 120 with posX at 115 px gives 5, under 8, so posX becomes 122880 and onReset
        // stops the sprite.
        if (Math.abs((this.posX >> 10) - x) < 8) {
            this.posX = x << 10;
            this.onReset();
            return true;
        }
        return false;
    }

    /**
     * A grab the superclass allows is refused once lives is negative. Falling faster than 5 px per
     * tick onto a linked mode 0 platform starts the shared MovingPlatform bounce, 10 px deep and
     * indexed from groupStartSlot. A failed grab detaches any carrier.
     */
    protected boolean tryGrab() {
        if (super.tryGrab()) {
            if (this.lives < 0) {
                this.carrier.detachRider();
                return false;
            }
            if (this.velY > 5120 && this.carrier.isLinkedPlatform() && this.carrier.getMode() == 0) {
                MovingPlatform.bounceStage = 1;
                MovingPlatform.bounceIndex = this.carrier.getIndex() - MovingPlatform.groupStartSlot;
                MovingPlatform.bounceDepth = 10240;
                MovingPlatform.spreadFromBounce(3);
                MovingPlatform.moveRiders(this.slot);
            }
            return true;
        }
        if (this.carrier != null) {
            this.carrier.detachRider();
        }
        return false;
    }

    /**
     * Each call spends a life and bounces. Types 6 and 7 start with 2 lives. The first call
     * bounces at 14 px per tick. The second also bounces at 14 and counts the kill. The third
     * bounces at 12 and leaves lives negative, after which onAirborne starts the final landing.
     */
    protected void onFrameChanged(int frame) {
        --this.lives;
        if (this.lives == 0) {
            ++Collectible.lives;
        }
        // -16384 (16 px per tick) applies only when lives was 3 before the call. A sprite whose
        // lives is still 0 gets 12 px per tick on its first call.
        if (this.lives == 2) {
            this.velY = -16384;
        } else if (this.lives == 1 || this.lives == 0) {
            this.velY = -14336;
        } else {
            this.velY = -12288;
        }
    }

    public void draw(Graphics g, int ox, int oy) {
        super.draw(g, ox, oy);
        if (this.downed) {
            // Example: timer 35 gives (100 - 35) / 10 = 6, drawn 6 px right of posX and 50 px
            // above posY, shifted by Config.offsetY.
            int frames = (100 - this.timer) / 10;
            GameUtils.drawNumber(g, (this.posX >> 10) - ox + 6, (this.posY >> 10) - oy - 50 + Config.offsetY, frames, false, false);
        }
    }
}
