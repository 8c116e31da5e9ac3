/*
 * A clickable frame that stacks a centred TextView and a hidden indeterminate ProgressBar.
 * setIndicatorVisible swaps between them. The text can come from android:text in XML or from
 * setText. The TextView is exposed through getTextViewObject so outside code can change its
 * typeface and colours. Disabling also disables the text and halves the opacity.
 */
package co.lorbemex.android.libs.FancyButtons;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A button that shows its text, or a progress indicator while its action runs.
 */
public class FancyButton extends FrameLayout {

    private final TextView textView;
    private final ProgressBar indicator;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout does not take clicks or focus by default, so both are switched on to
        // behave like a button.
        setClickable(true);
        setFocusable(true);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // Full width with centre gravity keeps short and long labels centred.
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        indicator = new ProgressBar(context);
        indicator.setIndeterminate(true);
        // The indicator starts GONE, so only the text shows until setIndicatorVisible(true).
        indicator.setVisibility(View.GONE);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        if (attrs != null) {
            // Only android:text is read. Its value is at index 0 because the attribute array has
            // one entry. recycle returns the TypedArray to the system.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            textView.setText(a.getText(0));
            a.recycle();
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /** Text colours for the normal and the pressed state. */
    public void setTextColor(int color, int pressedColor) {
        // The pressed entry comes first because the first matching state set wins. The empty set
        // matches every state, so listed first it would hide the pressed colour.
        textView.setTextColor(new android.content.res.ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{pressedColor, color}));
    }

    public TextView getTextViewObject() {
        return textView;
    }

    /** Shows the progress indicator in place of the text, or the text again. */
    public void setIndicatorVisible(boolean visible) {
        indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The text becomes INVISIBLE rather than GONE, so it still sizes the button and the button
        // does not shrink while the indicator shows.
        textView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textView.setEnabled(enabled);
        // Half opacity makes the disabled state visible, because the theme's backgrounds have no
        // disabled look of their own.
        setAlpha(enabled ? 1f : 0.5f);
    }
}
