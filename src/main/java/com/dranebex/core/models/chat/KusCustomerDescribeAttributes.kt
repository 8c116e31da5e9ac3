/*
 * Holds a customer's email, phone and social lists plus a custom map, all optional and null by
 * default.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusCustomerDescribeAttributes(
        val emails: List<KusEmail>? = null,
        val phones: List<KusPhone>? = null,
        val socials: List<KusSocial>? = null,
        var custom: Map<String, Any>? = null,
)
