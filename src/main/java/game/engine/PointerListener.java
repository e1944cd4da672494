package game.engine;

/**
 * Callback for a press at the screen coordinates x and y.
 */
interface PointerListener {

    void onPress(int x, int y);
}
