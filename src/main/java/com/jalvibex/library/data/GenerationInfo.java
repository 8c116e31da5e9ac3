/*
 * Tracks one saved report generation through the steps of sending it. It records where the
 * generation's files are stored and, once known, the server's create-issue response. Its public
 * fields serialize to JSON, with null ones left out.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;

import org.json.JSONObject;

/** A report on its way to the server (one generation of saved data) and how far it got. */
public class GenerationInfo implements JsonSerializable {

    /**
     * The sending steps. isSendingFinished treats only the last two as done, so any new step
     * before Cleanup counts as still sending.
     */
    public enum State {
        SaveData,
        FormBundle,
        CreateIssue,
        UploadBundle,
        Cleanup,
        Complete;

        /** The server has the report, or it was dropped: only local clean-up may be left. */
        public static boolean isSendingFinished(State state) {
            return state == Cleanup || state == Complete;
        }
    }

    public final int Generation;
    public final StorageType StorageType;
    public State BundleState;
    /**
     * Null until set, and left out of the JSON while it is null.
     */
    public CreateIssueResponse CreateIssueResponse;
    public boolean NotifyServerOnBundleUploadError;

    public GenerationInfo(int generation, StorageType storageType, State state) {
        Generation = generation;
        StorageType = storageType;
        BundleState = state;
    }

    @Override
    public JSONObject toJsonObject() {
        return JsonUtils.fieldsToJson(this);
    }
}
