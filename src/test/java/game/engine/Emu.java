package game.engine;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Starts the real GameMIDlet in MicroEmulator without a window, presses keys and reads the screen. */
final class Emu {
	/**
	 * Raw key codes handed straight to DisplayAccess.keyPressed. The special keys are negative,
	 * and digit keys are passed as their characters, as MenuTest does with '1' and '3'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Static, so frame() and the tests' later calls reach the emulator of the most recent start().
	 * Only one MIDlet runs at a time.
	 */
	private static Common common;
	private static NoUiDisplayComponent screen;

	/** Starts the MIDlet; the record stores live in memory, so each start begins without saves. */
	static GameScreen start() throws InterruptedException {
		screen = new NoUiDisplayComponent();
		EmulatorContext ctx = new EmulatorContext() {
			final InputMethod im = new J2SEInputMethod();
			final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			final FontManager fm = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return screen; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			// Resources resolve against the current MIDlet's class, so this works only after
			// initMIDlet has set one.
			public InputStream getResourceAsStream(String n) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n); }
			public boolean platformRequest(String u) { return false; }
		};
		common = new Common(ctx);
		// "--rms memory" keeps record stores in memory, "176", "208" is the screen size, and the
		// last argument names the MIDlet class to run.
		common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
				"--resizableDevice", "176", "208", "game.engine.GameMIDlet")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		common.initMIDlet(true);
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Allows up to 5 s for the MIDlet to show its first Displayable. The cast below fails if
		// that is not the GameScreen.
		waitFor(() -> display.getCurrent() != null, 5000);
		return (GameScreen) display.getCurrent();
	}

	static void stop() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	/** Presses and releases a key, then waits a few frames. */
	static void press(int code) throws InterruptedException {
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.keyPressed(code);
		// Two frames on each side give the game's frame loop time to see the key down before it
		// goes up again.
		frames(2);
		da.keyReleased(code);
		frames(2);
	}

	/** Holds a key until the condition holds (or ms pass); returns whether it held. */
	static boolean hold(int code, java.util.function.BooleanSupplier until, long ms) throws InterruptedException {
		DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
		da.keyPressed(code);
		boolean ok = waitFor(until, ms);
		// The key is released even when the wait timed out, so it never stays held into the next
		// step.
		da.keyReleased(code);
		return ok;
	}

	static void frames(int n) throws InterruptedException {
		// A frame is taken as 100 ms, so frames(2) sleeps 200 ms. Nothing here counts frames
		// actually drawn.
		Thread.sleep(100L * n);
	}

	/** Waits up to timeoutMs for the condition, checking every frame. */
	static boolean waitFor(java.util.function.BooleanSupplier cond, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			if (cond.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		// One last check after the deadline, so a timeout of 0 still tests the condition once.
		return cond.getAsBoolean();
	}

	/** Runs r on the emulator's event thread, between two frames, and waits for it. */
	static void run(Runnable r) throws InterruptedException {
		// A one-element array, so the lambda can report back that it ran.
		boolean[] done = {false};
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> { r.run(); done[0] = true; });
		// Fails after 5 s rather than returning with r not yet run.
		if (!waitFor(() -> done[0], 5000)) throw new AssertionError("the event thread did not run it");
	}

	/** Reads or writes a private field of o, or a static one of the class o. */
	static Object get(Object o, String name) {
		try {
			// A Class argument selects a static field, read with a null receiver. getDeclaredField
			// finds only fields declared on that exact class, not inherited ones.
			return field(o, name).get(o instanceof Class ? null : o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object v) {
		try {
			field(o, name).set(o instanceof Class ? null : o, v);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object o, String name) throws NoSuchFieldException {
		Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Starts the MIDlet, answers the sound prompt with no and continues from a save at the given
	 * stage, written the way the game writes it; returns once that level is loaded and playing.
	 */
	static GameScreen continueAt(int stage) throws Exception {
		GameScreen g = start();
		// 21 is the sound prompt. The 20 s allow for start-up.
		if (!waitFor(() -> g.screenState == 21, 20000)) throw new AssertionError("start stuck at " + g.screenState);
		press(SOFT_RIGHT);
		waitFor(() -> g.screenState == 2, 5000);
		// Slot 1 holds the stage. It is written before DOWN, FIRE chooses node 1 (Continue), which
		// reads it.
		GameUtils.setSaveValue(1, stage);
		GameUtils.writeSaveData();
		press(DOWN);
		press(FIRE);
		if (!waitFor(() -> g.screenState == 4 && GameScene.loadedLevel == stage && g.gameWorld != null
				&& g.gameWorld.getCurrent() != null, 20000)) throw new AssertionError("level " + stage + " did not load");
		frames(3);
		return g;
	}

	static BufferedImage frame() {
		// The off-screen image the no-UI display paints into. Both casts rely on the J2SE device.
		return (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
	}
}
