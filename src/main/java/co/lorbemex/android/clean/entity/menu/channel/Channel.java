/*
 * Base for contact channels, holding the fields they share: menu id, a boxed enabled flag,
 * subtitle, and deflection state with its reason.
 */
package co.lorbemex.android.clean.entity.menu.channel;

import co.lorbemex.android.libs.json.JsonField;

public abstract class Channel {

    @JsonField(name = "menu_id")
    private Integer menuId;

    @JsonField(name = "enabled")
    public Boolean enabled;

    @JsonField(name = "subtitle")
    private String subtitle;

    @JsonField(name = "deflected")
    private boolean isDeflected;

    @JsonField(name = "deflected_reason")
    private String deflectedReason;

    public Channel() {
    }

    /**
     * Copies every shared field from another channel. The derived call channels use it and then
     * overwrite enabled with their own flag.
     */
    Channel(Channel parentChannel) {
        this.menuId = parentChannel.menuId;
        this.enabled = parentChannel.enabled;
        this.subtitle = parentChannel.subtitle;
        this.isDeflected = parentChannel.isDeflected;
        this.deflectedReason = parentChannel.deflectedReason;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public final boolean isAfterHoursDeflected() {
        // Both parts are needed: a deflected channel with any other reason, or the after_hours
        // reason without the flag, gives false.
        return isDeflected && "after_hours".equals(deflectedReason);
    }

}
