/*
 * Builds one MenuFilter from a bit mask. The returned filter runs each selected filter in order,
 * feeding each output into the next, and with no bits set it returns its input array unchanged.
 */
package co.lorbemex.android.clean.menu.filter;

import co.lorbemex.android.clean.entity.menu.Menu;

import java.util.ArrayList;

public final class MenuFilters {

    public static MenuFilter createFilter(int flags) {
        ArrayList<MenuFilter> filters = new ArrayList<>();
        // flag 2 enables the hidden-menu filter
        if ((flags & 2) > 0) {
            filters.add(new HiddenMenuFilter());
        }
        return new MenuFilter() {
            @Override
            public Menu[] filter(Menu[] menus) {
                for (MenuFilter filter : filters) {
                    menus = filter.filter(menus);
                }
                return menus;
            }
        };
    }
}
