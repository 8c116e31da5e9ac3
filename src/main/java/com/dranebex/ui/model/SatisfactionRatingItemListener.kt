/*
 * Callbacks for a satisfaction item's rating taps and feedback-change requests.
 */
package com.dranebex.ui.model

internal interface SatisfactionRatingItemListener {
    fun onRatingClicked(rating: Int, satisfaction: KusUIChatSatisfaction)
    fun changeFeedbackClicked(satisfaction: KusUIChatSatisfaction)
}
