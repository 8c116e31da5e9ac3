package co.lorbemex.android.clean.entity.menu.channel;

import android.text.TextUtils;
import android.util.Patterns;

import co.lorbemex.android.libs.json.JsonField;

public final class EmailChannel extends Channel {

    @JsonField(name = "email")
    public String email;

    /**
     * Also needs a non-empty, well-formed email; a null enabled flag counts as disabled.
     */
    @Override
    public final Boolean getEnabled() {
        return Boolean.TRUE.equals(super.getEnabled())
                && !TextUtils.isEmpty(email)
                && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}
