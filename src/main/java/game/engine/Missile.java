package game.engine;

/**
 * Projectile sprite.  Handles movement, collision, and type-specific
 * behaviour for the missile types 16, 20 and 21.
 */
public class Missile extends Sprite
{
    /** Index of the next explosion frame to spawn. */
    public static int explosionIndex;

    /** True while the missile is halted by a ceiling contact. */
    private boolean halted;

    /** True once a type-21 missile has landed. */
    private boolean stopped;

    /** True after being struck by a type-2 sprite; the missile detonates shortly after. */
    private boolean knocked;

    /** True when the launcher's target should be removed on impact. */
    private boolean armed;

    /** Ticks elapsed, used for lifetime expiry. */
    private int timer;

    /** Behaviour phase, taken from the launching turret's mode. */
    private int phase;

    /** The sprite that launched this missile. */
    private Sprite launcher;

    /** Raw explosion frame cell data -- each byte encodes what object to spawn at that cell. */
    private static byte[][] explosionFrames;

    /**
     * Construct a Missile of the specified type.
     *
     * @param pattern  sprite pattern index
     * @param scene    owning SpriteSet
     */
    public Missile(final int pattern, final SpriteSet scene)
    {
        // step handles types 11-14, 16, 20, 21 and 43, while launch sets up only 16, 20 and 21.
        // Positions and velocities carry 10 fractional bits (posX >> 10 gives the tile), so 1024
        // is one tile.
        super(pattern, scene);
        this.groupBits = 4;
        this.collisionMask = 3;
    }

    /**
     * Launch the missile with the given velocity parameters and originating position.
     * Behaviour differs by missile type.
     *
     * @param vx    initial horizontal velocity
     * @param vy    initial vertical velocity
     * @param srcX  spawn x position
     * @param srcY  spawn y position
     * @param src   source sprite that fired the missile
     */
    protected void launch(final int vx, final int vy, final int srcX, final int srcY, final Sprite src)
    {
        // timer and collisionMask are reset on every launch, so values from an earlier flight do
        // not carry over.
        this.timer = 0;
        this.collisionMask = 3;
        switch (this.type)
        {
            case 16:
            {
                // armed is cleared only in mode 1, whose impact leaves the launcher's target in
                // place.
                this.armed = true;
                final Turret t = (Turret)src;
                this.onScreen = true;
                this.posX = srcX;
                this.posY = srcY;
                this.halted = false;
                this.launcher = src;
                // The turret mode selects the phase. Modes 0-3 also set accelY equal to gravity,
                // giving a constant vertical acceleration.
                switch (t.mode)
                {
                    case 0:
                    {
                        this.phase = 0;
                        this.velX = vx;
                        this.velY = vy;
                        this.gravity = 4000;
                        this.accelY = this.gravity;
                        break;
                    }
                    case 1:
                    {
                        this.armed = false;
                        this.phase = 1;
                        this.velX = vx;
                        this.velY = vy;
                        this.gravity = 1024;
                        this.accelY = this.gravity;
                        break;
                    }
                    case 2:
                    {
                        this.phase = 2;
                        this.velX = vx;
                        this.velY = vy;
                        this.gravity = 3096;
                        this.accelY = this.gravity;
                        break;
                    }
                    case 3:
                    {
                        this.phase = 3;
                        // Mode 3 ignores vx and vy. After doubling it starts at -6144, -20480.
                        this.velX = -3072;
                        this.velY = -10240;
                        this.gravity = 500;
                        this.accelY = this.gravity;
                        break;
                    }
                    case 4:
                    {
                        this.velX = vx;
                        // Mode 4 leaves accelY and gravity as they were. With vx 2000 the
                        // missile leaves at (2000 + 1000) * 2 = 6000.
                        this.velX += 1000;
                        this.velY = vy;
                        this.phase = 4;
                        break;
                    }
                }
                // Doubling applies to every mode. A mode outside 0-4 keeps the previous phase.
                this.velX *= 2;
                this.velY *= 2;
                break;
            }
            case 20:
            {
                final Turret t = (Turret)src;
                this.onScreen = true;
                this.posX = srcX;
                this.posY = srcY;
                this.halted = false;
                this.launcher = src;
                if (t.mirrored2)
                {
                    this.velX = vx;
                    this.velY = vy;
                    this.gravity = 2000;
                    this.accelY = this.gravity;
                    break;
                }
                this.velX = vx;
                this.velY = vy;
                this.gravity = 2000;
                this.accelY = this.gravity;
                break;
            }
            case 21:
            {
                // Type 21 takes no velocity here; step sets velY from gravity each frame.
                this.posX = srcX;
                this.posY = srcY;
                this.halted = false;
                this.gravity = 6000;
                this.launcher = src;
                this.stopped = false;
                break;
            }
        }
    }

    /**
     * Advance the missile by one frame: apply acceleration clamped to the
     * velocity limits, run the type-specific logic, then resolve contacts and move.
     */
    public void step()
    {
        // prevX and prevY take the velocity before this frame's acceleration. The position moves
        // by them at the end, so acceleration shows up one frame later.
        this.advanceFrame();
        this.prevX = this.velX;
        this.prevY = this.velY;
        this.velX += this.accelX;
        // Clamping applies only in the direction of acceleration. With velY 5000, accelY 4000 and
        // maxVelY 6144, velY becomes 6144. A velocity past the limit on the opposite side is left
        // alone.
        if (this.accelX > 0 && this.velX > this.maxVelX)
        {
            this.velX = this.maxVelX;
        }
        if (this.accelX < 0 && this.velX < -this.maxVelX)
        {
            this.velX = -this.maxVelX;
        }
        this.velY += this.accelY;
        if (this.accelY > 0 && this.velY > this.maxVelY)
        {
            this.velY = this.maxVelY;
        }
        if (this.accelY < 0 && this.velY < -this.maxVelY)
        {
            this.velY = -this.maxVelY;
        }
        switch (this.type)
        {
            case 11:
            {
                // Expires on the seventh call. The return skips contact tests and movement
                // entirely.
                if (this.timer++ > 5)
                {
                    this.releaseSlot();
                }
                return;
            }
            case 12:
            {
                // The post-increment fires on the 62nd call, and timer is reset before the slot is
                // released.
                if (this.timer++ > 60)
                {
                    this.timer = 0;
                    this.releaseSlot();
                    break;
                }
                break;
            }
            case 13:
            {
                if (this.timer++ > 60)
                {
                    this.timer = 0;
                    this.releaseSlot();
                    break;
                }
                break;
            }
            case 14:
            {
                if (this.timer++ > 60)
                {
                    this.timer = 0;
                    this.releaseSlot();
                    break;
                }
                break;
            }
            case 16:
            {
                // When isBeyondScene is false, the method returns after the hit check, so the
                // position is not updated.
                if (this.isBeyondScene())
                {
                    // Phase 5 also returns without moving.
                    if (this.phase == 5)
                    {
                        return;
                    }
                    break;
                }
                else
                {
                    if (this.tryHitTarget())
                    {
                        this.releaseSlot();
                        this.spawnEffect(this.posX, this.posY, 0);
                        return;
                    }
                    return;
                }
            }
            case 20:
            {
                this.collideWithOthers();
                break;
            }
            case 21:
            {
                // Type 21 moves vertically at exactly gravity every frame, overriding the clamp
                // above. Once stopped it stays in place, and the return skips horizontal movement
                // too.
                this.velY = this.accelY = this.gravity;
                if (this.stopped)
                {
                    this.velY = 0;
                    this.prevY = 0;
                    return;
                }
                break;
            }
            case 43:
            {
                if (this.isAnimEnded())
                {
                    this.releaseSlot();
                    break;
                }
                break;
            }
        }
        // Right contact is tested first; the left test runs only when there is no right contact.
        if (this.resolveWallLeft())
        {
            this.onLandingRight();
        }
        else if (this.resolveWallRight())
        {
            this.onLandingLeft();
        }
        if (this.resolveFloor())
        {
            this.halt();
        }
        else
        {
            this.halted = false;
        }
        // Movement uses the pre-acceleration velocity captured at the top.
        this.posX += this.prevX;
        this.posY += this.prevY;
    }

    /**
     * Try to hit the current collectible.  For a type-0 collectible the missile
     * must also lie within a horizontal range around it; otherwise an overlap
     * suffices.
     *
     * @return true if the collectible was hit
     */
    private boolean tryHitTarget()
    {
        final Sprite s = this.scene.getCurrent();
        if (this.collidesWith(s))
        {
            // The cast requires getCurrent to have returned a Collectible.
            final Collectible coin = (Collectible)s;
            if (coin.type == 0)
            {
                // 15360 is 15 tiles. A type-0 sprite at posX 102400 is hit only when posX is
                // strictly between 87040 and 117760.
                final int left = s.posX - 15360;
                final int right = s.posX + 15360;
                if (this.posX > left && this.posX < right)
                {
                    coin.isBlockedBy(this);
                    return true;
                }
            }
            else
            {
                coin.isBlockedBy(this);
                return true;
            }
        }
        return false;
    }

    /**
     * Per-frame logic: bounds checks, lifetime expiry and hits, depending on
     * the missile type and phase.
     */
    public void onIdle()
    {
        // Fixed point to tiles: 5120 >> 10 = 5.
        final int tx = this.posX >> 10;
        final int ty = this.posY >> 10;
        final int maxX = this.scene.getMapWidth();
        final int maxY = this.scene.getMapHeight();
        switch (this.type)
        {
            case 16:
            {
                if (this.isBeyondScene())
                {
                    final Turret t = (Turret)this.launcher;
                    // Leaving the map to the left, to the right or below finishes the missile by
                    // phase. Going above it is not checked.
                    if (tx < 0 || tx > maxX || ty > maxY)
                    {
                        this.finishByPhase(t);
                    }
                    switch (this.phase)
                    {
                        case 0:
                        {
                            final Sprite victim = this.findTarget(0);
                            // Phase 0 gives up on the 22nd call and releases the hero. The checks
                            // below still run that frame.
                            if (this.timer++ > 20)
                            {
                                this.timer = 0;
                                this.scene.setCurrent(this.scene.getPlayer());
                                this.releaseSlot();
                            }
                            // Hitting a type-29 sprite only spawns the effect; the missile is not
                            // released here.
                            if (victim != null && victim.type == 29)
                            {
                                this.spawnEffect(this.posX, this.posY, 0);
                                return;
                            }
                            final Sprite hero = this.scene.getPlayer();
                            if (this.collidesWith(hero))
                            {
                                hero.isBlockedBy(this);
                                // t.target is frozen and removed before finishByPhase finishes the
                                // missile.
                                t.target.freeze();
                                t.target.remove();
                                this.finishByPhase(t);
                                break;
                            }
                            break;
                        }
                        case 1:
                        {
                            final Sprite hero = this.scene.getPlayer();
                            if (this.collidesWith(hero))
                            {
                                hero.isBlockedBy(this);
                                this.finishByPhase(t);
                                break;
                            }
                            break;
                        }
                        case 2:
                        {
                            if (this.collideWithOthers())
                            {
                                this.finishByPhase(t);
                                break;
                            }
                            break;
                        }
                        case 3:
                        {
                            // 10240 is 10 tiles. Once the missile is more than that above scrollY,
                            // it triggers the next explosion frame and ends.
                            if (this.posY + 10240 < this.level.scrollY)
                            {
                                this.spawnExplosion();
                                this.finishByPhase(t);
                                return;
                            }
                            return;
                        }
                        case 4:
                        {
                            if (this.collideWithOthers())
                            {
                                this.finishByPhase(t);
                                break;
                            }
                            break;
                        }
                        case 5:
                        {
                            if (this.tryHitTarget())
                            {
                                this.releaseSlot();
                                this.spawnEffect(this.posX, this.posY, 0);
                                break;
                            }
                            break;
                        }
                    }
                }
                // A missile knocked by a type-2 sprite (see isBlockedBy) detonates once timer
                // passes 2. The same timer also drives the phase-0 countdown.
                if (this.knocked && ++this.timer > 2)
                {
                    this.timer = 0;
                    this.knocked = false;
                    this.releaseSlot();
                    this.spawnEffect(this.posX, this.posY, 0);
                    break;
                }
                break;
            }
            case 20:
            {
                // A type-20 missile ends on a solid tile, when both velocity components are zero,
                // or when it is off the map.
                if (this.isSolidAt(tx, ty) || (this.velX == 0 && this.velY == 0))
                {
                    this.releaseSlot();
                }
                if (tx < 0 || tx > maxX || ty > maxY)
                {
                    this.releaseSlot();
                    break;
                }
                break;
            }
            case 21:
            {
                this.checkOutOfRange(tx, ty, maxX, maxY);
                break;
            }
        }
    }

    /**
     * Load the explosion frame definitions from the resource file.
     * Subtracts 48 from each raw cell value.  Always resets the frame index;
     * the data itself is loaded only once.
     */
    public static void loadExplosions()
    {
        try
        {
            // The index resets on every call, even when the frames are already loaded, so each
            // load restarts the sequence.
            Missile.explosionIndex = 0;
            if (Missile.explosionFrames != null)
            {
                return;
            }
            // 16 frames of 40 cells each, laid out in spawnExplosion as 5 columns by 8 rows. Each
            // chunk must supply at least 40 bytes.
            Missile.explosionFrames = new byte[16][40];
            // 48 is ASCII '0', so the digit characters '0', '1' and '2' become cell values 0, 1
            // and 2.
            final int offset = 48;
            for (int i = 0; i < Missile.explosionFrames.length; ++i)
            {
                final byte[] data = GameUtils.readResourceBytes("/res/explosion.bin", i);
                int cellIdx = 0;
                int srcIdx = 0;
                while (cellIdx < Missile.explosionFrames[i].length)
                {
                    Missile.explosionFrames[i][cellIdx] = (byte)(data[srcIdx] - offset);
                    ++cellIdx;
                    ++srcIdx;
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Release all explosion frame data.  No-op if already freed.
     */
    public static void freeExplosions()
    {
        if (Missile.explosionFrames == null)
        {
            return;
        }
        for (int i = 0; i < Missile.explosionFrames.length; ++i)
        {
            Missile.explosionFrames[i] = null;
        }
        // With explosionFrames null, the next loadExplosions reads the file again.
        Missile.explosionFrames = null;
    }

    /**
     * Spawn the next explosion frame in the sequence.
     * Cells with value 1 spawn a type-16 missile in phase 1; cells with value 2
     * spawn a type-17 sprite.  All spawned sprites fall at a fixed velocity.
     */
    private void spawnExplosion()
    {
        // One frame is spawned per call. The index keeps rising past the last frame, and calls
        // then do nothing until loadExplosions resets it.
        final int frameIdx = Missile.explosionIndex++;
        if (frameIdx >= Missile.explosionFrames.length)
        {
            return;
        }
        final byte[] frame = Missile.explosionFrames[frameIdx];
        // Cells are 35 by 26 tiles (35840 >> 10 and 26624 >> 10).
        final int cellW = 35840;
        final int cellH = 26624;
        final int startX = this.level.scrollX + 20480;
        final int startY = this.level.scrollY;
        for (int i = 0; i < frame.length; ++i)
        {
            // Cell i sits in column i % 5 and row i / 5. Rows start eight cells above scrollY, so
            // the whole grid is spawned above it. Cell 7 is column 2, row 1, at scrollX + 20480 +
            // 71680 and scrollY - 212992 + 26624.
            final int px = startX + i % 5 * cellW;
            final int py = startY - cellH * 8 + i / 5 * cellH;
            final byte cellVal = frame[i];
            if (cellVal == 1)
            {
                final Missile m = (Missile)this.scene.spawnActor(16, -1);
                // A null result skips the cell.
                if (m != null)
                {
                    // In phase 1, finishByPhase only releases the slot.
                    m.phase = 1;
                    m.posX = px;
                    m.posY = py;
                    // Zero acceleration with velY and maxVelY both at 6144 gives a constant
                    // vertical speed of 6 tiles per frame.
                    m.velY = 6144;
                    m.velX = 0;
                    m.accelY = 0;
                    m.gravity = 0;
                    m.maxVelY = 6144;
                }
            }
            else if (cellVal == 2)
            {
                final Sprite s = this.scene.spawnActor(17, -1);
                if (s != null)
                {
                    s.posX = px;
                    s.posY = py;
                    s.velY = 6144;
                    s.velX = 0;
                    s.accelY = 0;
                    s.gravity = 0;
                    s.maxVelY = 6144;
                }
            }
        }
    }

    /**
     * Lifetime management for type 21.
     * Expires when off-map; otherwise checks for contact or animation end
     * based on the current tile index.
     *
     * @param tx  current tile x
     * @param ty  current tile y
     * @param maxX maximum tile x
     * @param maxY maximum tile y
     */
    private void checkOutOfRange(final int tx, final int ty, final int maxX, final int maxY)
    {
        // The off-map release does not return, so the state checks below still run this frame.
        if (tx < 0 || tx > maxX || ty > maxY)
        {
            this.releaseSlot();
        }
        // By tileIndex: 0 waits for a contact, 1 moves on to applyFlags(2) when its animation
        // ends, and any other value releases the slot at animation end.
        if (this.tileIndex == 0)
        {
            boolean touched = false;
            final Sprite s = this.findTarget(0);
            if (s != null)
            {
                // Touching its own launcher never stops the missile.
                if (s == this.launcher)
                {
                    return;
                }
                touched = true;
            }
            // A ceiling contact (halted) counts the same as touching a sprite.
            if (this.halted || touched)
            {
                this.stopped = true;
                this.applyFlags(1);
            }
        }
        else if (this.tileIndex == 1)
        {
            if (this.isAnimEnded())
            {
                this.applyFlags(2);
            }
        }
        else if (this.isAnimEnded())
        {
            this.releaseSlot();
        }
    }

    /**
     * Halt all movement and mark as stopped at a ceiling.
     */
    private void halt()
    {
        this.velX = 0;
        this.velY = 0;
        this.halted = true;
        // Type 16 detonates on a ceiling contact.
        if (this.type == 16)
        {
            this.detonate();
        }
    }

    /**
     * Shared detonation for type 16: spawns an impact effect, notifies the
     * launcher and releases the slot.
     */
    private void detonate()
    {
        this.spawnEffect(this.posX, this.posY, 0);
        if (this.armed)
        {
            final Turret t = (Turret)this.launcher;
            t.target.remove();
        }
        // Phase 2 and phase 0 release the hero through different scene calls.
        if (this.phase == 2)
        {
            this.scene.activateSlot1();
        }
        if (this.phase == 0)
        {
            this.scene.setCurrent(this.scene.getPlayer());
        }
        this.releaseSlot();
    }

    /**
     * Called on a left landing contact -- type 16 detonates.
     */
    private void onLandingLeft()
    {
        if (this.type == 16)
        {
            this.detonate();
        }
    }

    /**
     * Called on a right landing contact -- type 16 detonates.
     */
    private void onLandingRight()
    {
        if (this.type == 16)
        {
            this.detonate();
        }
    }

    /**
     * Called when another sprite touches this missile.  A type-2 sprite knocks
     * a type-16 missile away from it.
     *
     * @param other the other sprite
     * @return false always
     */
    public boolean isBlockedBy(final Sprite other)
    {
        // Always returns false, so touching a missile never blocks the other sprite.
        if (this.hasGroup(other.getCollisionMask()) && this.isNewTouch(other))
        {
            // Only a type-2 sprite touching a type-16 missile has an effect. The missile gets velX
            // -12288 when the other sprite is mirrored and +12288 otherwise, plus velY -2046.
            // onIdle then detonates it shortly after.
            if (other.type == 2 && this.type == 16)
            {
                this.knocked = true;
                if (other.mirrored)
                {
                    this.velX = -12288;
                    this.velY = -2046;
                }
                else
                {
                    this.velY = -2046;
                    this.velX = 12288;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Finish a type-16 missile according to its current phase.
     *
     * @param turret the Turret that launched this missile
     */
    private void finishByPhase(final Turret turret)
    {
        // Phase 3 returns without the final effect, while every other phase, including 5, spawns
        // it. Phases 0, 2 and 3 remove the launcher's target.
        switch (this.phase)
        {
            case 0:
            {
                turret.target.remove();
                this.scene.setCurrent(this.scene.getPlayer());
                this.releaseSlot();
                break;
            }
            case 1:
            {
                this.releaseSlot();
                break;
            }
            case 2:
            {
                turret.target.remove();
                this.scene.activateSlot1();
                this.releaseSlot();
                break;
            }
            case 3:
            {
                this.releaseSlot();
                turret.target.remove();
                return;
            }
            case 4:
            {
                this.releaseSlot();
                break;
            }
        }
        this.spawnEffect(this.posX, this.posY, 0);
    }

    /**
     * Return the spatial-grid category for this missile type.
     *
     * @return category int
     */
    public int getCategory()
    {
        // Every other type returns -1.
        if (this.type == 21)
        {
            return 18;
        }
        if (this.type == 20)
        {
            return 11;
        }
        if (this.type == 16)
        {
            return 12;
        }
        return -1;
    }

    /**
     * Return whether the given tile index counts for this missile.
     * Type 12 accepts tiles 1 and 2, all other types only tile 1.
     *
     * @param tileIdx the tile index
     * @return true if the tile index is accepted
     */
    protected boolean checkState(final int tileIdx)
    {
        switch (this.type)
        {
            case 12:
            {
                return tileIdx == 1 || tileIdx == 2;
            }
            default:
            {
                return tileIdx == 1;
            }
        }
    }

    /**
     * Return the left edge used for spatial-grid insertion.
     *
     * @param width  width used for centring
     * @return left edge
     */
    public int leftEdge(final int width)
    {
        // posX is the horizontal centre.
        return this.posX - width / 2;
    }

    /**
     * Return the top edge used for spatial-grid insertion.
     *
     * @param height  height used for placement
     * @return top edge
     */
    public int topEdge(final int height)
    {
        // posY sits two thirds of the way down. Multiplying first keeps precision: height 5 gives
        // 10 / 3 = 3, whereas 5 / 3 * 2 would give 2.
        return this.posY - height * 2 / 3;
    }

    /**
     * Directly set the behaviour phase.
     *
     * @param ph new phase value
     */
    public void setPhase(final int ph)
    {
        this.phase = ph;
    }
}
