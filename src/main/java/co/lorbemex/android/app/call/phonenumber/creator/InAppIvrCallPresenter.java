/*
 * Places an in-app IVR call once two inputs are in: a name passed to createCall and a phone number
 * loaded by stop. The number comes from AppSettings, else from a company query, else from the
 * service config. tryConnect proceeds only when both inputs are set, whichever arrives second. It
 * then fires three independent requests for menu count, language and signed custom data, and each
 * reply calls createIvrCall, so the last reply sends the create request. An empty name instead
 * closes the screen and dials the phone number directly, which a successful IVR call also does.
 */
package co.lorbemex.android.app.call.phonenumber.creator;

import android.content.Context;
import android.text.TextUtils;

import co.lorbemex.android.R;
import co.lorbemex.android.UjetPayloadType;
import co.lorbemex.android.UjetRequestListener;
import co.lorbemex.android.UjetTokenCallback;
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputContract;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.usecase.company.impl.CallDataUseCase;
import co.lorbemex.android.clean.inappivr.call.CreateInAppIvrCall;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.clean.menu.interactor.MenuByNameRequest;
import co.lorbemex.android.clean.menu.interactor.MenuCountRequest;
import co.lorbemex.android.common.util.PhoneUtils;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.internal.FeatureFlags;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.internal.UjetInternal;

import java.util.HashMap;
import java.util.Map;

public final class InAppIvrCallPresenter implements ActionOnlyCallContract {
    final Context context;
    final PhoneNumberInputContract.PhoneNumberInputView view;

    private final UseCaseHandler useCaseHandler;
    private final CallDataUseCase callDataUseCase;
    private final MenuByNameRequest menuByNameRequest;
    private final MenuCountRequest menuCountRequest;
    private final CreateInAppIvrCall createInAppIvrCall;
    private final LanguageRequest languageRequest;
    private final AppSettings appSettings;

    /**
     * Number to dial when the flow ends; filled by loadPhoneNumber or queryCompany.
     */
    String phoneNumber;
    /**
     * Holds result.language from LanguageRequest; createIvrCall treats null as not yet loaded.
     */
    String customData;

    /**
     * True once any number source has answered, even with an empty number, which tryConnect then
     * reports as an error.
     */
    boolean hasPhoneNumber;

    private String name;
    /**
     * Separates "createCall not yet called" from "called with null", since a null name is a real
     * input that leads to endCall.
     */
    private boolean nameSet;

    int menuId;
    private boolean menuCountReady;
    private boolean customDataReady;
    private String signedCustomData;
    /**
     * Custom data map from AppSettings; stays null when AppSettings has no custom data.
     */
    private Map<String, Map<String, Object>> unsignedCustomData;

    public InAppIvrCallPresenter(Context context, AppSettings appSettings,
                                 UseCaseHandler useCaseHandler, CallDataUseCase callDataUseCase,
                                 MenuByNameRequest menuByNameRequest,
                                 MenuCountRequest menuCountRequest,
                                 CreateInAppIvrCall createInAppIvrCall,
                                 LanguageRequest languageRequest,
                                 PhoneNumberInputContract.PhoneNumberInputView view) {
        this.context = Preconditions.requireNonNullValue(context);
        this.appSettings = Preconditions.requireNonNullValue(appSettings);
        this.useCaseHandler = useCaseHandler;
        this.callDataUseCase = callDataUseCase;
        this.menuByNameRequest = menuByNameRequest;
        this.menuCountRequest = menuCountRequest;
        this.createInAppIvrCall = createInAppIvrCall;
        this.languageRequest = languageRequest;
        this.view = Preconditions.requireNonNullValue(view);
    }

    /**
     * Receives the string built by PhoneNumberPresenter, e.g. "+1 202-555-0123", as the name, or
     * null when the user skipped.
     */
    @Override
    public void createCall(String name) {
        this.name = name;
        nameSet = true;

        if (hasPhoneNumber) {
            tryConnect();
        }
    }

    final void loadPhoneNumber() {
        // An AppSettings number is used directly; the company is queried only when it is empty.
        phoneNumber = appSettings.phoneNumber;
        hasPhoneNumber = !TextUtils.isEmpty(phoneNumber);

        if (hasPhoneNumber) {
            tryConnect();
            return;
        }
        queryCompany();
    }

    final void tryConnect() {
        // Called from both createCall and the number loaders, so it waits until both have run, in
        // either order.
        if (!nameSet || !hasPhoneNumber) {
            return;
        }

        // An empty number can arrive here because queryCompany sets hasPhoneNumber without
        // checking the value it got.
        if (TextUtils.isEmpty(phoneNumber)) {
            view.showError(context.getString(R.string.ujet_error_request));
            return;
        } else if (TextUtils.isEmpty(name)) {
            endCall();
            return;
        }

        view.startCall();

        FeatureFlags.isEnabled();
        // These three run together; createIvrCall waits until menu count, language and custom
        // data have all arrived.
        queryMenuCount();
        queryLanguage();
        loadCustomData();
    }

    private void queryMenuCount() {
        useCaseHandler.executeOnMain(menuCountRequest, new MenuCountRequest.MenuCountParams(), new UseCase.UseCaseCallback() {
            @Override
            public void onSuccess(Object responseValue) {
                MenuCountRequest.MenuCountResult result = (MenuCountRequest.MenuCountResult) responseValue;
                menuId = result.count;
                menuCountReady = true;

                createIvrCall();
            }

            @Override
            public void onError() {
                view.showError(context.getString(R.string.ujet_error_request));
            }
        });
    }

    private void queryLanguage() {
        useCaseHandler.executeOnMain(languageRequest, new LanguageRequest.LanguageParams(), new UseCase.UseCaseCallback() {
            @Override
            public void onSuccess(Object responseValue) {
                LanguageRequest.LanguageResult result = (LanguageRequest.LanguageResult) responseValue;
                customData = result.language;

                createIvrCall();
            }

            @Override
            public void onError() {
                view.showError(context.getString(R.string.ujet_error_request));
            }
        });
    }

    private void loadCustomData() {
        UjetRequestListener listener = UjetInternal.getUjetRequestListener();
        listener.onSignPayloadRequest(new HashMap<>(),
                UjetPayloadType.CustomData,
                new UjetTokenCallback() {
                    @Override
                    public void onToken(String token) {
                        // Ready is set on both outcomes; the token, possibly null, is kept as
                        // signed data next to the unsigned map, so a signing failure still lets
                        // the call proceed.
                        customDataReady = true;
                        signedCustomData = token;
                        if (appSettings.customData != null) {
                            unsignedCustomData = appSettings.customData.getData();
                        }
                        createIvrCall();
                    }

                    @Override
                    public void onError() {
                        customDataReady = true;
                        signedCustomData = null;
                        if (appSettings.customData != null) {
                            unsignedCustomData = appSettings.customData.getData();
                        }
                        createIvrCall();
                    }
                });
    }

    @Override
    public void stop() {
        // PhoneNumberPresenter.start calls stop, so this is what starts the number load and the
        // whole flow.
        loadPhoneNumber();
    }

    /**
     * Closes the screen and dials phoneNumber directly; used after a successful IVR call and when
     * the name is empty.
     */
    final void endCall() {
        view.finishActivity();
        PhoneUtils.dialPhoneNumber(context, phoneNumber);
    }

    private void queryCompany() {
        useCaseHandler.executeOnMain(
                callDataUseCase, new CallDataUseCase.CompanyQueryParams(false), new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Object responseValue) {
                        CallDataUseCase.CompanyQueryResult response = (CallDataUseCase.CompanyQueryResult) responseValue;
                        phoneNumber = response.company.phoneNumber;
                        hasPhoneNumber = true;

                        tryConnect();
                    }

                    @Override
                    public void onError() {
                        phoneNumber = ServiceLocator.getConfig().phoneNumber;
                        hasPhoneNumber = true;

                        tryConnect();
                    }
                });
    }

    /**
     * Each of the three replies calls this, and only the last to arrive passes the check; if one
     * request fails, its error is shown and the check never passes.
     */
    final void createIvrCall() {
        // Waits until menu count, language and custom data have all arrived.
        if (!menuCountReady || customData == null || !customDataReady) {
            return;
        }

        CreateInAppIvrCall.CreateInAppIvrCallRequest request = new CreateInAppIvrCall.CreateInAppIvrCallRequest(name,
                customData, menuId, signedCustomData, unsignedCustomData);
        // Success hands off to endCall, so the device dials the phone number once the IVR call has
        // been created.
        useCaseHandler.executeOnMain(createInAppIvrCall, request, new UseCase.UseCaseCallback() {
            @Override
            public void onSuccess(Object responseValue) {
                endCall();
            }

            @Override
            public void onError() {
                view.showError(context.getString(R.string.ujet_error_request));
            }
        });
    }
}
