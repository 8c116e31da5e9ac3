/*
 * Runtime-retained Moshi qualifier routing nullable Long values through KusOptionalDateJsonAdapter
 * as ISO 8601 strings.
 */
package com.dranebex.core.adapters.moshi

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION)
annotation class KusOptionalDate
