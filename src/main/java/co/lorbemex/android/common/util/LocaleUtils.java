/*
 * Reads and changes the locale of a context's resources. A tag is parsed into a Locale, compared
 * with the current one, and applied through a new Configuration only when the two differ. The API
 * level decides which locale getter, parser and setter are used.
 */
package co.lorbemex.android.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.annotation.NonNull;

import co.lorbemex.android.libs.logging.Logger;

import java.util.Locale;

public final class LocaleUtils {

    public static Locale getCurrentLocale(@NonNull Context context) {
        final int sdkInt = Build.VERSION.SDK_INT;
        final Configuration appContextConfiguration = context.getResources().getConfiguration();
        // On Nougat and later, the first entry of the locale list is the primary locale.
        return Build.VERSION_CODES.N <= sdkInt ?
                appContextConfiguration.getLocales().get(0) :
                appContextConfiguration.locale;
    }

    private static Locale parseLocale(@NonNull String tag) {
        final int sdkInt = Build.VERSION.SDK_INT;
        String language;
        String region;
        if (Build.VERSION_CODES.LOLLIPOP <= sdkInt) {
            return Locale.forLanguageTag(tag);
        } else {
            // Before Lollipop only language and region are taken: "pt-BR" gives Locale("pt", "BR")
            // and "en" gives an empty region. A tag like "-" splits into no segments and yields
            // null.
            String[] segments = tag.split("-");
            if (segments.length <= 0) {
                return null;
            }
            language = segments[0];
            region = segments.length > 1 ? segments[1] : "";
            return new Locale(language, region);
        }
    }

    public static boolean setLocaleByTag(@NonNull Context context, @NonNull String tag) {
        Locale locale = parseLocale(tag);
        if (locale == null) {
            return false;
        }
        return LocaleUtils.updateLocale(context, locale);
    }

    /**
     * Update locale if the given locale is different from the one that is currently set.
     *
     * @param context A context object that the update will be applied
     * @return true if the locale is updated. false if the given locale is already set.
     */
    public static boolean updateLocale(@NonNull Context context, @NonNull Locale locale) {
        Locale currentLocale = LocaleUtils.getCurrentLocale(context);
        // Equal locales return false without touching the configuration, so repeated calls with
        // the same tag do nothing.
        if (currentLocale.equals(locale)) {
            return false;
        }

        Configuration configuration = new Configuration();
        if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT) {
            configuration.setLocale(locale);
        } else {
            //noinspection deprecation
            configuration.locale = locale;
        }
        // The new Configuration sets just the locale before it is applied to this context's
        // resources with their current display metrics.
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        Logger.debug("Updated locale to %s in %s", locale, context);
        return true;
    }
}
