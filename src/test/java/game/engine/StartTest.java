package game.engine;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	@Test
	public void startReachesMainMenuThroughSoundPrompt() throws Exception {
		GameScreen game = Emu.start();
		assertTrue(Emu.waitFor(() -> game.screenState == 21, 10000));
		Emu.press(Emu.SOFT_LEFT);
		assertTrue(Emu.waitFor(() -> game.screenState == 2, 3000));
		assertTrue(GameScreen.musicOn);
	}
}
