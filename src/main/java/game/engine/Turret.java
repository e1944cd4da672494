/*
 * Drives one enemy sprite whose behaviour splits by type, with tileIndex acting as the current
 * state of a small per-type state machine. readHeader sets ranges, health and speed from the level
 * bytes. Each tick, step runs the pre-move checks (type 8 may be frozen by tickPause) and onIdle
 * dispatches to updateAttack, updateApproach or updateTurret, which move between states through
 * applyFlags. Hits arrive through isBlockedBy, which routes type 8 to applyDamage and type 10 to
 * reactToHit. The counter field is shared by tickPause, updateAttack and applyDamage, so each of
 * them resets it when it changes state.
 */
package game.engine;

/**
 * Enemy whose behaviour depends on its type: 8 walks and throws projectiles
 * at the player, 10 jumps at the player, 31 is a stationary launcher.
 */
public class Turret extends MovingSprite implements CommandTarget {
    /**
     * Half-width of the detection box in position units scaled by 1024; inRange is true only when
     * both the x and y distances to the player are strictly below rangeX and rangeY.
     */
    private int rangeX;
    private int rangeY;
    private boolean inRange;
    /**
     * Divisor used by calcVerticalSpeed and calcHorizontalSpeed, so a smaller value gives a
     * faster, flatter shot.
     */
    private int speed = 20;
    private int counter = 0;
    /**
     * Set by tickPause and consumed once by updateAttack state 2, which throws a missile.
     */
    private boolean fireRequested = false;
    /**
     * armed and hasGroundTarget are set by configureAim and cleared after each shot, so a type 31
     * launcher fires once per configureAim call.
     */
    private boolean armed = false;
    private int shotAngle = 0;
    /**
     * Selects the launch velocity for mode 0 in updateTurret; values other than 0, 1 and 2 keep
     * the aimed velocity.
     */
    private int variant = 2;
    public Collectible target = null;
    private boolean hasGroundTarget = false;
    private boolean pausing;
    private boolean reversed;
    public int mode;
    private int arcLevel = 0;
    public boolean mirrored2;

    public Turret(int rh, SpriteSet se) {
        super(rh, se);
        this.groupBits = 2;
    }

    @Override
    protected boolean readHeader(byte[] bArr) {
        // Reset before super.readHeader so a reused instance does not keep 12 from the default
        // branch or 5 from updateAttack.
        this.speed = 20;
        super.readHeader(bArr);
        if (this.type == 8) {
            this.health = 12;
            // 120 << 10 is 122880, so 120 map units in the scaled coordinates that posX and posY
            // use.
            this.rangeX = 120 << 10;
            this.rangeY = 120 << 10;
            if (bArr[7] != 0) {
                this.mirrored2 = true;
            } else {
                this.mirrored2 = false;
            }
        } else if (this.type == 31) {
            this.rangeX = 500 << 10;
            this.rangeY = 500 << 10;
            // The constructor set groupBits to 2, so only type 31 loses that group here.
            this.groupBits = 0;
            this.armed = false;
            this.hasGroundTarget = false;
            // Signed byte that picks the trajectory case in updateTurret and enables player
            // blocking when it is 1.
            this.mode = bArr[7];
            // Byte 8 is optional. With an 8-byte header, arcLevel keeps its current value, which is
            // 0 on a new instance.
            if (bArr.length - 1 >= 8) {
                this.arcLevel = bArr[8];
            }
        } else {
            // Every type other than 8 and 31 lands here, including type 10.
            this.speed = 12;
            this.health = 6;
            this.rangeX = 120 << 10;
            this.rangeY = 250 << 10;
            this.collisionMask = 1;
        }
        return true;
    }

    @Override
    public void step() {
        // Type 8 returns before super.step while tickPause reports a freeze, so it neither moves
        // nor animates during the stun.
        if (this.type == 31) {
            notifyCollisions();
        } else if (this.type == 8) {
            if (this.health > 0) {
                blockPlayer();
            }
            if (tickPause()) {
                return;
            }
        } else if (this.type == 10) {
            // Zero gravity in state 2 beyond the scene stops the fall while the sprite waits to
            // leave the screen.
            if (isBeyondScene() && this.tileIndex == 2) {
                this.gravity = 0;
            }
            if (this.health > 0) {
                blockPlayer();
            }
        }
        super.step();
    }

    /**
     * Returns true while stunned. With counter at 0 when the stun starts, calls seeing 0 to 49
     * return true (50 ticks) and the 51st clears the stun. When not stunned, the call that sees 11
     * (the 12th from 0) requests a throw, so one is requested every 12 ticks unless other states
     * reset the counter.
     */
    private boolean tickPause() {
        if (this.pausing) {
            // Stay frozen for 50 ticks after a stunning hit.
            int counter = this.counter;
            this.counter = counter + 1;
            if (counter < 50) {
                return true;
            }
            this.counter = 0;
            this.pausing = false;
        } else {
            // Request a throw once the counter passes 10.
            int counter = this.counter;
            this.counter = counter + 1;
            if (counter > 10) {
                this.fireRequested = true;
                this.counter = 0;
            }
        }
        return false;
    }

    @Override
    public void onIdle() {
        if (this.type == 31) {
            updateTurret();
        } else if (this.type == 8) {
            updateAttack();
        } else if (this.type == 10) {
            // Inside the scene the approach state machine runs; beyond it only exit handling
            // happens.
            if (!isBeyondScene()) {
                updateApproach();
            } else if (this.tileIndex == 1) {
                if (this.onPath) {
                    if (this.grounded && this.tileIndex == 0 && (this.posX >> 10) > this.scene.getMapWidth() + 5) {
                        this.scene.onContinue();
                    }
                } else {
                    collideWithOthers();
                }
                // posX >> 10 converts back to map units for comparison with the tile map size;
                // leaving the map frees the slot.
                if (this.posX < 0 || this.posX >> 10 > this.tileMap.getWidth() || this.posY >> 10 > this.tileMap.getHeight()) {
                    releaseSlot();
                    return;
                }
            } else if (this.tileIndex != 2) {
            } else {
                if (!this.onScreen) {
                    releaseSlot();
                }
            }
        }
    }

    /**
     * States for type 10: 0 waits for the player and then leaps, 1 is airborne, 2 is falling or
     * landed.
     */
    private void updateApproach() {
        Sprite p = this.scene.getPlayer();
        if (Math.abs(p.posX - this.posX) >= this.rangeX || Math.abs(p.posY - this.posY) >= this.rangeY) {
            this.inRange = false;
        } else {
            this.inRange = true;
        }
        if (this.tileIndex == 0) {
            if (this.inRange) {
                // A player of type 4 gets a fixed leap; any other player gets a jump aimed at
                // their position via the speed helpers.
                if (p.type == 4) {
                    this.velX = -6144;
                    this.velY = -3096;
                    this.gravity = 3096;
                } else {
                    this.gravity = 1000;
                    this.accelY = this.gravity;
                    this.velY = calcVerticalSpeed(p.posX, p.posY);
                    this.velX = calcHorizontalSpeed(p.posX, p.posY);
                }
                applyFlags(1);
                return;
            }
            return;
        }
        if (this.tileIndex == 1) {
            if (collidesWith(p)) {
                p.isBlockedBy(this);
            }
            if (p.type != 4) {
                // Once falling faster than 3072 it drops straight down in state 2.
                if (this.velY > 3072) {
                    this.velX = 0;
                    this.gravity = 3072;
                    applyFlags(2);
                }
            } else if (this.grounded) {
                this.velY = -5120;
            }
        } else if (this.tileIndex != 2) {
        } else {
            if (!this.grounded) {
            } else if (this.health <= 0) {
                releaseSlot();
            } else {
                applyFlags(Integer.MIN_VALUE);
            }
        }
    }

    /**
     * States for type 8: 0 idle, 1 walking, 2 throwing, 3 recover, 4 knockback, 5 stagger or
     * defeat, 6 heavy hit.
     */
    private void updateAttack() {
        Sprite p = this.scene.getPlayer();
        boolean bLeft = true;
        // bLeft is also true when the player shares this x, so ties face left.
        if (p.posX > this.posX) {
            bLeft = false;
        }
        if (Math.abs(p.posX - this.posX) >= this.rangeX || Math.abs(p.posY - this.posY) >= this.rangeY) {
            this.inRange = false;
        } else {
            this.inRange = true;
        }
        switch (this.tileIndex) {
            // While in range the counter is held at 0 and the sprite switches to state 2, facing
            // the player; -2147483646 equals Integer.MIN_VALUE | 2, so left and right differ only
            // in the top bit. Out of range for 31 ticks in a row moves it to state 1.
            case 0:
                if (this.inRange) {
                    this.counter = 0;
                    if (bLeft) {
                        applyFlags(-2147483646);
                    } else {
                        applyFlags(2);
                    }
                }
                int counter = this.counter;
                this.counter = counter + 1;
                if (counter >= 30) {
                    this.counter = 0;
                    applyFlags(1 | this.edgeFlags);
                    return;
                }
                return;
            case 1:
                // The counter only advances after the animation ends; starting from 0 (reset
                // before entering), the second ended tick sees 1 and returns to state 0.
                if (!(isAnimEnded() && this.counter++ % 2 == 1)) {
                    return;
                }
                this.counter = 0;
                applyFlags(0 | this.edgeFlags);
                return;
            case 2:
                // Leaving range drops back to state 0; otherwise the facing is corrected each
                // tick, and throws are paced by tickPause in step.
                if (!this.inRange) {
                    this.counter = 0;
                    applyFlags(0 | this.edgeFlags);
                }
                if (!bLeft && this.mirrored) {
                    applyFlags(2);
                }
                if (bLeft && !this.mirrored) {
                    applyFlags(-2147483646);
                }
                if (this.fireRequested) {
                    this.fireRequested = false;
                    // Type 20 is the kind isBlockedBy ignores for type 8, so these thrown missiles
                    // cannot hurt their thrower. A null spawn skips the launch.
                    Missile shot = (Missile) this.scene.spawnActor(20, -1);
                    if (this.scene.getCurrent().type == 9) {
                        // speed stays 5 until the next readHeader; with speed 5 the horizontal
                        // divisor is 15 instead of 30, doubling shot speed.
                        this.speed = 5;
                    }
                    // Aim at the player, or use a fixed arc when the player's type is not 0.
                    int velX = calcHorizontalSpeed(p.posX, p.posY);
                    int velY = calcVerticalSpeed(p.posX, p.posY);
                    if (p.type != 0) {
                        velX = -8192;
                        velY = -14336;
                    }
                    if (shot != null) {
                        shot.launch(velX, velY, this.posX, this.posY, this);
                    }
                }
                return;
            case 3:
                // Recovery lasts 11 ticks (old values 0 to 10) before returning to state 0.
                int counter2 = this.counter;
                this.counter = counter2 + 1;
                if (counter2 >= 10) {
                    this.counter = 0;
                    applyFlags(0 | this.edgeFlags);
                    return;
                }
                return;
            case 4:
                // Entered from applyDamage with counter 0. When reversed, ticks seeing 0 to 7
                // continue the knockback and the one seeing 8 stops it; without reversed, or once
                // frameIndex moves off 0, it stops at once and goes to state 5.
                boolean z = true;
                if (!this.reversed) {
                    z = false;
                }
                int counter3 = this.counter;
                this.counter = counter3 + 1;
                if (counter3 >= 8 || this.frameIndex != 0) {
                    this.counter = 0;
                    z = false;
                }
                if (!z) {
                    this.velX = 0;
                    applyFlags(5 | this.edgeFlags);
                    return;
                }
                return;
            case 5:
                // After 11 ticks the sprite recovers to state 0 or, with no health, frees its
                // slot.
                int counter4 = this.counter;
                this.counter = counter4 + 1;
                if (counter4 >= 10) {
                    this.counter = 0;
                    if (this.health > 0) {
                        applyFlags(0 | this.edgeFlags);
                        return;
                    } else {
                        releaseSlot();
                        return;
                    }
                }
                return;
            case 6:
                // The heavy-hit state waits for its animation, then either frees the slot or moves
                // to state 5.
                if (!isAnimEnded()) {
                    return;
                }
                if (this.health <= 0) {
                    releaseSlot();
                    return;
                } else {
                    applyFlags(5 | this.edgeFlags);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * State 0 waits for configureAim; state 1 launches on animation frame 3 and returns to 0 when
     * the animation ends.
     */
    private void updateTurret() {
        Sprite p = this.scene.getPlayer();
        if (this.tileIndex == 0) {
            if (this.hasGroundTarget) {
                applyFlags(1 | this.edgeFlags);
            } else if (this.armed) {
                applyFlags(1 | this.edgeFlags);
            }
        } else if (this.tileIndex == 1) {
            if (this.frame == 3) {
                GameUtils.playSound(8, 1);
                Missile m2 = (Missile) this.scene.spawnActor(16, -1);
                int velX = calcHorizontalSpeed(p.posX, p.posY);
                int velY = calcVerticalSpeed(p.posX, p.posY);
                if (m2 != null) switch (this.mode) {
                    case 0:
                        if (this.variant == 2) {
                            // Subtracts a random amount from the base velocities -7000 and -12288,
                            // so successive shots spread.
                            velX = -7000 - GameUtils.randomInt(6000);
                            velY = -12288 - GameUtils.randomInt(6000);
                        } else if (this.variant == 0) {
                            velX = -4096;
                            velY = -10240;
                        } else if (this.variant == 1) {
                            velX = -7168;
                            velY = -11264;
                        }
                        if (this.mirrored) {
                            // Muzzle is 15 map units toward the facing side and 35 up, scaled by
                            // 1024 like positions.
                            m2.launch(velX, velY, this.posX - (15 << 10), this.posY - (35 << 10), this);
                        } else {
                            m2.launch(velX, velY, this.posX + (15 << 10), this.posY - (35 << 10), this);
                        }
                        // Only modes 0 and 2 make the missile the scene's current object and start
                        // a level shake.
                        this.scene.setCurrent(m2);
                        this.level.startShake();
                        break;
                    case 1:
                        // arcLevel values 0 and 1 pick the two smaller velY values. Any other
                        // value, including negative bytes, gets -6144.
                        if (this.arcLevel == 0) {
                            velX = -1024;
                            velY = -4096;
                        } else if (this.arcLevel == 1) {
                            velX = -1024;
                            velY = -5120;
                        } else {
                            velX = -1024;
                            velY = -6144;
                        }
                        if (this.mirrored) {
                            m2.launch(velX, velY, this.posX - (15 << 10), this.posY - (35 << 10), this);
                            break;
                        } else {
                            m2.launch(velX, velY, this.posX + (15 << 10), this.posY - (35 << 10), this);
                            break;
                        }
                    case 2:
                        // velY is -shotAngle scaled by 1024: shotAngle 10 gives -10240. velX is
                        // 8192 whether mirrored or not.
                        velY = (-this.shotAngle) << 10;
                        velX = 8192;
                        if (this.mirrored) {
                            m2.launch(velX, velY, this.posX - (15 << 10), this.posY - (35 << 10), this);
                        } else {
                            m2.launch(velX, velY, this.posX + (15 << 10), this.posY - (35 << 10), this);
                        }
                        this.scene.setCurrent(m2);
                        this.level.startShake();
                        break;
                    case 3:
                        // Mode 3 keeps the velocity aimed at the player by the speed helpers.
                        if (this.mirrored) {
                            m2.launch(velX, velY, this.posX - (15 << 10), this.posY - (35 << 10), this);
                            break;
                        } else {
                            m2.launch(velX, velY, this.posX + (15 << 10), this.posY - (35 << 10), this);
                            break;
                        }
                    case 4:
                        // velY is -6144; velX is (-shotAngle - 3) * 400, so shotAngle 2 gives
                        // -2000.
                        velY = -1536 << 2;
                        velX = ((-this.shotAngle) - 3) * 100 * 4;
                        if (this.mirrored) {
                            m2.launch(velX, velY, this.posX - (15 << 10), this.posY - (35 << 10), this);
                            break;
                        } else {
                            m2.launch(velX, velY, this.posX + (15 << 10), this.posY - (35 << 10), this);
                            break;
                        }
                }
                // Cleared even when spawnActor returned null, so a failed spawn still uses up the
                // arming.
                this.armed = false;
                this.hasGroundTarget = false;
            }
            if (isAnimEnded()) {
                applyFlags(0 | this.edgeFlags);
            }
        }
        // Mode 1 launchers block the player on contact in every state.
        if (this.mode == 1 && collidesWith(p)) {
            p.isBlockedBy(this);
        }
    }

    @Override
    public boolean isBlockedBy(Sprite em) {
        if (em.type == 20 && this.type == 8) {
            return false;
        }
        if (hasGroup(em.getCollisionMask()) && isNewTouch(em)) {
            // Snapshot of health so the defeat is counted only on the hit that crosses from
            // positive to zero or below.
            int health = this.health;
            if (this.type == 8) {
                if (em.type == 20) {
                    return false;
                }
                applyDamage(em);
            } else if (this.type == 10) {
                if (em.type == 21) {
                    return false;
                }
                reactToHit(em);
            }
            // Count the defeat when this hit used up the remaining health.
            if (this.health <= 0 && health > 0 && !isBeyondScene()) {
                Collectible.lives++;
            }
            return true;
        }
        return false;
    }

    /**
     * Categories 0, 7, 8 and 12 defeat at once and fling the sprite; category 18 subtracts
     * categoryDamage[18]. Every category except -1 returns true, including ones with no effect,
     * and isBlockedBy ignores the result.
     */
    private boolean reactToHit(Sprite em) {
        int cat = em.getCategory();
        if (cat == -1) {
            return false;
        }
        int level = Sprite.categoryDamage[cat];
        switch (cat) {
            case 0:
            case 7:
            case 8:
            case 12:
                spawnEffect(this.posX, this.posY, 2);
                applyFlags(2);
                this.health = 0;
                this.velX = 12288;
                this.velY = -18432;
                break;
            case 18:
                this.health -= level;
                spawnEffect(this.posX, this.posY, 2);
                if (this.tileIndex == 1) {
                    this.velY = 0;
                    this.velX = 0;
                    this.gravity = 3072;
                    applyFlags(2);
                    break;
                }
                break;
        }
        return true;
    }

    /**
     * pos encodes the reaction: tens digit 1 stagger, 2 knockback, 3 stun, 4 heavy hit; for
     * knockback the units digit 1 means not reversed. Example: category 9 gives pos 21 and 1
     * damage, a short knockback; category 1 gives pos 20, a reversed one.
     */
    private void applyDamage(Sprite em) {
        int cat = em.getCategory();
        int reduct = getDamage(cat);
        int pos = 11;
        boolean bLeft = true;
        if (em.posX > this.posX) {
            bLeft = false;
        }
        switch (cat) {
            case -1:
                return;
            case 1:
            case 6:
                pos = 20;
                break;
            case 5:
                pos = 30;
                break;
            case 7:
                // Outside a fast rise in state 5 the sprite is removed and remains spawned, then
                // still takes damage and the default pos 11 stagger below.
                if (this.tileIndex != 5 || this.velY >= (-3096)) {
                    releaseSlot();
                    spawnRemains(this.type);
                    break;
                }
                return;
            case 8:
                spawnEffect(this.posX, this.posY, 2);
                // Category 8 flings and defeats, returning before the shared damage step.
                applyFlags(-2147483644);
                this.gravity = 1000;
                this.velX = 12288;
                this.velY = -18432;
                this.health = 0;
                return;
            case 9:
                pos = 21;
                reduct = 1;
                break;
            case 10:
            case 11:
                // In range these categories have no effect; out of range they do zero damage but
                // still run the pos 11 stagger.
                if (this.inRange) {
                    return;
                } else {
                    reduct = 0;
                }
                break;
            case 12:
            case 13:
            case 14:
                pos = 40;
                break;
        }
        this.health -= reduct;
        // Stagger: state 5 if defeated, otherwise state 3, with the top bit added when hit from
        // the left.
        if (pos / 10 == 1) {
            this.velX = 0;
            if (this.pausing) {
                this.pausing = false;
                this.counter = 0;
            }
            if (this.health <= 0) {
                applyFlags(5 | this.edgeFlags);
                return;
            } else if (bLeft) {
                applyFlags(-2147483645);
                return;
            } else {
                applyFlags(3);
                return;
            }
        } else if (pos / 10 == 2) {
            // A new knockback cancels any stun and restarts the counter used by state 4.
            if (this.pausing) {
                this.pausing = false;
                this.counter = 0;
            }
            if (this.tileIndex == 5 || this.tileIndex == 5) {
                return;
            }
            if (pos % 10 == 1) {
                this.reversed = false;
            } else {
                this.reversed = true;
            }
            this.counter = 0;
            // Pushed away from the attacker at 6144.
            if (bLeft) {
                this.velX = 6144;
                applyFlags(-2147483644);
                return;
            } else {
                this.velX = -6144;
                applyFlags(4);
                return;
            }
        } else if (pos / 10 == 3) {
            // Stun: tickPause in step then holds the sprite for 50 ticks.
            this.velX = 0;
            this.counter = 0;
            this.pausing = true;
            return;
        } else if (pos / 10 != 4) {
            return;
        } else {
            if (this.pausing) {
                this.pausing = false;
                this.counter = 0;
            }
            if (this.tileIndex == 5) {
                return;
            }
            this.velX = 0;
            this.velY = 0;
            applyFlags(6 | this.edgeFlags);
        }
    }

    private void spawnRemains(int mu) {
        Sprite ob;
        // Only type 8 spawns anything. A null from spawnActor skips the move.
        if (mu == 8 && (ob = this.scene.spawnActor(13, -1)) != null) {
            ob.posX = this.posX;
            ob.posY = this.posY;
        }
    }

    private int calcVerticalSpeed(int x, int y) {
        // Aims a vertical launch: (dy - speed*(speed-1)*1000) / speed. With speed 20 and dy 0 that
        // is -380000 / 20 = -19000. A target more than 40 map units above divides by speed + 5
        // instead: dy -51200 gives -431200 / 25 = -17248.
        if (this.posY - y > 40 << 10) {
            return ((y - this.posY) - (((this.speed * (this.speed - 1)) * 2000) / 2)) / (this.speed + 5);
        }
        return ((y - this.posY) - (((this.speed * (this.speed - 1)) * 2000) / 2)) / this.speed;
    }

    private int calcHorizontalSpeed(int x, int y) {
        // Horizontal speed is dx / (speed + 10); dx 60000 with speed 20 gives 2000, truncated
        // toward zero.
        return (x - this.posX) / (this.speed + 10);
    }

    @Override
    public int getCategory() {
        // Category 9 is the one applyDamage turns into a pos 21 knockback; -1 makes both hit
        // handlers do nothing.
        if (this.type == 10) {
            return 9;
        }
        if (this.type == 8 && this.tileIndex == 4) {
            return 9;
        }
        return -1;
    }

    public void configureAim(int variant2, int shotAngle2, Collectible tt) {
        this.armed = true;
        this.variant = variant2;
        this.shotAngle = shotAngle2;
        this.target = tt;
        // hasGroundTarget is only raised here, never lowered, until a shot clears it.
        if (this.target != null && this.target.type == 0) {
            this.hasGroundTarget = true;
        }
    }

    @Override
    protected boolean checkState(int nIndex) {
        // Returns true for the allowed state indices: type 10 on a path accepts 1 or 2, type 10
        // off a path only 1, type 31 any, every other type 1 or 2.
        if (this.type == 10) {
            if (this.onPath) {
                return nIndex == 1 || nIndex == 2;
            } else {
                return nIndex == 1;
            }
        } else if (this.type == 31) {
            return true;
        } else {
            return nIndex == 1 || nIndex == 2;
        }
    }

    @Override
    protected void onReset() {
        // Stops horizontal motion and returns to state 0 with the current edge flags.
        this.velX = 0;
        applyFlags(0 | this.edgeFlags);
    }

    @Override
    public boolean ignores(Sprite em) {
        // Always returns false; for type 10 beyond the scene it first bounces the sprite up into
        // state 2, keeping the sign of velX (zero counts as negative).
        if (this.type != 10 || !isBeyondScene()) {
            return false;
        }
        applyFlags(2);
        if (this.velX > 0) {
            this.velX = 8192;
        } else {
            this.velX = -8192;
        }
        this.velY = -18432;
        return false;
    }

    public void respawn() {
        // Places the sprite at the path start moving right in state 1, with collision mask 3 and
        // group 2.
        resetState();
        this.posX = 0;
        this.posY = 20;
        this.velX = 5000;
        this.onPath = true;
        this.groupBits = 2;
        this.collisionMask = 3;
        applyFlags(1);
    }

    @Override
    public void onFloorHit() {
        // Only on the landing tick (not grounded last tick) of a path run does it slow to 1500 and
        // switch to state 0.
        if (this.onPath && !this.wasGrounded) {
            this.velX = 1500;
            applyFlags(0);
        }
    }
}
