/*
 * Tells whether a network event marks a request's start, its completion or its failure.
 */
package com.jalvibex.library.network.data;

/** The stage of a request that a network event records. */
public enum NetworkEventType {
    Before,
    Complete,
    Error
}
