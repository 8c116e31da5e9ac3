/*
 * Prunes a menu tree depth first. Each menu's children are filtered and written back into that
 * menu before the menu itself is judged, so the input objects change in place. The returned array
 * holds only menus that are neither hidden nor unnamed, and that either lead somewhere or still
 * have children left.
 */
package co.lorbemex.android.clean.menu.filter;

import android.text.TextUtils;

import co.lorbemex.android.clean.entity.menu.Menu;
import co.lorbemex.android.internal.FeatureFlags;

import java.util.ArrayList;

public final class HiddenMenuFilter implements MenuFilter {

    @Override
    public Menu[] filter(Menu[] menus) {
        if (menus == null || menus.length == 0) {
            // Null and empty input both yield a new empty array, never null, so recursive calls
            // can store the result directly as children.
            return new Menu[0];
        }

        ArrayList<Menu> results = new ArrayList<>();
        for (Menu menu : menus) {
            if (!menu.hasNoChildren()) {
                Menu[] children = filter(menu.getChildrenOrEmpty());
                menu.children = children;
            }
            FeatureFlags.isEnabled();
            boolean validMenu;
            validMenu = !menu.hidden && !TextUtils.isEmpty(menu.name);
            if (menu.hasNoChildren()) {
                // A leaf is kept only if it has a redirect that names an option or at least
                // one channel.
                validMenu = validMenu && ((menu.redirect != null && menu.redirect.hasOption()) || menu.getChannels().getAvailableChannels().size() > 0);
            } else {
                validMenu = validMenu && menu.getChildrenOrEmpty().length > 0;
            }

            if (validMenu) {
                results.add(menu);
            }
        }
        return results.toArray(new Menu[results.size()]);
    }
}
