/*
 * Lays out a circular agent picture and a label side by side, both built in code and sized from
 * the ujet_margin dimension. The two views are public so callers can swap the picture or the text
 * later.
 */
package co.lorbemex.android.app.chat.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.lorbemex.android.R;
import co.lorbemex.android.common.ui.CircleImageView;

/**
 * Header of the chat: the agent's picture and who the user is talking to.
 */
public class AgentHeaderView extends LinearLayout {

    public final ImageView imageView;
    public final TextView textView;

    public AgentHeaderView(Context context, String text) {
        super(context);
        setOrientation(HORIZONTAL);
        int margin = getResources().getDimensionPixelSize(R.dimen.ujet_margin);
        setPadding(margin, margin, margin, margin);
        imageView = new CircleImageView(context);
        imageView.setImageResource(R.drawable.ujet_agent_default);
        // The picture is a square three margins wide, for example 48 px when the margin is 16 px.
        addView(imageView, new LayoutParams(margin * 3, margin * 3));
        textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(getResources().getColor(R.color.ujet_text, null));
        textView.setPadding(margin, 0, 0, 0);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
