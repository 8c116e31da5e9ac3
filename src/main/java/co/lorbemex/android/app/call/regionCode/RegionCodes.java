/*
 * Builds, once per instance, two parallel lists from libphonenumber's supported regions: the
 * region codes, and the labels the picker shows. Both are sorted by country name in the default
 * locale. bind fills a picker with the labels and tracks the picked index in selected through the
 * picker's listener. On Next it answers with codes at that index, so both lists must keep the same
 * order.
 */
package co.lorbemex.android.app.call.regionCode;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import co.lorbemex.android.app.dialog.UjetTheme;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.libs.FancyButtons.FancyButton;
import co.lorbemex.android.libs.picker.Picker;
import co.lorbemex.android.libs.picker.PickerSettings;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The regions that a phone number can be entered for, as the pickers list them, and the answer
 * that a picker gives its target (request code 9, extra "region_code").
 */
final class RegionCodes {

    static final int REQUEST_CODE = 9;

    /**
     * Index i of codes is the region whose label sits at index i of labels.
     */
    final List<String> codes = new ArrayList<>();
    final List<String> labels = new ArrayList<>();
    private int selected;

    RegionCodes() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<String> regions = new ArrayList<>(util.getSupportedRegions());
        // The order follows the default locale's country names, and displayName is recomputed on
        // every comparison.
        Collections.sort(regions, (a, b) -> displayName(a).compareTo(displayName(b)));
        for (String region : regions) {
            codes.add(region);
            // A label reads like "France (+33)": the display name, then the country calling code.
            labels.add(displayName(region) + " (+" + util.getCountryCodeForRegion(region) + ")");
        }
    }

    int indexOf(String region) {
        // A region not in the list gives -1 from indexOf, which becomes 0, so the first sorted
        // entry is preselected.
        return Math.max(0, codes.indexOf(region));
    }

    private static String displayName(String region) {
        return new Locale("", region).getDisplayCountry();
    }

    /**
     * Fills the picker (the device's region first selected); Next answers the fragment's target
     * with the selected region and then closes the picker.
     */
    void bind(final Fragment fragment, UjetTheme theme, Picker picker, FancyButton next, final Runnable close) {
        // selected is reset on every bind, so each new picker starts from the device's region
        // again.
        selected = indexOf(Locale.getDefault().getCountry());
        picker.setSettings(new PickerSettings.Builder().setItems(labels, selected).build());
        ViewStyler.stylePicker(theme, picker);
        picker.setOnClickItemPickerListener(new Picker.OnClickItemPickerListener() {
            @Override
            public void onItemClicked(int index) {
                selected = index;
            }

            @Override
            public void onItemSelected(int index) {
                selected = index;
            }
        });
        ViewStyler.applyPrimaryButtonStyle(theme, next);
        next.setOnClickListener(v -> {
            Fragment target = fragment.getTargetFragment();
            if (target != null) {
                // The answer goes straight to the target's onActivityResult with RESULT_OK and the
                // recorded request code. Without a target nothing is sent, but the picker still
                // closes.
                target.onActivityResult(fragment.getTargetRequestCode(), Activity.RESULT_OK,
                        new Intent().putExtra("region_code", codes.get(selected)));
            }
            close.run();
        });
    }
}
