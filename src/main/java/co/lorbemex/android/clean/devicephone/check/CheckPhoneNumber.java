/*
 * Reports whether a usable device phone number is stored: it reads the number from the repository
 * and passes it to success when present and complete, otherwise it calls error. The request
 * carries no data.
 */
package co.lorbemex.android.clean.devicephone.check;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.devicephone.DevicePhoneRepository;
import co.lorbemex.android.clean.entity.device.PhoneNumber;

public final class CheckPhoneNumber extends UseCase<CheckPhoneNumber.CheckPhoneNumberRequest, CheckPhoneNumber.ValidPhoneNumberResponse> {

    private final DevicePhoneRepository repository;

    public CheckPhoneNumber(
            DevicePhoneRepository repository) {
        this.repository = repository;
    }

    @Override
    public final void executeUseCase(CheckPhoneNumberRequest requestValues) {
        PhoneNumber phoneNumber = repository.getPhoneNumber();

        // A null number and an incomplete one both take the error branch, which passes no reason,
        // so callers cannot tell the two cases apart.
        if (phoneNumber != null && phoneNumber.isComplete()) {
            callback.onSuccess(new ValidPhoneNumberResponse(phoneNumber));
        } else {
            callback.onError();
        }
    }

    public static final class CheckPhoneNumberRequest implements RequestValues {
    }

    public static final class ValidPhoneNumberResponse implements ResponseValue {
        /**
         * Holds the same object the repository returned, which passed the completeness check.
         */
        public final PhoneNumber phoneNumber;

        public ValidPhoneNumberResponse(PhoneNumber phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }

}
