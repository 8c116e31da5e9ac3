/*
 * Device record for JSON with an id, a token, a phone number and a device type.
 */
package co.lorbemex.android.data.model;

import co.lorbemex.android.libs.json.JsonField;

public class Device {
    @JsonField(name = "id")
    public int deviceId;
    @JsonField(name = "device_token")
    public String deviceToken;
    @JsonField(name = "phone_number")
    private String phoneNumber;
    @JsonField(name = "device_type")
    private String deviceType;

    public Device() {
    }

    public Device(String deviceToken) {
        this.deviceToken = deviceToken;
        // A device built from a token is always tagged with the type android, and its phone number
        // stays null.
        this.deviceType = "android";
    }
}
