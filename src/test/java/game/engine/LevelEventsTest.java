package game.engine;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import swordmansms.SmsManager;

/** Jobs 9 (level events and scripts) and 12 (losing a life), and the script engine's rules. */
public class LevelEventsTest {
	private GameScreen g;

	@After
	public void tearDown() throws Exception {
		if (g != null) Emu.stop();
	}

	/** Starts the MIDlet and continues from a save at the given stage (written the way the game writes it). */
	private PlayerSprite continueAt(int stage) throws Exception {
		g = Emu.continueAt(stage);
		return (PlayerSprite) g.gameWorld.getPlayer();
	}

	/** The first event of the loaded level with this command: {point x, rect left, rect right}. */
	static int[] find(int cmd) throws Exception {
		for (byte[] e : (byte[][]) Emu.get(GameScene.class, "events")) {
			if (e[0] == cmd) {
				// Bytes 2-3 are the event's point x, and 14-15 and 18-19 its rectangle's left and
				// right, all little-endian.
				return new int[] {GameUtils.readLittleEndian(e, 2, 2), GameUtils.readLittleEndian(e, 14, 2), GameUtils.readLittleEndian(e, 18, 2)};
			}
		}
		fail("the level holds no event " + cmd);
		// Unreachable, because fail throws. The return is only there for the compiler.
		return null;
	}

	private void moveTo(PlayerSprite p, int x) throws InterruptedException {
		Emu.run(() -> p.posX = x << 10);
		Emu.frames(3);
	}

	@Test
	public void checkpointThenExitEndsLevelIntoResults() throws Exception {
		PlayerSprite p = continueAt(1);
		int[] cp = find(2);
		moveTo(p, (cp[1] + cp[2]) / 2);
		// spawnX holds the checkpoint's point x in the same 10-bit fixed point.
		assertEquals(cp[0] << 10, g.gameWorld.spawnX);
		int[] exit = find(3);
		moveTo(p, (exit[1] + exit[2]) / 2);
		assertTrue(Emu.waitFor(() -> GameScene.state == 7, 3000));
		assertTrue(Emu.waitFor(() -> g.screenState == 16, 15000));
	}

	// ---- rules: the teleport target (cmd 6) reads bytes 22, 23 unsigned; the jump key fades over to it ----
	@Test
	public void teleportEventSetsUnsignedTargetAndFadeKeepsEachActorOnce() throws Exception {
		PlayerSprite p = continueAt(1);
		int[] cp = find(2);
		byte[][] events = (byte[][]) Emu.get(GameScene.class, "events");
		int id = 0;
		while (events[id][0] != 2) id++;
		int cpId = id;
		// copyOf pads with zeros to 25 bytes, so bytes 22 and 23 exist even in a shorter event.
		byte[] e = java.util.Arrays.copyOf(events[id], 25);
		e[0] = 6;
		e[22] = 3;
		// 200 does not fit in a signed byte and is stored as -56. Reading back 200 shows the
		// target is read unsigned.
		e[23] = (byte) 200;
		Emu.run(() -> events[cpId] = e); // the checkpoint becomes a teleport with target (3, 200)
		moveTo(p, (cp[1] + cp[2]) / 2);
		// One target unit is two tiles. With 16-pixel tiles, x 3 is 96 pixels and y 200 is 6400
		// pixels.
		int w = 2 * g.gameWorld.getMap().tileWidth, h = 2 * g.gameWorld.getMap().tileHeight;
		assertEquals(3 * w << 10, Emu.get(p, "targetX"));
		assertEquals(200 * h << 10, Emu.get(p, "targetY"));
		Emu.run(() -> e[23] = 4);
		Emu.frames(2);
		// Up held until the fade is past its peak
		assertTrue(Emu.hold(Emu.UP, () -> GameScene.state == 5 && (int) Emu.get(GameScene.class, "fadeOut") > 0, 3000));
		int n = 0;
		for (Sprite a : GameScene.actors) if (a != null) n++;
		// The count of non-null actors must equal activeCount. A higher activeCount means an actor
		// was listed twice.
		assertEquals("each actor is listed once after the fade's peak", n, Emu.get(GameScene.class, "activeCount"));
		assertEquals(3 * w << 10, p.posX);
	}

	@Test
	public void deathReloadsAtCheckpointThenOutOfLivesRevivePathEndsInGameOver() throws Exception {
		PlayerSprite p = continueAt(1);
		int[] cp = find(2);
		Emu.run(() -> Collectible.coins = 3);
		moveTo(p, (cp[1] + cp[2]) / 2); // through the level's checkpoint
		// The coin count at the checkpoint is 3, set above, and savedCoins must hold it.
		int coinsAtCheckpoint = Collectible.coins;
		assertEquals(coinsAtCheckpoint, g.gameWorld.savedCoins);
		moveTo(p, cp[2] + 30);
		Emu.run(() -> { Collectible.coins++; Collectible.lives = 1; }); // a coin and a kill past the checkpoint
		Emu.run(() -> p.hitPoints = 0); // health at 0
		// Death respawns the player at the checkpoint's point x, in free play, with health
		// restored.
		assertTrue(Emu.waitFor(() -> p.posX == cp[0] << 10 && g.screenState == 4 && p.hitPoints > 0, 8000));
		// The coin taken after the checkpoint is lost, and the kill count goes back to 0.
		assertEquals(coinsAtCheckpoint, Collectible.coins);
		assertEquals(0, Collectible.lives);
		assertEquals(1, SmsManager.getProgress());
		// no lives left: the revive offer, 继续 → unpaid → 发送失败 → 确定 → 游戏失败 → menu
		Emu.run(() -> p.hitPoints = 0);
		assertTrue(Emu.waitFor(() -> g.screenState == 25 && PostLevelScreen.state == 0, 8000));
		Emu.press(Emu.SOFT_LEFT);
		assertTrue(Emu.waitFor(() -> PostLevelScreen.state == 6, 5000));
		Emu.press(Emu.SOFT_LEFT);
		assertTrue(Emu.waitFor(() -> g.screenState == 18, 3000));
		Emu.press(Emu.SOFT_LEFT);
		assertTrue(Emu.waitFor(() -> g.screenState == 2, 3000));
	}

	// ---- rules: falling off the map loses a life too; 返回 on the revive offer goes to the menu ----
	@Test
	public void fallingOffMapOpensReviveOfferWhoseBackLeadsToMenu() throws Exception {
		PlayerSprite p = continueAt(2);
		// 40 pixels below the map's bottom. velY is cleared so the loss comes from the position
		// alone.
		Emu.run(() -> { p.posY = (g.gameWorld.getMapHeight() + 40) << 10; p.velY = 0; });
		assertTrue(Emu.waitFor(() -> g.screenState == 25 && PostLevelScreen.state == 0, 5000));
		assertEquals(-1, Collectible.lives);
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(Emu.waitFor(() -> g.screenState == 2, 3000));
	}

	// ---- rules: script ops and their wait conditions ----
	@Test
	public void scriptOpsWaitForTheirConditions() throws Exception {
		PlayerSprite p = continueAt(1);
		String text = "这是一段很长的对话文字，需要翻好几页才能全部读完，然后对话框才会关上。再多写一些字让它更长一点。";
		byte[] t = new byte[text.length() * 2];
		// Each character is written low byte first, as UTF-16 little-endian.
		for (int i = 0; i < text.length(); i++) { t[2 * i] = (byte) text.charAt(i); t[2 * i + 1] = (byte) (text.charAt(i) >> 8); }
		java.io.ByteArrayOutputStream s = new java.io.ByteArrayOutputStream();
		// The text length goes in (byte) t.length followed by 0, so the text must stay under 256
		// bytes, which is 128 characters.
		s.write(new byte[] {19, 7, 24, 0, (byte) t.length, 0});
		s.write(t);
		s.write(new byte[] {11, 20, 0, 18});
		// The second script holds only opcode 99, which no op handles.
		byte[][] scripts = {s.toByteArray(), {99}};
		Emu.run(() -> { Emu.set(g.gameWorld, "scripts", scripts); g.gameWorld.startScript(0); });
		// op 19 (controls off) ends its wait at once; op 7 shows the text and waits for Return
		assertTrue(Emu.waitFor(() -> GameScene.dialogVisible, 2000));
		assertEquals(text, GameScene.dialogText);
		assertFalse(GameScene.controlsEnabled);
		int x = p.posX;
		int presses = 0;
		// At most 20 presses, so a dialog that never closes fails the test instead of looping
		// forever.
		while (GameScene.dialogVisible && presses < 20) {
			Emu.press(Emu.FIRE);
			presses++;
		}
		assertFalse(GameScene.dialogVisible);
		assertTrue("long text pages before it closes", presses > 1);
		assertEquals(x, p.posX); // no control while the script runs
		// op 11 waits 20 ticks, then op 18 gives control back and the script ends
		assertTrue(GameScene.state == 2);
		assertTrue(Emu.waitFor(() -> GameScene.state == 0, 5000));
		assertTrue(GameScene.controlsEnabled);
		assertTrue(GameScene.waitCounter >= 20);
		// an unknown opcode drops back to free play at once
		Emu.run(() -> g.gameWorld.startScript(1));
		// Checked straight after run returns, without waiting a frame.
		assertEquals(0, GameScene.state);
	}
}
