/*
 * A node in a menu tree read from JSON, with child menus, an optional redirect contact option, the
 * channels it offers and a settings array. The accessors shield callers from missing values:
 * children and channels never come back null. The after-hours setting is resolved from the
 * settings array once and then cached.
 */
package co.lorbemex.android.clean.entity.menu;

import co.lorbemex.android.clean.entity.menu.setting.AfterHoursMenuSetting;
import co.lorbemex.android.clean.entity.menu.setting.LiteSdkMenuSetting;
import co.lorbemex.android.libs.json.JsonField;

public class Menu {

    @JsonField(name = "id")
    public int id;
    @JsonField(name = "parent_id")
    private int parentId;
    @JsonField(name = "key")
    private String key;
    @JsonField(name = "position")
    private int position;
    @JsonField(name = "name")
    public String name;
    @JsonField(name = "hidden")
    public boolean hidden;
    @JsonField(name = "redirection_extra")
    public MenuContactOption redirect;
    @JsonField(name = "channels")
    private Channels channels;
    @JsonField(name = "children")
    public Menu[] children;
    @JsonField(name = "settings")
    public MenuSetting[] settings;

    private transient AfterHoursMenuSetting afterHoursSetting;
    public transient LiteSdkMenuSetting liteSdk;

    public final Menu[] getChildrenOrEmpty() {
        // A new empty array is returned on each call while children is null, and the field itself
        // stays null.
        return children == null ? new Menu[0] : children;
    }

    public final boolean hasNoChildren() {
        return children == null || children.length == 0;
    }

    public final Channels getChannels() {
        // Unlike getChildrenOrEmpty, this stores the replacement in the field, so later calls
        // return the same empty Channels.
        if (channels == null) {
            channels = new Channels();
        }
        return channels;
    }

    /**
     * The last setting with an after-hours entry wins; a null settings array yields the default.
     */
    public final AfterHoursMenuSetting getAfterHoursMenuSetting() {
        if (afterHoursSetting == null) {
            for (MenuSetting setting : settings == null ? new MenuSetting[0] : settings) {
                if (setting.afterHoursMenuSetting != null) {
                    afterHoursSetting = setting.afterHoursMenuSetting;
                }
            }

            // A default instance is stored when no setting matches, so the scan runs only once.
            if (afterHoursSetting == null) {
                afterHoursSetting = new AfterHoursMenuSetting();
            }
        }
        return afterHoursSetting;
    }

}
