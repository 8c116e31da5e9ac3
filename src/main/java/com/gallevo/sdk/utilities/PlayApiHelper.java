/*
 * Reports Play services problems: onConnectionSuspended broadcasts a suspension event locally and
 * logs a readable cause, while logOnFailure attaches a callback that logs any unsuccessful Status
 * with its operation name.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.gallevo.sdk.engine.LocalBroadcaster;
import com.gallevo.sdk.engine.PlayApiSuspensionMetric;

public class PlayApiHelper {

  public static void onConnectionSuspended(Context context,
      String eventName,
      long timestamp,
      int cause) {
    String causeString;
    // Only codes 1 and 2 get their own text; for example, cause 2 logs as Network lost, and any
    // other value logs as Not connected.
    switch (cause) {
      case 1:
        causeString = "Service Disconnected";
        break;
      case 2:
        causeString = "Network lost";
        break;
      default:
        causeString = "Not connected";
    }

    int metricVersion = PlayApiSuspensionMetric.METRIC_VERSION;
    // The extra carries the raw cause code, not the text, along with the caller's timestamp and
    // event name.
    Intent intent =
        new Intent("playApiClientSuspensionEvent").putExtra(
            "cause", cause)
            .putExtra("suspensionTimestamp", timestamp)
            .putExtra("clientType", eventName);
    LocalBroadcaster.getInstance(context).sendBroadcast(intent);
    SdkLogger.debug("GooglePlayApiHelper", "handleOnConnectionSuspended",
        "Connection suspended in %s, cause: %s", eventName, causeString);

  }

  public static void logOnFailure(PendingResult<Status> result, final String operationName) {
    result.setResultCallback(new ResultCallback() {
      @Override
      public void onResult(Result result) {
        Status r = (Status) result;
        // Successful results are ignored; a failure logs Failed, the operation name and the status
        // code's name.
        if (!r.isSuccess()) {
          String message = "Failed: " + operationName + " -> "
              + CommonStatusCodes.getStatusCodeString(r.getStatusCode());
          SdkLogger.debug("GooglePlayApiHelper$1", "onResult", message);
          new IllegalStateException(message);
        }
      }
    });
  }
}
