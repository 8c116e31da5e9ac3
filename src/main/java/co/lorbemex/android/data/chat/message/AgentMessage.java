/*
 * Chat message that copies the sending agent's id, display name and avatar URL into its own fields
 * at construction, using getDisplayName so the first name wins.
 */
package co.lorbemex.android.data.chat.message;

import co.lorbemex.android.data.chat.message.base.ChatMessage;
import co.lorbemex.android.data.model.Agent;

import java.util.Date;

public final class AgentMessage extends ChatMessage {
    public String text;
    public int agentId;
    public String agentName;
    public String agentAvatarUrl;

    public AgentMessage(int localId, String body, Date sentAt, String text, Agent agent) {
        super(localId, body, sentAt);
        this.text = text;
        // With a null agent nothing is copied, so agentId stays 0 and agentName and agentAvatarUrl
        // stay null.
        if (agent != null) {
            this.agentId = agent.id;
            this.agentName = agent.getDisplayName();
            this.agentAvatarUrl = agent.avatarUrl;
        }
    }
}
