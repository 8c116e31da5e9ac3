/*
 * Stores a device phone number through the repository and then reports success with an empty
 * response, whether or not a write took place.
 */
package co.lorbemex.android.clean.devicephone.check;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.devicephone.DevicePhoneRepository;
import co.lorbemex.android.clean.entity.device.PhoneNumber;

public final class SavePhoneNumber extends UseCase<SavePhoneNumber.SavePhoneNumberRequest, SavePhoneNumber.SavePhoneNumberResponse> {

    private final DevicePhoneRepository repository;

    public SavePhoneNumber(DevicePhoneRepository repository) {
        this.repository = repository;
    }

    @Override
    public final void executeUseCase(SavePhoneNumberRequest requestValues) {
        // A forced request always writes, replacing whatever is stored. Otherwise the number is
        // written only when none is stored or the stored one is not complete, so an existing
        // complete number is kept.
        if (requestValues.forced) {
            repository.setPhoneNumber(requestValues.phoneNumber);
        } else {
            PhoneNumber phoneNumber = repository.getPhoneNumber();
            if (phoneNumber == null || !phoneNumber.isComplete()) {
                repository.setPhoneNumber(requestValues.phoneNumber);
            }
        }


        // Success is reported on every branch, including when an existing complete number was
        // kept.
        callback.onSuccess(new SavePhoneNumberResponse());
    }

    public static final class SavePhoneNumberRequest implements RequestValues {
        final PhoneNumber phoneNumber;

        final boolean forced;

        public SavePhoneNumberRequest(PhoneNumber phoneNumber) {
            this.phoneNumber = phoneNumber;
            // Requests built by this constructor are always forced.
            this.forced = true;
        }
    }

    public static final class SavePhoneNumberResponse implements ResponseValue {
    }

}
