/*
 * View helpers for visibility, the soft keyboard and a shake animation.
 */
package com.dranebex.ui.utils.extensions

import android.content.Context
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.inputmethod.InputMethodManager

fun View.show() {
    visibility = View.VISIBLE
}

/** Takes the view out of the layout. */
fun View.remove() {
    visibility = View.GONE
}

/** Hides the view and keeps its space. */
fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

fun View.showKeyboard() {
    // Focus comes first, because the input method shows for the focused view.
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/** A short sideways shake, telling the user the field needs input. */
fun View.shake() {
    // CycleInterpolator(3) makes three full swings between -16 and +16 px over 400 ms; the end
    // action returns the view to rest.
    animate().translationX(SHAKE_DISTANCE).setInterpolator(CycleInterpolator(3f)).setDuration(400)
        .withEndAction { translationX = 0f }.start()
}

private const val SHAKE_DISTANCE = 16f
