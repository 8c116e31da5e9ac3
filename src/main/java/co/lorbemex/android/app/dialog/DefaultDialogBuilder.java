/*
 * Turns the builder's fields into a plain Dialog built around the inflated base dialog layout. It
 * passes the title and message to the fragment through setupViews and paints the content panel
 * with a rounded white background. It sizes and places that panel from width, height and gravity,
 * shows or hides the exit button from flags, and attaches the custom view. Finally it sizes the
 * dialog window to fill the screen.
 */
package co.lorbemex.android.app.dialog;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import co.lorbemex.android.R;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.common.util.ViewUtils2;

public final class DefaultDialogBuilder extends DialogBuilder {

    /**
     * Constructs a builder for the dialog.
     *
     * @param dialog Hosted dialog fragment.
     */
    DefaultDialogBuilder(BaseDialogFragment dialog, UjetTheme theme) {
        super(dialog, theme);
    }

    @Override
    public Dialog build() {
        // Get required resources for calculation
        final Resources resources = dialog.getResources();

        // setupViews must receive this container before setCustomView below, which adds to it.
        ViewGroup customViewContainer =
                (ViewGroup) dialogView.findViewById(R.id.custom_view_container);

        // Setup title and message view.
        // Note that title is optional for some dialogs
        dialog.setupViews(customViewContainer, title, message);

        LinearLayout contentView = (LinearLayout) dialogView.findViewById(R.id.content_view_container);
        // Built from the theme's white color and its buttonRadius.
        Drawable backgroundDrawable =
                ViewUtils2.createRoundedDrawable(
                        theme.getThemeColor(R.color.ujet_white),
                        0,
                        theme.getThemeColor(R.color.ujet_white),
                        theme.buttonRadius);
        contentView.setBackground(backgroundDrawable);

        // Update fixed dialog contentView size and content
        final LinearLayout.LayoutParams contentParams =
                (LinearLayout.LayoutParams) contentView.getLayoutParams();
        // DialogBuilder's defaults are the available height and the display width minus the
        // outside-margin dimension.
        contentParams.width = width;
        contentParams.height = height;
        contentParams.gravity = gravity;

        // Only an exact BOTTOM or TOP value matches. Combined gravities such as BOTTOM |
        // CENTER_HORIZONTAL get no margin here, and neither does a MATCH_PARENT height.
        switch (gravity) {
            case Gravity.BOTTOM:
                if (height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    contentParams.bottomMargin =
                            (int) resources.getDimension(R.dimen.ujet_margin);
                }
                break;
            case Gravity.TOP:
                if (height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    contentParams.topMargin = (int) resources.getDimension(R.dimen.ujet_margin);
                }
                break;
        }

        // Any flags value above zero is copied to the fragment for its exit listener, shows the
        // exit button and forces the top margin. With flags at 0, as after setFinishOnExit(false)
        // on the default of 1, the exit button is gone and the fragment keeps its own flags.
        if (flags > 0) {
            dialog.flags = flags;
            contentParams.topMargin = (int) resources.getDimension(R.dimen.ujet_margin);
            dialogView.findViewById(R.id.exit).setVisibility(View.VISIBLE);
        } else {
            dialogView.findViewById(R.id.exit).setVisibility(View.GONE);
        }

        // setCustomView appends the specified view to the dialog
        if (contentLayoutRes != 0) {
            // A layout resource takes priority over contentView. Inflating against the container
            // without attaching gives the view that container's layout params before setCustomView
            // adds it.
            View view = LayoutInflater.from(dialog.getActivity()).inflate(contentLayoutRes, customViewContainer, false);
            dialog.setCustomView(view);
        } else if (this.contentView != null) {
            dialog.setCustomView(this.contentView);
        }

        // Build the dialog
        final Dialog alertDialog = new Dialog(dialog.getActivity());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCancelable(cancelable);
        // Outside touches never cancel the dialog; other cancelling follows the builder's
        // cancelable field.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setContentView(dialogView);

        Window window = Preconditions.requireNonNullValue(alertDialog.getWindow());
        // If the host window shows over the lock screen, as ActivityHelper.showOverLockScreen sets
        // up, the window gets the display's exact pixel size. Otherwise it matches its parent.
        if ((dialog.getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) > 0) {
            DisplayMetrics screenSize = ViewUtils2.getDisplayMetrics2(dialog.getActivity());
            window.setLayout(screenSize.widthPixels, screenSize.heightPixels);
        } else {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // The window uses the platform's dark transparent background behind the content panel.
        window.setBackgroundDrawableResource(android.R.drawable.screen_background_dark_transparent);
        return alertDialog;
    }
}
