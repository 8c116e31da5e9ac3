/*
 * Holds the chosen locale in a volatile field. setLocaleFromOptions also makes it the JVM default,
 * and updateConfig later applies it to an activity's resources.
 */
package com.dranebex.ui.utils.helpers

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The language of the chat screens: the userLocale option, when given, else the device's.
 */
internal object KusLocalization {

    @Volatile
    private var locale: Locale? = null

    /** Makes the option's locale the default one, which the screens and the KB queries use. */
    fun setLocaleFromOptions(locale: Locale) {
        this.locale = locale
        Locale.setDefault(locale)
    }

    /** Gives the activity's resources the chosen locale. */
    @Suppress("DEPRECATION")
    fun updateConfig(context: Context) {
        // Until setLocaleFromOptions has run, nothing changes and the device language stays.
        val locale = locale ?: return
        // Works on a copy, so the current configuration is not changed in place before
        // updateConfiguration.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }
}
