/*
 * One entry of a menu's settings array, holding optional after-hours and lite SDK settings.
 * afterHoursMenuSetting is package-private so that Menu can scan it.
 */
package co.lorbemex.android.clean.entity.menu;

import co.lorbemex.android.clean.entity.menu.setting.AfterHoursMenuSetting;
import co.lorbemex.android.clean.entity.menu.setting.LiteSdkMenuSetting;
import co.lorbemex.android.libs.json.JsonField;

public class MenuSetting {

    @JsonField(name = "after_hours")
    AfterHoursMenuSetting afterHoursMenuSetting;

    @JsonField(name = "lite_sdk")
    public LiteSdkMenuSetting liteSdkMenuSetting;

}
