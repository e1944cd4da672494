package game.engine;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Tile collision of the hero on level 0 (behind the rank gate), stepped by the game's own frame loop. The test
 * writes its own collision codes into the loaded map (floor row F = rows-2) so the level's geometry does not matter:
 * wall column 1, barrier code 10 in column 10, a ceiling at columns 3-4 row F-4, jump-through code 2 at columns 6-7
 * row F-2, deadly code 5 in the floor at column 13. */
public class CollisionTest {
	GameScreen game;
	Config map;
	int floorY; // top of the floor row

	@Before
	public void enterLevel0() throws Exception {
		game = Emu.start();
		assertTrue("sound prompt", Emu.waitFor(() -> game.screenState == 21, 10000));
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue("menu", Emu.waitFor(() -> game.screenState == 2, 3000));
		// Set before FIRE so that level 0 is entered without the rank panel.
		swordmansms.SmsManager.setRankState(2); // the test's own paid state
		Emu.press(Emu.FIRE);
		assertTrue("level 0 loaded and playing", Emu.waitFor(() -> game.screenState == 4 && game.gameWorld != null, 10000));
		Emu.frames(3);
		map = game.gameWorld.getMap();
		// The floor is the second row from the bottom, so the bottom row stays code 0.
		int cols = map.getWidth() / map.tileWidth, rows = map.getHeight() / map.tileHeight, f = rows - 2;
		floorY = f * map.tileHeight;
		byte[] codes = new byte[cols * rows];
		for (int c = 0; c < cols; c++) {
			codes[f * cols + c] = 1;
		}
		for (int r = 0; r < f; r++) {
			// A wall in column 1 runs through every row above the floor.
			codes[r * cols + 1] = 1;
		}
		for (int r = f - 3; r < f; r++) {
			// The barrier is three rows tall, standing on the floor in column 10.
			codes[r * cols + 10] = 10;
		}
		codes[(f - 4) * cols + 3] = codes[(f - 4) * cols + 4] = 1;
		codes[(f - 2) * cols + 6] = codes[(f - 2) * cols + 7] = 2;
		codes[f * cols + 13] = 5;
		Emu.run(() -> Emu.set(map, "codes", codes));
		// Waits until the game sees the new codes. Pixel x 13 * 16 assumes tiles 16 px wide.
		assertTrue(Emu.waitFor(() -> map.getTile(13 * 16, floorY) == 5, 2000));
	}

	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	@Test
	public void fallsOntoFloorTopAndWallsStopWalking() throws Exception {
		Sprite p = game.gameWorld.getCurrent();
		// Outside the map, getTile answers 0, the same as empty.
		assertEquals("a pixel left of the map", 0, map.getTile(-1, floorY));
		assertEquals("a pixel above the map", 0, map.getTile(40, -1));
		assertEquals(0, map.getTile(map.getWidth(), floorY));
		assertEquals(0, map.getTile(40, map.getHeight()));
		assertEquals(1, map.getTile(map.getWidth() - 1, map.getHeight() - map.tileHeight - 1));
		place(p, 136, floorY - 60);
		// A standing hero's feet sit at floorY + 1, one pixel inside the floor row.
		assertTrue("lands with its feet on the floor top", Emu.waitFor(() -> p.grounded && feet(p) == floorY + 1, 3000));
		// Column 1 covers x 16-31, so the left edge stops at 32.
		assertEquals("stopped at the right side of the wall", 32, walk(Emu.LEFT, p, true, 32));
		// Barrier column 10 starts at x 160, so the right edge stops at 159.
		assertEquals("stopped by the hero-only barrier 10", 159, walk(Emu.RIGHT, p, false, 159));
	}

	@Test
	public void ceilingsStopJumpsAndJumpThroughTilesCarryOnlyFromAbove() throws Exception {
		Sprite p = game.gameWorld.getCurrent();
		// x 64 lies in column 4, under the ceiling.
		place(p, 64, floorY - 10);
		assertTrue(Emu.waitFor(() -> p.grounded && feet(p) == floorY + 1, 3000));
		// The ceiling row f-4 ends where row f-3 begins, three tiles above floorY.
		int ceilingBottom = floorY - 3 * map.tileHeight;
		int highest = jump(p);
		assertEquals("the head stops just below the ceiling", ceilingBottom + 1, highest + p.boundTop);
		assertEquals(floorY + 1, feet(p));
		// x 112 lies in column 7, under the jump-through tiles.
		place(p, 112, floorY - 10);
		assertTrue(Emu.waitFor(() -> p.grounded && feet(p) == floorY + 1, 3000));
		highest = jump(p);
		assertTrue("the head passes up through code 2", highest + p.boundTop < floorY - 2 * map.tileHeight);
		assertEquals("and the hero lands on its top", floorY - 2 * map.tileHeight + 1, feet(p));
	}

	@Test
	public void deadlyTileSticksTheHero() throws Exception {
		Sprite p = game.gameWorld.getCurrent();
		// The centre of column 13, the deadly floor tile.
		place(p, 13 * 16 + 8, floorY - 40);
		assertTrue("stuck in the hurt state with no health", Emu.waitFor(() -> p.stuck && p.tileIndex == 16 && ((Collectible) p).hitPoints == 0, 3000));
		assertFalse(p.grounded);
	}

	int feet(Sprite p) {
		return (p.posY >> 10) + p.boundBottom;
	}

	void place(Sprite p, int x, int y) throws Exception {
		Emu.run(() -> {
			p.posX = x << 10;
			p.posY = y << 10;
			p.velX = p.velY = 0;
		});
	}

	/** Holds a key until the edge reaches the wall, and five frames longer; returns the edge then. */
	int walk(int key, Sprite p, boolean left, int wall) throws Exception {
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		java.util.function.IntSupplier edge = () -> (p.posX >> 10) + (left ? p.boundLeft : p.boundRight);
		da.keyPressed(key);
		Emu.waitFor(() -> edge.getAsInt() == wall, 4000);
		Emu.frames(5);
		int at = edge.getAsInt();
		da.keyReleased(key);
		Emu.frames(2);
		return at;
	}

	/** Taps UP (held two frames) and returns the highest y the hero reached before it stands again. */
	int jump(Sprite p) throws Exception {
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		int highest = p.posY >> 10;
		boolean up = false;
		da.keyPressed(Emu.UP);
		// Releases UP after 200 ms. The loop ends once the hero has left the ground and stands
		// again, or after 4 s.
		for (long t0 = System.currentTimeMillis(), t = 0; t < 4000 && !(up && p.grounded); t = System.currentTimeMillis() - t0) {
			if (t > 200) {
				da.keyReleased(Emu.UP);
			}
			up |= !p.grounded;
			// A smaller y is higher, so the minimum is the top of the jump.
			highest = Math.min(highest, p.posY >> 10);
			Thread.sleep(5);
		}
		assertTrue("jumped and landed", up && p.grounded);
		return highest;
	}
}
