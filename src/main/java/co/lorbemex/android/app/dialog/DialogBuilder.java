package co.lorbemex.android.app.dialog;

import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import co.lorbemex.android.R;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.common.util.ViewUtils2;

public abstract class DialogBuilder {

    final BaseDialogFragment dialog;
    final UjetTheme theme;
    public String title;
    String message;
    public int width;
    public int height;
    public int gravity = Gravity.NO_GRAVITY;
    public View contentView;
    @LayoutRes
    public int contentLayoutRes;
    public boolean cancelable = false;
    // Bit 1: finish activity on exit, bit 2: dismiss only the dialog on exit
    int flags = 1;
    public boolean enabled = true;
    /**
     * Root container view inflated from the base dialog layout.
     */
    ViewGroup dialogView;

    /**
     * Constructs a builder for the dialog.
     *
     * @param dialog Hosted dialog fragment.
     */
    DialogBuilder(BaseDialogFragment dialog, UjetTheme theme) {
        this.dialog = Preconditions.requireNonNullValue(dialog);
        this.theme = Preconditions.requireNonNullValue(theme);
        // Defaults to full available height and display width minus the outside margin; callers
        // may overwrite either before build.
        this.height = dialog.getAvailableHeight();
        this.width = ViewUtils2.getDisplayMetrics2(dialog.getActivity()).widthPixels -
                (int) dialog.getActivity().getResources().getDimension(R.dimen.ujet_dialog_outside_margin);

        LayoutInflater inflater = LayoutInflater.from(dialog.getActivity());
        // Inflated without a parent, so root layout params come from the dialog window when set as
        // content.
        dialogView = (ViewGroup) inflater.inflate(R.layout.ujet_base_dialog, null);
    }

    public final DialogBuilder setTitle(int title) {
        this.title = dialog.getActivity().getResources().getString(title);
        return this;
    }

    public final DialogBuilder setMessage(int message) {
        this.message = dialog.getActivity().getResources().getString(message);
        return this;
    }

    /**
     * Specifies what to finish upon exit.
     *
     * @param finishActivity true if need to end activity.
     * @return the builder for chaining.
     */
    public final DialogBuilder setFinishOnExit(boolean finishActivity) {
        // Bits 1 and 2 are kept mutually exclusive; passing false clears bit 1 but leaves bit 2 as
        // it was, possibly leaving flags 0.
        if (finishActivity) {
            flags |= 1;
            flags &= ~2;
        } else {
            flags &= ~1;
        }
        return this;
    }

    public final DialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public final DialogBuilder setDismissOnExit() {
        flags |= 2;
        flags &= ~1;
        return this;
    }

    public abstract Dialog build();
}
