/*
 * Marker interface with no methods, so HttpHelper must cast its provider to call anything.
 */
package com.gallevo.sdk.utilities;

public interface HttpFunctionProvider {
}
