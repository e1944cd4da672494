/*
 * Drives the game in MicroEmulator to check what follows a level's end. Each end-to-end test
 * continues from a save at a chosen stage, puts the player on the level's exit event, then checks
 * the results, the saved progress and score, and the screens after them. The time-score test calls
 * calcScoreForTime directly, without the emulator.
 */
package game.engine;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import swordmansms.SmsManager;

/** Jobs 13 (level complete) and 15 (game end), and the time score. */
public class LevelEndTest {
	/**
	 * Stays null unless finishLevel ran, so tearDown skips Emu.stop for the pure time-score test.
	 */
	private GameScreen g;

	@After
	public void tearDown() throws Exception {
		if (g != null) Emu.stop();
	}

	/** Continues from a save at the given stage with a saved total score, then walks onto the level's exit. */
	private void finishLevel(int stage, int savedTotal) throws Exception {
		g = Emu.start();
		assertTrue("start stuck at " + g.screenState, Emu.waitFor(() -> g.screenState == 21, 20000));
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(Emu.waitFor(() -> g.screenState == 2, 5000));
		// Stage and total score are stored before Down then Return picks Continue, which loads
		// both.
		GameUtils.setSaveValue(1, stage);
		GameUtils.writeSaveData();
		SmsManager.setScore(savedTotal);
		SmsManager.save(-1);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertTrue(Emu.waitFor(() -> g.screenState == 4 && GameScene.loadedLevel == stage, 20000));
		assertTrue(Emu.waitFor(() -> g.gameWorld != null && g.gameWorld.getCurrent() != null, 20000));
		Emu.frames(3);
		for (byte[] e : (byte[][]) Emu.get(GameScene.class, "events")) {
			// Bytes 14 and 18 hold the exit rect's left and right as little-endian 16-bit values.
			if (e[0] == 3) { // the exit
				// Midpoint of the rect, e.g. left 100 and right 140 give 120, shifted by 10 into
				// the fixed-point posX (122880).
				int x = (GameUtils.readLittleEndian(e, 14, 2) + GameUtils.readLittleEndian(e, 18, 2)) / 2;
				Emu.run(() -> g.gameWorld.getPlayer().posX = x << 10);
				// Either the results (16) or the post-level screen (25) counts, since level 8 goes
				// straight to 25.
				assertTrue(Emu.waitFor(() -> g.screenState == 16 || g.screenState == 25, 15000));
				return;
			}
		}
		fail("level " + stage + " holds no exit");
	}

	@Test
	public void resultsSaveProgressAndScoreThenContinueLoadsNextLevel() throws Exception {
		finishLevel(1, 5000);
		assertEquals(16, g.screenState);
		assertEquals(2, GameUtils.getSaveValue(1));
		// Slots 2 and 6 keep the coin and kill counts as they stood at the exit.
		assertEquals(Collectible.coins, GameUtils.getSaveValue(2));
		assertEquals(Collectible.lives, GameUtils.getSaveValue(6));
		SmsManager.load(4);
		assertEquals(5000 + 10000, SmsManager.getScore()); // under two minutes: 10000
		Emu.waitFor(() -> g.frameCounter > 30, 8000);
		Emu.press(Emu.SOFT_LEFT);
		assertTrue(Emu.waitFor(() -> g.screenState == 25 && PostLevelScreen.state == 1, 3000));
		Emu.press(Emu.SOFT_RIGHT); // 继续
		assertTrue(Emu.waitFor(() -> g.screenState == 4 && GameScene.loadedLevel == 2, 20000));
	}

	/** Results give the level's coins and ground enemies as percentages with a comment each; level 5 counts every enemy. */
	@Test
	public void resultsGivePercentagesWithCommentsAndLevel5CountsEveryEnemy() throws Exception {
		finishLevel(5, 0);
		assertTrue(Emu.waitFor(() -> (Boolean) Emu.get(g, "resultsDrawn"), 3000));
		// No coins taken and every ground enemy counted, so 0% money and 100% enemies.
		assertTrue(GameScene.groundEnemyCount > 0 && Collectible.coins == 0 && Collectible.lives == GameScene.groundEnemyCount);
		assertEquals(0, Emu.get(g, "resultMoneyPercent"));
		assertEquals("仗义疏财", Emu.get(g, "moneyComment"));
		assertEquals(100, Emu.get(g, "resultEnemyPercent"));
		assertEquals("嫉恶如仇", Emu.get(g, "enemyComment"));
	}

	@Test
	public void uploadScoreUnpaidShowsFailureThenNextLevel() throws Exception {
		finishLevel(3, 0);
		Emu.waitFor(() -> g.frameCounter > 30, 8000);
		Emu.press(Emu.SOFT_LEFT);
		assertTrue(Emu.waitFor(() -> g.screenState == 25 && PostLevelScreen.state == 1, 3000));
		Emu.press(Emu.SOFT_LEFT); // 上传积分
		// Unpaid, the upload ends in state 8, yet 确定 still goes on to level 4.
		assertTrue(Emu.waitFor(() -> PostLevelScreen.state == 8, 5000)); // 发送失败
		Emu.press(Emu.SOFT_LEFT); // 确定
		assertTrue(Emu.waitFor(() -> g.screenState == 4 && GameScene.loadedLevel == 4, 20000));
	}

	@Test
	public void timeScoreFallsBy200Per10SecondsPastTwoMinutesDownTo2800() {
		// Time past 120 s costs 200 per full 10 s: 129 gives 0 steps, 185 gives 65/10 = 6 steps
		// (8800), 480 gives 36 steps (2800), with 2800 as the floor.
		assertEquals(10000, PostLevelScreen.calcScoreForTime(0));
		assertEquals(10000, PostLevelScreen.calcScoreForTime(129));
		assertEquals(9800, PostLevelScreen.calcScoreForTime(130));
		assertEquals(8800, PostLevelScreen.calcScoreForTime(185));
		assertEquals(2800, PostLevelScreen.calcScoreForTime(480));
		assertEquals(2800, PostLevelScreen.calcScoreForTime(5000));
	}

	@Test
	public void finishingLevel8EndsTheGame() throws Exception {
		finishLevel(8, 0);
		assertTrue(Emu.waitFor(() -> g.screenState == 25 && PostLevelScreen.state == 1, 3000));
		Emu.press(Emu.SOFT_RIGHT); // 继续
		assertTrue(Emu.waitFor(() -> g.screenState == 13, 3000)); // 恭喜您通关
		Emu.press(Emu.SOFT_LEFT);
		assertTrue(Emu.waitFor(() -> g.screenState == 2, 3000));
	}
}
