/*
 * Declares an empty class; DebugExceptions keeps one instance as its LOCK.
 */
package com.gallevo.sdk.utilities;

class Lock {}
