/*
 * Reuses RestartView's restart button and inserts an empty message TextView at index 0, above the
 * button. Callers find the message by after_hours_message and fill it in.
 */
package co.lorbemex.android.app.chat.view;

import android.content.Context;
import android.widget.TextView;

import co.lorbemex.android.R;

/**
 * Footer of a chat out of hours: the message, and the restart button.
 */
public class AfterHoursView extends RestartView {

    public AfterHoursView(Context context) {
        super(context);
        TextView message = new TextView(context);
        message.setId(R.id.after_hours_message);
        message.setTextColor(getResources().getColor(R.color.ujet_text, null));
        addView(message, 0);
    }
}
