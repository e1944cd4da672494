package game.engine;

import javax.microedition.lcdui.Graphics;

// Base game object. Holds position, velocity, animation state and hit box,
// tests overlap with other sprites and resolves collisions against the tile map.
//
// Positions and velocities are fixed-point with 10 fractional bits
// (posX = pixelX << 10); they are shifted back to whole pixels for
// drawing and hit tests.

public class Sprite {
    // Per-type value copied into depth by the constructor, indexed by type.
    public static final int[] typeDepths = new int[]{
        20, 40, 21, 21, 21, 17, 17, 17, 17,
        17, 17, 17, 17, 17, 17, 25, 25, 25,
        25, 25, 25, 25, 19, 25, 15, 23, 17,
        15, 22, 26, 30, 16, 16, 16, 16, 16,
        16, 22, 22, 10, 17, 17, 17, 30, 30
    };

    // Per-type count returned by getDamage().
    public static final int[] categoryDamage = new int[]{
        3, 3, 2, 2, 2, 4, 40, 40, 3,
        1, 1, 1, 6, 6, 6, 2, 3, 3,
        3, 0
    };

    // Instance ids: each sprite gets its own block of 1000000 ids and moves
    // to the next id whenever its frame changes. lastTouchId is used by
    // isNewTouch() to report a partner only once per frame change.
    private static int nextIdBase = 0;
    public boolean inScene;            // attached to a scene slot
    public boolean onScreen;           // set by draw(); false when culled
    public boolean stuck;
    public boolean grounded;
    public boolean wasGrounded;        // grounded state before the last floor check
    protected int type;                // actor type id
    protected int hideTimer;           // when > 0, draw() blinks the sprite while counting down
    protected int atlasFrameCount;     // frame count of the atlas at construction
    protected int flags;               // bit31 = mirror X, bit30 = mirror Y, bits0..15 = SpriteSet frame index
    protected int tileIndex;           // frame index from the last applyFlags()
    protected int edgeFlags;           // top four bits of flags from the last applyFlags()
    protected boolean mirrored;        // any of the top four flag bits is set
    private boolean animEnded;         // animation has reached its last frame; cleared on applyFlags()
    protected boolean looping;         // whether the current animation loops

    // Cached SpriteSet metadata for the current frame (re-read in applyFlags).
    protected int frame;       // current animation frame
    protected short frameCount; // frames in the current animation
    protected int boundLeft, boundRight, boundTop, boundBottom;

    // world position / motion
    public int slot;
    public int posX, posY;
    public int prevX;          // horizontal displacement applied this tick
    public int prevY;          // vertical displacement applied this tick
    public int velX, velY;     // sub-pixel velocity
    public int accelX, accelY; // sub-pixel acceleration
    public int maxVelX, maxVelY;
    protected int gravity;

    public int palette;

    protected int headOffset, feetOffset;

    private int instanceId;     // current id of this sprite (see isNewTouch())
    private int lastTouchId;    // last partner id already reported by isNewTouch()
    public int collisionMask;   // which group bits of OTHER actors we collide against
    public int groupBits;       // group bits describing what WE are (matched against other actors' collisionMask)
    protected int depth;    // per-type value from typeDepths
    // set by initAt()
    protected int stage;
    // set by setTarget()
    protected boolean finished;
    // set by setTarget()
    protected int hitHeight;
    // set by setTarget()
    protected int limitX;
    // set by setPatrol()
    protected boolean patrolling;
    protected boolean faceRight;
    protected int patrolX;
    protected int patrolY;
    protected SpriteSet atlas;
    // Engine references cached by attachTo().
    protected GameScreen level;
    protected GameScene scene; // owner scene; used to list, spawn and remove actors
    protected Config tileMap;    // tile map used for the tile collision checks
    protected int prevFlags;   // flags before the last applyFlags() call
    public boolean needsRefresh = false;

    public Sprite(int type, SpriteSet atlas) {
        this.type = type;
        this.atlas = atlas;
        // atlasFrameCount is a copy of the atlas frame count taken once here; later changes to the
        // atlas do not update it.
        this.atlasFrameCount = atlas.getFrameCount();
        this.inScene = false;
        // type must be 0..44, the 45 entries of typeDepths, or construction throws
        // ArrayIndexOutOfBoundsException.
        this.depth = typeDepths[this.type];
        // Each constructed sprite takes the next block of 1000000 ids. Example: the third sprite
        // built starts at id 2000000.
        this.assignId();
    }

    // Factory dispatch by type id; types without a subclass use the base Sprite.
    public static final Sprite create(int templateId, SpriteSet atlas) {
        switch (templateId) {
            case 0: return new PlayerSprite(templateId, atlas);
            case 2: case 3: case 4: return new SummonedAlly(templateId, atlas);
            case 9: return new Flyer(templateId, atlas);
            case 29: return new Walker(templateId, atlas);
            case 5: case 6: case 7: return new PlatformEnemy(templateId, atlas);
            case 8: case 10: case 31: return new Turret(templateId, atlas);
            case 15: case 17: case 18: case 23: case 25: case 30: case 42:
                return new Follower(templateId, atlas);
            case 43: case 11: case 12: case 20: case 21: case 13: case 14: case 16:
                return new Missile(templateId, atlas);
            case 27: return new MovingPlatform(templateId, atlas);
            case 36: return new Enemy(templateId, atlas);
            default: return new Sprite(templateId, atlas);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Initialization paths — multiple variants for different call sites.
    ///////////////////////////////////////////////////////////////////////

    /**
     * Initialize this sprite from an actor record: position at offsets 1..4,
     * mirror bits and frame at offset 5, palette at offset 6. All motion
     * fields go back to their defaults.
     *
     * @param init the actor record.
     * @return always true.
     */
    protected boolean readHeader(byte[] init) {
        // Example: a pixel X of 100 becomes 102400 (100 << 10).
        this.posX = GameUtils.readLittleEndian(init, 1, 2) << 10;
        this.posY = GameUtils.readLittleEndian(init, 3, 2) << 10; // 10 fractional bits
        // init[5] high bits encode mirror flags: bit 7 = horizontal flip (X), bit 6 = vertical flip (Y).
        this.palette = init[6];
        // Only the low 6 bits carry the frame, so a record can name frames 0..63 only.
        int f = init[5] & 0x3F;
        // init[5] is a signed byte; masking with 0x80 tests its top bit even after sign extension.
        if ((init[5] & 0x80) != 0) {
            f |= Integer.MIN_VALUE; // bit 31
        }
        if ((init[5] & 0x40) != 0) {
            f |= 1073741824;  // bit 30
        }
        // applyFlags touches only frame, bounds, flag and id state, so running it before the
        // motion resets below is safe.
        this.applyFlags(f);
        // Reset spawn-related state to a known baseline.
        this.prevY = 0;
        this.prevX = 0;
        this.velY = 0;
        this.velX = 0;
        this.accelY = 0;
        this.accelX = 0;
        this.feetOffset = 2;
        this.headOffset = 2;
        // 15360 is 15 << 10, a cap of 15 pixels per tick on each axis.
        this.maxVelX = 15360; // sub-pixel.
        this.maxVelY = 15360;
        this.hideTimer = 0;
        this.grounded = true;
        this.wasGrounded = true;
        this.looping = true;
        this.stuck = false;
        this.patrolling = false;
        // 3072 is 3 << 10, so while falling velY grows by 3 pixels per tick each tick until
        // maxVelY.
        this.gravity = 3072; // in sub-pixels per tick
        this.needsRefresh = false;
        return true;
    }

    /**
     * Resets position, palette, motion and animation state to defaults.
     */
    protected final void resetState() {
        this.posX = 0;
        this.posY = 0;
        this.palette = 0;
        this.prevY = 0;
        this.prevX = 0;
        this.velY = 0;
        this.velX = 0;
        this.accelY = 0;
        this.accelX = 0;
        this.feetOffset = 2;
        this.headOffset = 2;
        this.maxVelX = 15360;
        this.maxVelY = 15360;
        this.hideTimer = 0;
        this.grounded = true;
        this.looping = true;
        this.stuck = false;
        this.patrolling = false;
        this.gravity = 3072;
        // Unlike readHeader, this leaves wasGrounded and needsRefresh as they were. applyFlags(0)
        // selects frame 0, unmirrored, and bumps the id.
        this.applyFlags(0);
    }

    // reset, then place at the given sub-pixel position with the given flags
    protected final void initAt(int stage, int newFlags, int x, int y) {
        this.resetState();
        this.stage = stage;
        this.posX = x;
        this.posY = y;
        // This runs after resetState's applyFlags(0), so each initAt bumps the id twice.
        this.applyFlags(newFlags);
    }

    // spawn with explicit initial velocity
    protected final void initWithVelocity(int stage, int newFlags, int x, int y, int vx, int vy) {
        // Velocity is set after initAt because resetState zeroes it.
        this.initAt(stage, newFlags, x, y);
        this.velX = vx;
        this.velY = vy;
    }

    /**
     * Must run before removeSelf, the collision scans, the tile resolves or spawnEffect; until
     * then scene, level and tileMap are null.
     */
    public final Sprite attachTo(GameScene scene, int slot) {
        // Bind to the scene slot and cache the engine references.
        this.slot = slot;
        this.inScene = true;
        this.scene = scene;
        this.level = scene.getScreen();
        this.tileMap = scene.getMap();
        return this;
    }

    /**
     * Unlike releaseSlot, this does not check inScene.
     */
    public void removeSelf() {
        scene.removeActor(this.slot);
    }

    public final void releaseSlot() {
        // Only sprites attached to a scene are removed.
        if (!this.inScene) {
            return;
        }
        scene.removeActorAndCache(this.slot);
    }

    /**
     * Apply new bit-flags. Bits 0..15 = SpriteSet frame index, bit 31 = flipX,
     * bit 30 = flipY. Re-derives the bound rects and animation flags.
     * Frame indexes outside the atlas leave everything but flags unchanged.
     */
    public final void applyFlags(int nf) {
        // prevFlags and flags are replaced even when the frame index is rejected below.
        prevFlags = flags;
        flags = nf;
        int f = flags & 0xFFFF; // low 16 bits = SpriteSet frame index (0..65535)
        if (f < 0 || f >= atlas.getFrameCount()) {
            return;
        }
        // Flipping re-orders the offsets so the hit box stays consistent
        // with the visual mirror.
        if ((this.flags & 0x80000000) == 0) {
            this.boundLeft = atlas.frameBoxLeft[f];
            this.boundRight = atlas.frameBoxRight[f];
        } else {
            // X axis
            this.boundLeft = -atlas.frameBoxRight[f];
            this.boundRight = -atlas.frameBoxLeft[f];
        }

        // Y axis
        if ((this.flags & 0x40000000) == 0) {
            this.boundTop = atlas.frameBoxTop[f];
            this.boundBottom = atlas.frameBoxBottom[f];
        } else {
            this.boundTop = -atlas.frameBoxBottom[f];
            this.boundBottom = -atlas.frameBoxTop[f];
        }
        // Restarting at frame 0 and clearing animEnded means that reapplying the same flags
        // restarts the animation.
        this.frameCount = atlas.getFrameSize(f);
        this.frame = 0;
        this.animEnded = false;
        this.tileIndex = f;
        this.edgeFlags = this.flags & 0xF0000000;

        // any of the top four flag bits counts as mirrored
        this.mirrored = (this.flags & 0xF0000000) != 0;

        // A new frame gives this sprite a new id for isNewTouch().
        this.bumpId();
    }

    /**
     * Advance frame by one. If the end is reached, either loop (looping=true)
     * or stick on the last frame. Sets animEnded when the end was reached.
     */
    public final void advanceFrame() {
        this.frame++;
        if (this.frame >= this.frameCount) { // reset the animation repeat.
            if (this.looping) {
                this.frame = 0;
            } else {
                this.frame--; // stick on the last frame
            }
            // animEnded stays set until the next applyFlags, so a looping animation reports ended
            // from its first wrap on.
            this.animEnded = true;
        }
    }

    public final boolean isAnimEnded() {
        return this.animEnded;
    }

    /**
     * Per-tick motion: advances the animation, moves the sprite by its
     * velocity and then applies acceleration, clamped to the maximum velocity.
     */
    public void step() {
        this.advanceFrame();
        // The sprite moves by the velocity from before this tick's acceleration. Example: velX
        // 2048 and accelX 1024 move it 2 pixels this tick and 3 the next.
        this.prevX = this.velX;
        this.velX += this.accelX;
        // Clamping applies only in the direction of acceleration; a velocity already past the cap
        // is kept when acceleration is zero or opposite.
        if (this.accelX > 0 && this.velX > this.maxVelX) {
            this.velX = this.maxVelX;
        }
        if (this.accelX < 0 && this.velX < -this.maxVelX) {
            this.velX = -this.maxVelX;
        }
        this.prevY = this.velY;
        this.velY += this.accelY;
        if (this.accelY > 0 && this.velY > this.maxVelY) {
            this.velY = this.maxVelY;
        }
        if (this.accelY < 0 && this.velY < -this.maxVelY) {
            this.velY = -this.maxVelY;
        }
        this.posX += this.prevX;
        this.posY += this.prevY;
    }

    public void onIdle() {
        // hook for subclasses
    }

    /**
     * Render the actor. Draws only if it falls within the camera viewport;
     * while hideTimer runs the sprite is drawn every second frame.
     *
     * @param graphics the target graphics.
     * @param camera   camera X in pixels.
     * @param cameraY  camera Y in pixels.
     */
    public void draw(Graphics graphics, int camera, int cameraY) {
        // A nonzero hideTimer is decremented first, and the sprite draws only while the result is
        // positive and odd. Example: starting at 4, it shows at 3 and 1 and is hidden at 2 and 0.
        // onScreen keeps its old value on hidden ticks.
        if (this.hideTimer == 0 || --this.hideTimer > 0 && (this.hideTimer & 1) != 0) { // every 2nd frame.
            int x = (this.posX >> 10) - camera;
            // Screen Y includes Config.topMargin, so the vertical cull below tests against that
            // margin, not 0.
            int y = (this.posY >> 10) - cameraY + Config.topMargin;
            int flipX = flags & Integer.MIN_VALUE; // bit 31
            int flipY = flags & 1073741824; // bit 30
            int minX;
            int maxX;
            if (flipX != 0) { // x flip
                minX = -atlas.extentRight;
                maxX = -atlas.extentLeft;
            } else {
                minX = atlas.extentLeft;
                maxX = atlas.extentRight;
            }
            // 176 and 208 are the right and bottom cull limits. A box that touches a limit exactly
            // still counts as on screen.
            if (x + maxX < 0 || x + minX > 176) { // horizontally off screen
                this.onScreen = false;
                return;
            }
            int minY;
            int maxY;
            if (flipY != 0) { // y flip
                minY = -atlas.extentBottom;
                maxY = -atlas.extentTop;
            } else {
                minY = atlas.extentTop;
                maxY = atlas.extentBottom;
            }
            if (y + maxY < Config.topMargin || y + minY > 208) {
                this.onScreen = false; // vertically off screen
                return;
            }
            this.onScreen = true;
            atlas.draw(graphics, x, y, this.flags, this.frame, this.palette);
        }
    }

    /**
     * Cheap AABB pre-test: do this actor's hit rect and another rect
     * {left, top, right, bottom} overlap? All four edges compared
     * inclusive.
     */
    public final boolean overlapsRect(int left, int top, int right, int bottom) {
        // An empty box on either side never overlaps, so frames with no box have no hit area.
        if (this.boundLeft == this.boundRight || this.boundTop == this.boundBottom || left == right || top == bottom) {
            return false;
        }
        int l = (this.posX >> 10) + this.boundLeft;
        int r = (this.posX >> 10) + this.boundRight;
        int t = (this.posY >> 10) + this.boundTop;
        int b = (this.posY >> 10) + this.boundBottom;
        // Example: X spans 10..20 and 20..30 overlap because both include x = 20.
        return r >= left && l <= right && b >= top && t <= bottom;
    }

    /**
     * Returns true iff this actor's hit rect, taken for the given flags,
     * overlaps OTHER's current hit rect.
     * <p>
     * - Convert bbox to world coords by adding (posX>>10, posY>>10).
     * - Pass the 4-tuple to OTHER.overlapsRect() which does a cheap
     * AABB intersection.
     */
    protected final boolean checkCollision(Sprite other, int flags) {
        // Uses the passed flags, not this.flags, so a caller can test a frame or mirror before
        // switching to it; the position is still the current one.
        int idx = flags & 0xFFFF;
        int lPart;
        int rPart;
        if ((flags & 0x80000000) == 0) {  // X offset
            lPart = atlas.frameBoxLeft[idx];
            rPart = atlas.frameBoxRight[idx];
        } else {
            lPart = -atlas.frameBoxRight[idx];
            rPart = -atlas.frameBoxLeft[idx];
        }
        int tPart;
        int bPart;
        if ((flags & 0x40000000) == 0) { // Y offset
            tPart = atlas.frameBoxTop[idx];
            bPart = atlas.frameBoxBottom[idx];
        } else {
            tPart = -atlas.frameBoxBottom[idx];
            bPart = -atlas.frameBoxTop[idx];
        }
        if (lPart == rPart || tPart == bPart) {
            return false; // no hitbox
        }
        int l = lPart + (this.posX >> 10);
        int r = rPart + (this.posX >> 10);
        int t = tPart + (this.posY >> 10);
        int b = bPart + (this.posY >> 10);
        return other.overlapsRect(l, t, r, b);
    }

    protected final boolean collidesWith(Sprite other) {
        return this.checkCollision(other, flags);
    }

    /// ////////////////////////////////////////////////////////////////////
    // Simple type tests.
    /// ////////////////////////////////////////////////////////////////////

    protected boolean isBigType() {
        return type == 27 || type == 9;
    }

    protected boolean isLinkedPlatform() {
        return type == 27;
    }

    // true if any of the given bits is set in this sprite's group bits
    protected final boolean hasGroup(int mask) {
        return (this.groupBits & mask) != 0;
    }

    protected final void setCollisionMask(int mask) {
        this.collisionMask = mask;
    }

    // whether `slot` is at or beyond the scene's actor count
    protected final boolean isBeyondScene() {
        return this.slot >= GameScene.actorCount;
    }

    public int leftEdge(int height) {
        if (mirrored) {
            // Example: height 30 subtracts 20 when mirrored and 6 otherwise.
            return this.posX - height * 2 / 3; // mirrored sprite
        }
        return this.posX - height / 5; // unmirrored sprite
    }

    public int topEdge(int halfHeight) {
        // Example: halfHeight 40 gives posY - 30.
        return this.posY - halfHeight * 3 / 4;
    }

    // Subclasses return true to not be stopped by a blocking partner.
    public boolean ignores(Sprite other) {
        return false;
    }

    /**
     * True if OTHER blocks us; used by collideWithOthers() and findTarget().
     */
    public boolean isBlockedBy(Sprite other) {
        return false;
    }

    public int getCategory() {
        return 0;
    }

    /**
     * Pixel offset from posX to this sprite's left hit-rect edge — accounts for
     * flag 31. Subclasses override these for per-actor hit-tile positioning
     * in the resolveWallLeft/Left scans.
     */
    protected int getLeftOffset() {
        return this.boundLeft;
    }

    protected int getRightOffset() {
        return this.boundRight;
    }

    protected void onCollide(Sprite partner) {
        // hook called by notifyCollisions()
    }

    /**
     * The parameter shadows the field type; the sprite's own type is not read. categoryDamage has 20
     * entries, so type must be below 20.
     */
    public final int getDamage(int type) {
        if (type < 0) {
            return 0;
        }
        return categoryDamage[type];
    }

    protected boolean checkState(int state) {
        return state == 1;
    }

    protected boolean checkAltState(int state) {
        return state == 1;
    }

    /**
     * dir 0 selects checkState and any other value selects checkAltState; in this class both
     * accept only tile 1.
     */
    protected boolean checkStateFor(int state, int dir) {
        return dir == 0 ? this.checkState(state) : this.checkAltState(state);
    }

    protected void onHazardTile() {
        // called by resolveFloor() when the sprite meets tile 5
    }

    /// ////////////////////////////////////////////////////////////////////
    // Position and patrol helpers.
    /// ////////////////////////////////////////////////////////////////////

    protected int getX() {
        return this.posX;
    }

    protected int getY() {
        return this.posY;
    }

    // sets posY from a pixel coordinate
    protected void setY(int newY) {
        // Example: setY(12) sets posY to 12288.
        this.posY = newY << 10;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    protected final void setPatrol(int speed, int se, int axis, boolean dir) {
        this.patrolling = true;
        this.faceRight = dir;
        this.patrolX = se << 10;
        this.patrolY = axis << 10;
        this.setY(speed);
    }

    protected void setTarget(int x, int y, int dy, int desireY, int w) {
        this.finished = true;
        this.limitX = dy;
        this.hitHeight = desireY;
    }

    /// //////////////////////////////////////////////////////////////////
    // collideWithOthers / findTarget: sprite-vs-sprite logic.
    /// //////////////////////////////////////////////////////////////////

    // Returns true if any attached sprite in our collision mask overlaps us;
    // stops at the first one that blocks us.
    protected boolean collideWithOthers() {
        int[] marker = new int[]{0};
        boolean hit = false;
        // fillActors stores the number of valid entries in marker[0]; only that many entries are
        // read.
        Sprite[] all = scene.fillActors(marker);
        for (int i = 0; i < marker[0]; i++) {
            Sprite sa = all[i];
            // Matching is one-way: our collisionMask against the partner's groupBits.
            if (sa.inScene && sa != this
                    && (this.collisionMask & sa.groupBits) != 0
                    && collidesWith(sa)) {
                hit = true;
                // The roles are reversed here: the partner's isBlockedBy is asked about us, and
                // our ignores is asked about the partner.
                if (sa.isBlockedBy(this) && !ignores(sa)) {
                    return hit; // blocked
                }
            }
        }
        return hit;
    }

    // Returns the first overlapping sprite of another type that lies in the
    // direction of travel, or null.
    public Sprite findTarget(int startIdx) {
        int[] marker = new int[]{0};
        int foundId = -1;
        Sprite[] all = scene.fillActors(marker);
        for (int i = 0; i < marker[0]; i++) {
            Sprite sa = all[i];
            // Sprites of our own type are skipped even when their group bits match.
            if (!sa.inScene || sa.type == this.type
                    || (this.collisionMask & sa.groupBits) == 0) {
                continue;
            }
            // With velX 0 neither test fires, so partners on both sides are candidates.
            if (this.velX < 0 && sa.posX > this.posX || this.velX > 0 && sa.posX < this.posX) { // partner on the wrong side of the direction of travel
                continue;
            }
            if (collidesWith(sa)) {
                // The first overlapping candidate is returned even if a later one blocks; blocking
                // only ends the scan early.
                if (foundId == -1) {
                    foundId = i;
                }
                if (sa.isBlockedBy(this) && !ignores(sa)) {
                    break;
                }
            }
        }
        return foundId >= 0 ? all[foundId] : null;
    }

    protected final void notifyCollisions() {
        // Calls onCollide(partner) once for every other attached sprite that
        // overlaps this one.
        int[] marker = new int[]{0};
        Sprite[] all = scene.fillActors(marker);
        for (int i = 0; i < marker[0]; i++) {
            Sprite sa = all[i];
            if (sa.inScene && sa != this && collidesWith(sa)) {
                this.onCollide(sa);
            }
        }
    }

    /// ////////////////////////////////////////////////////////////////////
    // Instance ID management — backs isNewTouch.
    /// ////////////////////////////////////////////////////////////////////

    private final void assignId() {
        instanceId = nextIdBase;
        nextIdBase += 1000000;
    }

    private final void bumpId() {
        instanceId++;
    }

    private final int getId() {
        return instanceId;
    }

    protected final boolean isNewTouch(Sprite other) {
        int id = other.getId();
        // Reports a partner again after it changes frame, which gives it a new id. Touching the
        // same partner over several ticks without a frame change reports once; alternating between
        // two partners reports every time.
        if (id != lastTouchId) {
            lastTouchId = id;
            return true;
        }
        return false;
    }

    public int getCollisionMask() {
        return collisionMask;
    }

    /// ////////////////////////////////////////////////////////////////////
    // Motion helpers
    /// ////////////////////////////////////////////////////////////////////

    /**
     * Sets velX / velY to move from (ownX, ownY) toward (targetX, targetY).
     * The larger axis gets the full speed of that axis, the other axis is
     * scaled by the ratio of the distances, so the actor moves in a
     * straight line.
     *
     * @return true if the target is closer than one step on the larger axis
     *         (velocities are then left unchanged).
     */
    protected final boolean aimAt(int ownX, int ownY, int targetX, int targetY, int sLimit, int lLimit) {
        // Example: dx 300, dy 100 and both limits 6 give velX ±6 and velY 6 * 100 / 300 = 2. A tie
        // (dx == dy) takes the vertical branch.
        int dx = Math.abs(targetX - ownX);
        int dy = Math.abs(targetY - ownY);
        // Negative limits are made positive, so the sign comes only from the direction to the
        // target.
        if (sLimit < 0) {
            sLimit = -sLimit;
        }
        if (lLimit < 0) {
            lLimit = -lLimit;
        }
        if (dx > dy) {   // primary axis = horizontal
            if (dx < sLimit) {
                return true; // close enough
            }
            this.velX = targetX > ownX ? sLimit : -sLimit;
            this.velY = lLimit * dy / dx;
            if (targetY < ownY) {
                this.velY = -this.velY;
            }
        } else {
            if (dy < lLimit) {
                return true; // close enough
            }
            this.velY = targetY > ownY ? lLimit : -lLimit;
            this.velX = sLimit * dx / dy;
            if (targetX < ownX) {
                this.velX = -this.velX;
            }
        }
        return false;
    }

    /// ////////////////////////////////////////////////////////////////////
    // Per-axis tile collision.
    //
    // Each resolve* method:
    //   1) Computes the leading edge for the movement
    //   2) Reads tile types along the path
    //   3) If a solid tile is found, sets prevX/prevY so the actor stops
    //      right at the obstacle and zeroes the matching velocity.
    //   4) Returns true if a tile was hit.
    /// ////////////////////////////////////////////////////////////////////

    /**
     * Wall check while moving left: scans from the left edge of the sprite.
     */
    protected boolean resolveWallLeft() {
        // A prevX of 0 still scans, with the start and end columns equal.
        if (this.prevX > 0) {
            return false; // moving right
        }
        int left = this.getLeftOffset(); // accounts for flag 31
        int tw = this.tileMap.tileWidth;
        int th = this.tileMap.tileHeight;
        // Example: tw 16 and a left edge at pixel 37 give column 32.
        int startX = ((this.posX >> 10) + left) / tw * tw; // snap to tile-grid
        int endX = ((this.posX + this.prevX >> 10) + left) / tw * tw;
        int topY = ((this.posY + this.prevY >> 10) + this.boundTop + this.headOffset) / th * th;
        int botY = ((this.posY + this.prevY >> 10) + this.boundBottom - this.feetOffset) / th * th;

        // extra[0] selects the state test in checkStateFor and receives
        // the hit coordinate; extra[1] receives the tile.
        int[] extra = new int[]{1, 0};
        boolean hit = false;
        for (int y = topY; y <= botY; y += th) {
            if (scanTiles(startX, y, endX, y, -tw, 0, extra)) {
                hit = true;
                break;
            }
        }
        if (!hit) {
            return false;
        }

        // Redo the scan over the rows of the current vertical position,
        // then snap the left edge against the wall.
        topY = ((this.posY >> 10) + this.boundTop + this.headOffset) / th * th;
        botY = ((this.posY >> 10) + this.boundBottom - this.feetOffset) / th * th;
        for (int y = topY; y <= botY; y += th) {
            if (scanTiles(startX, y, endX, y, -tw, 0, extra)) {
                this.velX = 0;
                // Example: tw 16, left edge at pixel 51 and a wall in column 32 give prevX = (48 -
                // 51) << 10 = -3072, so the edge stops at 48.
                this.prevX = ((extra[0] + tw) << 10) - (this.posX + (left << 10)); // snap
                return true;
            }
        }
        return false;
    }

    protected boolean resolveWallRight() {
        // Wall check while moving right: scans from the right edge.
        if (this.prevX < 0) {
            return false;
        }
        int right = this.getRightOffset();
        int tw = this.tileMap.tileWidth;
        int th = this.tileMap.tileHeight;
        int startX = ((this.posX >> 10) + right) / tw * tw;
        int endX = ((this.posX + this.prevX >> 10) + right) / tw * tw;
        int topY = ((this.posY + this.prevY >> 10) + this.boundTop + this.headOffset) / th * th;
        int botY = ((this.posY + this.prevY >> 10) + this.boundBottom - this.feetOffset) / th * th;
        int[] oH = new int[]{1, 0};
        boolean hit = false;
        for (int y = topY; y <= botY; y += th) {
            if (scanTiles(startX, y, endX, y, tw, 0, oH)) {
                hit = true;
                break;
            }
        }
        if (!hit) {
            return false;
        }
        topY = ((this.posY >> 10) + this.boundTop + this.headOffset) / th * th;
        botY = ((this.posY >> 10) + this.boundBottom - this.feetOffset) / th * th;
        for (int y = topY; y <= botY; y += th) {
            if (scanTiles(startX, y, endX, y, tw, 0, oH)) {
                this.velX = 0;
                // Example: right edge at pixel 40 and a wall in column 48 give prevX = (47 - 40)
                // << 10 = 7168.
                this.prevX = ((oH[0] - 1) << 10) - (this.posX + (right << 10)); // snap right edge to tile.
                return true;
            }
        }
        return false;
    }

    /**
     * Floor check while moving down: scans below the bottom edge and lands
     * the sprite on the first solid tile.
     *
     * @return true on landing (velocity and acceleration zeroed, grounded set).
     */
    protected boolean resolveFloor() {
        // stuck is cleared on every call and is set again only when tile 5 is met.
        this.stuck = false;
        // Moving up skips the floor scan: grounded drops and gravity applies.
        if (this.prevY < 0) { // moving up
            this.wasGrounded = this.grounded;
            this.grounded = false;
            this.accelY = this.gravity; // apply gravity
            return false;
        }
        int left = this.getLeftOffset();
        int right = this.getRightOffset();
        int tw = this.tileMap.tileWidth;
        int th = this.tileMap.tileHeight;

        // columns of the bottom edge, inset by 2 pixels on each side
        int startY = ((this.posX + this.prevX >> 10) + left + 2) / tw * tw;
        int endY = ((this.posX + this.prevX >> 10) + right - 2) / tw * tw;
        int tmp0 = ((this.posY >> 10) + this.boundBottom) / th * th; // current bottom row
        int startX = ((this.posY + this.prevY >> 10) + this.boundBottom) / th * th; // bottom row after the move
        this.wasGrounded = this.grounded;
        int[] edgeTile = new int[]{0, 0};
        for (int x = startY; x <= endY; x += tw) {
            if (scanTiles(x, tmp0, x, startX, 0, th, edgeTile)) {
                if (edgeTile[1] == 5) { // tile 5: notify and stop scanning
                    this.stuck = true;
                    this.onHazardTile();
                    break;
                }
                if (tmp0 == edgeTile[0] && scanTiles(x, tmp0 - (th * 2), x, startX, 0, th, edgeTile) && edgeTile[0] < tmp0) {
                    continue; // solid tile above the current row too; keep scanning
                }
                this.accelY = 0;
                this.velY = 0;
                // Example: th 16, floor row 64 and bottom edge at pixel 60 give prevY = (65 - 60)
                // << 10 = 5120.
                this.prevY = ((edgeTile[0] + 1) << 10) - (this.posY + (boundBottom << 10)); // snap bottom edge
                this.grounded = true; // landed.
                return true;
            }
        }
        // Also reached when tile 5 ends the scan, so touching tile 5 leaves grounded false.
        this.accelY = this.gravity; // no ground: fall
        this.grounded = false;
        return false;
    }

    /**
     * Ceiling check while moving up: scans above the top edge. On a hit,
     * zeroes velY, sets accelY = 3072, snaps the top edge below the tile
     * and returns true.
     */
    protected boolean resolveCeiling() {
        // A prevY of 0 still scans the current top row.
        if (this.prevY > 0) {
            return false; // moving down
        }
        int tw = this.tileMap.tileWidth;
        int th = this.tileMap.tileHeight;

        int startY = ((this.posX + this.prevX >> 10) + this.boundLeft + 2) / tw * tw;
        int endY = ((this.posX + this.prevX >> 10) + this.boundRight - 2) / tw * tw;
        int startX = ((this.posY >> 10) + this.boundTop) / th * th;
        int tmp0 = ((this.posY + this.prevY >> 10) + this.boundTop) / th * th;
        int[] edgeTile = new int[]{1, 0};
        for (int y = startY; y <= endY; y += tw) {
            if (scanTiles(y, startX, y, tmp0, 0, -th, edgeTile)) {
                this.velY = 0;        // hit the ceiling
                // This sets 3072 while a miss sets gravity; the two differ only if gravity was
                // changed from its reset value.
                this.accelY = 3072;
                // Example: th 16, ceiling row 32 and top edge at pixel 50 give prevY = (32 + 16 +
                // 1 - 50) << 10 = -1024.
                this.prevY = ((edgeTile[0] + th + 1) << 10) - (this.posY + (this.boundTop << 10)); // snap top edge
                return true;
            }
        }
        this.accelY = this.gravity;
        return false;
    }

    /**
     * Stride through tiles from (x0,y0) to (x1,y1) in the given step
     * direction, calling checkStateFor(tile, out[0]) on each. The
     * first match wins: out[0] = its coord, out[1] = tile id.
     * Returns true on match, false if no match (then out is unchanged).
     */
    protected final boolean scanTiles(int x0, int y0, int x1, int y1, int xStep, int yStep, int[] out) {
        // A horizontal scan reads only y0 and a vertical one only x0. The end is inclusive, and a
        // start already past the end reads no tile. checkStateFor sees the entry value of out[0]
        // for every tile, because out[0] changes only on a match.
        if (xStep != 0) {
            if (xStep < 0) {
                for (int x = x0; x >= x1; x += xStep) {
                    int tile = this.tileMap.getTile(x, y0);
                    if (this.checkStateFor(tile, out[0])) {
                        out[0] = x;
                        out[1] = tile;
                        return true;
                    }
                }
            } else {
                for (int x = x0; x <= x1; x += xStep) {
                    int tile = this.tileMap.getTile(x, y0);
                    if (this.checkStateFor(tile, out[0])) {
                        out[0] = x;
                        out[1] = tile;
                        return true;
                    }
                }
            }
        } else if (yStep < 0) {
            for (int y = y0; y >= y1; y += yStep) {
                int tile = this.tileMap.getTile(x0, y);
                if (this.checkStateFor(tile, out[0])) {
                    out[0] = y;
                    out[1] = tile;
                    return true;
                }
            }
        } else {
            for (int y = y0; y <= y1; y += yStep) {
                int tile = this.tileMap.getTile(x0, y);
                if (this.checkStateFor(tile, out[0])) {
                    out[0] = y;
                    out[1] = tile;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests only for tile 1, the same value the base checkState accepts.
     */
    protected final boolean isSolidAt(int x, int y) {
        return this.tileMap.getTile(x, y) == 1;
    }

    /// ////////////////////////////////////////////////////////////////////
    // Effect spawn: a type-30 Follower attached to this sprite; mode 0
    // also plays sound 7.
    /// ////////////////////////////////////////////////////////////////////

    public final Sprite spawnEffect(int paramA, int paramB, int paramC) {
        // The cast relies on create() mapping type 30 to Follower. The result is null when
        // spawnActor returns null, so callers must check it.
        Follower effect = (Follower) scene.spawnActor(30, -1);
        if (effect != null) {
            effect.followTo(0, paramC, paramA, paramB, this);
            // With looping off, the effect holds its last frame and sets animEnded.
            effect.looping = false;
            if (paramC == 0) {
                GameUtils.playSound(7, 1);
            }
        }
        return effect;
    }

    /// ////////////////////////////////////////////////////////////////////
    // optional override hooks subclasses can implement
    /// ////////////////////////////////////////////////////////////////////

    public void onContact(Sprite other) {
        // hook for subclasses
    }

    protected void onEvent(int first, int second) {
        // hook for subclasses
    }

    protected boolean canMoveTo(int first, int second) {
        return true;
    }

    // Sets the velocity from pixel speeds and applies new flags; a negative
    // value selects the mirrored frame.
    protected void setMotion(int newFlags, int speedX, int speedY) {
        this.velX = speedX << 10;
        this.velY = speedY << 10;
        if (newFlags < 0) {
            // Example: -5 becomes 5 | 0x80000000, which is frame 5 mirrored on X.
            newFlags = -newFlags | 0x80000000;
        }
        this.applyFlags(newFlags);
    }

    protected void onInit(int first, int second, int third) {
        // hook for subclasses
    }

    protected boolean acceptsSpawn(int first, int second, int third) {
        return true;
    }

    protected void onReset() {
        // hook for subclasses
    }

    protected void onFrameChanged(int mode) {
        // hook for subclasses
    }

    // additional draw pass for subclasses
    public void drawExtra(Graphics g) {
        // hook for subclasses
    }

    public static boolean isGroundEnemyType(int enemyType) {
        return enemyType == 5 || enemyType == 6 || enemyType == 7
                || enemyType == 8 || enemyType == 10;
    }

    public boolean needsUpdate() {
        return false;
    }
}
