/*
 * Abstract base for chat messages that carry a Media item; it extends BaseChatMessage, so
 * subclasses must supply toJson.
 */
package co.lorbemex.android.data.chat.message;

import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.chat.message.base.BaseChatMessage;
import co.lorbemex.android.data.model.Media;

import java.util.Date;

public abstract class MediaMessage extends BaseChatMessage {
    public final Media media;

    /**
     * The constructors are package-private, so only classes in this package, such as PhotoMessage
     * and VideoMessage, can extend it. Both pass media through Preconditions.requireNonNullValue
     * before storing it.
     */
    MediaMessage(int localId, String body, Date sentAt, Media media) {
        super(localId, body, sentAt);

        this.media = Preconditions.requireNonNullValue(media);
    }

    MediaMessage(int localId, Date sentAt, Media media) {
        super(localId, sentAt);

        this.media = Preconditions.requireNonNullValue(media);
    }
}
