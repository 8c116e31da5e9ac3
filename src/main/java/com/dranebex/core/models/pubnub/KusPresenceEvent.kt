/*
 * sendPresenceActivity publishes value, "online" or "offline", as the presence state's "status".
 */
package com.dranebex.core.models.pubnub

/**
 * The customer's presence, published while the chat screens are in the foreground or not.
 */
enum class KusPresenceEvent(val value: String) {
    ONLINE("online"),
    OFFLINE("offline")
}
