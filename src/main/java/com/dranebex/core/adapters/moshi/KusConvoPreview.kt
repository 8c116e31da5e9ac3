/*
 * Runtime-retained Moshi qualifier that tags fields, parameters or functions so Moshi selects an
 * adapter declared for it.
 */
package com.dranebex.core.adapters.moshi

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention

@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION)
annotation class KusConvoPreview
