/*
 * Android-only view helpers: unit conversions from display metrics, color lookups, builders for
 * color state lists and for rounded or state-based drawables, theme color reads, and typeface
 * loading. Every method except loadTypeface is stateless. loadTypeface shares a static cache that
 * maps a font's file name, or its full path for resource fonts, to the loaded Typeface.
 */
package co.lorbemex.android.common.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View helpers that depend on Android only. No feature specific logic or models should be included.
 */
public final class ViewUtils2 {
    /**
     * Static and shared by every loadTypeface call; entries are never removed.
     */
    private static Map<String, Typeface> typefaceCache = new HashMap<>();

    public static float dpToPx(@NonNull Context context, float dp) {
        Resources r = context.getResources();
        // applyDimension multiplies by the display density, so 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static int pxToSp(@NonNull Context context, float px) {
        // Divides by scaledDensity, which includes the user's font scale, then rounds: 30 px at
        // 1.5 gives 20.
        return Math.round(px / context.getResources().getDisplayMetrics().scaledDensity);
    }

    public static int spToPx(@NonNull Context context, float sp) {
        return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity);
    }

    @ColorInt
    public static int getColor2(@NonNull Context context,
                                @ColorRes int resId) {
        int color;
        // API 23 added Context.getColor, which resolves against the context's theme; older
        // versions use the Resources method.
        if (Build.VERSION.SDK_INT >= 23) {
            color = context.getColor(resId);
        } else {
            color = context.getResources().getColor(resId);
        }
        return color;
    }

    @NonNull
    public static ColorStateList createColorStateList(int enabledColor, int pressedColor) {
        // A ColorStateList uses the first spec that matches, so pressed and focused come before
        // enabled; a pressed, enabled view gets pressedColor.
        int[][] states = new int[3][];
        states[0] = new int[]{android.R.attr.state_pressed};
        states[1] = new int[]{android.R.attr.state_focused};
        states[2] = new int[]{android.R.attr.state_enabled};

        int[] colors = new int[3];
        colors[0] = pressedColor;
        colors[1] = pressedColor;
        colors[2] = enabledColor;

        return new ColorStateList(states, colors);
    }

    @NonNull
    public static Drawable createRoundedDrawable(@ColorInt int color, @ColorInt int strokeColor, int strokeWidth, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    @NonNull
    public static StateListDrawable createStateListDrawable(@NonNull Drawable normalDrawable, @NonNull Drawable pressedDrawable) {
        //noinspection ConstantConditions
        Preconditions.requireNonNullValue(normalDrawable);
        //noinspection ConstantConditions
        Preconditions.requireNonNullValue(pressedDrawable);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // As in createColorStateList, the first matching state wins, so pressed and focused views
        // show pressedDrawable.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, pressedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
        return stateListDrawable;
    }

    @NonNull
    public static DisplayMetrics getDisplayMetrics2(@NonNull Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    @ColorInt
    public static int getThemeColor(@NonNull Context context, int attrId) {
        return getThemeAttrColor(context, attrId);
    }

    @ColorInt
    private static int getThemeAttrColor(@NonNull Context context, int colorAttr) {
        // Stays 0 when the theme does not define the attribute as a color, since 0 is the default
        // passed to getColor.
        int color = 0;
        TypedArray arr = context.getTheme().obtainStyledAttributes(new int[]{colorAttr});
        try {
            color = arr.getColor(0, 0);
        } finally {
            // The TypedArray is recycled in finally, so it goes back to the pool even when
            // getColor throws.
            arr.recycle();
        }
        return color;
    }

    @Nullable
    public static Typeface loadTypeface(Context context, @Nullable String path, @Nullable String fallbackPath) {
        // A null or empty path returns the default typeface without touching the cache.
        if (TextUtils.isEmpty(path)) {
            return Typeface.DEFAULT;
        }

        String fileName = new File(path).getName(); // Remove path
        String fallbackFileName = TextUtils.isEmpty(fallbackPath) ? "" : new File(fallbackPath).getName();

        // Cache hits are checked by file name first, then by the full path that resource fonts are
        // stored under.
        if (typefaceCache.containsKey(fileName)) {
            return typefaceCache.get(fileName);
        }

        if (typefaceCache.containsKey(path)) {
            return typefaceCache.get(path);
        }

        try {
            // More sophisticated logic to decide where the font load from.
            AssetManager assets = context.getResources().getAssets();
            // The search order is the assets root, then fonts/, then iconfonts/, then the fallback
            // path in the root. The root check compares the full path, while the load uses only
            // the file name.
            List<String> rootContents = Arrays.asList(assets.list(""));
            if (rootContents.contains(path)) {
                // Load from the root
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), fileName);
                typefaceCache.put(fileName, typeface);
                return typeface;
            }

            List<String> fontsContents = Arrays.asList(assets.list("fonts"));
            if (fontsContents.contains(fileName)) {
                // Load from fonts/ subdirectory under assets directory
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", fileName));
                typefaceCache.put(fileName, typeface);
                return typeface;
            }

            List<String> iconFontsContents = Arrays.asList(assets.list("iconfonts"));
            if (iconFontsContents.contains(fileName)) {
                // Load icon font from iconfonts/ subdirectory under assets directory
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), String.format("iconfonts/%s", fileName));
                typefaceCache.put(fileName, typeface);
                return typeface;
            }

            // The fallback is cached under its own file name, not the requested one, so a later
            // call with the same path searches the assets again.
            rootContents = Arrays.asList(assets.list(""));
            if (!TextUtils.isEmpty(fallbackPath) && rootContents.contains(fallbackPath)) {
                // Load from the root
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), fallbackPath);
                typefaceCache.put(fallbackFileName, typeface);
                return typeface;
            }

        } catch (Exception e) {
            // Fall through to the resource lookup
        }

        // Asset directory couldn't find the given font. Try resource directory.
        try {
            // Resource fonts are looked up by name without extension, so res/font/open_sans.ttf
            // becomes open_sans. A name with no dot makes substring throw, which ends in the
            // default typeface.
            if (path.startsWith("res/font/")) { // Try loading resource font
                String resourceName = fileName.substring(0, fileName.lastIndexOf("."));
                int fontResourceId = context.getResources().getIdentifier(resourceName, "font", context.getPackageName());
                if (fontResourceId > 0) { // Valid font ID is always greater than 0
                    Typeface typeface = ResourcesCompat.getFont(context, fontResourceId);
                    // Cached under the full path, which is what the path check near the top finds
                    // on a later call.
                    typefaceCache.put(path, typeface);
                    return typeface;
                }
            }
        } catch (Exception e) {
            // Fall back to the default typeface
        }

        // We couldn't find anything, return default typeface
        return Typeface.DEFAULT;
    }
}
