/*
 * Reads the app's styled attributes into colors, a logo, a button radius and a typeface name, and
 * derives lighter, translucent and contrast values from the primary color. getInstance keeps the
 * built theme behind a weak reference, so it is shared while something holds it and rebuilt from
 * the config's style after it is collected. Other getters turn the stored values into a stroke
 * width and a typeface on demand.
 */
package co.lorbemex.android.app.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

import co.lorbemex.android.R;
import co.lorbemex.android.common.util.ViewUtils2;
import co.lorbemex.android.internal.AppConfig;

import java.lang.ref.WeakReference;

public final class UjetTheme {
    /**
     * A later call with a different config still gets this cached theme while it remains
     * reachable.
     */
    private static WeakReference<UjetTheme> cachedInstance;

    public Drawable companyLogo;
    public int textColor;
    public int primaryColor;
    public int primaryColorDark;
    public int translucentColor;
    private int primaryColorLight;
    public float buttonRadius;
    private boolean isLightPrimary;
    private String typeFace;

    private Context context;

    /**
     * Each attribute falls back to a library resource, so a style that sets none still produces a
     * complete theme.
     */
    private UjetTheme(Context context, TypedArray a) {
        this.context = context.getApplicationContext();
        typeFace = a.getString(R.styleable.UjetAttrs_ujet_typeFace);

        primaryColor = a.getColor(R.styleable.UjetAttrs_ujet_colorPrimary, getThemeColor(R.color.ujet_primary));
        primaryColorDark = a.getColor(R.styleable.UjetAttrs_ujet_colorPrimaryDark, getThemeColor(R.color.ujet_primary_dark));
        // Each channel moves 20% toward white: a red channel of 100 becomes 100 × 0.8 + 255 × 0.2
        // = 131.
        primaryColorLight = ColorUtils.blendARGB(primaryColor, Color.WHITE, 0.2f);
        // Keeps the RGB of the primary color and replaces its alpha with 0x88: 0xFF2196F3 becomes
        // 0x882196F3, about 53% opaque.
        translucentColor = (primaryColor & 0x00FFFFFF) | (0x88000000);
        textColor = a.getColor(R.styleable.UjetAttrs_ujet_colorText, getThemeColor(R.color.ujet_text));

        companyLogo = loadDrawable(a, R.styleable.UjetAttrs_ujet_companyLogo);
        buttonRadius = a.getDimension(R.styleable.UjetAttrs_ujet_buttonRadius, this.context.getResources().getDimension(R.dimen.ujet_button_radius));
        // Weighted luma subtracted from 255; for white the luma is 255, giving 0, below the
        // 104.805 threshold, so white counts as a light primary. A primary counts as light when
        // its luma exceeds about 150.
        float lightness = 255 - (0.299f * Color.red(primaryColor) + 0.587f * Color.green(primaryColor) + 0.114f * Color.blue(primaryColor));
        boolean isLightPrimary = lightness < 104.805f;
        this.isLightPrimary = isLightPrimary;
    }

    /**
     * Returns null when the attribute does not resolve to a drawable, so companyLogo may be null.
     */
    private static Drawable loadDrawable(TypedArray a, final int index) {
        Drawable d = null;

        try {
            d = a.getDrawable(index);
        } catch (Resources.NotFoundException ex) {
            // Attribute not set in the app style
        }
        return d;
    }

    public static UjetTheme getInstance(Context context, AppConfig config) {
        UjetTheme theme = null;

        if (cachedInstance != null) {
            theme = cachedInstance.get();
        }

        // Built on the first call or after the previous instance was collected; the typed array is
        // recycled once the constructor has read it.
        if (theme == null) {
            TypedArray a = context.obtainStyledAttributes(config.styleResId, R.styleable.UjetAttrs);
            theme = new UjetTheme(context, a);
            cachedInstance = new WeakReference<>(theme);
            a.recycle();
        }

        return theme;
    }

    /**
     * Always 2 dp in pixels, for example 6 px on a screen with density 3.
     */
    public final float getStrokeWidth() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
    }

    public final int getThemeColor(int defaultId) {
        return ViewUtils2.getColor2(context, defaultId);
    }

    public final Typeface getTypeface() {
        return ViewUtils2.loadTypeface(context, typeFace, null);
    }
}
