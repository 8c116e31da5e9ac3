/*
 * Registers with a parent AppBarLayout while attached and sets its own alpha from the bar's
 * offset; with any other parent, its alpha is left unchanged.
 */
package com.dranebex.ui.ui.customviews

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.appbar.AppBarLayout

/**
 * The header of the conversation list and of the help centre: it fades out as its app bar
 * collapses.
 */
class KusCollapsibleToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs), AppBarLayout.OnOffsetChangedListener {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? AppBarLayout)?.addOnOffsetChangedListener(this)
    }

    override fun onDetachedFromWindow() {
        (parent as? AppBarLayout)?.removeOnOffsetChangedListener(this)
        super.onDetachedFromWindow()
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val range = appBarLayout.totalScrollRange
        // The offset runs from 0 when expanded to minus the range when collapsed: with a range of
        // 200, an offset of -50 gives alpha 0.75; a zero range stays opaque and skips the
        // division.
        alpha = if (range == 0) 1f else 1f + verticalOffset.toFloat() / range
    }
}
