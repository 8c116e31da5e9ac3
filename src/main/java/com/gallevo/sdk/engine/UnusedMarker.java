/*
 * Declares an empty class with no fields or methods.
 */
package com.gallevo.sdk.engine;

public class UnusedMarker {

}
