/*
 * Tests one value, which may be null, answering true or false.
 */
package com.gallevo.sdk.engine;

import javax.annotation.Nullable;

public interface Matcher<T> {
    boolean matches(@Nullable T t);
}
