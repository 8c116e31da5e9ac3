/*
 * Creates instances only through of(); add delegates unchanged to AbstractContainer.
 */
package com.gallevo.sdk.utilities;

public final class UniqueSet<V> extends AbstractContainer<V> {
	private UniqueSet() {
	}

	public static <V> UniqueSet<V> of() {
		return new UniqueSet<>();
	}

	@Override
	public boolean add(V v) {
		return super.add(v);
	}
}
