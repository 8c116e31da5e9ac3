/*
 * Drives the phone number entry screen. It loads a saved number, picks a region and reformats the
 * digits as the user types. The next button is enabled only for numbers that libphonenumber judges
 * valid, and the final number goes to one of three call creators chosen by the call mode. start
 * must run first: it asks CheckPhoneNumber for a saved number and then calls updateNumber, which
 * fills regionCode, countryCallingCode and nationalNumber. Every later callback reads and rewrites
 * those three fields, and onNextClicked saves and passes on the last formatted nationalNumber.
 */
package co.lorbemex.android.app.call.phonenumber;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;

import co.lorbemex.android.R;
import co.lorbemex.android.UjetRequestListener;
import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.network.AuthManager;
import co.lorbemex.android.app.call.phonenumber.creator.ActionOnlyCallContract;
import co.lorbemex.android.app.call.phonenumber.creator.ActionOnlyCallPresenter;
import co.lorbemex.android.app.call.phonenumber.creator.InAppIvrCallPresenter;
import co.lorbemex.android.app.call.phonenumber.creator.ScheduleCallPresenter;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.usecase.company.impl.CallDataUseCase;
import co.lorbemex.android.clean.devicephone.check.CheckPhoneNumber;
import co.lorbemex.android.clean.devicephone.check.SavePhoneNumber;
import co.lorbemex.android.clean.inappivr.call.CreateInAppIvrCall;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.clean.menu.interactor.MenuByNameRequest;
import co.lorbemex.android.clean.menu.interactor.MenuCountRequest;
import co.lorbemex.android.clean.entity.device.PhoneNumber;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallMode;
import co.lorbemex.android.libs.logging.Logger;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

final class PhoneNumberPresenter implements PhoneNumberInputContract.PhoneNumberInputPresenter {

    
    /**
     * Selects which call creator the constructor builds; any value other than the three handled
     * modes leaves callCreator null, and start then closes the screen.
     */
    private final CallMode callCreateType;

    
    private final Context context;

    
    private final PhoneNumberInputContract.PhoneNumberInputView view;

    
    /**
     * Null for any call mode other than ActionOnlyCall, Scheduled or InAppIvrCall, in which case
     * start finishes the activity instead of continuing.
     */
    private final ActionOnlyCallContract callCreator;

    
    private final UseCaseHandler useCaseHandler;

    private final CheckPhoneNumber regionUseCase;
    private final SavePhoneNumber phoneNumberUseCase;

    private PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    /**
     * ISO region such as "US"; null until onRegionCodeSelected or updateNumber sets it, and
     * updateNumber falls back to the device locale country.
     */
    private String regionCode;

    /**
     * Calling code as digits without the plus, derived from regionCode; region "US" gives 1 from
     * getCountryCodeForRegion, stored as "1".
     */
    private String countryCallingCode;

    /**
     * Text shown in the field, grouped by libphonenumber with the "+code" prefix removed; set to
     * an empty string when the field is cleared.
     */
    private String nationalNumber;

    /**
     * Number returned by CheckPhoneNumber in start, read by updateNumber to pre-fill the field and
     * region.
     */
    PhoneNumber savedPhoneNumber;

    PhoneNumberPresenter(Context context, AppSettings appSettings,
                         LocalRepository localRepository, UjetRequestListener listener,
                         UjetApiClient apiClient, AuthManager authManager, CallMode callCreateType,
                         PhoneNumberInputContract.PhoneNumberInputView view,
                         UseCaseHandler useCaseHandler, SavePhoneNumber savePhoneNumber,
                         CheckPhoneNumber checkPhoneNumber, CallDataUseCase queryCompanyUseCase,
                         MenuCountRequest menuCountRequest, MenuByNameRequest menuByNameRequest,
                         LanguageRequest languageRequest,
                         CreateInAppIvrCall createInAppIvrCall) {
        this.context = Preconditions.requireNonNullValue(context);
        this.view = Preconditions.requireNonNullValue(view);
        this.callCreateType = callCreateType;
        this.useCaseHandler = Preconditions.requireNonNullValue(useCaseHandler);
        this.phoneNumberUseCase = Preconditions.requireNonNullValue(savePhoneNumber);
        this.regionUseCase = Preconditions.requireNonNullValue(checkPhoneNumber);

        // Every creator receives the same view, so its errors and finishActivity calls act on this
        // screen.
        if (callCreateType == CallMode.ActionOnlyCall) {
            callCreator = new ActionOnlyCallPresenter(context, apiClient, localRepository, listener, view, useCaseHandler, menuCountRequest);
        } else if (callCreateType == CallMode.Scheduled) {
            callCreator = new ScheduleCallPresenter(context, apiClient, authManager, localRepository, view, useCaseHandler, languageRequest, menuCountRequest);
        } else if (callCreateType == CallMode.InAppIvrCall) {
            callCreator = new InAppIvrCallPresenter(context, appSettings, useCaseHandler,
                    queryCompanyUseCase, menuByNameRequest, menuCountRequest,
                    createInAppIvrCall, languageRequest, view);
        } else {
            callCreator = null;
        }
    }

    @Override
    public void start() {
        if (callCreator == null) {
            Logger.d("Invalid call create type: %s", callCreateType);
            view.finishActivity();
            return;
        }
        // Runs the creator's stop before the lookup; InAppIvrCallPresenter uses it to begin
        // loading its phone number, while ActionOnlyCallPresenter does nothing.
        callCreator.stop();

        // The saved number is optional: both success and error end in updateNumber, so the field
        // is filled either from the saved number or from the device locale.
        useCaseHandler.execute(regionUseCase, new CheckPhoneNumber.CheckPhoneNumberRequest(),
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Object responseValue) {
                        CheckPhoneNumber.ValidPhoneNumberResponse response =
                                (CheckPhoneNumber.ValidPhoneNumberResponse) responseValue;
                        savedPhoneNumber = response.phoneNumber;
                        updateNumber();
                    }

                    @Override
                    public void onError() {
                        updateNumber();
                    }
                });
    }

    @Override
    public void onPhoneNumberChanged(Editable editable) {
        String unmetted = editable.toString();
        // Strips the separators the formatter inserted, leaving bare digits, e.g. "(202) 555-0123"
        // becomes "2025550123".
        String numbers = unmetted.replaceAll("[-+()\\s]", "");

        if (numbers == null || numbers.length() == 0) {
            nationalNumber = "";
        } else {
            // Seeds the formatter with "+" and the calling code so the digits are grouped for that
            // country; each inputDigit returns the whole text so far, so only the last result is
            // kept.
            AsYouTypeFormatter asYouTypeFormatter = phoneNumberUtil.getAsYouTypeFormatter(countryCallingCode);
            asYouTypeFormatter.inputDigit('+');
            for (int i = 0; i < countryCallingCode.length(); i++) {
                asYouTypeFormatter.inputDigit(countryCallingCode.charAt(i));
            }
            String formatted = "";
            for (int i = 0; i < numbers.length(); i++) {
                formatted = asYouTypeFormatter.inputDigit(numbers.charAt(i));
            }

            // Removes the "+code" prefix and then the single separator after it; with code 1 and
            // digits 2025550123 the formatter gives "+1 202-555-0123", which becomes
            // "202-555-0123".
            nationalNumber = formatted.replace("+" + countryCallingCode, "").replaceFirst("[- ]", "");
            nationalNumber.replaceAll("[-+()\\s]", "");
        }


        // Rewrites the editable only when the formatted text differs from what is already there.
        if (!nationalNumber.equals(unmetted)) {
            editable.replace(0, editable.length(), nationalNumber);
        }

        // Enables next only when the number parses for regionCode and is valid; a parse failure
        // leaves the button state unchanged.
        try {
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(nationalNumber, regionCode);
            view.setNextEnabled(phoneNumberUtil.isValidNumber(number));
        } catch (NumberParseException igone) {
            // ignore
        }
    }

    @Override
    public void onRegionCodeSelected(String regionCode) {
        // Changing region drops the typed number; updateNumber restores the saved number only if
        // it belongs to the new region, otherwise it ends up as an empty string.
        this.regionCode = regionCode;
        this.countryCallingCode = String.valueOf(
                phoneNumberUtil.getCountryCodeForRegion(regionCode));
        this.nationalNumber = null;
        updateNumber();
    }

    
    @Override
    public void onCountryCodeClicked() {
        view.showRegionCodeDialog();
    }

    
    @Override
    public void onNextClicked() {
        // An empty field shows the invalid-number error; otherwise the number is saved and handed
        // to the creator without checking validity again here.
        String number = nationalNumber;

        if (number == null || number.isEmpty()) {
            view.showError(context.getString(R.string.ujet_ask_phone_number_invalid_message));
        } else {
            PhoneNumber phoneNumber =
                    new PhoneNumber(countryCallingCode, nationalNumber, regionCode);
            // No callback is passed, so the call is created without waiting for the save to
            // finish.
            useCaseHandler.execute(phoneNumberUseCase,
                    new SavePhoneNumber.SavePhoneNumberRequest(phoneNumber));

            // Builds the string passed to the creator, e.g. code 1 and "202-555-0123" give "+1
            // 202-555-0123".
            number = String.format("+%s %s", countryCallingCode, nationalNumber);
            callCreator.createCall(number);
        }
    }

    
    @Override
    public void onSkipAndCallClicked() {
        // A null number asks the creator to go ahead without a number from the user.
        callCreator.createCall(null);
    }

    
    /**
     * Resolves the region in order: keep the saved number if its region matches the current one,
     * else adopt the saved region when none is chosen, else use the device locale country. It then
     * shows "+code", the example hint and the number reformatted in international style without
     * the prefix, and sets the next button from validity.
     */
    void updateNumber() {
        if (savedPhoneNumber != null) {
            if (regionCode != null && regionCode.equals(savedPhoneNumber.regionCode)) {
                nationalNumber = savedPhoneNumber.phoneNumber;
                countryCallingCode =
                        String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode));
            }
        }

        if (regionCode == null && savedPhoneNumber != null) {
            regionCode = savedPhoneNumber.regionCode;
            nationalNumber = savedPhoneNumber.phoneNumber;
            countryCallingCode =
                    String.valueOf(
                            PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode));
        }

        // Also covers a saved number whose region is empty; a locale country of "GB" yields
        // calling code 44.
        if (TextUtils.isEmpty(regionCode)) {
            regionCode = Locale.getDefault().getCountry();
            countryCallingCode =
                    String.valueOf(
                            PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode));
        }

        view.setCountryCode("+" + countryCallingCode);

        formatExampleNumber();

        try {
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(nationalNumber, regionCode);
            // Reformats a plain stored number into grouped form, e.g. "2025550123" in US formats
            // as "+1 202-555-0123" and is stripped to "202-555-0123".
            nationalNumber = phoneNumberUtil.format(number,
                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                    .replace("+" + countryCallingCode, "")
                    .replaceFirst("[- ]", "");
        } catch (NumberParseException ignored) {
            // ignore
        }

        // Ensures the view and the later parse get an empty string rather than null.
        if (nationalNumber == null) {
            nationalNumber = "";
        }
        view.setPhoneNumber(nationalNumber);

        try {
            Phonenumber.PhoneNumber number = phoneNumberUtil.parse(nationalNumber, regionCode);
            view.setNextEnabled(phoneNumberUtil.isValidNumber(number));
        } catch (NumberParseException ignored) {
            // ignore
        }
    }

    /**
     * Shows a sample mobile number for the region as the field hint, stripped the same way as the
     * input; a region without a mobile example gets an empty hint.
     */
    private void formatExampleNumber() {
        Phonenumber.PhoneNumber example = phoneNumberUtil.getExampleNumberForType(
                regionCode, PhoneNumberUtil.PhoneNumberType.MOBILE);
        if (example == null) {
            view.setPhoneNumberHint("");
            return;
        }
        String exampleNumber = phoneNumberUtil.format(example,
                PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                .replace("+" + countryCallingCode, "")
                .replaceFirst("[- ]", "");
        view.setPhoneNumberHint(exampleNumber);
    }

}
