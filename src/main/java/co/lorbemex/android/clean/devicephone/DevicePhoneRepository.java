/*
 * Holds the device phone number and reports the language codes that language selection will
 * accept.
 */
package co.lorbemex.android.clean.devicephone;

import co.lorbemex.android.clean.entity.device.PhoneNumber;

public interface DevicePhoneRepository {
    void setPhoneNumber(PhoneNumber phoneNumber);

    PhoneNumber getPhoneNumber();

    String[] getSupportedLanguages();
}
