/*
 * Sums an animator's start delay and duration; repeats aren't counted, so a repeating animator
 * runs longer than this.
 */
package com.jalvibex.library.util.gui;

import android.animation.ValueAnimator;

/** Animator times. */
public class AnimatorUtils {

    /** The start delay and one run of the animator, in ms. */
    public static long getTotalDuration(ValueAnimator animator) {
        return animator.getStartDelay() + animator.getDuration();
    }
}
