/*
 * Stacks two full-width buttons, resume above new chat, both built the same way by addButton.
 * Callers look them up by id to handle the clicks.
 */
package co.lorbemex.android.app.chat.view;

import android.content.Context;
import android.widget.LinearLayout;

import co.lorbemex.android.R;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

/**
 * Footer of a paused chat: resume it, or start a new one.
 */
public class ResumeChatView extends LinearLayout {

    public ResumeChatView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int margin = getResources().getDimensionPixelSize(R.dimen.ujet_margin);
        setPadding(margin, margin, margin, margin);
        addButton(context, R.id.resume_chat_button, "Resume chat");
        addButton(context, R.id.new_chat_button, "New chat");
    }

    private void addButton(Context context, int id, String text) {
        FancyButton button = new FancyButton(context);
        button.setId(id);
        button.setText(text);
        // Each button is three ujet_margin dimensions tall, the same height as RestartView's
        // button.
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.ujet_margin) * 3));
    }
}
