/*
 * Checks that a Ticker keeps working after its listener throws: the first triggered call throws,
 * and a second trigger must still reach the listener and raise the count to two.
 */
package game.engine;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The loader task that GameScreen triggers for each level load. */
public class TickerTest {
	@Test
	public void aListenerThatThrowsDoesNotEndTheTask() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		Ticker t = Ticker.create((value, y) -> {
			if (calls.incrementAndGet() == 1) throw new IllegalStateException("a failed load");
		}, 1);
		t.trigger();
		assertTrue(Emu.waitFor(() -> calls.get() == 1, 2000));
		// Waiting for the first call before this trigger keeps the two triggers apart.
		t.trigger();
		assertTrue("the next trigger still arrives", Emu.waitFor(() -> calls.get() == 2, 2000));
		t.stop();
	}
}
