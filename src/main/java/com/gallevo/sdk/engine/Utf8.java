/*
 * Holds the UTF-8 Charset, looked up once at class initialization.
 */
package com.gallevo.sdk.engine;

import java.nio.charset.Charset;

public final class Utf8 {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
