package com.dranebex.ui.model

import androidx.lifecycle.Observer

/**
 * A value that a screen acts on once (a navigation, a toast), though LiveData may deliver it
 * again, for instance after a rotation.
 */
class KusEvent<out T>(private val data: T) {

    var hasBeenHandled = false
        private set

    /** The value the first time, null after that. */
    fun getContentIfNotHandled(): T? = if (hasBeenHandled) null else data.also { hasBeenHandled = true }

    /** The value, handled or not. */
    fun peekContent(): T = data
}

/**
 * Calls onEventUnhandled with each event's value the first time the event is seen.
 */
class KusEventObserver<T>(private val onEventUnhandled: (T) -> Unit) : Observer<KusEvent<T>> {
    override fun onChanged(value: KusEvent<T>) {
        value.getContentIfNotHandled()?.let(onEventUnhandled)
    }
}
