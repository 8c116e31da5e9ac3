/*
 * Stores the device's phone number as serialized JSON in a private preferences file under
 * "phone_number" and serves language codes loaded once from a string-array resource. getInstance
 * shares one store while something else still holds it strongly.
 */
package co.lorbemex.android.clean.data.device;

import android.content.Context;
import android.content.SharedPreferences;

import co.lorbemex.android.R;
import co.lorbemex.android.clean.data.ChatUseCase;
import co.lorbemex.android.clean.devicephone.DevicePhoneRepository;
import co.lorbemex.android.clean.entity.device.PhoneNumber;

import java.lang.ref.WeakReference;

/**
 * Keeps device data in the private "co.lorbemex.android.data.device" preferences file and the language
 * codes read from resources.
 */
public class DeviceStore implements DevicePhoneRepository {

    /**
     * Held weakly, so when no caller keeps the store it can be reclaimed, and the next getInstance
     * builds a new one from that call's arguments.
     */
    private static WeakReference<DeviceStore> instance;

    private final SharedPreferences preferences;
    private final ChatUseCase serializer;
    private final String[] languageCodes;

    private DeviceStore(Context context, ChatUseCase serializer) {
        languageCodes = context.getResources().getStringArray(R.array.ujet_language_codes);
        preferences = context.getSharedPreferences("co.lorbemex.android.data.device", Context.MODE_PRIVATE);
        this.serializer = serializer;
    }

    public static DeviceStore getInstance(Context context, ChatUseCase serializer) {
        // While the earlier store is still reachable, the context and serializer passed to this
        // call are ignored.
        DeviceStore store = instance == null ? null : instance.get();
        if (store == null) {
            store = new DeviceStore(context, serializer);
            instance = new WeakReference<>(store);
        }
        return store;
    }

    @Override
    public PhoneNumber getPhoneNumber() {
        String phoneNumberSource = preferences.getString("phone_number", null);
        return serializer.fromJson(phoneNumberSource, PhoneNumber.class);
    }

    @Override
    public void setPhoneNumber(PhoneNumber phoneNumber) {
        String serializedPhoneNumber = serializer.toJson(phoneNumber, PhoneNumber.class);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getPhoneNumber sees the new value right away.
        preferences.edit().putString("phone_number",
                serializedPhoneNumber).apply();
    }

    @Override
    public String[] getSupportedLanguages() {
        // Returns the array kept since construction, not a copy, so edits by a caller show in
        // later calls.
        return languageCodes;
    }

}
