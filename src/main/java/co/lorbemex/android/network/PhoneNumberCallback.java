/*
 * Continues authentication once the device phone number lookup finishes. In either outcome, it
 * calls performAuth with the saved request id, token and end user.
 */
package co.lorbemex.android.network;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.devicephone.check.CheckPhoneNumber;
import co.lorbemex.android.clean.entity.device.PhoneNumber;
import co.lorbemex.android.clean.entity.enduser.EndUser;

final class PhoneNumberCallback implements UseCase.UseCaseCallback {
    final AuthManager authManager;
    final int requestId;
    final String token;
    final EndUser user;

    PhoneNumberCallback(AuthManager authManager, int requestId, String token, EndUser user) {
        this.authManager = authManager;
        this.requestId = requestId;
        this.token = token;
        this.user = user;
    }

    @Override
    public void onSuccess(Object response) {
        CheckPhoneNumber.ValidPhoneNumberResponse p = (CheckPhoneNumber.ValidPhoneNumberResponse) response;
        PhoneNumber phoneNumber = p.phoneNumber;

        // Make a phone number String as "+<country code> <number>"
        String formattedPhoneNumber = "";
        // With a country code "1" and number "5551234", the result is "+1 5551234". With only a
        // number, the number is used as-is. With neither, an empty string is passed, while onError
        // passes null.
        if (phoneNumber.countryCode != null && phoneNumber.phoneNumber != null
                && phoneNumber.countryCode.length() > 0
                && phoneNumber.phoneNumber.length() > 0) {
            formattedPhoneNumber = String.format("+%s %s",
                    phoneNumber.countryCode, phoneNumber.phoneNumber);

        } else if (phoneNumber.phoneNumber != null && phoneNumber.phoneNumber.length() > 0) {
            formattedPhoneNumber = phoneNumber.phoneNumber;
        }
        authManager.performAuth(requestId, token, user, formattedPhoneNumber);
    }

    @Override
    public void onError() {
        authManager.performAuth(requestId, token, user, null);
    }
}
