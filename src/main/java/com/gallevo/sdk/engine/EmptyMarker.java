/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.gallevo.sdk.engine;

class EmptyMarker {
}
