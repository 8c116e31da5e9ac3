/*
 * Request naming a RequestType and whether an agent is wanted, mapped to the JSON keys type and
 * agent. The no-arg constructor leaves both fields at their defaults.
 */
package co.lorbemex.android.data.model;

import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.libs.json.JsonField;

public class ConnectRequest {
    @JsonField(name = "type")
    public RequestType type;

    @JsonField(name = "agent")
    public boolean isAgentRequest;

    public ConnectRequest() {
    }

    public ConnectRequest(RequestType type, boolean isAgentRequest) {
        this.type = type;
        this.isAgentRequest = isAgentRequest;
    }
}
