/*
 * Holds one menu entry's title and enabled flag. MenuFragment reads the package-private title
 * directly, and toString returns it.
 */
package co.lorbemex.android.clean.presentation.menu;

public final class MenuOption {
    String title;
    private boolean enabled;

    public MenuOption(String title, boolean enabled) {
        this.title = title;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return title;
    }
}
