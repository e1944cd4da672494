package game.engine;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import swordmansms.SmsManager;

/** The rank panel that gates level 0. */
public class RankPanelTest {
	private GameScreen g;

	@After
	public void tearDown() throws Exception {
		if (g != null) Emu.stop();
	}

	private void newGame() throws Exception {
		g = Emu.start();
		assertTrue("start stuck at " + g.screenState, Emu.waitFor(() -> g.screenState == 21, 20000));
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(Emu.waitFor(() -> g.screenState == 2, 5000));
		Emu.press(Emu.FIRE); // node 0: new game, level 0
		// State 200 is the rank panel, which level 0 opens while the rank state is below 2.
		assertTrue(Emu.waitFor(() -> g.screenState == 25 && PostLevelScreen.state == 200, 20000));
		assertEquals(0, g.level);
	}

	@Test
	public void panelUnpaidShowsFailureThenPanelAgainAndBackGoesToMenu() throws Exception {
		newGame();
		Emu.press(Emu.SOFT_LEFT); // 继续: the rank SMS
		assertTrue(Emu.waitFor(() -> PostLevelScreen.state == 102, 5000)); // 发送失败
		Emu.press(Emu.SOFT_LEFT); // 确定
		assertTrue(Emu.waitFor(() -> PostLevelScreen.state == 200 && g.screenState == 25, 3000));
		Emu.press(Emu.SOFT_RIGHT); // 返回
		assertTrue(Emu.waitFor(() -> g.screenState == 2, 3000));
		// An unpaid answer leaves the rank state at 0.
		assertEquals(0, SmsManager.getRankState());
	}

	/** The paid answer comes only from this test's own call, once the unpaid one has arrived. */
	private void paidAnswer() throws Exception {
		Emu.press(Emu.SOFT_LEFT);
		assertTrue(Emu.waitFor(() -> PostLevelScreen.state == 102, 5000));
		// The paid result is passed directly to the dialog. The emulator itself only ever answers
		// unpaid.
		Emu.run(() -> GameScreen.dialog.onDialogResult(null, null, null, true));
	}

	@Test
	public void paidAnswersPassThroughRankState1AndSentToPlayForGood() throws Exception {
		newGame();
		paidAnswer();
		// The first paid answer gives panel state 201 and rank state 1. The second gives 101 and
		// rank state 2.
		assertEquals(201, PostLevelScreen.state);
		assertEquals(1, SmsManager.getRankState());
		paidAnswer();
		assertEquals(101, PostLevelScreen.state); // 发送成功
		Emu.press(Emu.SOFT_LEFT); // 确定
		assertTrue(Emu.waitFor(() -> g.screenState == 4, 3000));
		assertEquals(2, SmsManager.getRankState());
		// Ten more frames, to show the panel does not reopen once the rank state is 2.
		Emu.frames(10);
		assertEquals(4, g.screenState); // the panel does not open again
		assertEquals(101, PostLevelScreen.state);
	}
}
