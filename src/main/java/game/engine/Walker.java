/*
 * Drives a ground actor whose behaviour depends on command, read from spawn data. Command -1
 * consumes certain actors it finds and pays the player. Command -2 fires copies of this class
 * while on screen once onInit has armed it. Other actors sit in state 0 blocking the player, or in
 * state 1 move until findTarget or a knockback sends them to state 2, where they free their slot
 * when the animation ends.
 */
package game.engine;

public class Walker extends MovingSprite {

    public Walker(int i, SpriteSet sd) {
        super(i, sd);
        modeIdle = 0x00;
        modeWander = 0x01;
        modeChase = 0x02;
        this.groupBits = 2;
        triggered = false;
        cooldown = 0;
    }

    protected boolean readHeader(byte[] data) {
        boolean b = super.readHeader(data);
        waitCounter = 0;
        this.collisionMask = 3;
        // command and facing come from header bytes 7 and 8.
        command = data[7];
        facing = data[8];
        feetOffset = 5;
        triggered = false;
        bouncing = false;
        cooldown = 0;
        return b;
    }


    /**
     * Re-arms a recycled actor at a new spot. The caller in onIdle sets the state first and velX
     * after, so this leaves both alone.
     */
    public void resetAt(int x, int y) {
        this.posX = x;
        this.posY = y;
        bouncing = false;
        feetOffset = 5;
        triggered = false;
        cooldown = 0;
        this.collisionMask = 3;
    }

    public final int modeIdle;
    public final int modeWander;
    public final int modeChase;
    public int command;
    boolean triggered;
    int cooldown;

    public void step() {
        // State 0 does not run super.step, so a standing actor never moves.
        if (tileIndex != 0) {
            super.step();
        }
    }

    private int waitCounter = 0;
    public int facing;
    public boolean bouncing;

    public void onIdle() {
        if (this.command == -1) {
            Sprite wl = findTarget(0);
            if ((wl != null) && ((wl.type == 6) || (wl.type == 9) || (wl.type == 5) || (wl.type == 10))) {
                wl.releaseSlot();
                applyFlags((2));
                ((Collectible) this.scene.getPlayer()).collect(18, 1);
            }
            if (this.tileIndex == 2) {
                if (this.isAnimEnded()) {
                    releaseSlot();
                }
            }
            return;
        }
        if (command == -2) {
            //生成子弹
            if ((this.onScreen) && (triggered) && (this.cooldown++ > 15)) {
                this.cooldown = 0;
                Walker s1 = (Walker) this.scene.spawnActor(29, -1);
                if (s1 != null) {
                    s1.applyFlags((1));
                    s1.resetAt(this.posX, this.posY);
                    if (this.facing == 0) {
                        s1.velX = 6000;
                    } else {
                        s1.velX = -6000;
                    }
                }
            }
        }
        if (this.tileIndex == 0) {
            blockPlayer();
            Sprite pl = this.scene.getPlayer();
            if ((pl.type == 9) && (this.collidesWith(pl))) {
                pl.isBlockedBy(this);
            }
        } else if (this.tileIndex == 1) {
            //碰撞检测
            if (this.bouncing) {
                // Post-increment means state 2 starts on the 4th bouncing call (values 0, 1, 2,
                // 3).
                if (waitCounter++ > 2) {
                    waitCounter = 0;
                    this.applyFlags((2));
                }
            } else {
                Sprite pl = findTarget();

                if ((pl != null) && (pl.type != 29)) {
                    waitCounter = 0;
                    velX = 0;
                    applyFlags((2));
                    looping = false;
                }
            }
        } else if (this.isAnimEnded()) {
            releaseSlot();
        }
    }

    public int getCategory() {
        return 17;
    }

    public boolean isBlockedBy(Sprite by) {
        //碰撞雷达
        if (by.type == 16) {
            looping = false;
            applyFlags((2));
        } else if (by.type == 2) {
            gravity = 0;
            // A type 2 hit throws the actor 15 px per frame away from the side the source faces,
            // with more lift when the source is mirrored, and turns gravity off for the flight.
            bouncing = true;
            applyFlags((1));
            if (by.mirrored) {
                velX = -15360;
                velY = -5120;
            } else {
                velX = 15360;
                velY = -1024;
            }
            return true;
        }
        return false;
    }

    //碰撞检测
    public Sprite findTarget() {
        // Scans the first i[0] actors that fillActors reports. A candidate must be in the scene,
        // share a bit of collisionMask and be level with or ahead in the direction of velX; with
        // zero velX either side passes. It must also collide, and type 0 actors must lie within 15
        // px horizontally. isBlockedBy is called on each candidate in turn, which can change that
        // actor's state, and the scan stops at the first that blocks and is not ignored. The
        // return value is the first candidate found, not the one that blocked.
        int[] i = new int[1];
        int n = -1;
        Sprite[] arr = this.scene.fillActors(i);
        for (int j = 0; j < i[0]; j++) {
            Sprite a = arr[j];
            if (a.inScene) {
                if (a != this) {
                    if (0 != (this.collisionMask & a.groupBits)) {
                        if (((velX >= 0) || (a.posX <= posX))
                                && ((velX <= 0) || (a.posX >= posX)) && (collidesWith(a))) {
                            if (a.type != 0) {
                                if (n == -1) {
                                    n = j;
                                }
                                if (a.isBlockedBy(this) && !ignores(a)) {
                                    break;
                                }
                            } else {
                                int left = a.posX - 15360;
                                int right = a.posX + 15360;
                                if ((this.posX >= left) && (this.posX <= right)) {
                                    if (n == -1) {
                                        n = j;
                                    }
                                    if (a.isBlockedBy(this) && !ignores(a)) {
                                        break;
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        if (n >= 0) {
            return arr[n];
        }
        return null;
    }

    protected void onInit(int a, int b, int c) {
        // Only an event with a == 0 arms the shooter, matching acceptsSpawn below.
        if (a == 0) {
            this.cooldown = 10;
            triggered = true;
        }
    }

    protected boolean acceptsSpawn(int a, int b, int c) {
        return (a == 0);
    }
}
