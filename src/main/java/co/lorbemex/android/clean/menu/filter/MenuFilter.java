/*
 * Turns an array of menus into the array that should be shown.
 */
package co.lorbemex.android.clean.menu.filter;

import co.lorbemex.android.clean.entity.menu.Menu;

public interface MenuFilter {

    Menu[] filter(Menu[] menus);
}
