package co.lorbemex.android;

/**
 * What a payload handed to {@link UjetRequestListener#onSignPayloadRequest} is for.
 */
public enum UjetPayloadType {
    /** The end user's identity, signed to get an auth token. */
    AuthToken,
    /** Custom data sent with a call or a chat. */
    CustomData
}
