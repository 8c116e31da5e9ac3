package co.lorbemex.android.app.chat.a;

/**
 * Listener a MessageStore calls back when its data set changes.
 */
public interface Refreshable {

    /**
     * Called when an item has changed
     */
    void refresh();
}
