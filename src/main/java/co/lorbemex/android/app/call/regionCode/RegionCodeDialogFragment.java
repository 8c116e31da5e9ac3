/*
 * Shows the region list in a dialog. newInstance records the asking fragment with
 * RegionCodes.REQUEST_CODE. onCreateDialog builds a single-choice dialog whose picker and Next
 * button RegionCodes wires up, so Next answers that target and then dismisses the dialog.
 */
package co.lorbemex.android.app.call.regionCode;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;

/**
 * Picks the region (country code) of the callback number, as a dialog over the number input.
 */
public class RegionCodeDialogFragment extends BaseDialogFragment {

    private final RegionCodes regions = new RegionCodes();

    public static RegionCodeDialogFragment newInstance(Fragment target) {
        RegionCodeDialogFragment fragment = new RegionCodeDialogFragment();
        fragment.setTargetFragment(target, RegionCodes.REQUEST_CODE);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder builder = createBuilder();
        builder.contentLayoutRes = R.layout.ujet_dialog_single_choice;
        builder.gravity = Gravity.CENTER;
        builder.height = -2;
        Dialog dialog = builder.setTitle(R.string.ujet_ask_phone_number_title).setDismissOnExit().build();

        // bind has to run after build(), because the picker and next_button views are looked up in
        // the built dialog.
        regions.bind(this, getUjetTheme(), dialog.findViewById(R.id.picker),
                dialog.findViewById(R.id.next_button), this::dismiss);
        return dialog;
    }
}
