/*
 * Wraps an operation's state as Success with data, Error with an exception, or Loading. successOr
 * and dataOrNull return data only from Success.
 */
package com.dranebex.core.models

/**
 * A generic class that holds a value with its loading status.
 */
sealed class KusResult<out R> {

    data class Success<out T>(val data: T) : KusResult<T>()
    data class Error(val exception: Exception) : KusResult<Nothing>()
    object Loading : KusResult<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success -> "KusResult - Success[data=$data]"
            is Error -> "KusResult - Failure[exception=$exception]"
            Loading -> "KusResult - Loading"
        }
    }

    private fun getSucceeded(): Boolean = this is Success

    @Suppress("UNCHECKED_CAST")
    fun <R> successOr(fallback: R): R {
        // A Success holding null data also returns the fallback, because of the elvis operator.
        return (this as? Success<R>)?.data ?: fallback
    }

    @Suppress("UNCHECKED_CAST")
    val dataOrNull: R?
        get() = if (this.getSucceeded()) (this as Success<R>).data else null
}
