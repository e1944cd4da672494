package game.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the one GameScreen and repaints it about every 100 ms, the frame the game's
 * tick counts are sized for, until the MIDlet is destroyed.
 */
public class GameMIDlet extends MIDlet implements Runnable {
	private GameScreen screen;
	/**
	 * destroyApp runs on another thread; volatile makes the loop see the cleared flag.
	 */
	private volatile boolean running;

	protected void startApp() {
		// startApp can run again after pauseApp, so the screen and loop thread are created only
		// once.
		if (screen == null) {
			screen = new GameScreen(this);
			running = true;
			new Thread(this).start();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}

	public void run() {
		while (running) {
			screen.repaint();
			// Waits for the pending paint to finish, so repaint requests never pile up behind a
			// slow frame.
			screen.serviceRepaints();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}
}
