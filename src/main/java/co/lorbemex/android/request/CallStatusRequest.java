/*
 * Request body that nests a call's state, an optional end reason and details under a "call" key,
 * using the JsonField names as keys.
 */
package co.lorbemex.android.request;

import co.lorbemex.android.data.enums.CallEndReason;
import co.lorbemex.android.data.enums.CallState;
import co.lorbemex.android.libs.json.JsonField;

public final class CallStatusRequest {
  public static final class CallStatus {
    @JsonField(name = "status")
    private String status;

    @JsonField(name = "fail_reason")
    private String failReason;

    @JsonField(name = "fail_details")
    private String failDetails;

    public CallStatus() {}
    public CallStatus(CallState status, CallEndReason failReason, String failDetails) {
      // status is required, because a null CallState throws NullPointerException here.
      this.status = status.value;
      // A null reason stays null instead of failing, so callers may omit it when the call did not
      // fail.
      this.failReason = failReason == null ? null : failReason.value;
      this.failDetails = failDetails;
    }
  }

  @JsonField(name = "call")
  private CallStatus call;

  public CallStatusRequest() {}
  public CallStatusRequest(CallState status, CallEndReason failReason, String failDetails) {
    call = new CallStatus(status, failReason, failDetails);
  }
}
