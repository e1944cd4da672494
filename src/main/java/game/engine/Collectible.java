package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * Collectible is the base class for sprites that collect items inside the game's levels.
 * It describes their common behavior, drawing, and state.
 */
public abstract class Collectible extends MovingSprite {
    // Shades of green
    protected static final int[] healthColors = {0x00FF00, 0x00BB00, 0x007700};
    // Shades of yellow
    protected static final int[] barColors = {0xFFFF00, 0xBBBB00, 0x777700};
    // Actor types spawned by the player's summon actions, by summon number
    protected static final int[] summonTypes = {0, 2, 3, 4};
    // The maximum scroll value
    public int maxHitPoints;
    // A static counter of collected coins
    public static int coins;
    // A static counter of available lives for display
    public static int lives;

    // The number drawn next to the icon
    public static int iconIndex;
    
    // Raised by collecting type 18, capped at maxHitPoints
    public int hitPoints;
    
    // Set by freeze()
    protected boolean frozen;
    
    // Set by remove()
    protected boolean removed;

    protected Collectible(int type, SpriteSet spriteSet) {
        super(type, spriteSet);
    }

    // Whether this sprite is the current one the player controls and the game's ready
    protected final boolean isControlled() {
        // Even the current sprite is not controlled until GameScene.controlsEnabled is set.
        return scene.getCurrent() == this && GameScene.controlsEnabled;
    }

    // Check if this sprite can have any interactions with the player
    protected boolean isActive() {
        return isControlled();
    }

    // Places a newly summoned sprite; false when it could not enter
    protected boolean enterScene() {
        return true;
    }

    // Marks the sprite as frozen
    public void freeze() {
        this.frozen = true;
    }

    // Marks the sprite as removed
    public void remove() {
        this.removed = true;
    }

    /**
     * Defines the reaction of this sprite to collecting
     * another sprite.
     * @param actorId Type of the collected sprite
     * @param n       How many items to collect
     */
    public void collect(int actorId, int n) {
        // Respond to collecting coin(s)
        if (actorId == 17) {
            // No upper limit is applied to coins.
            coins += n;
            GameUtils.playSound(1, 1);
        }
        else if (actorId == 18) {
            // Raise the scroll value without exceeding the maximum
            hitPoints += 3;
            // Example: hitPoints 5 with maxHitPoints 6 becomes 8, then is capped to 6.
            if (hitPoints > maxHitPoints) hitPoints = maxHitPoints;
        }
    }

    // Draws an icon centred on (x, y), then the icon number at a fixed position
    public static final void drawIcon(Graphics g, int item, int x, int y) {
        // Centres the icon: width 20 at x 50 paints from x 40.
        x -= GameScene.frameSprite.getWidth(item) / 2;
        y -= GameScene.frameSprite.getHeight(item) / 2;
        GameScene.frameSprite.paint(g, x, y, item);
        // The number is drawn at (59, 20) whatever x and y are.
        GameUtils.drawNumber(g, 59, 20, iconIndex, false, false);
    }

    /**
     * Spawns type 25 followers every 4096 position units (4 pixels) across the bounds, both ends
     * included; bounds -8 to 8 give five.
     */
    protected void spawnTrail() {
        // Save the starting and ending points of the trail
        int start = this.posX + this.boundLeft * 1024;
        int end = this.posX + this.boundRight * 1024;

        // Loop to spawn the trail's sprites
        while (start <= end) {
            // Spawn a new sprite of type 25
            Follower sp = (Follower) scene.spawnActor(25, -1);
            // With no free slot this point gets no sprite, but the loop still advances.
            if (sp != null) {
                // Place the new sprite at the current point of the trail
                sp.initAt(0, 0, start, this.posY);
            }
            // Move to the next position
            start += 1 * 1024 * 4;
        }
    }
}
