package game.engine;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import swordmansms.SmsManager;

/** Saved data that survives a restart, and the two save layouts it rests on. */
public class SavedDataTest {
	@After
	public void tearDown() throws Exception {
		Emu.stop();
	}

	private static GameScreen atSoundPrompt(GameScreen game) throws Exception {
		// State 21 is the sound prompt; the 10 s allows for the splash and the loader that come
		// before it.
		assertTrue(Emu.waitFor(() -> game.screenState == 21, 10000));
		return game;
	}

	/**
	 * Emu.start() gives every start a new in-memory record store manager, so the stores do not
	 * survive Emu.stop()/Emu.start(). A phone keeps them: the restart here starts the MIDlet again in the
	 * same emulator (its record stores kept), after the statics a new VM would not have are reset.
	 */
	@Test
	public void soundStageCoinsKillsAndSmsStateSurviveARestart() throws Exception {
		GameScreen game = atSoundPrompt(Emu.start());
		Emu.press(Emu.SOFT_RIGHT); // sound off
		// State 2 is the menu, reached once the prompt is answered.
		assertTrue(Emu.waitFor(() -> game.screenState == 2, 3000));
		Emu.run(() -> {
			GameScene.setStatusValues(4, 300, 3);
			SmsManager.setRankState(1);
			SmsManager.setScore(70000);
			SmsManager.setProgress(1);
			SmsManager.save(-1);
		});
		Emu.stop();

		// Zero what the stores must bring back, so the asserts below prove a load and not leftover
		// statics.
		GameUtils.initSaveData();
		SmsManager.setRankState(0);
		SmsManager.setScore(0);
		SmsManager.setProgress(0);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// The != game check waits for a new GameScreen rather than the stopped one.
		assertTrue(Emu.waitFor(() -> display.getCurrent() instanceof GameScreen && display.getCurrent() != game, 5000));
		atSoundPrompt((GameScreen) display.getCurrent());

		// Sound off was stored as 0 in slot 0.
		assertEquals(0, GameUtils.getSaveValue(0));
		// setStatusValues(4, 300, 3) lands in slots 1, 2 and 6.
		assertEquals(4, GameUtils.getSaveValue(1));
		assertEquals(300, GameUtils.getSaveValue(2));
		assertEquals(3, GameUtils.getSaveValue(6));
		assertEquals(1, SmsManager.getRankState());
		assertEquals(70000, SmsManager.getScore());
		assertEquals(1, SmsManager.getProgress());
	}

	/** Rule: slots 0 and 1 are one signed byte, 2 and 6 four little-endian bytes; no field spills into another. */
	@Test
	public void saveFieldsKeepTheirWidths() throws Exception {
		atSoundPrompt(Emu.start());
		// Slot 2 is written before slots 1 and 0, so a byte write that spilled would show in it.
		GameUtils.setSaveValue(2, 0x12345678);
		GameUtils.setSaveValue(6, -7);
		GameUtils.setSaveValue(1, 200);
		// Only the low byte of 0x101 is kept, which is 1.
		GameUtils.setSaveValue(0, 0x101);
		GameUtils.setSaveValue(5, 99); // no such field
		assertEquals(1, GameUtils.getSaveValue(0));
		// 200 read back as a signed byte is 200 - 256 = -56.
		assertEquals(-56, GameUtils.getSaveValue(1));
		assertEquals(0x12345678, GameUtils.getSaveValue(2));
		assertEquals(-7, GameUtils.getSaveValue(6));
		assertEquals(0, GameUtils.getSaveValue(5));
	}

	/** Rule: SmsManager.save(field) stores only that field and load(field) reads only it; -1 means all. */
	@Test
	public void smsStoreSavesAndLoadsOneFieldKeepingTheOthers() throws Exception {
		atSoundPrompt(Emu.start());
		SmsManager.setRankState(1);
		SmsManager.setScore(500);
		SmsManager.setProgress(1);
		SmsManager.save(-1);
		SmsManager.setRankState(2);
		SmsManager.setScore(900);
		// Field 4 is the score only: rank 2 is not stored, as load(-1) below gives rank 1.
		SmsManager.save(4);

		SmsManager.setRankState(7);
		SmsManager.setScore(0);
		SmsManager.setProgress(0);
		// Field 8 reads only the progress; rank 7 and score 0 stay as set.
		SmsManager.load(8);
		assertEquals(1, SmsManager.getProgress());
		assertEquals(7, SmsManager.getRankState());
		assertEquals(0, SmsManager.getScore());
		// Rank comes from the first save and score from save(4).
		SmsManager.load(-1);
		assertEquals(1, SmsManager.getRankState());
		assertEquals(900, SmsManager.getScore());
	}
}
