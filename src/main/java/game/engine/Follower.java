package game.engine;

/**
 * Follower is a sprite with several type-specific behaviours;
 * some of them react to the current player sprite or follow a leader sprite.
 */
public final class Follower extends Sprite {
    // Parameters read for type 42, passed to the player in launchPlayer
    private int launchHeight;
    
    /**
     * Like launchHeight, set from a signed header byte, so within -128 to 127.
     */
    private int launchDistance;
    private int launchDirection;
    
    // State tracking
    private boolean collected;  // Set after collecting, released on the next update
    public boolean paused;    // Cleared on landing
    
    // Reference to the sprite this is following
    private Sprite leader;
    
    // Collision state of the previous update
    private boolean touchedPlayer = false;
    
    // Whether this follower is currently active
    boolean active = false;

    // Initialize a follower with type and animation data
    public Follower(int type, SpriteSet spriteData) {
        super(type, spriteData);
        super.setCollisionMask(3);
    }

    @Override
    protected boolean readHeader(byte[] data) {
        super.readHeader(data);
        
        // Extra parameters for type 42
        if (type == 42) {
            // Header bytes 7, 8 and 9 are read only for type 42.
            launchHeight = data[7];
            launchDistance = data[8];
            launchDirection = data[9];
        }
        // Returns true whatever the parent's result was.
        return true;
    }

    // Programmatically positions this follower and sets the sprite it follows
    protected void followTo(int stage, int newFlags, int x, int y, 
                           Sprite leader) {
        initAt(stage, newFlags, x, y);
        // Needed by type 30 with stage 1, which dereferences leader every idle update.
        this.leader = leader;
    }

    public void step() {
        // Call the parent class's step method to update position and physics
        super.step();

        // For certain sprite types, release the object when its animation finishes
        if ((type == 25 || type == 30) && isAnimEnded()) {
            // Type 25 is the trail spawned by Collectible.spawnTrail; these types live only for
            // one run of their animation.
            releaseSlot();
        }
    }

    /**
     * Defines what happens to this sprite each frame
     * depending on its type and state
     */
    public void onIdle() {
        switch (type) {
            case 15:
                // Interactive object that responds to the player
                interact();
                break;
                
            case 17:
                // resolveFloor runs only once the sprite is beyond the scene; if either test
                // fails, type 17 collects like type 18.
                if (isBeyondScene() && resolveFloor()) {
                    releaseSlot();
                    return;
                }
                // falls through to the collecting behaviour
                
            case 18:
                checkCollected();
                break;
                
            case 30:
                if (stage == 1) {
                    // Keep this sprite centred on its leader
                    posX = leader.posX + (leader.boundLeft + leader.boundRight) * 1024 / 2;
                    posY = leader.posY + (leader.boundBottom + leader.boundTop) * 1024 / 2;
                }
                break;
                
            case 42:
                launchPlayer();
                break;
        }
    }

    // Launches the player when it was touching this follower and is grounded
    private void launchPlayer() {
        // Get the current sprite
        Sprite sprite = scene.getCurrent();
        // Only the player (type 0) is handled
        if (sprite.type != 0) return;
        // Type 0 is assumed to be a PlayerSprite; these early returns also leave touchedPlayer
        // unchanged.
        if (((PlayerSprite) sprite).carrying) return;

        // Check if the player touched this follower in the previous update and is grounded
        if (this.touchedPlayer && sprite.grounded) {
            // Cast the sprite to a PlayerSprite to access player-specific methods
            PlayerSprite player = (PlayerSprite) sprite;

            this.applyFlags(0x1 | this.edgeFlags);
            // Header bytes 8, 7 and 9 are passed in that order.
            player.launchAt(this.launchDistance, this.launchHeight, this.launchDirection);
        } else if (this.tileIndex == 1 && this.isAnimEnded()) {
            // Once the animation is complete, switch back to flag value 0
            this.applyFlags(0 | this.edgeFlags);
        }

        // Check if the player sprite is colliding with this follower
        if (this.collidesWith(sprite)) {
            // Used on the next update, so the launch comes one update after the touch, and only if
            // the player is grounded then.
            this.touchedPlayer = true;
        } else {
            this.touchedPlayer = false;
        }
    }

    // Handles interactions with the player character
    private void interact() {
        // Get a reference to the current sprite
        Sprite sprite = scene.getCurrent();

        // Ignore a grounded current sprite that is not the player
        if (sprite.type != 0 && sprite.grounded) return;

        // Check if the current sprite is the player
        if (sprite.type == 0) {
            // Cast the sprite to a PlayerSprite
            PlayerSprite player = (PlayerSprite) sprite;
            // Check if the player is currently standing
            if (player.isStanding()) {
                // Check the tile index of this follower
                if (this.tileIndex == 1) {
                    // Handle interaction with tile index 1
                    if (player.canHit(this)) {
                        // Start the player's slide animation
                        player.startSlide();
                        // Release this follower
                        this.releaseSlot();
                    } else if (this.collidesWith(player)) {
                        // Knock back the player if they collide with the follower
                        player.knockback(this.posX, this.posY);
                    }
                } else if (this.tileIndex == 0) {
                    // Handle interaction with tile index 0
                    if (player.canHit(this)) {
                        // Start the player's rising animation with this follower's flags
                        player.startRising(this.edgeFlags);
                        // Release this follower
                        this.releaseSlot();
                    } else if (this.collidesWith(player)) {
                        // Knock back the player if they collide with the follower
                        player.knockback(this.posX, this.posY);
                    }
                }
            }
        }
    }

    // Handles the collecting mechanic
    private void checkCollected() {
        // If collected on the previous update, release this follower
        if (this.collected) {
            // Release is deferred by one update, so the follower stays in its slot for the update
            // after collecting.
            this.collected = false;
            this.releaseSlot();
        } else {
            // Get a reference to the current sprite
            Sprite sp = scene.getCurrent();
            // Check if the current sprite is colliding with this follower
            if (this.collidesWith(sp)) {
                // The current sprite must be a Collectible whenever it can collide with a type 17
                // or 18 follower.
                Collectible col = (Collectible) sp;
                // Check if the sprite is close enough horizontally
                int leftBound = sp.posX - 20480;
                // 20480 is 20 * 1024, that is, 20 pixels in the units used above; both bounds are
                // exclusive.
                int rightBound = sp.posX + 20480;
                // Not close enough and not type 4: nothing happens
                if ((this.posX <= leftBound || this.posX >= rightBound)
                        && col.type != 4) {
                    // collected stays false, so the collision is tested again on the next update.
                    return;
                }
                // Spawn a special effect at the follower's position
                this.spawnEffect(this.posX, this.posY, 3);
                // Let the collector react to this follower's type
                col.collect(this.type, 1);
                // Mark as collected
                this.collected = true;
                return;
            }
        }
    }

    @Override
    protected void onHazardTile() {
        // Clears paused and all vertical motion before giving up the slot.
        this.paused = false;
        
        // Remove its vertical movement
        this.velY = 0;
        this.accelY = 0;
        
        releaseSlot();  // Remove the follower from the slot list
    }
}
