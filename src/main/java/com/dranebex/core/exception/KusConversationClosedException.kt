package com.dranebex.core.exception

/**
 * A message was sent to a conversation that the server has locked (HTTP 423).
 */
class KusConversationClosedException(message: String) : Exception(message)
