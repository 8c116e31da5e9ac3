package com.dranebex.core.exception

/**
 * An error of the SDK itself, such as a blank device token or a chat that is not available.
 */
class KusApplicationException(message: String) : Exception(message)
