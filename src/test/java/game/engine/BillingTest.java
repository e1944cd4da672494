package game.engine;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The billing answers of the revive, score and unlock purchases (the rank panel's are RankPanelTest's): each send
 * answers unpaid here and leads to its failure state; the paid branch comes only from the test's own
 * onDialogResult(..., true). Starts from the level-0 rank panel, the game's own way into the dialog screen. */
public class BillingTest {
	GameScreen game;

	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	@Test
	public void everyPurchaseAnswersUnpaidAndOnlyThePaidAnswerMovesOn() throws Exception {
		game = Emu.start();
		assertTrue("sound prompt", Emu.waitFor(() -> game.screenState == 21, 10000));
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue("menu", Emu.waitFor(() -> game.screenState == 2, 3000));
		Emu.press(Emu.FIRE);
		PostLevelScreen dialog = GameScreen.dialog;
		// The menu's FIRE leads to the level-0 rank panel. That panel opens the dialog screen,
		// which the loop below reuses.
		assertTrue("the rank panel opens on level 0", Emu.waitFor(() -> game.screenState == 25 && PostLevelScreen.state == 200, 10000));
		// handler state -> {state after the unpaid answer, state after a paid one}: revive (0, 2), score (1, 11),
		// unlock (10)
		int[][] flows = {{0, 6, 3}, {2, 6, 3}, {1, 8, 5}, {11, 8, 5}, {10, 7, 4}};
		for (int[] f : flows) {
			// Puts the screen back on the dialog before each flow, because the previous flow left
			// a different state.
			Emu.run(() -> {
				game.screenState = 25;
				dialog.setState(f[0]);
			});
			sendAndCheck(dialog, f);
		}
	}

	/** Presses 继续 in handler state f[0]: the send answers unpaid (f[1]); the test's paid answer then gives f[2]. */
	void sendAndCheck(PostLevelScreen dialog, int[] f) throws Exception {
		assertTrue(Emu.waitFor(() -> PostLevelScreen.state == f[0], 2000));
		Emu.press(Emu.SOFT_LEFT);
		// The emulator has no SMS network, so every send answers unpaid.
		assertTrue("unpaid answer from state " + f[0], Emu.waitFor(() -> PostLevelScreen.state == f[1], 3000));
		// Calls the listener directly, as a sent message would, to reach the paid branch.
		dialog.onDialogResult("短信", "", null, true);
		assertEquals("paid answer in state " + f[0], f[2], PostLevelScreen.state);
	}
}
