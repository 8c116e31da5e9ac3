/*
 * Lets the phone number screen start or stop any call creator.
 */
package co.lorbemex.android.app.call.phonenumber.creator;

public interface ActionOnlyCallContract {
    void createCall(String phoneNumber);

    void stop();
}
