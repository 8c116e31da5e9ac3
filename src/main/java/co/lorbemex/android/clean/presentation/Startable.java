package co.lorbemex.android.clean.presentation;

/**
 * Contains start method to be called at the start of screen display.
 */
public interface Startable {
    /**
     * Called when the screen starts to be shown.
     */
    void start();
}
