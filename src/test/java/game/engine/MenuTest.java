package game.engine;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import swordmansms.SmsManager;

/** Jobs 2-7 and 11 (main menu, its nodes, the in-game menu) and the key queue they read. */
public class MenuTest {
	private GameScreen game;

	@After
	public void tearDown() throws Exception {
		// Stops unconditionally. Every test here starts the MIDlet first through toMenu.
		Emu.stop();
	}

	/** Starts the MIDlet and answers the sound prompt with F2, reaching the main menu. */
	private void toMenu() throws Exception {
		game = Emu.start();
		assertTrue(Emu.waitFor(() -> game.screenState == 21, 10000));
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(Emu.waitFor(() -> game.screenState == 2, 3000));
	}

	private void pressAll(int... keys) throws Exception {
		for (int k : keys) {
			Emu.press(k);
		}
	}

	private boolean inLevel(int n) {
		// 25 counts too, because a continued save shows the revive offer over the loaded level.
		return game.gameWorld != null && GameScene.loadedLevel == n && game.level == n
				&& (game.screenState == 4 || game.screenState == 25);
	}

	/** Up/down by one, left/right by four, clamped to the seven nodes; Return selects. */
	@Test
	public void mainMenuMovesOverSevenNodesAndSelects() throws Exception {
		toMenu();
		// Pairs of key and expected menuIndex. From 5, RIGHT would reach 9, so it stays at 5
		// rather than stopping at 6. LEFT from 6 gives 2, and from 2 it stays at 2.
		int[][] steps = {{Emu.UP, 0}, {Emu.DOWN, 1}, {Emu.RIGHT, 5}, {Emu.RIGHT, 5}, {Emu.DOWN, 6}, {Emu.DOWN, 6},
				{Emu.LEFT, 2}, {Emu.LEFT, 2}};
		for (int[] s : steps) {
			Emu.press(s[0]);
			assertEquals(s[1], Emu.get(game, "menuIndex"));
		}
		Emu.press(Emu.FIRE);
		assertTrue(Emu.waitFor(() -> game.screenState == 20, 2000));
	}

	/**
	 * No save -> level title and level 0 plays; with a save -> "是否覆盖存档": F2 keeps it, F1 resets and starts
	 * level 0, also after a Continue that opened the pending revive offer.
	 */
	@Test
	public void newGameLoadsLevelZeroAndAsksBeforeOverwritingASave() throws Exception {
		toMenu();
		Emu.press(Emu.FIRE);
		assertTrue(Emu.waitFor(() -> inLevel(0), 8000));

		Emu.run(() -> {
			// Puts the menu on node 1 (Continue) and writes a save: stage 3, 9 and 4 in slots 2
			// and 6, a total of 500 and progress 1.
			game.openMainMenu(1);
			GameScene.setStatusValues(3, 9, 4);
			SmsManager.setScore(500);
			SmsManager.setProgress(1);
			SmsManager.save(-1);
		});
		Emu.press(Emu.FIRE);
		assertTrue(Emu.waitFor(() -> inLevel(3) && game.screenState == 25, 8000));
		Emu.press(Emu.SOFT_RIGHT);
		// No wait is needed: press already spans four frames.
		assertEquals(2, game.screenState);
		pressAll(Emu.UP, Emu.FIRE);
		assertEquals(7, game.screenState);
		Emu.press(Emu.SOFT_RIGHT);
		assertEquals(2, game.screenState);
		// F2 keeps the save, so stage 3 is still stored.
		assertEquals(3, GameUtils.getSaveValue(1));
		Emu.press(Emu.FIRE);
		assertEquals(7, game.screenState);
		Emu.press(Emu.SOFT_LEFT);
		// F1 clears the stage, coins and lives slots and the stored total before level 0 starts.
		assertEquals(0, GameUtils.getSaveValue(1));
		assertEquals(0, GameUtils.getSaveValue(2));
		assertEquals(0, GameUtils.getSaveValue(6));
		SmsManager.load(-1);
		assertEquals(0, SmsManager.getScore());
		assertTrue(Emu.waitFor(() -> inLevel(0), 8000));
		Emu.frames(3);
		assertFalse(game.screenState == 25 && PostLevelScreen.state == 0); // not the revive offer
	}

	/** No save -> "暂无记录", F1 back to item 1; with a save -> that stage with the saved total, revive offer first. */
	@Test
	public void continueShowsNoRecordOrLoadsSavedStageWithScoreAndReviveOffer() throws Exception {
		toMenu();
		pressAll(Emu.DOWN, Emu.FIRE);
		// 72 is the "暂无记录" screen.
		assertEquals(72, game.screenState);
		Emu.press(Emu.SOFT_LEFT);
		assertEquals(2, game.screenState);
		assertEquals(1, Emu.get(game, "menuIndex"));

		Emu.run(() -> {
			GameScene.setStatusValues(2, 5, 1);
			SmsManager.setScore(4321);
			SmsManager.setProgress(1);
			SmsManager.save(-1);
			// Clears the in-memory values, so what loads below can only come from the stored ones.
			SmsManager.setScore(0); // only the stored values may lead
			SmsManager.setProgress(0);
		});
		Emu.press(Emu.FIRE);
		assertTrue(Emu.waitFor(() -> inLevel(2) && game.screenState == 25, 8000));
		assertEquals(0, PostLevelScreen.state);
		assertEquals(1, GameScreen.swordmansCount);
		assertEquals(4321, Emu.get(GameScreen.dialog, "totalScore"));

		// back in the menu, Continue again before the loader has run: the title screen waits for it
		Emu.press(Emu.SOFT_RIGHT);
		// A ticker stopped at once stands for a loader that never runs. The title screen (3) must
		// keep waiting for it.
		Ticker stalled = Ticker.create(game, 1);
		stalled.stop();
		Emu.set(game, "levelLoader", stalled);
		pressAll(Emu.DOWN, Emu.FIRE);
		Emu.frames(5);
		assertEquals("the old scene does not start", 3, game.screenState);
	}

	/** "声音模式" stores 开/关 in slot 0 with F1, F2 leaves unchanged; clips play only while on. */
	@Test
	public void soundModeStoresChoiceAndGatesClips() throws Exception {
		toMenu(); // the prompt's F2 left slot 0 at 0
		pressAll(Emu.DOWN, Emu.DOWN, Emu.FIRE);
		assertEquals(20, game.screenState);
		pressAll(Emu.DOWN, Emu.SOFT_LEFT);
		assertEquals(2, game.screenState);
		assertEquals(1, GameUtils.getSaveValue(0));
		((Object[]) Emu.get(GameUtils.class, "sounds"))[4] = null; // a clip that failed to load
		GameUtils.playSound(4, 1); // plays nothing and throws nothing
		assertFalse(GameUtils.isSoundPlaying());
		GameUtils.playSound(3, 1);
		assertTrue(GameUtils.isSoundPlaying());

		// Leaving the sound screen puts the menu back on node 0, hence DOWN, DOWN again to reach
		// node 2.
		pressAll(Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.UP, Emu.SOFT_LEFT); // leaving puts the menu back on node 0
		assertEquals(0, GameUtils.getSaveValue(0));
		GameUtils.stopSound();
		GameUtils.playSound(3, 1);
		assertFalse(GameUtils.isSoundPlaying());

		pressAll(Emu.DOWN, Emu.DOWN, Emu.FIRE, Emu.DOWN, Emu.SOFT_RIGHT);
		assertEquals(2, game.screenState);
		assertEquals(0, GameUtils.getSaveValue(0));
	}

	/** Nodes 3/4/5 show pages 0/1/2; F1 pages on by the page size and wraps; F2 returns to the node. */
	@Test
	public void textPagesPageOnWrapAndReturnToTheirNode() throws Exception {
		toMenu();
		pressAll(Emu.DOWN, Emu.DOWN);
		int[] states = {9, 10, 24};
		for (int page = 0; page < 3; page++) {
			Emu.press(Emu.DOWN);
			Emu.press(Emu.FIRE);
			assertEquals(states[page], game.screenState);
			assertEquals(GameUtils.loadText("/res/string.bin", page), Emu.get(game, "storyText"));
			int per = GameUtils.textLinesPerPage;
			// Ceiling division: 22 lines at 11 per page is 2 pages, and 8 lines is 1 page.
			int pages = (GameUtils.textLineCount + per - 1) / per;
			for (int k = 1; k <= pages; k++) {
				Emu.press(Emu.SOFT_LEFT);
				// frameCounter is the first line shown. After the last page it wraps back to 0.
				assertEquals(k == pages ? 0 : k * per, game.frameCounter);
			}
			Emu.press(Emu.SOFT_RIGHT);
			assertEquals(2, game.screenState);
			assertEquals(3 + page, Emu.get(game, "menuIndex"));
		}
	}

	/** Node 6 ends the MIDlet. */
	@Test
	public void exitNodeEndsTheMidlet() throws Exception {
		toMenu();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		pressAll(Emu.RIGHT, Emu.DOWN, Emu.DOWN, Emu.FIRE);
		assertTrue(Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000));
		game.midlet.destroyApp(true); // cleanup only: notifyDestroyed leaves the frame loop running (reported)
	}

	/** F1 in play opens 返回游戏 / 声音 (toggles) / 帮助 (page 0, F2 back here) / 返回主菜单. */
	@Test
	public void inGameMenuResumesTogglesSoundShowsHelpAndLeaves() throws Exception {
		toMenu();
		// Saves stage 1, so Continue loads level 1, which has no rank panel.
		Emu.run(() -> GameScene.setStatusValues(1, 0, 0)); // play level 1, away from level 0's rank panel
		pressAll(Emu.DOWN, Emu.FIRE);
		assertTrue(Emu.waitFor(() -> inLevel(1), 8000));
		assertEquals(4, game.screenState);
		Emu.press(Emu.SOFT_LEFT);
		assertEquals(19, game.screenState);
		Emu.press(Emu.FIRE);
		assertEquals(4, game.screenState);

		Emu.press(Emu.SOFT_LEFT);
		pressAll(Emu.DOWN, Emu.FIRE);
		assertEquals(1, GameUtils.getSaveValue(0));
		Emu.press(Emu.SOFT_LEFT);
		assertEquals(0, GameUtils.getSaveValue(0));

		pressAll(Emu.DOWN, Emu.FIRE);
		assertEquals(9, game.screenState);
		assertEquals(GameUtils.loadText("/res/string.bin", 0), Emu.get(game, "storyText"));
		Emu.press(Emu.SOFT_RIGHT);
		assertEquals(19, game.screenState);
		pressAll(Emu.DOWN, Emu.FIRE);
		assertEquals(2, game.screenState);
	}

	/** Rule: held key vs queued press; the three-slot ring keeps the last two unread presses in order. */
	@Test
	public void keyQueueKeepsLastTwoPressesAndReleaseClearsOnlyTheHeldKey() throws Exception {
		toMenu();
		Emu.run(() -> game.screenState = 99); // a state that paints nothing and polls no key
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.keyPressed(Emu.FIRE);
		Emu.frames(1);
		// FIRE sets bit 16 while it is held.
		assertEquals(16, game.getKeyState());
		da.keyReleased(Emu.FIRE);
		Emu.frames(1);
		// The release clears only the held state. The press stays queued for pollKey.
		assertEquals(0, game.getKeyState());
		assertEquals(16, game.pollKey());
		assertEquals(0, game.pollKey());

		// Three presses into a three-slot ring. Only '3' (128) and SOFT_RIGHT (524288) can still
		// be read, so '1' is lost.
		pressAll('1', '3', Emu.SOFT_RIGHT);
		assertEquals(128, game.pollKey());
		assertEquals(524288, game.pollKey());
		assertEquals(0, game.pollKey());
	}
}
