/*
 * Counts calls to public API methods by keeping a per-method total in a JSON file in the SDK
 * directory. sendEvent broadcasts a local intent carrying the method name. handleIntent is
 * registered for that single action through getPermissions. It reads the file, increments or
 * creates that method's "total", and writes the whole object back. toJson returns the stored
 * counts and then calls start, which deletes the file so counting begins again from nothing.
 */
package com.gallevo.sdk.engine;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.utilities.SdkLogger;
import com.gallevo.sdk.utilities.SdkUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicApiMetricGenerator extends IntentHandler {
    private static final List<String> ACTIONS = Collections.singletonList("publicApiEvent");
    private Context context;

    PublicApiMetricGenerator(Context context) {
        SdkUtils.migrateLegacyFile(context, "gallevo_public_api_metrics");
        this.context = context;
    }

    public static void sendEvent(Context context, String key) {
        Intent intent = new Intent("publicApiEvent").putExtra("methodName", key);
        LocalBroadcaster.getInstance(context).send(intent);
    }

    @Override
    JSONObject toJson() {
        JSONObject result = SdkUtils.readJsonFromSdkFile(context, "gallevo_public_api_metrics");
        // Because the file is deleted right after it is read, each toJson call reports only the
        // counts gathered since the previous call.
        start();
        return result;
    }

    @Override
    List<String> getPermissions() {
        return PublicApiMetricGenerator.ACTIONS;
    }

    @Override
    UsageKind getState() {
        return UsageKind.PublicApiInstrumentation;
    }

    @Override
    void handleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        String action = intent.getAction();
        if ("publicApiEvent".equals(action)) {
            String methodName = intent.getStringExtra("methodName");
            JSONObject jsonObject = SdkUtils.readJsonFromSdkFile(context, "gallevo_public_api_metrics");
            // When no stored JSON comes back, counting starts from an empty object.
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            JSONObject field = new JSONObject();
            try {
                // writeSdkFile can throw IOException without declaring it
                if (false) {
                    throw (IOException) null;
                }
                // Example: stored {"open":{"total":2}} with methodName "open" becomes total 3,
                // while a name not yet present gets total 1.
                if (jsonObject.has(methodName)) {
                    field = jsonObject.getJSONObject(methodName);
                    field.put("total", field.getInt("total") + 1);
                } else {
                    field.put("total", 1);
                }
                jsonObject.put(methodName, field);
                // The whole object is rewritten on every event, so the file grows with the number
                // of distinct method names.
                SdkUtils.writeSdkFile(context, "gallevo_public_api_metrics", jsonObject.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                SdkLogger.debug("PublicApiMetricGenerator", "writeToFile", "Unable to add metric fields to the JSON Object: " + e.getMessage());
            } catch (IOException e) {
                SdkLogger.debug("PublicApiMetricGenerator", "writeToFile", "Unable to write metric to file: " + e.getMessage());
            }
        }
    }

    @Override
    void start() {
        File file = new File(SdkUtils.getSdkDirectory(context), "gallevo_public_api_metrics");
        // File.delete also returns false when the file does not exist, so the warning is logged in
        // that case too.
        if (!file.delete()) {
            SdkLogger.warn("PublicApiMetricGenerator", "deleteMetricFile", "Unable to delete file: " + file.getName());
        }
    }
}
