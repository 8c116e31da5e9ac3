/*
 * Turns a UjetTheme into concrete colours, drawables and typefaces on views. Buttons get a
 * state-list background made from two rounded drawables: one normal and one darkened through
 * getPressedColor. Their text colour and typeface also come from the theme. Each method only sets
 * properties on the view it receives, so it can be called again after the theme changes.
 */
package co.lorbemex.android.common.util;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.UjetTheme;
import co.lorbemex.android.libs.FancyButtons.FancyButton;
import co.lorbemex.android.libs.picker.Picker;

/**
 * Applies the SDK theme (colours, corner radius, typeface) to the part's views.
 */
public final class ViewStyler {

    private ViewStyler() {
    }

    /** The colour of a control while pressed: 20% darker. */
    public static int getPressedColor(int color) {
        // Blends 20% toward black: white 0xFFFFFFFF becomes 0xFFCCCCCC, since each channel becomes
        // 255 × 0.8 = 204. Alpha also blends toward black's opaque alpha.
        return ColorUtils.blendARGB(color, Color.BLACK, 0.2f);
    }

    /** The screen background: white. */
    public static void applyBackground(UjetTheme theme, View view) {
        // The colour is read through the theme rather than from resources directly.
        view.setBackgroundColor(theme.getThemeColor(R.color.ujet_white));
    }

    /** A background in the primary colour. */
    public static void applyColorBackground(UjetTheme theme, View view) {
        view.setBackgroundColor(theme.primaryColor);
    }

    public static void applyTypeface(UjetTheme theme, TextView view) {
        // The null check lets the button styles pass getTextViewObject() without checking it
        // themselves.
        if (view != null) {
            view.setTypeface(theme.getTypeface());
        }
    }

    /** Filled with the primary colour, white text. */
    public static void applyPrimaryButtonStyle(UjetTheme theme, FancyButton button) {
        // Both drawables use the primary colour twice, a width of 0 and the theme's button radius.
        // They differ only in the first colour, which is darkened for the second one.
        button.setBackground(ViewUtils2.createStateListDrawable(
                ViewUtils2.createRoundedDrawable(theme.primaryColor, theme.primaryColor, 0, theme.buttonRadius),
                ViewUtils2.createRoundedDrawable(getPressedColor(theme.primaryColor), theme.primaryColor, 0, theme.buttonRadius)));
        button.setTextColor(theme.getThemeColor(R.color.ujet_white));
        applyTypeface(theme, button.getTextViewObject());
    }

    /** White with a primary-coloured border and text. */
    public static void applyOutlineButtonStyle(UjetTheme theme, FancyButton button) {
        // The stroke width is truncated to whole pixels, so 2.75 becomes 2.
        int stroke = (int) theme.getStrokeWidth();
        int white = theme.getThemeColor(R.color.ujet_white);
        // Only the white fill is darkened for the second drawable. The border colour stays primary
        // in both, so a press changes only the inside.
        button.setBackground(ViewUtils2.createStateListDrawable(
                ViewUtils2.createRoundedDrawable(white, theme.primaryColor, stroke, theme.buttonRadius),
                ViewUtils2.createRoundedDrawable(getPressedColor(white), theme.primaryColor, stroke, theme.buttonRadius)));
        button.setTextColor(theme.primaryColor);
        applyTypeface(theme, button.getTextViewObject());
    }

    /** No background, primary-coloured text. */
    public static void applyFlatButtonStyle(UjetTheme theme, FancyButton button) {
        // A flat button has no pressed background, only its text colour.
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(theme.primaryColor);
        applyTypeface(theme, button.getTextViewObject());
    }

    /** Rows in the text colour, the selected one in the primary colour. */
    public static void stylePicker(UjetTheme theme, Picker picker) {
        // The picker receives the text colour and typeface, and applies them itself.
        picker.setStyle(theme.textColor, theme.getTypeface());
    }
}
