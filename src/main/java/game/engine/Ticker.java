package game.engine;

/**
 * Runs a background thread that calls listener.onPress(value, 0) once for each noticed trigger.
 * stop ends the loop by clearing thread and listener. The fields are volatile so that writes from
 * other threads reach the loop, and several triggers before the loop notices them produce one
 * call.
 */
public class Ticker implements Runnable {
    private volatile Thread thread;
    private volatile PointerListener listener;
    private volatile int value;
    private volatile boolean pending;

    public static Ticker create(PointerListener listener, int value) {
        return new Ticker(listener, value);
    }

    private Ticker(PointerListener listener, int value) {
        this.listener = listener;
        this.value = value;
        this.pending = false;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void trigger() {
        this.pending = true;
    }

    public void stop() {
        this.listener = null;
        this.thread = null;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void run() {
        while (this.thread != null) {
            // The flag is checked again immediately, without sleeping.
            if (!this.pending) continue;
            // Clearing before the call keeps a trigger made during onPress for the next pass.
            this.pending = false;
            // The local copy keeps a concurrent stop from nulling the listener between the check
            // and the call.
            PointerListener listener = this.listener;
            if (listener == null) continue;
            try {
                // value is read at call time, so a setValue after trigger still applies.
                listener.onPress(this.value, 0);
            }
            catch (Exception e) {
            }
        }
    }
}
