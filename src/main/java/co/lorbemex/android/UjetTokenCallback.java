package co.lorbemex.android;

public interface UjetTokenCallback {

    /**
     * One of these two methods is the answer to a sign payload request.
     */
    void onToken(String token);

    void onError();
}
