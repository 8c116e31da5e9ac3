/*
 * RestApiException subtype with no message, so its getMessage returns null.
 */
package co.lorbemex.android.network.error;

public final class UnknownException extends RestApiException {}
