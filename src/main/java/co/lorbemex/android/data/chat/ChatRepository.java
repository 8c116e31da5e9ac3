/*
 * Holds the chat collaborators handed in at construction, together with the current end user and
 * session id, and defines ChatEvent, the JSON-mapped shape of a chat event. The collaborators are
 * final once the constructor runs, while endUser and sessionId are public mutable fields that
 * callers assign later.
 */
package co.lorbemex.android.data.chat;

import android.content.Context;

import co.lorbemex.android.clean.data.ChatUseCase;
import co.lorbemex.android.clean.entity.enduser.EndUser;
import co.lorbemex.android.data.model.Agent;
import co.lorbemex.android.data.prefs.IdCounter;
import co.lorbemex.android.data.prefs.UploadRepository;
import co.lorbemex.android.libs.json.JsonField;
import co.lorbemex.android.service.api.AgentRegistry;

public final class ChatRepository {
    /**
     * Two spellings of an end-user token, one wrapped as @{...} and one as {{...}}.
     */
    public static final String[] placeholders = { "@{END_USER}", "{{END_USER}}" };

    public final ChatUseCase useCase;

    public final Context context;

    public final UploadRepository chatStore;
    public final AgentRegistry service;
    public final IdCounter eventStore;

    /**
     * The constructor does not set these, so both stay null until a caller assigns them.
     */
    public EndUser endUser;
    public String sessionId;

    public ChatRepository(
      Context context,
      ChatUseCase useCase,
      UploadRepository chatStore,
      AgentRegistry service,
      IdCounter eventStore
    ) {
        this.useCase = useCase;
        this.context = context;
        this.chatStore = chatStore;
        this.service = service;
        this.eventStore = eventStore;
    }

    /**
     * Fields are filled from the JSON keys named in each JsonField annotation, for example
     * local_id into localId and to_agent into toAgent. The class has no setters or constructor
     * arguments, so nothing shown writes these fields outside that mapping.
     */
    public static class ChatEvent {
        @JsonField(name = "type")
        private String type;
        @JsonField(name = "local_id")
        private int localId;
        @JsonField(name = "event")
        private String event;
        @JsonField(name = "timeout")
        private boolean timeout;
        @JsonField(name = "agent")
        private Agent agent;
        @JsonField(name = "to_agent")
        private Agent toAgent;
        @JsonField(name = "memberName")
        private String memberName;
        @JsonField(name = "content")
        private String content;
        @JsonField(name = "media_id")
        private int mediaId;

        /**
         * The accessors are static and take the event as an argument instead of being instance
         * methods. Each returns the raw field, so passing a null event fails with
         * NullPointerException.
         */
        public static String getType(ChatEvent chatEvent) {
            return chatEvent.type;
        }

        public static String getEvent(ChatEvent chatEvent) {
            return chatEvent.event;
        }

        public static String getContent(ChatEvent chatEvent) {
            return chatEvent.content;
        }

        public static int getMediaId(ChatEvent chatEvent) {
            return chatEvent.mediaId;
        }

        public static int getLocalId(ChatEvent chatEvent) {
            return chatEvent.localId;
        }

        public static Agent getAgent(ChatEvent chatEvent) {
            return chatEvent.agent;
        }

        public static Agent getToAgent(ChatEvent chatEvent) {
            return chatEvent.toAgent;
        }

        public static String getMemberName(ChatEvent chatEvent) {
            return chatEvent.memberName;
        }

        public static boolean isTimeout(ChatEvent chatEvent) {
            return chatEvent.timeout;
        }
    }
}
