/*
 * Feeds the chat message list from a MessageStore placed in the messages field. It chooses one of
 * six row layouts by the message's runtime type and binds text, timestamp, images and a resend
 * button into each recycled row. Outgoing bubbles for text, photo and video are recoloured with
 * the tint given at construction. A failed upload shows a resend button that hands the message to
 * resendListener. refresh() re-notifies the list, so a change to the store appears only after it
 * is called.
 */
package co.lorbemex.android.app.chat;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.lorbemex.android.R;
import co.lorbemex.android.app.chat.a.MessageStore;
import co.lorbemex.android.app.chat.a.Refreshable;
import co.lorbemex.android.common.ui.CircleImageView;
import co.lorbemex.android.common.ui.TriangleView;
import co.lorbemex.android.common.util.DateUtils;
import co.lorbemex.android.data.chat.message.ActionMessage;
import co.lorbemex.android.data.chat.message.AgentMessage;
import co.lorbemex.android.data.chat.message.AttachmentMessage;
import co.lorbemex.android.data.chat.message.PhotoMessage;
import co.lorbemex.android.data.chat.message.StatusMessage;
import co.lorbemex.android.data.chat.message.SystemMessage;
import co.lorbemex.android.data.chat.message.TextMessage;
import co.lorbemex.android.data.chat.message.VideoMessage;
import co.lorbemex.android.data.chat.message.base.BaseChatMessage;
import co.lorbemex.android.data.chat.message.base.ChatMessage;
import co.lorbemex.android.data.enums.UploadStatus;
import co.lorbemex.android.libs.image.ImageLoader;

public final class ChatMessageAdapter extends BaseAdapter implements Refreshable {

    /**
     * Package-visible and assigned after construction; while it is null, getCount returns 0 and
     * getMessage returns null.
     */
    MessageStore messages;

    private Context context;
    /**
     * Colour applied with SRC_IN to the bubble background and the tail triangle of outgoing text,
     * photo and video rows.
     */
    private int tint;
    /**
     * Assigned from outside; while it is null, tapping a resend button does nothing and the button
     * stays visible.
     */
    ResendListener resendListener;

    ChatMessageAdapter(Context context, int tint) {
        this.context = context;
        this.tint = tint;
    }

    @Override
    public void refresh() {
        // Refreshable hook that makes the list query getCount and getView again after the store
        // has changed.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.getCount();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        // An index at or past the count, or a missing store, yields id 0 instead of throwing.
        if (messages != null && messages.getCount() > position) {
            return messages.getMessage(position).localId;
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // These numbers must follow the same branch order as getView and stay below
        // getViewTypeCount's 6, because the list hands a recycled row only to a position of the
        // same type. For example, a StatusMessage, SystemMessage, AttachmentMessage or a null
        // message all fall to 5 and share the notification layout.
        ChatMessage message = getMessage(position);
        if (message instanceof AgentMessage) {
            return 0;
        } else if (message instanceof TextMessage) {
            return 1;
        } else if (message instanceof ActionMessage) {
            return 2;
        } else if (message instanceof PhotoMessage) {
            return 3;
        } else if (message instanceof VideoMessage) {
            return 4;
        }
        return 5;
    }

    @Override
    public int getViewTypeCount() {
        // One more than the highest value getItemViewType returns, which ranges from 0 to 5.
        return 6;
    }

    public ChatMessage getMessage(int position) {
        // Returns null instead of throwing for a position at or past the count; getView then
        // renders that position as a blank notification row.
        if (messages == null || messages.getCount() <= position) {
            return null;
        }
        return messages.getMessage(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each branch inflates its layout only when no row is passed in for reuse. Because a
        // reused row always comes from the same view type, findViewById finds the same widgets
        // whether the row is new or recycled.
        final ChatMessage message = getMessage(position);

        if (message instanceof AgentMessage) {
            AgentMessage agentMessage = (AgentMessage) message;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ujet_view_chat_message_agent, parent, false);
            }

            TextView messageView = (TextView) convertView.findViewById(R.id.message);
            messageView.setText(agentMessage.text);

            CircleImageView agentAvatar = (CircleImageView) convertView.findViewById(R.id.agent_avatar);
            // The avatar is shown when a URL exists and hidden otherwise, so a recycled row always
            // matches the current message.
            if (!TextUtils.isEmpty(agentMessage.agentAvatarUrl)) {
                agentAvatar.setVisibility(View.VISIBLE);
                ImageLoader.with(context).load(agentMessage.agentAvatarUrl).into(agentAvatar);
            } else {
                agentAvatar.setVisibility(View.INVISIBLE);
            }

            TextView agentName = (TextView) convertView.findViewById(R.id.agent_name);
            // The name line appears only when the agent has a name and the store reports at least
            // three unread messages; with 2 unread the line is GONE.
            if (agentMessage.agentName != null && messages != null && 3 <= messages.getUnreadCount()) {
                agentName.setText(agentMessage.agentName);
                agentName.setVisibility(View.VISIBLE);
            } else {
                agentName.setVisibility(View.GONE);
            }

            TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            timestamp.setText(DateUtils.formatTime(agentMessage.sentAt));
            return convertView;

        } else if (message instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) message;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ujet_view_chat_message_end_user, parent, false);
            }

            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.chat_contents_container);
            // Tint is applied on every bind, not only when the row is inflated, so recycled rows
            // also get the colour.
            layout.getBackground().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            TriangleView triangleView = (TriangleView) convertView.findViewById(R.id.triangle_view);
            triangleView.setColor(tint);

            TextView messageView = (TextView) convertView.findViewById(R.id.message);
            messageView.setText(textMessage.text);

            TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            timestamp.setText(DateUtils.formatTime(textMessage.sentAt));

            final ImageButton button = (ImageButton) convertView.findViewById(R.id.btn_send_failed);
            // The resend button's state depends only on this message's upload status; see
            // bindResendButton.
            bindResendButton(textMessage, button);
            return convertView;

        } else if (message instanceof ActionMessage) {
            ActionMessage actionMessage = (ActionMessage) message;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ujet_view_chat_message_greeting, parent, false);
            }

            TextView messageView = (TextView) convertView.findViewById(R.id.message);
            messageView.setText(actionMessage.text);

            TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            timestamp.setText(DateUtils.formatTime(actionMessage.sentAt));
            return convertView;

        } else if (message instanceof PhotoMessage) {
            PhotoMessage photoMessage = (PhotoMessage) message;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ujet_view_chat_message_photo, parent, false);
            }

            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.chat_contents_container);
            layout.getBackground().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            TriangleView triangleView = (TriangleView) convertView.findViewById(R.id.triangle_view);
            triangleView.setColor(tint);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.photo_image_view);
            String path = photoMessage.media.thumbnailFilename;
            // A missing thumbnail hides the image; as with the avatar, a present one makes it
            // visible again for a recycled row.
            if (path == null) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.with(context).load(path).into(imageView);
            }
            TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            timestamp.setText(DateUtils.formatTime(photoMessage.sentAt));

            final ImageButton button = (ImageButton) convertView.findViewById(R.id.btn_send_failed);
            bindResendButton(photoMessage, button);
            return convertView;

        } else if (message instanceof VideoMessage) {
            VideoMessage videoMessage = (VideoMessage) message;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ujet_view_chat_message_video, parent, false);
            }

            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.chat_contents_container);
            layout.getBackground().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            TriangleView triangleView = (TriangleView) convertView.findViewById(R.id.triangle_view);
            triangleView.setColor(tint);

            final ImageButton button = (ImageButton) convertView.findViewById(R.id.btn_send_failed);
            bindResendButton(videoMessage, button);

            TextView timestamp = (TextView) convertView.findViewById(R.id.timestamp);
            timestamp.setText(DateUtils.formatTime(videoMessage.sentAt));

            ImageView imageView = (ImageView) convertView.findViewById(R.id.video_image_view);
            // Applies the same thumbnail rule as the photo branch to the video preview image.
            String path = videoMessage.media.thumbnailFilename;
            if (path == null) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.with(context).load(path).into(imageView);
            }
            return convertView;

        } else {
            // Starts empty, so any type not tested here, including a null message past the end of
            // the store, still gets a notification row.
            String text = "";
            if (message instanceof StatusMessage) {
                text = ((StatusMessage) message).text;
            } else if (message instanceof SystemMessage) {
                text = ((SystemMessage) message).text;
            } else if (message instanceof AttachmentMessage) {
                text = ((AttachmentMessage) message).caption;
            }

            return bindNotification(text, convertView, parent);
        }
    }

    /**
     * Runs on every bind, so a recycled row always reflects the current message: a Failed status
     * shows the resend icon with a fresh listener that captures this message, and any other status
     * hides the button. Because the listener is replaced on each bind, a click on a recycled row
     * never resends that row's earlier message.
     */
    private void bindResendButton(final BaseChatMessage message, final ImageButton button) {
        if (message.status == UploadStatus.Failed) {
            button.setVisibility(View.VISIBLE);
            button.setImageResource(R.drawable.ujet_ic_resend);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button hides only when a listener is there to take the message, so with
                    // no listener the button stays visible and can be tapped again.
                    if (resendListener != null) {
                        button.setVisibility(View.GONE);
                        // The message's status is not changed here, so if it is still Failed on
                        // the next bind, the button shows again.
                        resendListener.onResendClick(message);
                    }
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by status, system, attachment and unknown rows; a recycled view-type-5 row is reused
     * as it is, and only its text is replaced.
     */
    private View bindNotification(String message, View rootView, ViewGroup parent) {
        if (rootView == null) {
            rootView = LayoutInflater.from(context).inflate(R.layout.ujet_view_chat_message_notification, parent, false);
        }

        TextView messageView = (TextView) rootView.findViewById(R.id.message);
        messageView.setText(message);
        return rootView;
    }

    /**
     * Assigned to resendListener; receives the exact message whose resend button was tapped.
     */
    public interface ResendListener {
        void onResendClick(BaseChatMessage message);
    }
}
