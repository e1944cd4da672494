package game.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Manages and draws animation sets for game sprites.
 * It stores data about animations, frames, hitboxes, and images (parts).
 */
public class SpriteSet {
    // Static arrays to track the use flag and texture resource of each animation set
    private static int[] useFlags = new int[46];
    /**
     * Indexed by markerId like the other two tables, so markerId must be 0 to 45; clearUsage sets
     * unkept entries to -1.
     */
    private static int[] loadedIds = new int[46];
    /**
     * Holds each loaded set by markerId; get() returns null here for sets never loaded or already
     * freed.
     */
    private static SpriteSet[] cache = new SpriteSet[46];

    // Variables for holding animation data
    private short groupCount;        // Number of animation groups
    private short[] partCounts;       // How many parts (images) each group has
    private short[][] partImages;   // Index of the image for each part
    private byte[][] partDx;        // Horizontal offset of each part
    private byte[][] partDy;        // Vertical offset of each part
    private short frameCount;         // How many frames of animation there are
    private short[] frameSizes;       // Number of groups in each frame
    private short[][] frameParts;   // Which groups make up each frame

    // Hitbox data for each frame
    public byte[] frameBoxLeft;
    public byte[] frameBoxRight;
    public byte[] frameBoxTop;
    public byte[] frameBoxBottom;
    
    // Edges of the whole sprite around its position
    public short extentLeft;
    public short extentRight;
    public short extentTop;
    public short extentBottom;
    
    private short resourceId;        // The ID of the texture resource
    private SpriteSheet texture;          // The texture the parts are drawn from

    // Private constructor - use load() to create SpriteSet objects
    private SpriteSet() {}

    /**
     * Number of frames in this set.
     */
    public final short getFrameCount() {
        return frameCount;
    }

    /**
     * Number of groups that make up the given frame.
     */
    public final short getFrameSize(int frameIdx) {
        return frameSizes[frameIdx];
    }

    /**
     * Draws one frame of an animation.
     * 
     * @param g          The graphics screen
     * @param x, y       Where to draw on screen
     * @param groupIdx   Which animation group to use, with the mirroring bits 31 and 30
     * @param frameIdx   Which frame of animation to show
     * @param imgIndex   Which image/palette to use
     */
    public final void draw(Graphics g, int x, int y, int groupIdx,
                           int frameIdx, int imgIndex) {
        // Check if we need to flip the sprite horizontally or vertically
        int hFlip = groupIdx & -2147483648;  // Bit 31 = horizontal flip
        // Both flags keep their bit position, so they can be OR'd straight into the part index
        // passed to paintFrame.
        int vFlip = groupIdx & 1073741824;   // Bit 30 = vertical flip
        // Example: groupIdx 0x80000003 gives group 3 with the horizontal flip set.
        int group = groupIdx & '\uffff';     // Get group index (lower 16 bits)
        
        // Get the parts for this frame
        int partCount = partCounts[frameParts[group][frameIdx]];
        // This entry picks the part list to draw, so group must be below frameCount and frameIdx
        // below frameSizes[group].
        int partGroup = frameParts[group][frameIdx];

        // Draw each part that makes up this frame
        for (int k = 0; k < partCount; ++k) {
            // Keeps the low 24 bits, leaving bits 31 and 30 free for the flip flags; a stored
            // short of -1 becomes 0xFFFFFF here.
            int imgX = partImages[partGroup][k] & 16777215;  // Which image
            int dx = partDx[partGroup][k];             // X position
            // Reverse X offset if sprite is flipped horizontally
            if (hFlip != 0) dx = -dx;
            
            int dy = partDy[partGroup][k];             // Y position
            // Reverse Y offset if sprite is flipped vertically
            if (vFlip != 0) dy = -dy;
            
            // Draw the part with appropriate flips and palette
            texture.paintFrame(g, x + dx, y + dy, imgX | hFlip | vFlip, imgIndex, 0);
        }
    }

    // Reset all usage flags
    public static void clearUsage() {
        // Entries with flag 1 keep both their flag and their loaded id; all others become 0 and
        // -1.
        for (int i = 0; i < useFlags.length; ++i) {
            // Keep markers with special value (1) unchanged
            if (useFlags[i] != 1) {
                useFlags[i] = 0;      // Reset usage flag
                loadedIds[i] = -1;    // Mark as not loaded
            }
        }

        SpriteSheet.unlockAll();
    }

    // Clears resources that are not being used
    public static void freeUnused() {
        // A set is freed only when its flag is 0, that is, reset by clearUsage and not set again
        // by load or markUsed with a nonzero useCount.
        for (int i = 0; i < useFlags.length; ++i) {
            // If the resource is not used anymore, discard its memory
            if (useFlags[i] == 0 && cache[i] != null) {
                // After this, get() returns null and the next load reads the resource again.
                cache[i].release();
                cache[i] = null;
            }
        }
        SpriteSheet.releaseUnlocked();
    }

    // Whether the set at this index has use flag 1, which clearUsage keeps
    public static boolean isKept(int markerId) {
        // Any flag other than 1 gives false, even for a set that is in the cache.
        return useFlags[markerId] == 1;
    }

    // Frees all resources used by this object
    public final void release() {
        // Clear hitbox data arrays
        this.frameBoxLeft = null;
        this.frameBoxRight = null;
        this.frameBoxTop = null;
        this.frameBoxBottom = null;
        
        // Clean up all nested arrays in animation groups
        for (int i = 0; i < this.frameParts.length; ++i) this.frameParts[i] = null;
        this.frameParts = null;
        // partDx and partDy share this length because load allocates all three with groupCount.
        for (int i = 0; i < this.partImages.length; ++i) {
            this.partImages[i] = null;
            this.partDx[i] = null;
            this.partDy[i] = null;
        }
        this.partImages = null;
        this.partDx = null;
        this.partDy = null;
        this.partCounts = null;
        this.frameSizes = null;
        this.texture = null;
    }

    /**
     * Gets sprite data by marker (ID).
     * Returns the SpriteSet object if it is cached, otherwise null.
     */
    public static SpriteSet get(int markerId) {
        // Does not touch the use flags; use load to mark the set as used.
        return SpriteSet.cache[markerId];
    }

    /**
     * Marks this sprite resource as used and passes the flag on to its texture.
     *
     * @param markerId Index in the resource table
     * @param useCount Use flag to store
     */
    protected static void markUsed(int markerId, int useCount) {
        // Store the use flag unless the set is marked with 1
        if (useFlags[markerId] != 1) useFlags[markerId] = useCount;

        // Save the real resource ID for this sprite
        loadedIds[markerId] = cache[markerId].resourceId;

        // The texture gets useCount even when the set's own flag was kept at 1 above.
        SpriteSheet.setLock(loadedIds[markerId], useCount);
    }

    /**
     * Loads a sprite set from the resource file.
     * 
     * @param markerId   Which animation to load
     * @param useCount   Use flag to store
     * @return          The loaded SpriteSet or null if failed
     */
    public static SpriteSet load(int markerId, int useCount) {
        // A cached set is not read again; only its use flag and texture lock are refreshed.
        if (SpriteSet.cache[markerId] != null) {
            SpriteSet.markUsed(markerId, useCount);
            return SpriteSet.cache[markerId];
        }
        SpriteSet spriteSet = new SpriteSet();
        try {
            InputStream inputStream = GameUtils.openResourceStream("/res/a.bin", markerId);

            // The first byte of the record is skipped; the second is the texture resource id.
            GameUtils.readByte(inputStream);
            spriteSet.resourceId = GameUtils.readByte(inputStream);
            // Recorded before parsing, so if a read below fails this id stays set while
            // cache[markerId] stays null.
            SpriteSet.loadedIds[markerId] = spriteSet.resourceId;

            // Group layout: a short count, then per part a short image index and signed byte dx
            // and dy, 4 bytes each.
            spriteSet.groupCount = GameUtils.readShort(inputStream);
            spriteSet.partCounts = new short[spriteSet.groupCount];
            spriteSet.partImages = new short[spriteSet.groupCount][];
            spriteSet.partDx = new byte[spriteSet.groupCount][];
            spriteSet.partDy = new byte[spriteSet.groupCount][];

            for (int i = 0; i < spriteSet.groupCount; ++i) {
                spriteSet.partCounts[i] = GameUtils.readShort(inputStream);
                spriteSet.partImages[i] = new short[spriteSet.partCounts[i]];
                spriteSet.partDx[i] = new byte[spriteSet.partCounts[i]];
                spriteSet.partDy[i] = new byte[spriteSet.partCounts[i]];
                for (int j = 0; j < spriteSet.partCounts[i]; ++j) {
                    spriteSet.partImages[i][j] = GameUtils.readShort(inputStream);
                    spriteSet.partDx[i][j] = GameUtils.readByte(inputStream);
                    spriteSet.partDy[i][j] = GameUtils.readByte(inputStream);
                }
            }

            // Frame layout: four hitbox bytes, a short size, then size group indexes of one byte
            // each.
            spriteSet.frameCount = GameUtils.readShort(inputStream);
            spriteSet.frameBoxLeft = new byte[spriteSet.frameCount];
            spriteSet.frameBoxRight = new byte[spriteSet.frameCount];
            spriteSet.frameBoxTop = new byte[spriteSet.frameCount];
            spriteSet.frameBoxBottom = new byte[spriteSet.frameCount];
            spriteSet.frameSizes = new short[spriteSet.frameCount];
            spriteSet.frameParts = new short[spriteSet.frameCount][];

            for (int i = 0; i < spriteSet.frameCount; ++i) {
                spriteSet.frameBoxLeft[i] = GameUtils.readByte(inputStream);
                spriteSet.frameBoxRight[i] = GameUtils.readByte(inputStream);
                spriteSet.frameBoxTop[i] = GameUtils.readByte(inputStream);
                spriteSet.frameBoxBottom[i] = GameUtils.readByte(inputStream);
                spriteSet.frameSizes[i] = GameUtils.readShort(inputStream);
                spriteSet.frameParts[i] = new short[spriteSet.frameSizes[i]];
                for (int j = 0; j < spriteSet.frameSizes[i]; ++j) {
                    // Group indices are stored as unsigned bytes
                    spriteSet.frameParts[i][j] = GameUtils.readByte(inputStream);
                    // Example: byte 0xC8 reads as -56 and becomes 200, so indexes span 0 to 255.
                    if (spriteSet.frameParts[i][j] < 0) spriteSet.frameParts[i][j] += 256;
                }
            }

            spriteSet.extentLeft = GameUtils.readShort(inputStream);
            spriteSet.extentRight = GameUtils.readShort(inputStream);
            spriteSet.extentTop = GameUtils.readShort(inputStream);
            spriteSet.extentBottom = GameUtils.readShort(inputStream);

            // Cached before the texture loads, so an exception from SpriteSheet.load returns null but
            // leaves this set cached without a texture.
            SpriteSet.cache[markerId] = spriteSet;
            inputStream.close();
            spriteSet.texture = SpriteSheet.load(spriteSet.resourceId, useCount);

            // Written only after every read succeeded; a failed load leaves the flag unchanged.
            SpriteSet.useFlags[markerId] = useCount;
            SpriteSet.loadedIds[markerId] = spriteSet.resourceId;

            return spriteSet;
        } catch (Exception e) {
            // Any exception inside the block yields null; a markerId outside 0 to 45 throws at the
            // cache check instead.
            return null;
        }
    }
}
