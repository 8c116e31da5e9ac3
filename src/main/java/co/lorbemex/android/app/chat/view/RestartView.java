/*
 * A vertical, margin-padded container holding one full-width restart button; AfterHoursView builds
 * on it by adding a view above.
 */
package co.lorbemex.android.app.chat.view;

import android.content.Context;
import android.widget.LinearLayout;

import co.lorbemex.android.R;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

/**
 * Footer of a chat that can't go on: a button to restart it.
 */
public class RestartView extends LinearLayout {

    public RestartView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int margin = getResources().getDimensionPixelSize(R.dimen.ujet_margin);
        setPadding(margin, margin, margin, margin);
        FancyButton button = new FancyButton(context);
        button.setId(R.id.restart_button);
        button.setText("Restart chat");
        // The button is three margins tall, and callers find it by restart_button to attach the
        // click.
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.ujet_margin) * 3));
    }
}
