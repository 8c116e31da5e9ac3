package com.dranebex.core.exception

/**
 * The server refused the customer's tracking token (HTTP 401).
 */
class KusAuthorizationException(message: String) : Exception(message)
