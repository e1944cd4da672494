package game.engine;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** Playing a level, and the floor, wall and camera rules it rests on. */
public class PlayTest {
	private GameScreen g;

	@After
	public void tearDown() throws Exception {
		if (g != null) Emu.stop();
	}

	private static void hold(int code, BooleanSupplier until, long ms) throws InterruptedException {
		assertTrue(Emu.hold(code, until, ms));
		// Two frames after the release let the game settle before the next check.
		Emu.frames(2);
	}

	/** New game behind the rank gate (the test's own paid state), up to play on level 0. */
	private PlayerSprite play() throws Exception {
		g = Emu.start();
		// Rank state 2 is set before the menu is reached, so level 0 starts without the rank
		// panel.
		swordmansms.SmsManager.setRankState(2);
		assertTrue("start stuck at " + g.screenState, Emu.waitFor(() -> g.screenState == 21, 20000));
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(Emu.waitFor(() -> g.screenState == 2, 5000));
		Emu.press(Emu.FIRE);
		assertTrue(Emu.waitFor(() -> g.screenState == 4, 20000));
		assertTrue(Emu.waitFor(() -> g.gameWorld != null && g.gameWorld.getCurrent() != null, 20000));
		Emu.frames(3);
		PlayerSprite p = (PlayerSprite) g.gameWorld.getPlayer();
		assertTrue(Emu.waitFor(() -> p.grounded, 3000));
		return p;
	}

	@Test
	public void walkJumpAttackWithCameraFollowingAndCoinsCounted() throws Exception {
		PlayerSprite p = play();
		// Shifting right by 10 turns fixed point into pixels, giving the player's x on screen.
		int floor = p.posY, x0 = p.posX, onScreen0 = (p.posX - g.scrollX) >> 10;
		hold(Emu.RIGHT, () -> Collectible.coins > 0, 6000); // walk right over the first coin
		assertTrue(p.posX > x0);
		assertEquals(floor, p.posY);
		// the camera moves with the player, keeping it where it stood on the screen
		assertTrue(g.scrollX > 0 && Math.abs(((p.posX - g.scrollX) >> 10) - onScreen0) <= 16);
		// a jump leaves the floor and gravity brings the player back to it
		hold(Emu.UP, () -> p.posY < floor - (16 << 10), 2000);
		assertTrue(Emu.waitFor(() -> p.grounded && p.posY == floor, 3000));
		// Return starts the first strike of the combo
		hold(Emu.FIRE, () -> p.tileIndex == 2, 2000);
	}

	@Test
	public void wallStopsThePlayerAndCameraClampsAtMapEdge() throws Exception {
		PlayerSprite p = play();
		hold(Emu.LEFT, () -> p.prevX == 0 && p.tileIndex == 1 && p.mirrored, 5000);
		int x = p.posX;
		Emu.frames(3);
		assertEquals(x, p.posX); // blocked by the wall tile, not by the map's end
		// At least 16 pixels from the map's start, so a wall tile stopped the player, not the
		// edge.
		assertTrue(p.posX >> 10 >= 16);
		assertEquals(0, g.scrollX); // the view would start left of the map: clamped to 0
	}

	@Test
	public void heldActionGivesTheDirectionalFinisherAndLeftOnACarrierLeapsLeft() throws Exception {
		g = Emu.continueAt(3);
		PlayerSprite p = (PlayerSprite) g.gameWorld.getPlayer();
		assertTrue(Emu.waitFor(() -> p.grounded, 3000));
		// a directional hero (header byte 7 > 0, or after init code 0): holding Return gives the finisher (state 9)
		Emu.run(() -> Emu.set(p, "directional", true));
		hold(Emu.FIRE, () -> p.tileIndex == 9, 2000);
		assertTrue(Emu.waitFor(() -> p.tileIndex == 0 && p.grounded, 5000));
		// on the linked platforms over the second pit, Left and then a push from the group leaps left
		Emu.run(() -> { p.posX = 800 << 10; p.posY = 170 << 10; p.velX = p.velY = 0; });
		assertTrue(Emu.waitFor(() -> p.carrier != null, 3000));
		Emu.press(Emu.LEFT);
		// Calls the frame hook directly on the event thread, in place of the group's push.
		Emu.run(() -> p.onFrameChanged(0));
		assertTrue(p.velX < 0 && p.mirrored);
	}
}
