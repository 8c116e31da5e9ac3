/*
 * Callback record whose equality and hash cover timestamp, data and type.
 */
package com.gallevo.sdk.data

/**
 * Holds an SDK callback's data and type details.
 */
class SdkCallback (val timestamp: Long, val data: String, val type: TripEventKind) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact SdkCallback class, so a subclass instance never equals it, and type
        // is then compared by reference.
        if (SdkCallback::class.java != other?.javaClass) return false
        other as SdkCallback
        if (timestamp != other.timestamp) return false
        if (data != other.data) return false
        return type === other.type
    }

    override fun hashCode(): Int {
        return (timestamp.hashCode() * 31 + data.hashCode()) * 31 + type.hashCode()
    }
}
