/*
 * Casts any input to Boolean; a null or non-Boolean input throws.
 */
package com.dranebex.ui.ui.chat

import androidx.arch.core.util.Function

class BooleanValueMapper : Function<Any?, Boolean> {
    override fun apply(input: Any?): Boolean {
        return input as Boolean
    }
}
