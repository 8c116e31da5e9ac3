/*
 * Base for JSON-mapped sessions such as Chat, Call2 and Video. It holds the id, device, end user,
 * agent, chosen menus and CSAT setting, and subclasses supply their resource path.
 */
package co.lorbemex.android.data.model;

import co.lorbemex.android.clean.entity.enduser.EndUser;
import co.lorbemex.android.common.util.StringUtils2;
import co.lorbemex.android.libs.json.JsonField;

import java.util.ArrayList;
import java.util.List;

public abstract class Session {
    @JsonField(name = "id")
    protected int id;
    @JsonField(name = "device")
    private Device device;
    @JsonField(name = "end_user")
    private EndUser endUser;
    @JsonField(name = "menus")
    private Menu2[] menus;
    @JsonField(name = "agent")
    public Agent agent;
    @JsonField(name = "csat_settings")
    private CsatSetting csatSetting;

    public abstract String getResourcePath();

    public final int getId() {
        return id;
    }

    public final String getMenuNames() {
        // Null or empty menus give "". Otherwise the names are joined in array order, so Billing
        // and Refunds give "Billing / Refunds".
        if (menus == null || menus.length == 0) {
            return "";
        }

        List<String> names = new ArrayList<>();
        for (Menu2 menu : menus) {
            names.add(menu.name);
        }

        return StringUtils2.join(names, " / ");
    }

    public final int getLastMenuId() {
        if (menus == null || menus.length == 0) {
            return 0;
        }

        // Uses the last array element; the method returns 0 only when menus is null or empty.
        return menus[menus.length - 1].id;
    }

    public final CsatSetting getCsatSetting() {
        // Missing settings default to an enabled CsatSetting with feedback off, stored so that
        // later calls return the same object.
        if (csatSetting == null) {
            csatSetting = new CsatSetting(true);
        }

        return csatSetting;
    }
}
