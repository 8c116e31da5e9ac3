/*
 * Callback handed to the drive session manager's launch during the package-replaced flow. When it
 * gets a value it authenticates with the stored configuration and the device's ANDROID_ID, stores
 * an OK response or tears the SDK down, then posts SetupCheckTask to finish on the TaskRunner.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.provider.Settings;

import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.engine.ValueCallback2;
import com.gallevo.sdk.engine.TaskRunner;
import com.gallevo.sdk.engine.GallevoImpl2;
import com.gallevo.sdk.engine.GallevoSharedPreferences;
import com.gallevo.sdk.utilities.AuthStatusCode;
import com.gallevo.sdk.utilities.AuthenticateResponse;
import com.gallevo.sdk.utilities.SdkLogger;

import kotlinx.coroutines.Job;

class ConfigFetchCallback implements ValueCallback2<Job> {

    /**
     * Application context, also read by SetupCheckTask.
     */
    final Context context;

    ConfigFetchCallback(GallevoPackageReplacedReceiver receiver, Context context) {
        this.context = context;
    }

    @Override
    public void onValue(Job job) {
        GallevoSharedPreferences zPrefs = GallevoSharedPreferences.getInstance(this.context);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        AuthenticateResponse authResponse = AuthenticateResponse.getAuthenticateResponse(context, zPrefs,
                zPrefs.getGallevoConfiguration(), androidId);
        // A null response and any status other than OK both lead to teardown.
        if (authResponse != null && authResponse.authStatus == AuthStatusCode.OK) {
            SdkLogger.debug(
                    "PublicAPIUtility",
                    "handleSdkConfigSchemaVersionChange",
                    "Sdk config fetched. Setting auth response");
            zPrefs.onAuthenticationResult(authResponse);
        } else {
            SdkLogger.error(
                    "PublicAPIUtility",
                    "handleSdkConfigSchemaVersionChange",
                    "Couldn't fetch sdk config. Tearing down the sdk.");
            GallevoImpl2.teardown(this.context, (GallevoOperationCallback) null);
        }

        // Posted on both branches, so SetupCheckTask runs even after teardown and stops the
        // service when no instance remains.
        TaskRunner.post(this.context, new SetupCheckTask(this));
    }
}
