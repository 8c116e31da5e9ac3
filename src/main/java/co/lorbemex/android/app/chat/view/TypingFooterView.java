/*
 * A single line of typing text, padded by a full margin at the sides and half a margin above and
 * below.
 */
package co.lorbemex.android.app.chat.view;

import android.content.Context;
import android.widget.TextView;

import co.lorbemex.android.R;

/**
 * Footer shown while the agent is typing.
 */
public class TypingFooterView extends TextView {

    public TypingFooterView(Context context) {
        super(context);
        int margin = getResources().getDimensionPixelSize(R.dimen.ujet_margin);
        // margin / 2 is integer division, so an odd margin such as 15 px gives 7 px.
        setPadding(margin, margin / 2, margin, margin / 2);
        setTextColor(getResources().getColor(R.color.ujet_text, null));
        setText("The agent is typing…");
    }
}
