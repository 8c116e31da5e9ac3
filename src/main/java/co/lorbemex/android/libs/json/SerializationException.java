/*
 * Unchecked exception with an optional message or cause, so callers need not declare it.
 */
package co.lorbemex.android.libs.json;

public final class SerializationException extends RuntimeException {
    /**
     * Message and cause both stay null.
     */
    public SerializationException() {

    }

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(Throwable cause) {
        super(cause);
    }
}
