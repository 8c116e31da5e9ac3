/*
 * Describes a crash and can be stored through Java serialization. As JSON it becomes its public
 * fields through JsonUtils.fieldsToJson, and a null uuid is left out.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.json.JsonSerializable;
import com.jalvibex.library.json.JsonUtils;

import org.json.JSONObject;

import java.io.Serializable;

/** What is known of a crash: whether it came from native code, the install's id and when. */
public class CrashInfo implements Serializable, JsonSerializable {
    /**
     * Kept fixed so that stored instances still deserialize.
     */
    private static final long serialVersionUID = 1L;

    public boolean isNdkCrash;
    public String uuid;
    public long timestamp;

    @Override
    public JSONObject toJsonObject() {
        return JsonUtils.fieldsToJson(this);
    }
}
