/*
 * Bridges a page's JavaScript to the recorder. The page calls onAjaxNetworkEvent with either a
 * JSON array or a single object. Each item becomes a NetworkEvent and is passed to
 * NetworkEventRecorder.record.
 */
package com.jalvibex.library.network.ajax;

import android.webkit.JavascriptInterface;

import com.jalvibex.library.network.NetworkEventRecorder;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Takes the requests that the injected script saw a page make (XMLHttpRequest and fetch), a JSON
 * array of {id, type, method, url, status, duration, request_body, response_body}, and records
 * them as network events.
 */
public class JsNetworkListener {

    private static final String TAG = "JsNetworkListener";

    @JavascriptInterface
    public void onAjaxNetworkEvent(String json) {
        try {
            // A single object is wrapped in a one-item array, so both shapes go through the same
            // loop; leading whitespace is ignored for the check.
            JSONArray requests = json.trim().startsWith("[") ? new JSONArray(json) : new JSONArray().put(new JSONObject(json));
            for (int i = 0; i < requests.length(); i++) {
                JSONObject r = requests.getJSONObject(i);
                NetworkEvent e = new NetworkEvent();
                e.id = r.optString("id", null);
                e.type = r.optString("type", null);
                e.method = r.optString("method", null);
                e.url = r.optString("url", null);
                // A missing status or duration stays null rather than 0. A value that is present
                // but not numeric throws, which ends the batch: earlier items stay recorded and
                // later ones are dropped.
                e.status = r.has("status") ? r.getInt("status") : null;
                e.duration = r.has("duration") ? r.getLong("duration") : null;
                e.request_body = r.optString("request_body", null);
                e.response_body = r.optString("response_body", null);
                NetworkEventRecorder.record(e);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Failed to parse ajax event: " + json, e);
        }
    }
}
