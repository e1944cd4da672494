/*
 * Abstract base for sprite-frame sheets, with a static 45-slot cache indexed by typeId. load
 * returns a cached sheet, or reads the first byte of the resource to choose the subclass that
 * loads it. lockFlags controls eviction: releaseUnlocked frees only slots whose lock is 0. A lock
 * value of 1 is permanent, because setLock and unlockAll never overwrite it.
 */
package game.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class SpriteSheet {
	protected int paletteCount;
	protected int width;
	protected int height;
	protected short frameCount;
	protected short[] xs;
	protected short[] ys;
	protected short[] widths;
	protected short[] heights;
	protected static int cacheSize;
	protected static int cacheIndex;
	protected static int cacheHits;
	protected static int cacheMisses;

	protected static SpriteSheet[] cache;

	protected static int[] lockFlags;

	static {
		// typeId must be 0 to 44 for every static method here.
		cache = new SpriteSheet[45];
		lockFlags = new int[45];
	}

	protected SpriteSheet() {
	}

	public void release() {
	}

	public final int getWidth(int frameIndex) {
		return widths[frameIndex];
	}

	public final int getHeight(int frameIndex) {
		return heights[frameIndex];
	}

	public static final SpriteSheet getCache(int typeId) {
		return cache[typeId];
	}

	public static final void setLock(int typeId, int lockType) {
		// Lock 1 is sticky; any other value can be replaced.
		if (lockFlags[typeId] != 1) {
			lockFlags[typeId] = lockType;
		}
	}

	public static final void unlockAll() {
		for (int i = 0; i < lockFlags.length; i++) {
			if (lockFlags[i] != 1) {
				lockFlags[i] = 0;
			}
		}
	}

	public static final void releaseUnlocked() {
		for (int i = 0; i < lockFlags.length; i++) {
			if (lockFlags[i] != 0 || cache[i] == null) continue;
			cache[i].release();
			cache[i] = null;
		}
	}

	public void paint(Graphics g, int x, int y, int frameIdx) {
		// Draws frameIdx as the image index, with frame 0 and mode 0; the base paintFrame draws
		// nothing.
		paintFrame(g, x, y, frameIdx, 0, 0);
	}

	public void paintFrame(Graphics g, int x, int y, int imgIdx, int frameIdx, int mode) {
	}

	public static SpriteSheet load(int typeId, int lockType) {
		byte type;
		if (cache[typeId] != null) {
			// A cached sheet is not reloaded; only its lock may change.
			SpriteSheet.setLock(typeId, lockType);
			return cache[typeId];
		}
		try {
			InputStream is = GameUtils.openResourceStream("/res/t.bin", typeId);
			type = GameUtils.readByte(is);
			// Bit 4 is tested first, so a type byte with both bits loads a PixelSpriteSheet. With
			// neither bit, the lock is stored but null is returned.
			if ((type & 4) != 0) {
				cache[typeId] = PixelSpriteSheet.load(is, typeId);
			} else if ((type & 2) != 0) {
				cache[typeId] = PackedSpriteSheet.load(is, typeId);
			}
			SpriteSheet.lockFlags[typeId] = lockType;
			return cache[typeId];
		}
		catch (Exception e) {
			// Any exception while opening or reading yields null.
			return null;
		}
	}

}
