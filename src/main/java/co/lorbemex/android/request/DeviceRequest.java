/*
 * Body carrying a single integer device id.
 */
package co.lorbemex.android.request;

import co.lorbemex.android.libs.json.JsonField;

public final class DeviceRequest {
  @JsonField(name = "device_id")
  int deviceId;

  public DeviceRequest() {}
  public DeviceRequest(int deviceId) {
    this.deviceId = deviceId;
  }
}
