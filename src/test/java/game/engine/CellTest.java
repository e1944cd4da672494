package game.engine;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** GameScene's actor slots: the merge of the cell lists when the view enters another map cell (the shipped levels
 * use one cell, so the test splits a loaded level into four cells of its own), the cache of removeActorAndCache, and
 * the dynamic slots past actorCount that the periodic spawner (cmd 13/14) fills. Levels are entered by
 * Continue from a save written by the test. */
public class CellTest {
	private GameScreen g;

	@After
	public void tearDown() throws Exception {
		if (g != null) Emu.stop();
	}

	private PlayerSprite continueAt(int stage) throws Exception {
		g = Emu.continueAt(stage);
		return (PlayerSprite) g.gameWorld.getPlayer();
	}

	/** Moves the player and the view (left edge x) together, as if walked there. */
	private void view(PlayerSprite p, int x) throws InterruptedException {
		// Puts the player 88 px right of the view's left edge. Positions carry 10 fraction bits,
		// so x = 100 becomes 102400. Full health keeps the walk from ending in death.
		Emu.run(() -> { p.posX = (x + 88) << 10; p.velX = 0; p.hitPoints = p.maxHitPoints; g.scrollX = x << 10; });
	}

	@Test
	public void viewCellChangeSpawnsNewRemovesOldKeepsSharedAndCachedSlotsStayGoneUntilReload() throws Exception {
		PlayerSprite p = continueAt(1);
		Sprite[] a = GameScene.actors;
		int[] s = new int[4]; // four fixed slots present at the start: A < B < C < D
		// Skips slot 0 and takes the first four occupied fixed slots below actorCount.
		for (int i = 1, n = 0; n < 4; i++) {
			assertTrue("level 1 holds four fixed actors", i < GameScene.actorCount);
			if (a[i] != null) s[n++] = i;
		}
		// One cell is a quarter of the map's width. Each cell is as tall as the whole map.
		int w = g.gameWorld.getMap().getWidth() / 4;
		// four cells side by side: cell 0 lists A, B, D; cell 1 lists B, C; no events in any
		Emu.run(() -> {
			GameScene sc = g.gameWorld;
			Emu.set(sc, "cellWidth", w);
			Emu.set(sc, "cellHeight", sc.getMap().getHeight());
			Emu.set(GameScene.class, "cellTriggers", new byte[4][]);
			Emu.set(GameScene.class, "cellSegments", new byte[4][]);
			Emu.set(GameScene.class, "cellActors", new byte[][] {{(byte) s[0], (byte) s[1], (byte) s[3]}, {(byte) s[1], (byte) s[2]}, null, null});
			sc.removeActor(s[2]); // C is out of the scene (it may come back)
			sc.removeActorAndCache(s[3]); // D is removed for good
			a[s[1]].hideTimer = 100000; // B blinks: reading its definition again would stop that
		});
		// Kept so the test can check that B is the same object and was not respawned.
		Sprite b = a[s[1]];
		// w + 12 puts the view's left edge inside cell 1.
		view(p, w + 12);
		assertTrue("C, listed only in the new cell, spawns", Emu.waitFor(() -> a[s[2]] != null, 3000));
		assertNull("A, listed only in the old cell, is removed", a[s[0]]);
		assertTrue("B, listed in both, stays as it was", b == a[s[1]] && b.inScene && b.hideTimer > 0);
		assertTrue(a[s[2]].inScene);
		// Going back to cell 0 brings A back and removes C.
		view(p, 0);
		assertTrue("A spawns again", Emu.waitFor(() -> a[s[0]] != null, 3000));
		assertNull(a[s[2]]);
		assertTrue(b == a[s[1]] && b.hideTimer > 0);
		assertNull("the cached slot D does not respawn", a[s[3]]);
		// Per the check below, reloadLevel(true) clears the cache, so D spawns again.
		Emu.run(() -> g.gameWorld.reloadLevel(true));
		assertNotNull("after a reload it does", GameScene.actors[s[3]]);
	}

	@Test
	public void periodicSpawnerFillsDynamicSlotsUntilItsStopEvent() throws Exception {
		PlayerSprite p = continueAt(8);
		int[] stop = null;
		for (byte[] e : (byte[][]) Emu.get(GameScene.class, "events")) {
			// Bytes 14-15 and 18-19 of the stop event are read as its x range, little-endian.
			if (e[0] == 14) stop = new int[] {GameUtils.readLittleEndian(e, 14, 2), GameUtils.readLittleEndian(e, 18, 2)};
		}
		assertNotNull("level 8 holds a spawner stop (cmd 14)", stop);
		// the player stands on the start event (cmd 13): shells of type 10 arrive in the slots past actorCount
		assertTrue("a spawned shell", Emu.waitFor(() -> dynamicTurrets() > 0, 6000));
		assertEquals("the spawner's y is event byte 24", 200, Emu.get(g.gameWorld, "autoSpawnY"));
		for (int i = 0; i < GameScene.actorCount; i++) {
			assertFalse(GameScene.actors[i] instanceof Turret);
		}
		// The midpoint of the stop's range, so the player stands inside it.
		int x = (stop[0] + stop[1]) / 2;
		Emu.run(() -> { p.posX = x << 10; p.hitPoints = p.maxHitPoints; });
		assertTrue("the stop event ends the spawner", Emu.waitFor(() -> !g.gameWorld.autoSpawn, 2000));
		// Clears the shells already spawned, so the count after the stop starts from zero.
		Emu.run(() -> { for (int i = GameScene.actorCount; i < GameScene.actors.length; i++) g.gameWorld.removeActorAndCache(i); });
		Emu.frames(35); // longer than the spawner's period
		assertEquals("no spawns after the stop", 0, dynamicTurrets());
	}

	private static int dynamicTurrets() {
		int n = 0;
		for (int i = GameScene.actorCount; i < GameScene.actors.length; i++) {
			// Only type-10 turrets in slots past actorCount count as spawned shells.
			if (GameScene.actors[i] instanceof Turret && GameScene.actors[i].type == 10) n++;
		}
		return n;
	}
}
