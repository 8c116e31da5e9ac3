/*
 * Picks a VoIP SDK to use. Each provider is tied to a settings key and to a class name whose
 * presence on the classpath marks the SDK as usable. firstAvailable filters the constants with
 * isAvailable and then follows the caller's order of keys.
 */
package co.lorbemex.android.data.enums;

import co.lorbemex.android.common.util.ArrayUtils;
import co.lorbemex.android.libs.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Voip provider is the target 3rd-party VoIP implementation we rely on.
 */
public enum VoipProvider {

    Twilio("voip_provider_twilio", "com.twilio.voice.Voice"),
    Tokbox("voip_provider_tokbox", "com.opentok.android.Session");

    public final String key;
    private final String className;

    VoipProvider(String key, String className) {
        this.key = key;
        this.className = className;
    }

    public static VoipProvider fromKey(String key) {
        for (VoipProvider item : values()) {
            if (item.key.equals(key)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns the first key, in the given order, whose provider is available. For example,
     * ["voip_provider_tokbox", "voip_provider_twilio"] with the Twilio class present yields
     * Twilio, because Tokbox is skipped. Returns null when no key qualifies, including for an
     * empty array.
     */
    public static VoipProvider firstAvailable(String[] providers) {
        List<VoipProvider> vendors = new ArrayList<>();
        for (VoipProvider vendor : VoipProvider.values()) {
            if (vendor.isAvailable()) {
                vendors.add(vendor);
            } else {
                Logger.debug("Not exists %s", new Object[]{vendor.className});
            }
        }

        VoipProvider[] availableProviders = vendors.toArray(new VoipProvider[0]);

        for (String provider : providers) {
            VoipProvider voipProvider = VoipProvider.fromKey(provider);
            int index = ArrayUtils.indexOf(availableProviders, voipProvider);
            if (index != -1) {
                return voipProvider;
            }
        }

        return null;
    }

    public final boolean isAvailable() {
        // Tokbox is reported unavailable before any class lookup is made.
        if (this == Tokbox) {
            return false;
        }
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
