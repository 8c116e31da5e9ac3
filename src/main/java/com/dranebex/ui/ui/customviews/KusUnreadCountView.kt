/*
 * A centred, white-on-red text bubble with fully rounded corners; setCount sets both its text and
 * its visibility.
 */
package com.dranebex.ui.ui.customviews

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * The red bubble with a conversation's number of unread messages; hidden at zero.
 */
class KusUnreadCountView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            cornerRadius = 100f
            setColor(BUBBLE_COLOR)
        }
    }

    fun setCount(count: Int) {
        // Counts above 99 are capped: 150 shows "99+", while 42 shows "42".
        text = if (count > MAX) "$MAX+" else count.toString()
        // Zero or negative counts hide the bubble and free its space.
        visibility = if (count > 0) VISIBLE else GONE
    }

    private companion object {
        const val MAX = 99
        const val BUBBLE_COLOR = 0xFFD32F2F.toInt()
    }
}
