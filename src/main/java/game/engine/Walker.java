package game.engine;

public class Walker extends MovingSprite {

    public Walker(int id, SpriteSet set) {
        super(id, set);
        modeIdle = 0x00;
        modeWander = 0x01;
        modeChase = 0x02;
        this.groupBits = 2;
        triggered = false;
        cooldown = 0;
    }

    /**
     * data[7] gives command: -1 removes matching actors, -2 spawns type 29 Walkers. data[8] gives
     * facing, and 0 sends spawned ones right.
     */
    protected boolean readHeader(byte[] data) {
        boolean result = super.readHeader(data);
        waitCounter = 0;
        this.collisionMask = 3;
        command = data[7];
        facing = data[8];
        feetOffset = 5;
        triggered = false;
        bouncing = false;
        cooldown = 0;
        return result;
    }


    /**
     * Re-arms a Walker obtained from spawnActor.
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
        // State 0 never moves.
        if (animation != 0) {
            super.step();
        }
    }

    private int waitCounter = 0;
    public int facing;
    public boolean bouncing;

    public void onIdle() {
        if (this.command == -1) {
            Sprite found = findTarget(0);
            // The removed actor is credited to the player through collect(18, 1). This Walker then
            // frees itself when state 2's animation ends.
            if ((found != null) && ((found.type == 6) || (found.type == 9) || (found.type == 5) || (found.type == 10))) {
                found.releaseSlot();
                applyFlags((2));
                ((Collectible) this.scene.getPlayer()).collect(18, 1);
            }
            if (this.animation == 2) {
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
                Walker shot = (Walker) this.scene.spawnActor(29, -1);
                if (shot != null) {
                    shot.applyFlags((1));
                    shot.resetAt(this.posX, this.posY);
                    if (this.facing == 0) {
                        shot.velX = 6000;
                    } else {
                        shot.velX = -6000;
                    }
                }
            }
        }
        // Command -2 also continues into the state logic below.
        if (this.animation == 0) {
            blockPlayer();
            Sprite player = this.scene.getPlayer();
            if ((player.type == 9) && (this.collidesWith(player))) {
                player.isBlockedBy(this);
            }
        } else if (this.animation == 1) {
            //碰撞检测
            if (this.bouncing) {
                // After a bounce it waits until waitCounter passes 2 (the fourth call), then
                // enters state 2.
                if (waitCounter++ > 2) {
                    waitCounter = 0;
                    this.applyFlags((2));
                }
            } else {
                Sprite found = findTarget();

                if ((found != null) && (found.type != 29)) {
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

    public boolean isBlockedBy(Sprite blocker) {
        //碰撞雷达
        if (blocker.type == 16) {
            looping = false;
            applyFlags((2));
        } else if (blocker.type == 2) {
            gravity = 0;
            bouncing = true;
            applyFlags((1));
            // The push goes the way blocker faces, at 15 px per frame; the upward speed differs
            // (-5120 versus -1024). Only type 2 returns true.
            if (blocker.mirrored) {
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
        int[] count = new int[1];
        int first = -1;
        Sprite[] actors = this.scene.fillActors(count);
        for (int j = 0; j < count[0]; j++) {
            Sprite actor = actors[j];
            if (actor.inScene) {
                if (actor != this) {
                    if (0 != (this.collisionMask & actor.groupBits)) {
                        // Moving right only considers actors at or right of this one, moving left
                        // only those at or left; zero velX considers all.
                        if (((velX >= 0) || (actor.posX <= posX))
                                && ((velX <= 0) || (actor.posX >= posX)) && (collidesWith(actor))) {
                            if (actor.type != 0) {
                                if (first == -1) {
                                    first = j;
                                }
                                // isBlockedBy runs on every candidate until one blocks and is not
                                // ignored. The returned sprite is the first candidate, which may
                                // differ from the one that ended the scan.
                                if (actor.isBlockedBy(this) && !ignores(actor)) {
                                    break;
                                }
                            } else {
                                // Type 0 actors must also be within 15 px (15360) horizontally.
                                int left = actor.posX - 15360;
                                int right = actor.posX + 15360;
                                if ((this.posX >= left) && (this.posX <= right)) {
                                    if (first == -1) {
                                        first = j;
                                    }
                                    if (actor.isBlockedBy(this) && !ignores(actor)) {
                                        break;
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        if (first >= 0) {
            return actors[first];
        }
        return null;
    }

    protected void onInit(int first, int second, int third) {
        if (first == 0) {
            this.cooldown = 10;
            triggered = true;
        }
    }

    /**
     * Only first == 0 is accepted, the same case that onInit arms.
     */
    protected boolean acceptsSpawn(int first, int second, int third) {
        return (first == 0);
    }
}
