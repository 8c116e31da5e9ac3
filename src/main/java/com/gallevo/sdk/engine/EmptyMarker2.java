/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.gallevo.sdk.engine;

public class EmptyMarker2 {}
