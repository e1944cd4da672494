package game.engine;

/**
 * Callback that a Ticker calls on its own thread with its value and 0.
 */
interface PointerListener {

    void onPress(int x, int y);
}
