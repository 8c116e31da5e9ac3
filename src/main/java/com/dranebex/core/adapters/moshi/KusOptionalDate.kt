package com.dranebex.core.adapters.moshi

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention

/**
 * Qualifier for nullable Long date fields handled by KusOptionalDateJsonAdapter.
 */
@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class KusOptionalDate
