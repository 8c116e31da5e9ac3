/*
 * Pairs the two transfer types with the strings they are sent as.
 */
package co.lorbemex.android.data.enums;

public enum TransferType {
    AgentRequest("agentRequest"),
    Transferred("transferred");

    public final String value;

    TransferType(String value) {
        this.value = value;
    }
}
