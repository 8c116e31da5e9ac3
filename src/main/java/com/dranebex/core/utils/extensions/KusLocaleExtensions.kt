/*
 * Builds a lowercase language_country tag from a locale, such as fr_ca for French in Canada, and
 * turns bare English into en_us.
 */
package com.dranebex.core.utils.extensions

import java.util.Locale

internal fun Locale.formattedLanguage(): String = run {
    if (!country.isNullOrEmpty()) "${language.lowercase()}_${country.lowercase()}"
    else if (language == "en") "en_us"
    else language
}
