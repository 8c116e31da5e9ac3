/*
 * A phone number split into country code, number and region code, each read from its own JSON key.
 */
package co.lorbemex.android.clean.entity.device;

import android.text.TextUtils;

import co.lorbemex.android.libs.json.JsonField;

public class PhoneNumber {

    @JsonField(name = "country_code")
    public String countryCode;

    @JsonField(name = "phone_number")
    public String phoneNumber;

    @JsonField(name = "region_code")
    public String regionCode;

    public PhoneNumber() {
    }

    public PhoneNumber(String countryCode, String phoneNumber, String regionCode) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.regionCode = regionCode;
    }

    /**
     * Complete only when all three parts are non-empty. TextUtils.isEmpty treats null and ""
     * alike, so a country code and number with a null region code give false.
     */
    public final boolean isComplete() {
        return !TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(regionCode);
    }

}
