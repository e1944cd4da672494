package game.engine;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Combat (hits hurt and kill, kills counted) and the camera lock (cmd 7), on level 1, entered by
 * Continue from a save at stage 1 written by the test. */
public class CombatTest {
	private GameScreen g;

	@After
	public void tearDown() throws Exception {
		if (g != null) Emu.stop();
	}

	private PlayerSprite level1() throws Exception {
		g = Emu.continueAt(1);
		return (PlayerSprite) g.gameWorld.getPlayer();
	}

	private static PlatformEnemy patroller() {
		PlatformEnemy e = null;
		// Skips slot 0 and searches only the fixed slots below actorCount.
		for (int i = 1; i < GameScene.actorCount && e == null; i++) {
			if (GameScene.actors[i] instanceof PlatformEnemy && GameScene.actors[i].type == 5) e = (PlatformEnemy) GameScene.actors[i];
		}
		assertNotNull("level 1 holds a patroller (type 5) in a fixed slot", e);
		return e;
	}

	/** Brings the player 60 px left of the level's first actor of the type; returns it once it is in the scene. */
	private static Turret near(PlayerSprite p, int type) throws Exception {
		byte[][] defs = (byte[][]) Emu.get(GameScene.class, "actorDefs");
		int s = 1;
		while (defs[s][0] != type) s++;
		int slot = s, x = GameUtils.readLittleEndian(defs[s], 1, 2);
		// Places the player 60 px to the left, in fixed point with 10 fraction bits.
		Emu.run(() -> { p.posX = (x - 60) << 10; p.velX = 0; });
		assertTrue(Emu.waitFor(() -> GameScene.actors[slot] != null, 3000));
		return (Turret) GameScene.actors[slot];
	}

	@Test
	public void enemyHitHurtsThePlayerAndStrikesKillItCountingTheKillAndFreeingItsSlot() throws Exception {
		PlayerSprite p = level1();
		PlatformEnemy e = patroller(), en = e;
		// Collectible.lives is read as the kill count, as the check below shows.
		int slot = e.slot, kills = Collectible.lives, hp = p.hitPoints;
		// 30 px left of the patroller at its own height, within reach of its hit.
		Emu.run(() -> { p.posX = en.posX - (30 << 10); p.posY = en.posY; p.velX = p.velY = 0; });
		assertTrue("the patroller's hit hurts the player", Emu.waitFor(() -> p.hitPoints < hp, 4000));
		// face it and strike (Return) until it is gone
		for (int n = 0; n < 40 && GameScene.actors[slot] != null; n++) {
			// Turns only when the enemy is on the other side. mirrored true means facing left.
			boolean left = en.posX < p.posX;
			if (left != p.mirrored) Emu.press(left ? Emu.LEFT : Emu.RIGHT);
			Emu.press(Emu.FIRE);
		}
		assertNull("the dead enemy's slot is freed", GameScene.actors[slot]);
		assertTrue(en.health <= 0 && !en.inScene);
		assertEquals("one kill counted", kills + 1, Collectible.lives);
		assertTrue("and cached so it does not come back", ((boolean[]) Emu.get(GameScene.class, "actorRemoved"))[slot]);
		assertTrue(p.hitPoints > 0);
	}

	@Test
	public void patrollerWithAWanderWidthButNoRangeBytePatrolsAndAPushLeavesTwoPixelsClear() throws Exception {
		PlayerSprite p = level1();
		PlatformEnemy e = patroller();
		byte[] def = ((byte[][]) Emu.get(GameScene.class, "actorDefs"))[e.slot].clone();
		def[8] = 0; // wander width (byte 7) kept, detection range byte 0: the 100 px default
		Emu.run(() -> { Emu.set(e, "patrolRange", 0); e.readHeader(def); }); // as a newly built enemy
		// tileIndex 1 is taken as the walking pose.
		assertTrue("it walks its patrol", Emu.waitFor(() -> e.tileIndex == 1, 3000));
		int[] gap = new int[2];
		Emu.run(() -> {
			p.posX = e.posX - (4 << 10);
			p.onCollide(e); // the hero left of the enemy is pushed out to its left
			// The gap between the enemy's left edge and the hero's right edge, in pixels.
			gap[0] = (e.posX >> 10) + e.boundLeft - ((p.posX >> 10) + p.boundRight);
			e.posX = p.posX - (4 << 10);
			e.onCollide(p); // and the enemy left of the hero likewise
			gap[1] = (p.posX >> 10) + p.boundLeft - ((e.posX >> 10) + e.boundRight);
		});
		// Each push leaves exactly 2 px between the two boxes.
		assertArrayEquals(new int[] {2, 2}, gap);
	}

	@Test
	public void bombKilledOutrightIsFreedWhenItLandsAndMortarWithNoFreeShellSkipsTheShot() throws Exception {
		g = Emu.continueAt(2);
		PlayerSprite p = (PlayerSprite) g.gameWorld.getPlayer();
		Turret bomb = near(p, 10);
		Emu.run(() -> { p.applyFlags(2); bomb.isBlockedBy(p); }); // the first strike (category 0) connects
		assertEquals("killed outright", 0, bomb.health);
		assertTrue("freed once it lands", Emu.waitFor(() -> GameScene.actors[bomb.slot] == null && !bomb.inScene, 4000));
		Turret mortar = near(p, 31);
		// Pool 16 is taken as the mortar's shells. All are marked in flight, so none is free.
		Sprite[] shells = ((Sprite[][]) Emu.get(GameScene.class, "actorPools"))[16];
		RuntimeException[] err = {null};
		Emu.run(() -> {
			for (Sprite s : shells) s.inScene = true; // every shell in flight
			mortar.applyFlags(1 | mortar.edgeFlags);
			mortar.frame = 3; // the firing frame
			try {
				mortar.onIdle();
			} catch (RuntimeException e) {
				err[0] = e;
			}
		});
		// Passes only if onIdle threw nothing when it had no free shell.
		assertNull(err[0]);
	}

	@Test
	public void cameraLockHoldsTheViewUntilItsListedFightersAreGone() throws Exception {
		PlayerSprite p = level1();
		byte[] lock = null;
		for (byte[] ev : (byte[][]) Emu.get(GameScene.class, "events")) if (ev[0] == 7) lock = ev;
		assertNotNull("level 1 holds a camera lock", lock);
		int left = GameUtils.readLittleEndian(lock, 14, 2), right = GameUtils.readLittleEndian(lock, 18, 2);
		// Byte 22 counts the listed fighters, and their slots follow from byte 23 on.
		int[] fighters = new int[lock[22]];
		for (int i = 0; i < fighters.length; i++) {
			fighters[i] = lock[23 + i];
			assertNotNull(GameScene.actors[fighters[i]]);
		}
		// The view's left edge when its right edge, 176 px on, meets the lock's right end. For
		// right = 1000 that is 824 << 10. x stands 40 px inside that end.
		int maxView = (right - 176) << 10, x = right - 40;
		// stand inside the lock near its right end, the view as far right as the lock allows
		Emu.run(() -> { p.posX = x << 10; p.velX = 0; p.hitPoints = p.maxHitPoints; g.scrollX = maxView; });
		assertTrue("the lock engages", Emu.waitFor(() -> g.hasFollowTarget(), 3000));
		// hold reports whether the condition ever held while the key was down, so false means the
		// view and the hero stayed inside.
		assertFalse("walking right the view stays inside the lock",
				Emu.hold(Emu.RIGHT, () -> g.scrollX > maxView || (p.posX >> 10) + p.boundRight > right, 2500));
		assertTrue(Emu.waitFor(() -> g.scrollX == maxView, 2000));
		assertTrue("the lock's left bound is 30 px left of its rect", g.scrollX >= (left - 30) << 10);
		// the listed fighters are removed as the game removes dead enemies: the lock lets go
		Emu.run(() -> { for (int s : fighters) g.gameWorld.removeActorAndCache(s); p.hitPoints = p.maxHitPoints; });
		// Both the view and the player must pass the lock's right end.
		assertTrue("released once they are gone", Emu.hold(Emu.RIGHT, () -> g.scrollX > maxView && (p.posX >> 10) > right, 5000));
		assertFalse(g.hasFollowTarget());
	}
}
