package co.lorbemex.android;

/**
 * Told of each error the SDK meets (codes in {@link UjetErrorCode}).
 */
public interface UjetErrorListener {

    /**
     * @param errorCode the error, one of {@link UjetErrorCode}
     * @return true when the host handled it, so the SDK doesn't dial support itself
     */
    boolean onError(int errorCode);
}
