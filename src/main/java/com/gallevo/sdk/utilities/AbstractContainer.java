/*
 * Exposes AndroidX's protected set() to SDK subclasses as add, so the code holding the future
 * completes it.
 */
package com.gallevo.sdk.utilities;

import androidx.concurrent.futures.AbstractResolvableFuture;

/**
 * A future that the SDK resolves itself, handed on to AndroidX's resolvable future: add() sets
 * its value.
 */
public abstract class AbstractContainer<V> extends AbstractResolvableFuture<V> {
	protected boolean add(V v) {
		// Gives false when the future was already completed or cancelled.
		return set(v);
	}
}
