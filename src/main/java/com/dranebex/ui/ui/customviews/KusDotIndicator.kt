/*
 * Builds three grey round dots at construction and lays them out in a horizontal row.
 * startAnimation then fades each dot between full and 0.3 alpha forever, each dot starting later
 * than the one before, so the pulse travels along the row.
 */
package com.dranebex.ui.ui.customviews

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * Three dots that pulse one after another while the agent types.
 */
class KusDotIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val dots = List(DOTS) {
        View(context).apply {
            // Converts 8 dp to pixels, truncating: at a density of 2.75 a dot is 22 px wide and
            // the gap after it is 11 px.
            val size = (8 * resources.displayMetrics.density).toInt()
            layoutParams = LayoutParams(size, size).apply { marginEnd = size / 2 }
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(DOT_COLOR)
            }
        }
    }

    init {
        orientation = HORIZONTAL
        dots.forEach { addView(it) }
    }

    /**
     * Dot i starts i × 160 ms late, so 0, 160 and 320 ms; each fade lasts 500 ms and then
     * reverses.
     */
    fun startAnimation() {
        dots.forEachIndexed { index, dot ->
            ObjectAnimator.ofFloat(dot, View.ALPHA, 1f, 0.3f).apply {
                duration = 500
                startDelay = index * 160L
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                start()
            }
        }
    }

    private companion object {
        const val DOTS = 3
        const val DOT_COLOR = 0xFF757575.toInt()
    }
}
