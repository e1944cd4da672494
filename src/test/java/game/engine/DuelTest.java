package game.engine;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The question duel of level 7, and its round result. */
public class DuelTest {
	private GameScreen g;

	@After
	public void tearDown() throws Exception {
		if (g != null) Emu.stop();
	}

	private int quizStage() {
		return (Integer) Emu.get(g.gameWorld, "quizStage");
	}

	/** Holds a key until the duel leaves the given stage. */
	private void holdThrough(int code, int stage) throws InterruptedException {
		Emu.hold(code, () -> quizStage() != stage, 8000);
	}

	/**
	 * The index is the option number, so slot 0 is never used.
	 */
	private static final int[] ANSWER_KEYS = {0, '1', Emu.UP, '3', Emu.LEFT}; // options 1..4

	private void startDuel() throws Exception {
		g = Emu.continueAt(7);
		// State 6 is the duel. The loops below stop as soon as it changes.
		assertEquals(6, GameScene.state);
	}

	/** Plays one round: claims with Return and answers right or wrong; false when the opponent claimed first. */
	private boolean playRound(boolean right) throws Exception {
		if (!Emu.waitFor(() -> quizStage() == 1 || GameScene.state != 6, 15000)) fail("no question");
		if (GameScene.state != 6) return false;
		holdThrough(Emu.FIRE, 1);
		// A false opponentAnswers means the player claimed the question.
		boolean claimed = !(Boolean) Emu.get(g.gameWorld, "opponentAnswers");
		if (claimed) {
			int c = ((byte[]) Emu.get(GameScene.class, "correctAnswers"))[(Integer) Emu.get(g.gameWorld, "questionIndex")];
			// c % 4 + 1 is always a different, wrong option: 2 gives 3, and 4 wraps to 1.
			holdThrough(ANSWER_KEYS[right ? c : c % 4 + 1], 2);
		}
		Emu.waitFor(() -> quizStage() == 0 || GameScene.state != 6, 15000);
		return claimed;
	}

	private void playRounds(boolean right) throws Exception {
		// Plays at most 12 rounds, ending early once the duel state is left.
		for (int round = 0; round < 12 && GameScene.state == 6; round++) playRound(right);
	}

	@Test
	public void wonDuelRunsScript2AndLeadsToLevel9() throws Exception {
		startDuel();
		Emu.run(() -> g.gameWorld.opponent.hitPoints = 3); // one lost round away from defeat
		playRounds(true);
		assertTrue(g.unlockedExtra);
		// script 2 gives control back; the exit under the player ends the level
		assertTrue(Emu.waitFor(() -> g.screenState == 25 && PostLevelScreen.state == 1, 15000));
		Emu.press(Emu.SOFT_RIGHT); // 继续
		assertTrue(Emu.waitFor(() -> g.screenState == 4 && GameScene.loadedLevel == 9, 20000));
		assertEquals(9, g.level);
	}

	@Test
	public void wrongAnswerCostsThreeHealthAndLostDuelRunsScript3() throws Exception {
		startDuel();
		PlayerSprite p = g.gameWorld.playerFighter;
		Enemy o = g.gameWorld.opponent;
		Emu.run(() -> p.hitPoints = 4);
		int before, opp;
		do { // a round the player claims and answers wrong costs the player 3, the opponent nothing
			// Read before each round, so only the round the player claimed is measured.
			before = p.hitPoints;
			opp = o.hitPoints;
		} while (!playRound(false));
		assertEquals(before - 3, p.hitPoints);
		assertEquals(opp, o.hitPoints);
		playRounds(false);
		assertTrue(p.hitPoints <= 0);
		assertFalse(g.unlockedExtra);
		// script 3: the player's actor takes pose 18
		assertTrue(Emu.waitFor(() -> p.tileIndex == 18, 3000));
	}
}
