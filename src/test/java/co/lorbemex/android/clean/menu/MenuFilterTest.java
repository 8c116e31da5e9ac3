/*
 * Unit tests of MenuFilters.createFilter over Menu trees built in code and parsed from JSON, run
 * under Robolectric. They check which topics survive, that a surviving parent is returned with its
 * children array replaced, and how the filter made with 1 differs from the one made with 2.
 */
package co.lorbemex.android.clean.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import co.lorbemex.android.clean.entity.menu.Menu;
import co.lorbemex.android.clean.entity.menu.MenuContactOption;
import co.lorbemex.android.clean.entity.menu.channel.Channel;
import co.lorbemex.android.clean.entity.menu.channel.InstantCallChannel;
import co.lorbemex.android.clean.menu.filter.MenuFilter;
import co.lorbemex.android.clean.menu.filter.MenuFilters;
import co.lorbemex.android.libs.json.JsonSerializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The support-topic menu shows only the topics that lead somewhere (MenuRootLoader's filter). */
@RunWith(RobolectricTestRunner.class)
public class MenuFilterTest {

    /**
     * Having no children stores null rather than an empty array, and a null redirect leaves
     * menu.redirect unset.
     */
    private static Menu menu(int id, String name, boolean hidden, String redirect, Menu... children) {
        Menu menu = new Menu();
        menu.id = id;
        menu.name = name;
        menu.hidden = hidden;
        if (redirect != null) {
            menu.redirect = new MenuContactOption();
            menu.redirect.option = redirect;
        }
        menu.children = children.length > 0 ? children : null;
        return menu;
    }

    @Test
    public void hiddenUnnamedAndDeadEndTopicsAreDroppedThroughTheTree() {
        Menu message = menu(11, "Refund status", false, "message");
        Menu hidden = menu(12, "Internal", true, "message");
        Menu unnamed = menu(13, "", false, "url");
        Menu deadEnd = menu(14, "Nothing here", false, null);
        Menu trips = menu(1, "Trips", false, null, message, hidden, unnamed, deadEnd);
        // Its only child is hidden, so once that child is filtered out it has neither children nor
        // a redirect, and it is dropped as well.
        Menu emptied = menu(2, "Account", false, null, menu(21, "Old", true, "message"));
        Menu url = menu(3, "Help centre", false, "url");

        Menu[] shown = MenuFilters.createFilter(2).filter(new Menu[]{trips, emptied, url});

        // Of the four children of trips, only message survives: hidden is flagged hidden, unnamed
        // has an empty name, and deadEnd has neither a redirect nor children.
        assertArrayEquals(new Menu[]{trips, url}, shown);
        // The filter changes trips.children on the same Menu object rather than returning a copy
        // of the parent.
        assertArrayEquals(new Menu[]{message}, trips.children);
    }

    @Test
    public void withoutTheHiddenFlagTheMenusPassUnchanged() {
        Menu[] menus = {menu(1, "Hidden", true, null)};
        MenuFilter filter = MenuFilters.createFilter(1);

        // assertSame checks that the very input array comes back, not a copy.
        assertSame(menus, filter.filter(menus));
        // A null array gives an empty result, not null.
        assertEquals(0, MenuFilters.createFilter(2).filter(null).length);
    }

    /** The server's topic without its optional fields: no parent, no settings, channels without "enabled". */
    @Test
    public void aTopicWithoutOptionalFieldsKeepsItsEnabledChannels() {
        Menu[] menus = JsonSerializer.getInstance().fromJson("[{\"id\":11,\"parent_id\":null,"
                + "\"name\":\"Fare question\",\"hidden\":false,\"channels\":{\"chat\":{},"
                + "\"email\":{\"email\":\"fares@driver.example\"},"
                + "\"voice_call\":{\"enabled\":true,\"instant_enabled\":true}}}]", Menu[].class);

        Menu[] shown = MenuFilters.createFilter(2).filter(menus);

        // The topic survives with no redirect and no children, unlike deadEnd above; what it has
        // that deadEnd lacks is channels.
        assertArrayEquals(menus, shown);
        List<Channel> channels = shown[0].getChannels().getAvailableChannels();
        // Chat and email have no "enabled" field and are not listed; only the voice call with
        // instant_enabled is, as an InstantCallChannel.
        assertEquals(1, channels.size());
        assertEquals(InstantCallChannel.class, channels.get(0).getClass());
        // The after-hours setting exists even though the JSON has no settings, and its message is
        // null.
        assertNull(shown[0].getAfterHoursMenuSetting().message);
    }
}
