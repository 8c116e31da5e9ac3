package co.lorbemex.android;

import java.util.Map;

public interface UjetRequestListener {

    /**
     * For push token, please notify the token if the token exists
     *
     * @return push token
     */
    String onRequestPushToken();

    /**
     * For JWT request, please notify the JWT token
     *
     * @param errors  a map of error
     * @param payload JWT payload type
     */
    void onSignPayloadRequest(Map<String, Object> errors, UjetPayloadType payload, UjetTokenCallback callback);
}
