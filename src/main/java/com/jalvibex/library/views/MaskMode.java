/*
 * Picks a mask mode from a view's class and its input type, so only EditText and its subclasses
 * can ever be PasswordEdit.
 */
package com.jalvibex.library.views;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

/**
 * How a tracked view is masked: a password field only while it is relevant (focused or just left),
 * a text field or a web page with the keyboard logic, anything else plainly.
 */
public enum MaskMode {
    None,
    PasswordEdit,
    EditContainer;

    public static MaskMode forView(View view, boolean isHiddenView) {
        if (view instanceof EditText) {
            // Keeping only the class and variation bits drops flags such as multi-line, so a
            // multi-line password still matches.
            final int variation = ((EditText) view).getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
            final boolean password = variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                    || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                    || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // Every other EditText, including plain number and email fields, becomes
            // EditContainer.
            return password ? PasswordEdit : EditContainer;
        }

        // A view that isn't an EditText gets EditContainer only when the caller marks it hidden.
        return isHiddenView ? EditContainer : None;
    }
}
