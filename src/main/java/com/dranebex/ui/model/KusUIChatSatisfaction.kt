/*
 * Converts a core satisfaction survey into a flat UI model, lifting form and response fields and
 * keeping only the first question and first answer.
 */
package com.dranebex.ui.model

import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionAnswer
import com.dranebex.core.models.chat.KusSatisfactionQuestion
import com.dranebex.core.models.chat.KusSatisfactionScale
import com.dranebex.core.models.chat.KusSatisfactionStatus
import com.dranebex.core.models.chat.KusUser

data class KusUIChatSatisfaction(
    val id: String,
    val introduction: String?,
    val ratingPrompt: String?,
    val scale: KusSatisfactionScale?,
    val status: KusSatisfactionStatus?,
    val rating: Int?,
    val question: KusSatisfactionQuestion?,
    val answer: KusSatisfactionAnswer?,
    val user: KusUser?,
    val createdAt: Long?,
    val timetoken: Long = 0
)

/**
 * Any field from a missing form or response becomes null; createdAt is filled from the response's
 * scheduledFor.
 */
internal fun KusSatisfaction.asUIModel(user: KusUser?): KusUIChatSatisfaction {
    val form = this.form
    val response = this.response

    /**
     * Arguments are positional, so they must follow the constructor's parameter order.
     */
    return KusUIChatSatisfaction(
        this.id,
        form?.introduction,
        form?.ratingPrompt,
        form?.scale,
        response?.status,
        response?.rating,
        form?.questions?.firstOrNull(),
        response?.answers?.firstOrNull(),
        user,
        response?.scheduledFor,
        this.timetoken
    )
}
