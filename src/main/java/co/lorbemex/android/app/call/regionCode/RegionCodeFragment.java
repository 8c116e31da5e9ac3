/*
 * The full-screen form of the region picker. newInstance records the asking fragment with
 * RegionCodes.REQUEST_CODE. onCreateView inflates the single-choice layout, styles and titles it,
 * and lets RegionCodes fill the picker. After Next answers the target, the screen closes by
 * popping the back stack.
 */
package co.lorbemex.android.app.call.regionCode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.BaseFragment;
import co.lorbemex.android.common.util.ViewStyler;

/**
 * Picks the region (country code) of the callback number, as a full screen.
 */
public class RegionCodeFragment extends BaseFragment {

    private final RegionCodes regions = new RegionCodes();

    public static RegionCodeFragment newInstance(Fragment target) {
        RegionCodeFragment fragment = new RegionCodeFragment();
        fragment.setTargetFragment(target, RegionCodes.REQUEST_CODE);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ujet_fragment_single_choice, container, false);
        ViewStyler.applyBackground(getUjetTheme(), view);
        ((TextView) view.findViewById(R.id.title_view)).setText(R.string.ujet_ask_phone_number_title);
        // The layout's state view is hidden but keeps its space, since INVISIBLE, unlike GONE,
        // still takes part in layout.
        view.findViewById(R.id.state).setVisibility(View.INVISIBLE);

        regions.bind(this, getUjetTheme(), view.findViewById(R.id.picker), view.findViewById(R.id.next_button), () -> {
            // getFragmentManager() is null once the fragment is detached, so closing is skipped
            // then rather than throwing.
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }
}
