package game.engine;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	/** Loading, splash (17), "加载数据中" (1) while the loader builds the shared sets, sound prompt (21); F1 = sound on, then the menu. */
	@Test
	public void startShowsSplashAndLoaderThenSoundPromptF1TurnsSoundOn() throws Exception {
		GameScreen game = Emu.start();
		List<Integer> seen = new ArrayList<>();
		long end = System.currentTimeMillis() + 10000;
		while (game.screenState != 21 && System.currentTimeMillis() < end) {
			// A state is recorded only when it differs from the last one, so each visit appears
			// once.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != game.screenState) {
				seen.add(game.screenState);
			}
			Thread.sleep(10);
		}
		seen.add(game.screenState);
		// Only the last three entries are checked, and they must come in this order.
		assertEquals(Arrays.asList(17, 1, 21), seen.subList(seen.size() - 3, seen.size()));
		assertNotNull("the loader ran startNewGame", game.playerSprite);
		// A stored "off" (slot 0 = 0): F1 (是) must turn it on.
		Emu.run(() -> GameUtils.setSaveValue(0, 0));
		Emu.press(Emu.SOFT_LEFT);
		assertTrue(Emu.waitFor(() -> game.screenState == 2, 3000));
		// After F1 the stored 0 has become 1.
		assertEquals(1, GameUtils.getSaveValue(0));
	}
}
