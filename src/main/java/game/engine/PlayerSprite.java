/*
 * Runs the player sprite as a state machine keyed on tileIndex. Each idle tick, onIdle first runs
 * updateState, which ends timed and animation-driven states, and then handleInput, which maps the
 * level's key code to walking, jumps, strikes and scripted actions. moveMode 0, 1 (entered by
 * startSlide) and 2 (entered by readHeader for byte 21 or by startRising) change which
 * transitions, wall bounces and contact replies apply. Collision callbacks such as ignores,
 * isBlockedBy and pushOutside arm combo strikes and apply damage, and onInit and setAction feed
 * script actions such as summons, turret charging and a countdown. drawExtra paints the health
 * bar, coins, countdown and charge bar.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends Collectible {
    /**
     * Set together with moveMode 2 by readHeader and startRising. While true, launch picks state
     * 26 and onAirborne hovers instead of falling.
     */
    public boolean airborne;
    public boolean crouching;
    /**
     * knockback sets this to 0 and startFalling sets it to 1. State 23 stands up on landing only
     * when it is 1, and canHit only counts state 23 while it is 0.
     */
    private int stepState;
    /**
     * 0, 1 or 2. Mode 1 makes needsUpdate false and getCategory return 7. Mode 2 enables wall
     * bounces, the contact damage in ignores and the bounce state 30.
     */
    private int moveMode = 0;
    /**
     * Chooses the leap in state 35 and in applyLeapAir: 0 goes straight up, 1 and 2 are short hops
     * of 1400 to the left or right, and 3 and 4 are long hops of 4096 with a stronger rise of
     * -18432.
     */
    private int turnMode = 0;
    private boolean boosted = false;
    /**
     * velY from the previous moveMode 1 tick. updateGround resets turnMode to 0 when it sees the
     * change from rising (value <= 0) to not rising (velY >= 0).
     */
    private int lastVelocity;
    public boolean carrying;
    /**
     * Set only by onInit action 7. While true, drawExtra counts down and draws the timer, step
     * skips the camera clamp, and topEdge is lifted.
     */
    private boolean countdownActive;
    /**
     * Seconds left. drawExtra lowers it by at most one per call, after 1000 ms or more since
     * lastTickMillis. Below zero it is clamped to 0 and script 1 starts once, on the ground.
     */
    private int countdown;
    private long lastTickMillis;
    private int chargeCooldown;
    /**
     * Found by onInit actions 5 and 7, the same actions that set carrying. tickCharge calls
     * configureAim on it.
     */
    private Turret partner;
    /**
     * Ticks the action key has been held while carrying, from 0 up to 19. drawExtra shows it
     * against a bar maximum of 18.
     */
    private int charge;
    private int armedStrike;
    private int queuedStrike;
    private int savedVelocityX;
    /**
     * Counts ticks in states 11 and 12 and is reset by pounce. The slam comes when it passes 8.
     * State 13 then counts down from the value it was left with, so after the slam at 9 the
     * recovery lasts 9 ticks.
     */
    private int timer;
    /**
     * Counts how many times state 16 ends while stuck. The fourth one makes the scene continue.
     */
    private int hitCount;
    /**
     * Set by ignores on contact during state 12 and cleared by finishAttack. It makes state 12
     * turn into state 11 instead of slamming.
     */
    private boolean attackReady;
    /**
     * Armed each time a grounded jump starts, and used up by the single air strike (state 20) in
     * handleActions.
     */
    private boolean airStrikeReady;
    private boolean landed;
    private boolean pending;
    /**
     * True from the header when byte 7 is positive. While true, holding the action key on the
     * ground charges finishAttack instead of a plain strike; the first such attack clears it.
     */
    private boolean directional = true;
    /**
     * Set by setTarget and cleared at the end of every onIdle. A jump press in the same tick
     * starts a fade instead of a jump.
     */
    private boolean requested;
    private int targetX;
    private int targetY;
    /**
     * Position units from setTarget, placed by applyTarget. direction 1 gives the sign-bit state,
     * anything else 0.
     */
    private int direction;
    /**
     * Tick counter for the down state 18, reset when it expires.
     */
    private int idleTicks;
    /**
     * Counted in drawExtra for the special variant once Missile.explosionIndex reaches 16.
     */
    private int waitTicks;
    /**
     * Holds 8 after a category-8 hit and -1 otherwise. State 16 reads it to skip the knock-up.
     */
    private int lastHitCategory;
    /**
     * Header byte 7 equal to 21. This variant starts airborne in moveMode 2 and moves in fixed
     * dashes of 12288.
     */
    private boolean special;
    public boolean alternate;
    private boolean timeoutFired;
    /**
     * onWallLeft sets pendingBounceRight and onWallRight sets pendingBounceLeft, so the push in
     * updateState always points away from the wall that was hit.
     */
    private boolean pendingBounceLeft;
    private boolean pendingBounceRight;
    /**
     * Picks what an armed action key press performs: 0 attack, 2 and 3 summons, 4 spawn.
     * actionDelay then counts 50 ticks before the event actionParam is marked not done again.
     */
    private int actionType;
    private int actionParam;
    private int actionDelay;
    /**
     * Lives for one tick. onIdle copies it into wasRequested, which draw uses for a marker, and
     * then clears it.
     */
    boolean actionRequested;
    boolean wasRequested;
    /**
     * The actor from the latest trySummon call, or null when the spawn failed.
     */
    Collectible summoned = null;
    /**
     * Indexed by launchAt: x selects one of these 5 horizontal speeds and z one of the 6 rises.
     */
    private static final int[] jumpXOffsets = {3072, 3072, 9216, 9216, 12288};
    private static final int[] jumpYOffsets = {-10240, -10240, -18432, -22528, -25600, -30720};

    public PlayerSprite(int index, SpriteSet spriteSet) {
        // Fixes the group bit to 1 and the collision mask to 10. isBlockedBy only reacts to
        // sprites whose collision mask passes hasGroup.
        super(index, spriteSet);
        this.groupBits = 1;
        this.collisionMask = 10;
    }

    protected boolean readHeader(byte[] Data) {
        // Resets the per-level state before the superclass parses the header. Byte 7 selects the
        // variant: 21 starts airborne in moveMode 2, 26 sets alternate, and any positive value
        // keeps directional on.
        this.chargeCooldown = 0;
        this.actionDelay = 0;
        this.maxHitPoints = 10;
        this.hitPoints = this.maxHitPoints;
        this.directional = Data[7] > 0;
        this.special = Data[7] == 21;
        this.alternate = Data[7] == 26;
        if (this.special) {
            this.moveMode = 2;
            this.airborne = true;
            this.waitTicks = 0;
            // Only the special variant loads the explosion set. drawExtra later watches
            // Missile.explosionIndex to end that level.
            Missile.loadExplosions();
        } else {
            Missile.freeExplosions();
            this.moveMode = 0;
            this.airborne = false;
        }
        this.landed = false;
        this.crouching = false;
        this.requested = false;
        this.carrying = false;
        this.hitCount = 0;

        super.readHeader(Data);
        // Written after super.readHeader, so 10 is the value that remains whatever the superclass
        // set.
        this.feetOffset = 10;
        this.lastHitCategory = -1;
        this.idleTicks = 0;
        this.pendingBounceLeft = false;
        this.pendingBounceRight = false;
        this.timeoutFired = false;
        return true;
    }

    @Override
    public void step() {
        // In filter mode, begun by finishAttack, only the animation advances and the movement in
        // super.step is skipped until updateState calls endFilter.
        if (GameScene.filterMode) {
            advanceFrame();
        } else {
            super.step();
        }

        if (level.hasFollowTarget() && !this.countdownActive) {
            // Keeps the sprite's bounding box inside the scrolled view, except in states 11 to 13.
            // Example: with boundLeft -8 and scrollX 102400, a sprite whose left edge passes the
            // view is set to posX 102400 + 8192.
            if ((GameScene.state == 0) && (this.tileIndex != 12) && (this.tileIndex != 13) && (this.tileIndex != 11)) {
                int spriteLeft = this.posX + (this.boundLeft << 10);
                int spriteRight = this.posX + (this.boundRight << 10);
                int cameraLeft = level.scrollX;
                int cameraWidth = level.viewWidth;

                if (spriteLeft < cameraLeft) {
                    this.posX = cameraLeft - (this.boundLeft << 10);
                } else if (spriteRight > cameraLeft + cameraWidth) {
                    this.posX = cameraLeft + cameraWidth - (this.boundRight << 10);
                }
            }
        }
    }

    @Override
    public void onIdle() {
        // Per tick, states are advanced before input is read, so a state ended here can already
        // accept a key in the same tick.
        this.updateState();
        this.handleInput();

        // After an action, the event actionParam is set not done on the 50th tick. Example: 50, 49
        // and so on down to 0, and the call fires when 0 is reached.
        if (this.actionDelay > 0) {
            this.actionDelay--;
            if (this.actionDelay == 0) {
                this.scene.setEventDone(this.actionParam, false);
            }
        }
        // Cleared last, so the requests from setTarget and setAction only last the tick they were
        // made in.
        this.requested = false;
        this.wasRequested = this.actionRequested;
        this.actionRequested = false;
    }

    public void updateState() {
        // In moveMode 2 contacts are checked every tick, while in moveMode 1 only while falling
        // (velY > 0).
        if (this.moveMode == 2) {
            this.collideWithOthers();
            // Set by onWallLeft or onWallRight during the previous tick. The push is applied here and the
            // state switch below is skipped for this tick.
            if (this.pendingBounceRight) {
                this.velX = 12288;
                this.velY = -8192;
                // savedVelocityX receives a horizontal speed. States 26 and 27 copy it back into
                // velX.
                this.savedVelocityX = this.velX;
                applyFlags(26 | this.edgeFlags);
                this.pendingBounceRight = false;
                return;
            }
            if (this.pendingBounceLeft) {
                this.velX = -12288;
                this.velY = -8192;
                this.savedVelocityX = this.velX;
                this.applyFlags(26 | this.edgeFlags);
                this.pendingBounceLeft = false;
                return;
            }
        } else if (this.moveMode == 1 && this.velY > 0) {
            this.collideWithOthers();
        }

        // A sprite with no hit points that stays on the ground for two ticks in a row is stopped
        // and put into the down state 18.
        if (super.wasGrounded && this.grounded && this.hitPoints <= 0) {
            this.velX = 0;
            this.velY = 0;
            this.applyFlags(18 | this.edgeFlags);
        }

        // tileIndex holds the current state number, and each case decides when that state ends.
        switch (this.tileIndex) {
            case 2:
            case 3:
            case 4:
                this.updateGroundAction();
                break;

            case 6:
            case 7:
            case 8:
                this.updateJump();
                break;

            case 9:
                // The attack wind-up (state 9) leads into state 10, whose end starts the pounce
                // and closes the filter begun by finishAttack.
                if (this.isAnimEnded()) {
                    this.applyFlags(10 | this.edgeFlags);
                }
                break;

            case 10:
                if (this.isAnimEnded()) {
                    this.pounce();
                    this.scene.endFilter();
                }
                break;

            case 11:
                // While carrying, state 11 ends with its animation into state 0, keeping the
                // current edge bits.
                if (this.carrying && this.isAnimEnded()) {
                    this.applyFlags(this.edgeFlags);
                    return;
                }
                this.timer++;
                if (this.timer > 8) {
                    this.slam();
                } else {
                    this.collideWithOthers();
                }
                break;

            case 12:
                // Pounce: contact through ignores turns it into state 11. With no contact, the
                // slam comes on the 9th tick.
                this.timer++;
                if (this.attackReady) {
                    this.applyFlags(11 | this.edgeFlags);
                } else if (this.timer > 8) {
                    this.slam();
                } else {
                    this.collideWithOthers();
                }
                break;

            case 13:
                // Post-decrement test: the recovery ends when timer reaches 0, and then the sprite
                // stands and the scene is reset.
                if (--this.timer <= 0) {
                    this.velX = 0;
                    this.stand(this.edgeFlags);
                    level.resetScene();
                }
                break;

            case 14:
                if (this.isAnimEnded()) {
                    this.scene.stepScript();
                }
                break;

            case 16:
                // Hurt state. Horizontal motion is held at 0 until the animation ends, and then
                // the case picks the category-8 path, the defeat knock-up with sound 6, or
                // standing. In the air it drifts into state 17 at 4096.
                this.velX = 0;
                if (this.isAnimEnded()) {
                    if (this.stuck) {
                        if (++this.hitCount > 3) {
                            this.scene.onContinue();
                        }
                        return;
                    }
                    if (this.grounded) {
                        // lastHitCategory 8 is recorded by onHit for category-8 hits. It skips the
                        // knock-up and goes straight to state 18.
                        if (this.lastHitCategory == 8) {
                            this.applyFlags(18 | this.edgeFlags);
                            this.lastHitCategory = -1;
                        } else if (this.hitPoints <= 0) {
                            this.velX = 4096;
                            this.velY = -8192;
                            if (mirrored) {
                                this.velX = -this.velX;
                            }
                            this.applyFlags(17 | this.edgeFlags);
                            GameUtils.playSound(6, 1);
                        } else {
                            this.stand(this.edgeFlags);
                        }
                    } else {
                        this.velX = 4096;
                        this.velY = 0;
                        if (mirrored) {
                            this.velX = -this.velX;
                        }
                        this.applyFlags(17 | this.edgeFlags);
                    }
                }
                break;

            case 17:
                // The knock-up ends only once it has both landed and finished animating, leading
                // to the down state 18 or to standing.
                if (this.isAnimEnded() && this.grounded) {
                    this.velX = 0;
                    if (this.hitPoints <= 0) {
                        this.applyFlags(18 | this.edgeFlags);
                    } else {
                        this.stand(this.edgeFlags);
                    }
                }
                break;

            case 18:
                this.velX = 0;
                // Post-increment: the test first succeeds on the 22nd tick in this state. The
                // sprite then stands up if hit points are left, otherwise the scene continues.
                if (this.idleTicks++ > 20) {
                    this.idleTicks = 0;
                    if (this.hitPoints > 0) {
                        this.stand(this.edgeFlags);
                    } else {
                        this.scene.onContinue();
                    }
                }
                break;

            case 19:
            case 22:
                if (this.isAnimEnded()) {
                    this.stand(this.edgeFlags);
                }
                break;

            case 20:
                // Air strike: at its end the sprite goes back to the fall states, 8 when velY is
                // over 5120, else 7. While still rising it stays in 20.
                if (this.isAnimEnded()) {
                    if (this.velY > 5120) {
                        this.applyFlags(8 | this.edgeFlags);
                    } else if (this.velY >= 0) {
                        this.applyFlags(7 | this.edgeFlags);
                    }
                } else if (this.frame > 0) {
                    this.collideWithOthers();
                }
                break;

            case 23:
                if (this.grounded && this.isAnimEnded() && this.stepState == 1) {
                    this.stand(this.edgeFlags);
                }
                break;

            case 26:
                // No break: state 26 also copies savedVelocityX in the tick it switches to 27, so
                // the horizontal speed holds through the whole arc.
                if (this.velY >= 0) {
                    this.applyFlags(27 | this.edgeFlags);
                }
            case 27:
                this.velX = this.savedVelocityX;
                break;

            case 30:
                if (this.isAnimEnded()) {
                    this.applyFlags(24 | this.edgeFlags);
                }
                break;

            case 34:
                // Slide landing: the next leap follows from turnMode once on the ground. A boosted
                // leap keeps the speed saved by launchAt.
                if (this.grounded && this.isAnimEnded()) {
                    this.applyLeapAir();
                }
                if (this.boosted) {
                    this.velX = this.savedVelocityX;
                }
                break;

            case 35:
                if (this.boosted) {
                    this.velX = this.savedVelocityX;
                    return;
                }
                // Non-boosted leap: while the sprite was still grounded last tick, the velocities
                // are reapplied from turnMode. On landing it moves to state 34 with sound 4.
                if (super.wasGrounded) {
                    switch (this.turnMode) {
                        case 0:
                            this.velX = 0;
                            this.velY = -10240;
                            break;

                        case 1:
                            this.velX = -1400;
                            this.velY = -10240;
                            break;

                        case 2:
                            this.velX = 1400;
                            this.velY = -10240;
                            break;

                        case 3:
                            this.velX = -4096;
                            this.velY = -18432;
                            break;

                        case 4:
                            this.velX = 4096;
                            this.velY = -18432;
                            break;
                    }
                }
                if (this.grounded) {
                    this.applyFlags(34 | this.edgeFlags);
                    GameUtils.playSound(4, 1);
                }
                break;

            case 36:
                if (this.isAnimEnded()) {
                    this.applyFlags(35 | this.edgeFlags);
                }
                break;
        }
    }

    public void handleInput() {
        // Only runs when isActive allows it. The switch matches exact key codes, so a state with
        // two bits set matches no case and falls to updateGround.
        if (isActive()) {
            int key = level.getKeyState();

            // While carrying, input only charges the turret, and only with a countdown running or
            // the level at its target.
            if (this.carrying) {
                if (this.countdownActive || level.isAtTarget()) {
                    this.tickCharge(key);
                }
                return;
            }

            switch (key) {
                case 1:
                    // State 33, the airborne patrol pose from onPatrol, ignores the horizontal
                    // keys.
                    if (this.tileIndex == 33) {
                        break;
                    }

                    if (this.special && this.grounded) {
                        // -2147483621 is Integer.MIN_VALUE | 27, the sign-bit form of the dash
                        // state 27 that the right-hand key sets without it.
                        this.applyFlags(-2147483621);
                        this.velX = -12288;
                        return;
                    }

                    // In moveMode 1, left only records the turn for the next leap.
                    if (this.moveMode == 1) {
                        this.turnMode = 1;
                        break;
                    }

                    if (this.carrier != null) {
                        this.turnMode = 1;
                    }

                    this.moveLeft();
                    break;

                case 2:
                    if (this.tileIndex == 33) {
                        break;
                    }

                    if (this.special && this.grounded) {
                        this.applyFlags(27);
                        this.velX = 12288;
                        return;
                    }

                    if (this.moveMode == 1) {
                        this.turnMode = 2;
                        break;
                    }

                    if (this.carrier != null) {
                        this.turnMode = 2;
                    }

                    this.moveRight();
                    break;

                case 4:
                    // A jump press ends patrolling with a forward launch. moveMode 2 uses the
                    // weaker rise of -9192.
                    if (this.patrolling) {
                        if (this.mirrored) {
                            this.launch(-8192, this.moveMode == 2 ? -9192 : -12288, this.edgeFlags);
                        } else {
                            this.launch(8192, this.moveMode == 2 ? -9192 : -12288, this.edgeFlags);
                        }
                        this.patrolling = false;
                        break;
                    }

                    // Ground jumps are refused while crouching. A pending setTarget request turns
                    // the press into a fade.
                    if (!this.airborne && !this.special) {
                        if (this.crouching) {
                            break;
                        }

                        if (this.requested) {
                            this.scene.startFade();
                            break;
                        }

                        this.jumpDefault();
                        break;
                    }
                    // Airborne or special sprites only hop straight up from the ground, keeping
                    // their current velX.
                    if (this.grounded) {
                        this.launch(this.velX, -10240, this.edgeFlags);
                    }
                    break;

                case 16:
                    if (this.tileIndex == 33) {
                        break;
                    }

                    // Example: with actionType 2 armed by setAction, the press summons type 1,
                    // sets actionDelay to 50 and marks the event actionParam done.
                    if (this.actionRequested) {
                        switch (this.actionType) {
                            case 0:
                                this.finishAttack();
                                break;

                            case 2:
                                this.trySummon(1);
                                break;

                            case 3:
                                this.trySummon(2);
                                break;

                            case 4:
                                Collectible target = (Collectible) this.scene.spawnActor(Collectible.summonTypes[3], -1);
                                if (target != null) {
                                    target.enterScene();
                                }
                                break;
                        }
                        this.actionDelay = 50;
                        this.scene.setEventDone(this.actionParam, true);
                    } else {
                        this.handleActions();
                    }
                    break;

                case 32:
                    if (this.tileIndex == 33) {
                        break;
                    }

                    // While crouching, the left jump only selects the long left leap (turnMode 3).
                    if (!this.airborne && !this.special) {
                        if (this.crouching) {
                            this.turnMode = 3;
                            break;
                        }

                        this.jumpLeft();
                        break;
                    }
                    if (this.grounded) {
                        if (this.special) {
                            // The special variant passes Integer.MIN_VALUE as its edge bits. The
                            // right-hand jump passes 0.
                            this.launch(-10240, -12288, Integer.MIN_VALUE);
                        } else {
                            this.launch(-10240, -12288, this.edgeFlags);
                        }
                    }
                    break;

                case 128:
                    if (this.tileIndex == 33) {
                        break;
                    }

                    // Mirrors the left-jump branch: crouching records turnMode 4 for the long
                    // right leap.
                    if (!this.airborne && !this.special) {
                        if (this.crouching) {
                            this.turnMode = 4;
                            break;
                        }

                        this.jumpRight();
                        break;
                    }
                    if (this.grounded) {
                        if (special) {
                            this.launch(10240, -12288, 0);
                        } else {
                            this.launch(10240, -12288, this.edgeFlags);
                        }
                    }
                    break;

                default:
                    this.updateGround();
                    break;
            }
        }
    }

    private void tickCharge(int key) {
        // After each shot, chargeCooldown = 20 blocks charging for 20 calls. It keeps going negative
        // while idle, and any value of zero or less lets charging proceed.
        if (--this.chargeCooldown > 0) {
            return;
        }

        // Holding key 16 adds one per tick. The shot fires by itself once charge passes 18, or on
        // release with whatever was charged: releasing after 10 ticks aims with 10. The value
        // matches the progress bar's maximum of 18 in drawExtra.
        if (key == 16) {
            this.charge++;
            if (this.charge > 18) {
                this.applyFlags(2 | this.edgeFlags);
                // configureAim gets the charge before it is reset, so an automatic shot always
                // aims with 19.
                this.partner.configureAim(2, this.charge, this);
                this.charge = 0;
                this.chargeCooldown = 20;
            }
        } else if (this.charge > 0) {
            this.applyFlags(2 | this.edgeFlags);
            this.partner.configureAim(2, this.charge, this);
            this.charge = 0;
            this.chargeCooldown = 20;
        }
    }

    private void handleActions() {
        // Grounded: while directional, the hold counts on level.keyHoldTicks, and finishAttack
        // fires on the sixth call (values 0 to 4 fail, 5 passes). Otherwise a press starts strike
        // 2 from state 0, or queues the next combo step during states 2 and 3. In the air only one
        // strike per jump.
        if (this.airborne || this.crouching) {
            return;
        }

        if (this.grounded) {
            if (this.directional) {
                if (level.keyHoldTicks++ > 4) {
                    this.finishAttack();
                    this.directional = false;
                }
            } else {
                switch (this.tileIndex) {
                    case 0:
                        this.startStrike();
                        break;

                    case 2:
                        // Queues state 3 to follow state 2. updateGroundAction applies it only if
                        // ignores armed the same value.
                        this.queuedStrike = 3;
                        level.clearKeyState();
                        break;

                    case 3:
                        this.queuedStrike = 4;
                        level.clearKeyState();
                        break;

                    case 4:
                        // State 4 is the last combo step, so the press clears the chain.
                        this.queuedStrike = 0;
                        this.armedStrike = 0;
                        break;

                    default:
                        this.queuedStrike = 0;
                        this.armedStrike = 0;
                        this.stand(this.edgeFlags);
                        break;
                }
            }
        } else if (airStrikeReady) {
            this.applyFlags(20 | this.edgeFlags);
            airStrikeReady = false;
        }
    }

    private void jumpDefault() {
        boolean start = false;
        // Starts only from states 0 or 21 on the ground (canAct), and arms one air strike for the
        // jump.
        if (this.canAct()) {
            start = true;
            airStrikeReady = true;
            this.pending = false;
        } else if (this.pending) {
            start = this.landed;
            if (start) {
                this.pending = false;
            }
        }

        if (start) {
            // A jump started while landed is about 4/3 higher: 10240 * 4 / 3 = 13653. landed is
            // set in ignores during states 6 to 8 and cleared by updateJump every tick.
            this.launch(0, this.landed ? -13653 : -10240, this.edgeFlags);
        }
    }

    private void jumpLeft() {
        boolean start = false;
        // Jumps only when already mirrored. Otherwise a grounded sprite is stood with the sign-bit
        // flag instead of jumping.
        if (this.mirrored) {
            if (this.canAct()) {
                start = true;
                airStrikeReady = true;
                this.pending = false;
            } else if (this.pending) {
                start = this.landed;
                if (start) {
                    this.pending = false;
                }
            }
        } else if (this.grounded) {
            this.stand(Integer.MIN_VALUE);
        }

        if (start) {
            this.launch(-4096, this.landed ? -13653 : -10240, Integer.MIN_VALUE);
        }
    }

    private void jumpRight() {
        boolean start = false;
        // The right-hand counterpart: an unmirrored sprite jumps, and a mirrored one is stood with
        // flag 0.
        if (!this.mirrored) {
            if (this.canAct()) {
                start = true;
                airStrikeReady = true;
                this.pending = false;
            } else if (this.pending) {
                start = this.landed;
                if (start) {
                    this.pending = false;
                }
            }
        } else if (this.grounded) {
            this.stand(0);
        }

        if (start) {
            this.launch(4096, this.landed ? -13653 : -10240, 0);
        }
    }

    public void launch(int x, int z, int state) {
        // A carrier adds its motion. In carrier mode 0 only half of an upward speed is added.
        // Otherwise two thirds of both axes are added: z -10240 on a carrier moving up at -3072
        // gives -10240 - 2048 = -12288.
        if (this.carrier != null) {
            int carrierY = this.carrier.getVelocityX();
            int carrierZ = this.carrier.getVelocityY();
            if (this.carrier.getMode() == 0) {
                if (carrierZ < 0) {
                    z += carrierZ / 2;
                }
            } else {
                x += carrierY * 2 / 3;
                z += carrierZ * 2 / 3;
            }
        }

        this.velX = x;
        this.velY = z;
        this.accelY = 0;
        // States 6, 7, 26 and 27 copy savedVelocityX back into velX every tick, so the launch
        // speed is kept in the air.
        this.savedVelocityX = x;
        // The jump state depends on the mode: 26 when airborne, 35 when crouching, else 6, each
        // ORed with the given edge bits.
        if (this.airborne) {
            this.applyFlags(26 | state);
        } else if (this.crouching) {
            this.applyFlags(35 | state);
        } else {
            this.applyFlags(6 | state);
        }
    }

    private void moveLeft() {
        // Grounded only. Crouching starts a slide leap to the left. From states 0 or 21, a
        // mirrored sprite enters state 1 at -8192, and an unmirrored one is only stood with the
        // sign bit.
        if (!this.airborne) {
            if (this.crouching) {
                if (this.grounded) {
                    startSliding(Integer.MIN_VALUE);
                }
            } else if (this.canAct()) {
                if (this.mirrored) {
                    if (this.tileIndex != 1) {
                        this.applyFlags(-2147483647);
                        this.velX = -8192;
                    }
                } else {
                    this.stand(Integer.MIN_VALUE);
                }
            }
        }
    }

    private void moveRight() {
        // The right-hand counterpart of moveLeft: state 1 at 8192 when facing right, and stand(0)
        // otherwise.
        if (!this.airborne) {
            if (this.crouching) {
                if (this.grounded) {
                    startSliding(0);
                }
            } else if (this.canAct()) {
                if (!this.mirrored) {
                    if (this.tileIndex != 1) {
                        this.applyFlags(1);
                        this.velX = 8192;
                    }
                } else {
                    this.stand(0);
                }
            }
        }
    }

    private void finishAttack() {
        // Enters the wind-up state 9 and spawns effect 4 at 20 px above the position (20480 = 20
        // << 10). It then begins a filter holding this sprite and the effect, so step only
        // animates until state 10 ends.
        if (this.grounded) {
            this.applyFlags(9 | this.edgeFlags);

            Sprite spawned = this.spawnEffect(this.posX, this.posY - 20480, 4);

            this.scene.beginFilter();
            this.scene.addFilterSlot(this.slot);
            if (spawned != null) {
                this.scene.addFilterSlot(spawned.slot);
            }
            this.velX = 0;
            this.accelX = 0;
            this.attackReady = false;
            level.keyHoldTicks = 0;
            level.clearKeyState();
        }
    }

    private boolean trySummon(int type) {
        // Returns false in the air or when the spawn fails. Only an accepted enterScene plays the
        // summon pose, 19 for types 1 and 2 and 22 for type 3.
        if (!this.grounded) {
            return false;
        }

        this.summoned = (Collectible) this.scene.spawnActor(Collectible.summonTypes[type], -1);

        Collectible spawned = this.summoned;
        if (spawned != null && spawned.enterScene()) {
            if (type == 1 || type == 2) {
                this.applyFlags(19 | edgeFlags);
            } else if (type == 3) {
                this.applyFlags(22 | edgeFlags);
            }
            return true;
        }

        return false;
    }

    private void pounce() {
        // Starts the pounce state 12 at 10240 in the facing direction, negated when mirrored, with
        // the timer reset for the 8-tick limit.
        this.timer = 0;

        this.velX = 10240;
        this.applyFlags(12 | this.edgeFlags);
        if (mirrored) {
            this.velX = -this.velX;
        }
    }

    private void slam() {
        // Uses the opposite sign to pounce: an unmirrored sprite gets -10240, so the sprite moves
        // back against the pounce in state 13.
        this.velX = 10240;
        this.applyFlags(13 | this.edgeFlags);
        if (!mirrored) {
            this.velX = -this.velX;
        }
    }

    protected void updateGround() {
        // Runs on ticks with no matching key. It stops a grounded special sprite, tracks the leap
        // apex in moveMode 1, stands from the walk state 1, and fires a strike when a key hold is
        // pending and no strike is running.
        if (this.special && this.grounded) {
            this.velX = 0;
            return;
        }

        if (this.moveMode == 1) {
            if (!this.grounded) {
                if (lastVelocity <= 0 && this.velY >= 0) {
                    this.turnMode = 0;
                }

                if (this.tileIndex == 35) {
                    this.accelX = 0;
                }
            }
            lastVelocity = this.velY;
        }

        if (this.tileIndex == 1) {
            this.stand(this.edgeFlags);
        } else if (level.keyHoldTicks > 0 && !this.isStriking()) {
            this.startStrike();
        }
    }

    private boolean startStrike() {
        // Always returns true. Zeroing keyHoldTicks keeps updateGround from starting the same
        // strike again on the next tick.
        this.applyFlags(2 | this.edgeFlags);
        level.keyHoldTicks = 0;
        level.clearKeyState();
        return true;
    }

    private void updateGroundAction() {
        // Combo chain: states 2 and 3 may continue into the armed next state. State 4 and any
        // unmatched chain reset and stand.
        if (this.isAnimEnded()) {
            if (this.tileIndex == 4) {
                this.resetAction();
            } else if (this.queuedStrike > 0) {
                // A combo step continues only when the button was pressed again during the strike
                // (queuedStrike, set in handleActions) and the strike connected (armedStrike, set in
                // ignores). Pressing during state 2 without a hit leaves armedStrike 0, so the chain
                // resets.
                if (this.queuedStrike == this.armedStrike) {
                    // When the armed state equals the current one, resetAction stands first and
                    // the same strike is then applied again.
                    if (this.tileIndex == this.armedStrike) {
                        this.resetAction();
                    }
                    this.applyFlags(this.armedStrike | this.edgeFlags);
                } else {
                    this.resetAction();
                }
            } else {
                this.resetAction();
            }
        } else {
            // Hit frames: others are touched from frame 1 of state 2, on every frame of state 3,
            // and from frame 2 of state 4.
            switch (this.tileIndex) {
                case 2:
                    if (this.frame > 0) {
                        bumpEntities();
                    }
                    break;

                case 3:
                    bumpEntities();
                    break;

                case 4:
                    if (this.frame > 1) {
                        bumpEntities();
                    }
                    break;
            }
        }
    }

    private void resetAction() {
        this.armedStrike = 0;
        this.queuedStrike = 0;
        if (this.grounded) {
            this.stand(this.edgeFlags);
        }
    }

    private void updateJump() {
        // State 6 rises until velY reaches 0 and then becomes 7. State 7 turns into 8 once velY
        // passes 5120.
        this.landed = false;
        if (this.tileIndex == 6) {
            if (this.velY >= 0) {
                this.applyFlags(7 | this.edgeFlags);
            }
            this.velX = this.savedVelocityX;
        } else if (this.tileIndex == 7) {
            if (this.velY > 5120) {
                this.applyFlags(8 | this.edgeFlags);
            }
            this.velX = this.savedVelocityX;
        }
    }

    private void stand(int edgeFlags) {
        // Callers pass edgeFlags to keep the current bits, or a fixed 0 or Integer.MIN_VALUE to
        // choose the facing.
        this.velX = 0;
        this.accelX = 0;
        this.applyFlags(0 | edgeFlags);
    }

    private boolean canAct() {
        // Only states 0 and 21, and only on the ground, accept a new walk, jump or script attack.
        return (this.grounded) && ((this.tileIndex == 0) || (this.tileIndex == 21));
    }

    public boolean isStriking() {
        // The ground combo states 2 to 4 and the air strike 20. These make the sprite invulnerable
        // and switch the edge offsets to the atlas frame box.
        return this.tileIndex == 2 || this.tileIndex == 3 || this.tileIndex == 4 || this.tileIndex == 20;
    }

    // 受伤扣分
    private void onHit(Sprite sprite) {
        // Picks the hurt state by mode (36, 30 or 16) and shows effect 1 at 25 px above. hitPoints
        // is reduced by getDamage(category) with no lower bound, and values at or below 0 are
        // caught by the checks in updateState.
        int category = sprite.getCategory();
        int lvCount = getDamage(category);

        if (moveMode == 1) {
            applyFlags(36 | edgeFlags);
        } else if (moveMode == 2) {
            applyFlags(30 | edgeFlags);
        } else {
            applyFlags(16 | edgeFlags);
        }

        spawnEffect(posX, posY - 25600, 1);
        // 玩家血条
        this.hitPoints = this.hitPoints - lvCount;

        if (category == 8) {
            this.lastHitCategory = category;
        }

        GameUtils.playSound(5, 1);
    }

    public void launchAt(int x, int z, int direction) {
        if (this.grounded) {
            // boosted makes states 34 and 35 keep the saved horizontal speed. It is cleared by
            // onLanded when not special.
            this.boosted = true;
            // direction > 0 takes the negated horizontal offset with the sign-bit flag. Example:
            // launchAt(2, 3, 1) launches at -9216 with a rise of -25600.
            if (direction > 0) {
                this.launch(-jumpXOffsets[x], jumpYOffsets[z], Integer.MIN_VALUE);
            } else {
                this.launch(jumpXOffsets[x], jumpYOffsets[z], 0);
            }
        }
    }

    public void setTarget(int x, int z, int state) {
        if (this.grounded) {
            this.requested = true;
            // Tile coordinates are doubled and converted to position units. Example: tile 3 with
            // tileWidth 16 gives 3 * 16 * 2 = 96 px, stored as 98304.
            this.targetX = ((x * this.tileMap.tileWidth) * 2) << 10;
            this.targetY = ((z * this.tileMap.tileHeight) * 2) << 10;
            this.direction = state;
        }
    }

    public void applyTarget() {
        // Places the sprite at the target from setTarget, stands it with the facing from
        // direction, then refreshes the tile map and resets the scene.
        this.posX = this.targetX;
        this.posY = this.targetY;
        this.applyFlags(0 | (this.direction == 1 ? Integer.MIN_VALUE : 0));
        this.tileMap.refresh();
        level.resetScene();
    }

    private boolean isVulnerable() {
        // No damage while striking, when already out of hit points, in the hurt and down states 16
        // and 18, or in the attack sequence 9 to 13.
        if (this.isStriking() || this.hitPoints <= 0
                || this.tileIndex == 16
                || this.tileIndex == 18
                || this.tileIndex == 12
                || this.tileIndex == 13
                || this.tileIndex == 9
                || this.tileIndex == 10
                || this.tileIndex == 11) {
            return false;
        }
        return true;
    }

    private boolean isPushable() {
        // Only the walk state 1 and the jump states 6 to 8 can be pushed out of another sprite.
        return this.tileIndex == 1 || this.tileIndex == 6 || this.tileIndex == 7 || this.tileIndex == 8;
    }

    public void pushOutside(Sprite other, int paramA, int index, int paramB, int paramC) {
        if (!this.isPushable()) {
            return;
        }

        // No push when the other sprite's position is more than two thirds of |index| pixels below
        // this one. Example: index -30 gives 20, so a gap of 25 px is skipped.
        int threshold = index * 2 / 3;
        if (threshold < 0) {
            threshold = -threshold;
        }

        if (other.posY - this.posY >> 10 > threshold) {
            return;
        }

        int scaledA = other.posX + (paramA << 10);
        int scaledB = other.posX + (paramB << 10);

        // Puts this sprite's far bound one pixel outside the other's paramA edge (coming from the
        // left) or its paramB edge (from the right). It then clears prevX and velX.
        if (this.posX < other.posX) {
            this.posX = scaledA - ((this.boundRight + 1) << 10);
        } else {
            this.posX = scaledB - ((this.boundLeft - 1) << 10);
        }

        this.prevX = 0;
        this.velX = 0;
    }

    public void knockback(int x, int y) {
        // Enters state 23 with an upward pop of -6144. The horizontal speed toward x is one fifth
        // of the pixel gap: 23 px gives 4 << 10 = 4096. Under 5 px velX is left unchanged.
        this.applyFlags(23 | this.edgeFlags);

        this.velY = -6144;
        x >>= 10;

        int offsetX = this.posX >> 10;
        int delta = Math.abs(offsetX - x);

        if (delta / 5 > 0) {
            if (x > offsetX) {
                this.velX = (delta / 5) << 10;
            } else {
                this.velX = -((delta / 5) << 10);
            }
        }

        this.stepState = 0;
    }

    public void startRising(int state) {
        // Enters moveMode 2 in state 24. State 0 moves at 12288 and any other value at -12288.
        this.airborne = true;
        this.moveMode = 2;
        this.applyFlags(24 | state);
        if (state == 0) {
            this.velX = 12288;
        } else {
            this.velX = -12288;
        }
    }

    public void startFalling() {
        // Leaves moveMode 2, which ignores uses when hitPoints run out. stepState 1 lets state 23
        // stand on landing and keeps canHit false.
        this.airborne = false;
        this.crouching = false;
        this.moveMode = 0;
        this.stepState = 1;
        this.applyFlags(23 | this.edgeFlags);
    }

    public boolean canHit(Follower follower) {
        // Counts only a sprite falling (velY > 0) in state 23 after knockback that touches the
        // follower.
        return this.collidesWith(follower) && this.tileIndex == 23 && this.stepState == 0 && this.velY > 0;
    }

    public void applyLeapAir() {
        // Matches the velocity table of state 35. -2147483613 is Integer.MIN_VALUE | 35, used for
        // the left cases 1 and 3. Cases 2 and 4 set plain 35, and case 0 keeps edgeFlags.
        switch (this.turnMode) {
            case 0:
                this.applyFlags(35 | edgeFlags);
                this.velX = 0;
                this.velY = -10240;
                break;

            case 1:
                this.applyFlags(-2147483613);
                this.velX = -1400;
                this.velY = -10240;
                break;

            case 2:
                this.applyFlags(35);
                this.velX = 1400;
                this.velY = -10240;
                break;

            case 3:
                this.applyFlags(-2147483613);
                this.velX = -4096;
                this.velY = -18432;
                break;

            case 4:
                this.applyFlags(35);
                this.velX = 4096;
                this.velY = -18432;
                break;
        }

        // A boosted leap stores the new velX so that states 34 and 35 keep it every tick.
        if (boosted) {
            this.savedVelocityX = this.velX;
        }
    }

    public void startSlide() {
        // Enters moveMode 1 with a straight leap (turnMode 0) from the slide landing state 34,
        // with sound 4.
        this.turnMode = 0;
        this.crouching = true;
        this.moveMode = 1;
        this.applyFlags(34 | edgeFlags);

        GameUtils.playSound(4, 1);
    }

    public void startSliding(int flags) {
        this.crouching = true;
        this.applyFlags(35 | flags);

        // flags 0 gives +1400, and any other value -1400, with a downward velY of 10240. moveMode
        // is left as it is.
        if (flags == 0) {
            this.velX = 1400;
        } else {
            this.velX = -1400;
        }

        this.velY = 10240;
    }

    protected boolean isActive() {
        // Input is blocked in the rise state 6, the attack, hurt and down sequences, the summon
        // poses, knockback and the bounce states. State 33 while patrolling returns true at once,
        // before the isFinished check.
        boolean active = super.isActive();
        if (active) {
            switch (this.tileIndex) {
                case 6:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 16:
                case 17:
                case 18:
                case 19:
                case 22:
                case 23:
                case 26:
                case 30:
                case 32:
                case 36:
                    active = false;
                    break;

                case 33:
                    if (this.patrolling) {
                        return true;
                    }
                    break;
            }
        }

        if (active) {
            active = !this.isFinished();
        }

        return active;
    }

    protected void onWallLeft() {
        // Only a grounded moveMode 2 sprite that is not boosted queues a bounce. A wall hit during
        // the pounce state 12 slams at once.
        if (this.grounded && this.moveMode == 2 && !this.boosted) {
            this.pendingBounceRight = true;
        }

        if (this.tileIndex == 12) {
            this.slam();
        }
    }

    protected void onWallRight() {
        // The right-wall counterpart: it queues the leftward bounce, and state 12 slams.
        if (this.grounded && this.moveMode == 2 && !this.boosted) {
            this.pendingBounceLeft = true;
        }

        if (this.tileIndex == 12) {
            this.slam();
        }
    }

    protected void onLanded() {
        // The special variant only enters state 25 on its first grounded tick and keeps boosted as
        // it is.
        if (this.special) {
            if (!super.wasGrounded) {
                this.applyFlags(25 | this.edgeFlags);
            }
            return;
        }

        this.boosted = false;

        // In moveMode 0 a fresh landing stands, unless the state is one of the hurt, down, slam or
        // knockback states (13, 16, 17, 18, 23), which handle their own landing. moveMode 2 lands
        // through startLanding, and moveMode 1 does nothing here.
        switch (this.moveMode) {
            case 0:
                if (this.tileIndex == 16
                        || this.tileIndex == 17
                        || this.tileIndex == 18
                        || this.tileIndex == 13
                        || this.tileIndex == 23) {
                    return;
                }

                if (!super.wasGrounded) {
                    this.stand(this.edgeFlags);
                }
                break;

            case 1:
                break;

            case 2:
                this.startLanding();
                break;
        }
    }

    protected void onFloorHit() {
        // Touching a floor ends any ride, detaching from the carrier and dropping the reference.
        if (this.carrier != null) {
            this.carrier.detachRider();
            this.carrier = null;
        }
    }

    protected void startLanding() {
        // Only on the first grounded tick: enters state 25 at 12288 in the facing direction.
        if (!super.wasGrounded) {
            this.applyFlags(25 | this.edgeFlags);
            if (this.mirrored) {
                this.velX = -12288;
            } else {
                this.velX = 12288;
            }
        }
    }

    protected void onAirborne() {
        // fell below the level's lower bound
        if ((this.posY >> 10) > this.tileMap.getHeight()) {
            // Continues the scene only when the scene's current sprite has this sprite's type.
            Sprite curStage = this.scene.getCurrent();
            if (curStage.type != this.type) {
                return;
            }

            this.scene.onContinue();
            return;
        }

        if (this.prevY < 0) {
            return;
        }

        // Airborne sprites hover. Walking off an edge starts the fall state 6 with velY 3072 and
        // no saved speed. States already in the air (6 to 8, 23) are left alone, the pounce slams,
        // and a stuck hurt sprite is defeated.
        if (this.airborne) {
            this.startHover();
        } else if (!this.crouching) {
            switch (this.tileIndex) {
                case 2:
                    if (this.isAnimEnded()) {
                        this.velX = 0;
                        this.velY = 3072;
                        this.savedVelocityX = 0;

                        this.applyFlags(6 | this.edgeFlags);
                    }
                    return;

                case 6:
                case 7:
                case 8:
                case 23:
                    return;

                case 12:
                    this.slam();
                    break;

                case 16:
                case 17:
                    if (this.stuck) {
                        onHazardTile();
                    }
                    return;
            }

            if (super.wasGrounded) {
                this.velX = 0;
                this.velY = 3072;
                this.savedVelocityX = 0;

                this.applyFlags(6 | this.edgeFlags);
            }
        }
    }

    protected void startHover() {
        // Only on the tick the ground was lost: enters the hover state 28 with a small downward
        // speed of 3072.
        if (super.wasGrounded) {
            this.velX = 0;
            this.velY = 3072;
            this.applyFlags(28 | this.edgeFlags);
        }
    }

    public void drawExtra(Graphics g) {
        // HUD inside a fixed 176 by 208 clip. Levels below 8 get the frame, icon, health bar and
        // coin count. Level 9 gets frame piece 44 with a bar 7 px narrower than that piece, and
        // level 8 gets neither.
        g.setClip(0, 0, 176, 208);

        if (level.level < 8) {
            GameScene.frameSprite.paint(g, 0, 0, 0);
            Collectible.drawIcon(g, 30, 25, 20);
            if (this.hitPoints > 0) {
                // The bar width scales with the remaining share: hitPoints 5 of 10 gives 55 of 111
                // px.
                GameUtils.drawGradientBars(g, 44, 3, this.hitPoints * 111 / this.maxHitPoints, 3, Collectible.healthColors);
            }

            SpriteSheet image = SpriteSheet.getCache(10);
            image.paint(g, 82, 15, 2);
            image.paint(g, 100, 20, 6);
            GameUtils.drawNumber(g, 130, 18, Collectible.coins, true, false);
        } else if (level.level == 9) {
            int drawX = 1;
            int drawY = 1;

            GameScene.frameSprite.paint(g, drawX, drawY, 44);
            if (this.hitPoints > 0) {
                drawX += 3;
                drawY += 3;
                GameUtils.drawGradientBars(g, drawX, drawY, this.hitPoints * (GameScene.frameSprite.getWidth(44) - 7) / this.maxHitPoints, 3, Collectible.healthColors);
            }
        }

        if (GameScene.state == 0) {
            if (this.countdownActive) {
                long curTick = System.currentTimeMillis();

                if ((curTick - this.lastTickMillis) / 1000L > 0L) {
                    --this.countdown;
                    this.lastTickMillis = curTick;
                }

                if (this.countdown < 0) {
                    this.countdown = 0;

                    if (this.grounded && !this.timeoutFired) {
                        this.timeoutFired = true;
                        this.scene.startScript(1);
                    }
                }

                // The timer moves 12 px up for each level above 8. Example: level 9 draws the
                // label at y 4 and the number at y 8.
                GameScene.frameSprite.paint(g, 5, 16 - (level.level - 8) * 12, 29);
                GameUtils.drawNumber(g, 50, 20 - (level.level - 8) * 12, this.countdown, false, false);
            } else if (this.special && Missile.explosionIndex >= 16 && this.waitTicks++ > 50) {
                this.scene.startScript(1);
            }
        }

        // Charge bar with a maximum of 18, placed at 25, 42 on level 6 and in the corner
        // elsewhere.
        if (this.carrying) {
            if (level.level == 6) {
                level.drawProgressBar(g, 25, 42, this.charge - 0, 18, false);
            } else {
                level.drawProgressBar(g, 1, 1, this.charge - 0, 18, false);
            }
        }
    }

    public boolean ignores(Sprite other) {
        if (this.moveMode == 2) {
            // While in moveMode 2, touching anything in states 24, 25, 28 or 32 costs two points
            // of hitPoints. Falling out of the mode takes priority over the bounce into state 30.
            if (this.tileIndex == 32 || this.tileIndex == 24 || this.tileIndex == 28 || this.tileIndex == 25 || this.tileIndex == 24) {
                this.hitPoints -= 2;
            }

            if (this.hitPoints <= 0) {
                this.startFalling();
                return false;
            }
            if (this.tileIndex != 26 && this.tileIndex != 27 && this.tileIndex != 30) {
                this.applyFlags(30 | this.edgeFlags);
                return true;
            }
        }

        // Apart from the moveMode 2 bounce, the method returns false. It arms the next combo step,
        // records jump contact (landed) and pounce contact (attackReady), and nudges the sprite 4
        // px (4096) forward on strikes 2 and 3.
        switch (this.tileIndex) {
            case 2:
                this.armedStrike = 3;
                if (this.mirrored) {
                    this.posX -= 4096;
                } else {
                    this.posX += 4096;
                }
                GameUtils.playSound(2, 1);
                break;

            case 3:
                this.armedStrike = 4;
                if (this.mirrored) {
                    this.posX -= 4096;
                } else {
                    this.posX += 4096;
                }
                GameUtils.playSound(2, 1);
                break;

            case 4:
                this.armedStrike = 0;
                GameUtils.playSound(3, 1);
                break;

            case 6:
            case 7:
            case 8:
                this.landed = true;
                break;

            case 12:
                this.attackReady = true;
                break;
        }

        return false;
    }

    public boolean isBlockedBy(Sprite sprite) {
        // Type 29 reaches onHit before the vulnerability check, so it counts even during strikes
        // and hurt states.
        if (sprite.type == 29) {
            this.onHit(sprite);
        }

        if (!this.isVulnerable()) {
            return false;
        }

        // Only new contacts with a group this sprite belongs to count, and only while
        // isVulnerable. The listed types deal damage through onHit.
        if (this.hasGroup(sprite.getCollisionMask()) && this.isNewTouch(sprite)) {
            switch (sprite.type) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 15:
                case 16:
                case 20:
                case 21:
                case 29:
                    this.onHit(sprite);
                    return true;
            }
        }

        return false;
    }

    protected void onHazardTile() {
        this.velY = 4096;
        this.accelY = 0;
        // Any call is an immediate defeat: hitPoints drops to 0 and the hurt state starts unless it
        // is already running.
        this.hitPoints = 0;
        if (this.tileIndex != 16) {
            this.applyFlags(16 | this.edgeFlags);
        }
    }

    protected int getX() {
        int boundWidth = this.airborne ? 0 : 0;
        return this.mirrored ? this.posX + (-boundWidth << 10) : this.posX + (boundWidth << 10);
    }

    protected int getY() {
        // Outside the airborne mode, the reference point is 47 px above posY.
        int boundHeight = this.airborne ? 0 : -47;
        return this.posY + (boundHeight << 10);
    }

    protected void setY(int posY) {
        int boundHeight = this.airborne ? 0 : -47;
        this.posY = posY - boundHeight << 10;
    }

    protected void setTarget(int x, int z, int motion, int angle, int direction) {
        super.setTarget(x, z, motion, angle, direction);
        boolean flag = angle > 0;

        // direction 1 ends patrolling or clears finished. 2 does nothing more. 0 and 3 steer a
        // grounded sprite toward x.
        if (direction == 1) {
            if (this.patrolling) {
                this.patrolling = false;
            } else {
                this.finished = false;
            }
        } else if (direction != 2) {
            if ((direction == 3) || (direction == 0)) {
                if (this.grounded) {
                    int curX;
                    // Airborne: more than 10 px away it calls moveLeft or moveRight and returns.
                    // Otherwise it faces by angle and hops at 2730 with a rise of -10240.
                    if (this.airborne) {
                        curX = this.posX >> 10;

                        if (Math.abs(x - curX) > 10) {
                            if (flag && curX > x) {
                                this.moveLeft();
                                return;
                            }
                            if (curX < x) {
                                this.moveRight();
                                return;
                            }
                        }

                        this.mirrored = flag;
                        if (flag) {
                            this.launch(-2730, -10240, Integer.MIN_VALUE);
                        } else {
                            this.launch(2730, -10240, 0);
                        }
                    } else {
                        // On foot, angle > 0 means mirrored and a walk left, else a walk right.
                        this.mirrored = flag;
                        if (flag) {
                            this.moveLeft();
                        } else {
                            this.moveRight();
                        }
                    }
                }
            }
        }
    }

    protected void onPatrol() {
        // While aimAt reports the patrol point not yet reached at 12288 per axis, it holds state
        // 33 when airborne, or 15 otherwise. The state is reapplied only when the state or
        // mirrored differs from faceRight.
        if (!this.aimAt(this.getX(), this.getY(), this.patrolX, this.patrolY, 12288, 12288)) {
            if (this.airborne) {
                if (this.tileIndex != 33 || this.mirrored != this.faceRight) {
                    this.applyFlags(33 | (this.faceRight ? Integer.MIN_VALUE : 0));
                }
            } else if (this.tileIndex != 15 || this.mirrored != this.faceRight) {
                this.applyFlags(15 | (this.faceRight ? Integer.MIN_VALUE : 0));
            }
        }
    }

    protected void onCollide(Sprite sprite) {
        // Sets posX from the other sprite's left or right bound, depending on which side this
        // sprite is on, then stops horizontal motion.
        if (this.posX < sprite.posX) {
            this.posX = sprite.posX + (sprite.boundLeft << 10) + ((this.boundLeft - 2) << 10);
        } else {
            this.posX = sprite.posX + (sprite.boundRight << 10) + ((this.boundRight + 2) << 10);
        }
        this.velX = 0;
    }

    public int getCategory() {
        // The category this sprite shows to others: moveMode 1 gives 7, strikes 2 and 3 give 0, 4
        // and the air strike 20 give 1, state 11 gives 5, the pounce 12 gives 19. Otherwise 6 in
        // moveMode 2, else -1.
        if (this.moveMode == 1) {
            return 7;
        }

        switch (this.tileIndex) {
            case 2:
            case 3:
                return 0;
            case 4:
            case 20:
                return 1;
            case 11:
                return 5;
            case 12:
                return 19;
        }

        return this.moveMode == 2 ? 6 : -1;
    }

    public int leftEdge(int offset) {
        // During states 10 to 13 the left edge reported is the current horizontal scroll, and
        // topEdge likewise returns the vertical scroll.
        switch (this.tileIndex) {
            case 10:
            case 11:
            case 12:
            case 13:
                return this.level.scrollX;
        }

        return super.leftEdge(offset);
    }

    public int topEdge(int offset) {
        if (this.tileIndex != 10 && this.tileIndex != 11 && this.tileIndex != 12 && this.tileIndex != 13) {
            // While a countdown runs, the top edge is posY less a third of offset instead of the
            // superclass value.
            return this.countdownActive ? this.posY - offset / 3 : super.topEdge(offset);
        }

        return this.level.scrollY;
    }

    protected boolean checkState(int state) {
        // The special variant accepts only state 1. The others accept 1, 2, 5 and 10.
        if (this.special) {
            return state == 1;
        }
        return state == 1 || state == 2 || state == 10 || state == 5;
    }

    protected boolean checkAltState(int state) {
        return state == 1 || state == 10;
    }

    protected void onEvent(int x, int z) {
        int curX = posX >> 10;
        int curY = posY >> 10;

        // Faces toward x, with 0 when x is to the right and the sign bit when it is to the left,
        // then walks. An equal x leaves both untouched.
        if (curX < x) {
            applyFlags(0);
        } else if (curX > x) {
            applyFlags(Integer.MIN_VALUE);
        }

        if (curX < x) {
            moveRight();
        } else if (curX > x) {
            moveLeft();
        }
    }

    protected boolean canMoveTo(int health, int x) {
        // GameScreen.moveWaitCounter is static and shared. After 600 calls it reports success anyway, so a
        // walk toward an unreachable spot still ends.
        if (GameScreen.moveWaitCounter++ > 600) {
            GameScreen.moveWaitCounter = 0;
            return true;
        }

        // Within 8 px the sprite snaps onto the target pixel and updateGround ends the walk.
        // Example: at 100 px aiming at 106, it is set to 106 << 10.
        if (Math.abs((this.posX >> 10) - health) < 8) {
            this.posX = health << 10;
            this.updateGround();
            return true;
        }
        return false;
    }

    protected void onInit(int actionCode, int targetIndex, int param) {
        // Script actions. 0 runs the charged attack and turns directional back on. 1 and 2 summon,
        // and 4 spawns summonTypes[3] with no pose. 5 and 7 start turret charging, with 7 adding a
        // countdown of param seconds. 5 and 6 take scene slot 0, and 3 and 8 step the script.
        switch (actionCode) {
            case 0:
                this.actionType = 0;
                this.finishAttack();
                this.directional = true;
                break;
            case 1:
                this.actionType = 2;
                this.trySummon(1);
                break;
            case 2:
                this.actionType = 3;
                this.trySummon(2);
                break;
            case 3:
                this.scene.stepScript();
                break;
            case 4:
                this.actionType = 4;
                Collectible spawned = (Collectible) this.scene.spawnActor(Collectible.summonTypes[3], -1);
                if (spawned != null) {
                    spawned.enterScene();
                }
                break;
            case 5:
                this.carrying = true;
                this.charge = 0;
                this.partner = (Turret) this.scene.findActor(targetIndex);
                this.scene.setSlot(this, 0);
                break;
            case 6:
                this.scene.setSlot(this, 0);
                break;
            case 7:
                this.carrying = true;
                this.charge = 0;
                this.partner = (Turret) this.scene.findActor(targetIndex);
                this.countdownActive = true;
                this.countdown = param;
                this.lastTickMillis = System.currentTimeMillis();
                break;
            case 8:
                this.scene.stepScript();
                break;
        }
    }

    protected boolean acceptsSpawn(int actionCode, int targetIndex, int param) {
        // Codes 1 to 8 are always accepted. 0 is accepted only from states 0 or 21 on the ground,
        // and any other code is refused.
        switch (actionCode) {
            case 0:
                return canAct();
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    protected void onReset() {
        this.applyFlags(this.edgeFlags);
        this.level.resetScene();
    }

    protected boolean tryGrab() {
        // A grab while falling faster than 5120 onto a linked platform in mode 0 starts a bounce
        // wave of depth 10240. The wave starts at that platform's index within its group, spreads
        // by 3, and then moves its riders.
        if (super.tryGrab()) {
            if (this.velY > 5120 && this.carrier.isLinkedPlatform() && this.carrier.getMode() == 0) {
                MovingPlatform.bounceStage = 1;
                MovingPlatform.bounceIndex = this.carrier.getIndex() - MovingPlatform.groupStartSlot;
                MovingPlatform.bounceDepth = 10240;
                MovingPlatform.spreadFromBounce(3);
                MovingPlatform.moveRiders(this.slot);
            }
            return true;
        } else {
            // A failed grab releases any previous carrier, though the reference itself stays set.
            if (this.carrier != null) {
                this.carrier.detachRider();
            }
            return false;
        }
    }

    protected void onFrameChanged(int frame) {
        this.launch(3, 3, 3);
        // turnMode 1 and 2 leap at 1800 to the side with a rise of -14336. Any other value goes
        // straight up with the current edge bits.
        if (this.turnMode == 1) {
            this.launch(-1800, -14336, Integer.MIN_VALUE);
        } else if (this.turnMode == 2) {
            this.launch(1800, -14336, 0);
        } else {
            this.launch(0, -14336, this.edgeFlags);
        }
    }

    public void setAction(int type, int param) {
        // Ignored while airborne or crouching. Type 0 maps to 3, 1 to 3 map to 2, 4 stays 4, and 5
        // maps to 0. Other types keep the previous actionType but still arm the request. The
        // request only lasts until the end of the next onIdle.
        if (!this.airborne && !this.crouching) {
            this.actionParam = param;
            this.actionRequested = true;

            switch (type) {
                case 0: actionType = 3; break;
                case 1: case 2: case 3: actionType = 2; break;
                case 4: actionType = 4; break;
                case 5: actionType = 0; break;
            }
        }

    }

    public void draw(Graphics graphics, int wx, int wy) {
        super.draw(graphics, wx, wy);
        // The marker sits 60 px above the position, shifted by Config.offsetY. The pose icons for
        // states 9, 19 and 22 are drawn at fixed screen spots, with state 19's icon chosen by
        // actionType.
        int drawX = (this.posX >> 10) - wx + 6;
        int drawY = (this.posY >> 10) - wy - 60 + Config.offsetY;

        if (this.wasRequested) {
            this.level.drawSpriteAt(graphics, drawX, drawY, 5);
        }

        if (this.tileIndex == 9) {
            GameScene.iconSprite.paint(graphics, 30, 80, 0);
        } else if (this.tileIndex == 19) {
            GameScene.iconSprite.paint(graphics, 30, 80, this.actionType == 2 ? 2 : 3);
        } else if (this.tileIndex == 22) {
            GameScene.iconSprite.paint(graphics, 36, 80, 1);
        }
    }

    public boolean isStanding() {
        // The calm states: 0 and 21 (those canAct accepts), the walk state 1, and knockback 23.
        return this.tileIndex == 0 || this.tileIndex == 21 || this.tileIndex == 1 || this.tileIndex == 23;
    }

    protected int getLeftOffset() {
        // During strikes the box comes from frame 0 of the atlas. When mirrored, the left and
        // right sides are swapped and negated.
        if (this.isStriking()) {
            return this.mirrored ? -atlas.frameBoxRight[0] : atlas.frameBoxLeft[0];
        } else {
            return this.boundLeft;
        }
    }

    protected int getRightOffset() {
        if (this.isStriking()) {
            return this.mirrored ? -atlas.frameBoxLeft[0] : atlas.frameBoxRight[0];
        } else {
            return this.boundRight;
        }
    }

    public boolean needsUpdate() {
        // False only in moveMode 1.
        if (this.moveMode == 1) {
            return false;
        }
        return true;
    }
}
