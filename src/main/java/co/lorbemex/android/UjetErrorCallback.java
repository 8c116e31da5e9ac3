/*
 * A single-method callback that is handed an int error code and returns nothing, marked
 * deprecated.
 */
package co.lorbemex.android;

/**
 * Told of each error the SDK meets (codes in {@link UjetErrorCode}); calling it counts as handling
 * the error.
 *
 * @deprecated Use {@link UjetErrorListener}
 */
@Deprecated
public interface UjetErrorCallback {

    void onError(int errorCode);
}
