/*
 * Combines two or three LiveData sources through a MediatorLiveData that recomputes whenever any
 * source emits; the member form is the two-source version called on the first source.
 */
package com.dranebex.ui.utils.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * The sources' latest values combined, again whenever one of them changes, once every source has
 * a value.
 */
fun <A, B, R> combine(a: LiveData<A>, b: LiveData<B>, block: (A, B) -> R): LiveData<R> =
    MediatorLiveData<R>().apply {
        val update = {
            val va = a.value
            val vb = b.value
            if (va != null && vb != null) value = block(va, vb)
        }
        // The mediator observes its sources only while it has an active observer of its own.
        addSource(a) { update() }
        addSource(b) { update() }
    }

fun <A, B, C, R> combine(a: LiveData<A>, b: LiveData<B>, c: LiveData<C>, block: (A, B, C) -> R): LiveData<R> =
    MediatorLiveData<R>().apply {
        val update = {
            val va = a.value
            val vb = b.value
            val vc = c.value
            if (va != null && vb != null && vc != null) value = block(va, vb, vc)
        }
        addSource(a) { update() }
        addSource(b) { update() }
        addSource(c) { update() }
    }

@JvmName("combineWith")
fun <A, B, R> LiveData<A>.combine(other: LiveData<B>, block: (A, B) -> R): LiveData<R> =
    combine(this, other, block)
