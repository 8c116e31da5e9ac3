/*
 * Builds the voice call for a call record, failing fast when it has no usable provider.
 */
package co.lorbemex.android.app.call.voip;

import android.content.Context;

import co.lorbemex.android.data.model.Call2;

public final class VoipCallFactory {
    public static VoipCall create(Context context, Call2 call) {
        // Throws IllegalArgumentException when the provider is missing or not available; any
        // available provider gets a Twilio call with the record's id.
        if (call.getVoipProvider() == null || !call.getVoipProvider().isAvailable()) {
            throw new IllegalArgumentException();
        }

        return new TwilioVoipCall(call.getId(), context);
    }
}
