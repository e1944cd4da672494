/*
 * An actor whose behaviour is chosen by its current tileIndex state: readHeader loads its linked
 * actor ids, onIdle runs the logic for that state and moves to other states through applyFlags.
 * State 0 waits until the player shares this actor's slot or a timer runs out, state 2 sends
 * configureAim to the target actor on animation frame 4, and states 4 and 5 return to state 0.
 * Damage arrives through isBlockedBy, which moves the actor to state 5. The fields timer and
 * targetId carry state between onIdle, onInit and acceptsSpawn.
 */
package game.engine;

public class Enemy extends Collectible {

    /**
     * Counts state-3 frames while chasing; the fourth increment returns to state 0 and resets it.
     */
    private int bumpCounter = 0;
    private int linkedId;
    private int altLinkedId;
    /**
     * Id of the actor that state 2 looks up and sends configureAim to; it is set from linkedId or
     * altLinkedId.
     */
    private int targetId;
    /**
     * Frame counter shared by states 0 and 5; each transition it triggers resets it to 0.
     */
    private int timer;
    /**
     * First argument passed to configureAim: 2 after readHeader or acceptsSpawn, 0 or 1 after
     * onInit.
     */
    private int aimVariant;
    private boolean hitFlag;
    private boolean chasing;

    public Enemy(int id, SpriteSet set) {
        super(id, set);
        // bumpEntities tests collisionMask & groupBits, so this actor is only reached by sprites
        // whose mask has bit 2 (SummonedAlly masks 6, 2 and 3 all do).
        groupBits = 2;
    }

    protected boolean readHeader(byte[] header) {
        boolean result = super.readHeader(header);
        hitFlag = false;
        // Header bytes 7 and 8 are optional and read as signed values. A negative linkedId turns
        // off onIdle entirely.
        if (header.length - 1 >= 7) {
            linkedId = header[7];
        }
        if (header.length - 1 >= 8) {
            altLinkedId = header[8];
            // Starting at 30 lets the first state-0 check against 20 pass at once if the player is
            // in this slot; the alternation check against 40 needs 11 more increments.
            timer = 30;
        } else {
            altLinkedId = 0;
        }
        aimVariant = 2;
        hitPoints = 20;
        return result;
    }

    @Override
    public void onIdle() {
        if (linkedId < 0) return;

        switch (tileIndex) {
        case 0:
            if (hitFlag) {
                applyFlags(4 | edgeFlags);
                break;
            }
            if (scene.getPlayer().slot == slot && timer++ > 20) {
                timer = 0;
                targetId = linkedId;
                applyFlags(2 | edgeFlags);
                break;
            }
            // Alternating targets happens only with a non-zero altLinkedId and while
            // Missile.explosionIndex is below 16.
            if (altLinkedId != 0 && Missile.explosionIndex < 16 && timer++ > 40) {
                timer = 0;
                // Each time the timer runs out, the target alternates between linkedId and
                // altLinkedId.
                // -2147483646 is 2 | 0x80000000.
                if (targetId == linkedId) {
                    targetId = altLinkedId;
                    applyFlags(-2147483646);
                    break;
                }
                targetId = linkedId;
                applyFlags(-2147483646);
            }
            break;
        case 2:
            // send a command to the linked actor on this animation frame
            if (frame == 4 && posX > 0) {
                chasing = false;
                // The actor found by id is cast to CommandTarget; a null lookup means no command
                // is sent.
                CommandTarget linked = (CommandTarget) scene.findActor(targetId);
                if (linked != null) {
                    linked.configureAim(aimVariant, 0, this);
                }
            }
            if (isAnimEnded()) {
                applyFlags(0 | edgeFlags);
            }
            break;
        case 3:
            if (chasing && ++bumpCounter > 3) {
                bumpCounter = 0;
                applyFlags(0 | edgeFlags);
            }
            break;
        case 4:
            if (isAnimEnded()) {
                hitFlag = false;
                applyFlags(0 | edgeFlags);
            }
            break;
        case 5:
            // While hitPoints stays positive, state 0 resumes on the 12th frame counting from timer
            // 0. At zero or below, script 3 starts.
            if (hitPoints > 0) {
                if (timer++ > 10) {
                    applyFlags(0 | edgeFlags);
                    timer = 0;
                }
                break;
            }
            // No state change follows, so the next onIdle call in state 5 with hitPoints at or
            // below zero starts script 3 again.
            scene.startScript(3);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean isBlockedBy(Sprite blocker) {
        // Only type 16 causes damage, by getDamage(12), and it switches to state 5. Never
        // reports being blocked.
        if (blocker.type == 16) {
            hitPoints -= blocker.getDamage(12);
            applyFlags(5 | edgeFlags);
        }
        return false;
    }

    @Override
    protected void onInit(int hitType, int pos, int side) {
        // hitType 0 and 2 both aim at linkedId and differ in the flags and the aimVariant. Type 1
        // applies the given side and sets a velocity of 8 << 10 (8192) right and up, and type 3
        // moves the actor to slot 1.
        switch (hitType) {
        case 0:
            targetId = linkedId;
            applyFlags(-2147483646);
            aimVariant = 0;
            break;
        case 1:
            applyFlags(side);
            velX = 8 << 10;
            velY = -8 << 10;
            break;
        case 2:
            targetId = linkedId;
            applyFlags(2 | edgeFlags);
            aimVariant = 1;
            break;
        case 3:
            scene.setSlot(this, 1);
            applyFlags(Integer.MIN_VALUE);
            break;
        default:
            break;
        }
    }

    @Override
    protected boolean acceptsSpawn(int type, int slotIn, int side) {
        // Types 0 and 2 are accepted only by an actor of type 36 whose animation has ended. Type 1
        // places the actor with id slotIn 10 << 10 left of and 5 << 10 below this one and is
        // accepted only while this actor is off screen. Type 3 restarts the timer.
        switch (type) {
        case 0:
        case 2:
            if (this.type == 36 && isAnimEnded()) {
                applyFlags(0 | edgeFlags);
                aimVariant = 2;
                return true;
            }
            break;
        case 1: {
            applyFlags(side);
            velX = 10 << 10;
            velY = -1 << 10;
            Sprite spawned = scene.findActor(slotIn);
            spawned.posX = posX - (10 << 10);
            spawned.posY = posY + (5 << 10);
            return !onScreen;
        }
        case 3:
            timer = 0;
            return true;
        default:
            break;
        }
        return false;
    }

    @Override
    public void onReset() {
        // Returns to state 0 with no edgeFlags bits.
        applyFlags(0);
    }

    /**
     * Always reporting a ceiling makes MovingSprite.step take the onFloorHit/onLanded branch every
     * frame, never the grab or floor paths.
     */
    @Override
    protected boolean resolveFloor() {
        return true;
    }
}
