/*
 * Runs one flying actor in two modes chosen by slot. Slot 0 is steered by the key state, kept
 * inside a vertical band of the scrolled view, loses hit points on contact and draws a health bar.
 * Other slots move by plain velocity and acceleration and follow a state machine in onIdle that
 * fires a Missile while ridden. attachRider and detachRider set the ridden and shotFired flags
 * that this machine reads. Positions and speeds use 10 fractional bits, so 1024 is one pixel.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

public class Flyer extends Collectible implements Collidable {
    public Flyer(int i, SpriteSet sd) {
        super(i, sd);
        groupBits = 1;
    }

    private int baseSpeedX;
    private int baseSpeedY;
    public boolean shotFired;
    private boolean ridden;

    /**
     * Slot 0 is the input-driven variant with a 40-point pool in hitPoints; other slots start at 400,
     * join group 2 and add gravity 3000. Hits subtract from hitPoints and drawExtra scales the bar
     * by it.
     */
    protected boolean readHeader(byte[] data) {
        super.readHeader(data);
        if (slot == 0) {
            maxHitPoints = 40;
            hitPoints = maxHitPoints;
            gravity = 0;
            this.level.autoScroll = true;
        } else {
            gravity = 3000;
            groupBits = 2;
            baseSpeedX = data[7];
            baseSpeedX <<= 13;
            baseSpeedY = data[8];
            baseSpeedY <<= 13;
            hitPoints = 400;
        }
        return true;
    }

    public void step() {
        if (slot == 0) {
            if (this.hitPoints > 0) {
                // Tests next frame's top and bottom edges in pixels against a band from 30 to 208
                // px below scrollY. Example: scrollY at 100 px, boundTop -10 and a predicted top
                // of 120 gives a limit of 130, so posY is set to (140 << 10) - velY, which puts
                // the top exactly at 130 after super.step adds velY.
                int ty1 = (posY + velY >> 10) + boundTop;
                int ty2 = (posY + velY >> 10) + boundBottom;
                int ty3 = (this.level.scrollY >> 10) + 30;
                int ty4 = (this.level.scrollY >> 10) + (208);
                if (ty1 < ty3) {
                    posY = (ty3 - boundTop << 10) - velY;
                } else if (ty2 > ty4) {
                    posY = (ty4 - boundBottom << 10) - velY;
                }
            }
            super.step();
            return;
        }
        this.applyPhysics();
    }

    private void applyPhysics() {
        // prevX and prevY keep the velocity from before this frame's acceleration, so position
        // moves by last frame's speed and acceleration shows up one frame later.
        this.advanceFrame();
        prevX = velX;
        prevY = velY;
        velX += accelX;

        // Each clamp applies only in the direction the acceleration pushes, so a speed above the
        // cap that points the other way is left alone.
        if ((accelX > 0) && (velX > maxVelX)) {
            velX = maxVelX;
        }
        if ((accelX < 0) && (velX < -maxVelX)) {
            velX = -maxVelX;
        }
        velY += accelY;

        if ((accelY > 0) && (velY > maxVelY)) {
            velY = maxVelY;
        }

        if ((accelY < 0) && (velY < -maxVelY)) {
            velY = -maxVelY;
        }
        posX += prevX;
        posY += prevY;
    }


    public void onIdle() {
        if (slot == 0) {
            handleInput();
            tickStates();
        } else {
            // For non-zero slots: 0 waits for attachRider, 1 fires at animation end, 2 and 5
            // choose the next state after a hit, 3 waits for resolveFloor, 4 frees the slot.
            switch (tileIndex) {
                case 0:
                    if (ridden == false) {
                        break;
                    }
                    if (shotFired == false) {
                        applyFlags(2 | edgeFlags);
                    }
                    break;
                case 1:
                    //射击动画 
                    if (isAnimEnded()) {
                        fireShot();
                        // shotFired keeps case 0 from re-entering state 2, so this variant fires
                        // once per detachRider().
                        shotFired = true;
                        applyFlags(0 | edgeFlags);
                    }
                    break;
                case 2:
                    if (isAnimEnded() == false) {
                        break;
                    }
                    if (ridden) {
                        applyFlags(1 | edgeFlags);
                    } else if (hitPoints <= 0) {
                        velX = 0;
                        velY = (3000);
                        applyFlags(3 | edgeFlags);
                    } else {
                        applyFlags(0 | edgeFlags);
                    }
                    break;
                case 5:
                    if (isAnimEnded() == false) {
                        break;
                    }
                    if (hitPoints <= 0) {
                        velX = 0;
                        velY = (3000);
                        applyFlags(3 | edgeFlags);
                    } else {
                        applyFlags(0 | edgeFlags);
                    }
                    break;
                case 3:
                    if (this.resolveFloor() == false) {
                        break;
                    }
                    applyFlags(4 | edgeFlags);
                    break;

                case 4:
                    if (isAnimEnded()) {
                        releaseSlot();
                    }
                    break;
            }
        }
    }

    private void fireShot() {
        // spawnActor can return null when no actor can be produced, and then no shot is fired. The
        // muzzle sits 10 px (10240) ahead on the side the flyer faces and about 6 px below posY.
        Missile m = (Missile) scene.spawnActor(21, -1);

        if (m == null) {
            return;
        }
        if (mirrored) {
            m.launch(9, 0, posX + 10240, posY + 6000, this);
        } else {
            m.launch(9, 0, posX - 10240, posY + 6000, this);
        }
    }

    /**
     * Slot 0 runs this reduced version of the onIdle machine. State 1 fires at animation end and
     * returns to 0, states 2 and 5 go to 3 or 0 depending on hitPoints, and state 4 hands control
     * to scene.onContinue instead of freeing the slot.
     */
    private void tickStates() {
        switch (tileIndex) {
            case 1:
                if (this.isAnimEnded()) {
                    fireShot();
                    applyFlags(0 | edgeFlags);
                }
                break;
            case 5:
            case 2:
                if (isAnimEnded()) {
                    if (hitPoints <= 0) {
                        applyFlags((3) | edgeFlags);
                    } else {
                        applyFlags(0 | edgeFlags);
                    }
                }
                break;
            case 3:
                if (resolveFloor()) {
                    applyFlags((4) | edgeFlags);
                }
                break;

            case 4:
                if (isAnimEnded()) {
                    scene.onContinue();
                }
                break;
        }
    }

    /**
     * On death this starts a straight fall at about 6 px per frame and stops auto-scrolling. A
     * surviving hit only cancels vertical speed.
     */
    private void resetAfterHit() {
        if (hitPoints <= 0) {
            velX = 0;
            velY = (6000);
            this.level.autoScroll = false;
            return;
        }
        velY = 0;
    }

    protected void handleInput() {
        // Input is read only in state 0, so hit and death animations cannot be steered. The key
        // state is compared for equality, so any value other than 4 or 8 takes the neutral branch.
        if (this.tileIndex != 0) {
            return;
        }
        int keyStates = this.level.getKeyState();
        if (keyStates == 4) {
            // Up is 6 px per frame (6144) plus gravity, which is 0 for slot 0. Up and down leave
            // velX as it was; only the neutral branch sets 5120.
            velY = -(6144) + gravity;
        } else if (keyStates == 8) {
            velY = (6144);
        } else {
            velX = (5120);
            velY = 0;
        }

    }

    @Override
    public boolean isBlockedBy(Sprite by) {
        // States 2 and 5 ignore hits while the reaction plays. hitPoints can drop below zero, so the
        // checks use <= 0.
        if ((this.tileIndex == 5) || (this.tileIndex == 2)) {
            return false;
        }
        if (hitPoints <= 0) {
            return false;
        }//碰撞雷达
        // Type 16 costs damage by the source's category and plays state 5. Type 10 plays state 2
        // with no damage. Both return true.
        if (by.type == 16) {
            hitPoints -= Sprite.categoryDamage[by.getCategory()];
            applyFlags(5);
            resetAfterHit();
            return true;
        } else if ((by.type == 31) || (by.type == 6) || (by.type == 7) || (by.type == 29)) {
            // These types cost categoryDamage[12] but still fall through to return false.
            hitPoints -= Sprite.categoryDamage[12];
            applyFlags((2));
            resetAfterHit();
        } else if ((by.type == 10)) {
            applyFlags((2));
            resetAfterHit();
            return true;
        }
        return false;
    }

    public int topEdge(int x) {
        // The result is scrollY whatever x is given.
        return level.scrollY;
    }

    public void drawExtra(Graphics g) {
        // Clips to a 176 by 208 area before drawing the bar frame 3 px up and left of the bar
        // origin at (5, 4).
        g.setClip(0, 0, 176, 208);
        int x = 5;
        int y = 4;
        // Example: hitPoints 20 of maxHitPoints 40 gives 111 * 20 / 40 = 55 px. The bar is drawn only
        // while hitPoints > 0, so its width is never negative.
        int col1 = 111 * this.hitPoints / (this.maxHitPoints);
        int height = 3;

        GameScene.frameSprite.paint(g, x - 3, y - 3, 44);
        if (this.hitPoints > 0) {
            GameUtils.drawGradientBars(g, x, y, col1, height, Collectible.healthColors);
        }
    }

    public boolean overlaps(Sprite s) {
        // Tests one point of s against this box in pixels: s's next-frame x, with no bound offset,
        // and its next-frame bottom edge. Touching an edge counts as inside.
        int x1 = this.boundLeft;
        int x2 = this.boundRight;
        int y1 = this.boundTop;
        int y2 = this.boundBottom;
        x1 = x1 + (this.posX >> 10);
        x2 = x2 + (this.posX >> 10);
        y1 = y1 + (this.posY >> 10);
        y2 = y2 + (this.posY >> 10);

        //判断是否相交
        int x3 = (s.posX + s.prevX >> 10);
        int y3 = (s.posY + s.prevY >> 10) + s.boundBottom;

        if ((x3 >= x1) && (x3 <= x2) && (y3 >= y1) && (y3 <= y2)) {
            return true;
        }
        return false;

    }

    public void attachRider(Sprite by) {
        // While ridden and shotFired is clear, state 0 in onIdle moves to state 2, and state 2
        // then moves to firing state 1.
        ridden = true;
    }

    public int getMode() {
        return slot;
    }

    public void detachRider() {
        // Clearing shotFired lets the next rider trigger one more shot. State 2 then goes to state
        // 0, or to the falling state 3 if hitPoints are gone.
        this.shotFired = false;
        this.ridden = false;
        applyFlags(2 | edgeFlags);
    }

    public void fillState(int afixarray[]) {
        // Index 3 is zeroed and then has velY added, so it ends up equal to velY. Index 2 keeps
        // its value plus velX. Index 1 becomes posY moved by half of boundTop in fixed point, for
        // example boundTop -20 gives posY - 10240.
        afixarray[3] = 0;
        afixarray[5] = 0;
        afixarray[1] = posY + (this.boundTop * 1024 / 2);
        afixarray[2] += velX;
        afixarray[3] += velY;
    }

    public boolean isLinkedPlatform() {
        return false;
    }

    public int getIndex() {
        return -1;
    }

    public int getVelocityX() {
        return this.velX;
    }

    public int getVelocityY() {
        return this.velY;
    }

    protected void onWallLeft() {
        // The guard keeps a dead flyer from restarting the hit sequence. Any wall contact on
        // either side is fatal.
        if (hitPoints <= 0) {
            return;
        }
        hitPoints = 0;
        applyFlags(2 | edgeFlags);
        resetAfterHit();
    }

    protected void onWallRight() {
        if (hitPoints <= 0) {
            return;
        }
        hitPoints = 0;
        applyFlags(2 | edgeFlags);
        resetAfterHit();
    }
}
