/*
 * Package-private contract for components that start, handle Android intents, report their
 * permissions and state, and serialize to JSON.
 */
package com.gallevo.sdk.engine;

import android.content.Intent;

import java.util.List;

import org.json.JSONObject;

public abstract class IntentHandler {

  abstract void start();

  abstract void handleIntent(Intent i);

  abstract JSONObject toJson();

  abstract List<String> getPermissions();

  abstract UsageKind getState();
}
