/*
 * Models a satisfaction form: id and rawJson are optional and mutable, while the other six
 * properties must be supplied when it is constructed.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusSatisfactionForm(
    var id: String? = null,
    var rawJson: Any? = null,
    val name: String,
    val enabled: Boolean,
    val scale: KusSatisfactionScale,
    val introduction: String,
    val ratingPrompt: String,
    val questions: List<KusSatisfactionQuestion>,
)
