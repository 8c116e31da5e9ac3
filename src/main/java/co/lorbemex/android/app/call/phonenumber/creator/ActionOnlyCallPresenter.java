/*
 * Creates an action-only call. It fetches a menu id from MenuCountRequest, asks the host app's
 * listener to sign custom data, posts a CreateCallRequest, and on success stores the call and
 * makes sure UjetActionOnlyCallService is running before binding to it. Each step starts from the
 * success callback of the one before. Once the binding connects it is released at once and the
 * view decides the outcome. Either the activity closes and the stored action-only number is
 * dialled, or the service is stopped, the stored call is cleared and the server is told to finish
 * it.
 */
package co.lorbemex.android.app.call.phonenumber.creator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.R;
import co.lorbemex.android.UjetPayloadType;
import co.lorbemex.android.UjetRequestListener;
import co.lorbemex.android.UjetTokenCallback;
import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.request.CreateCallRequest;
import co.lorbemex.android.request.CustomData;
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputContract;
import co.lorbemex.android.app.request.verification.security.VerificationChecker;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.menu.interactor.MenuCountRequest;
import co.lorbemex.android.common.EmptyTaskCallback;
import co.lorbemex.android.common.util.PhoneUtils;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.common.util.ProcessUtils;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallMode;
import co.lorbemex.android.data.enums.VoipProvider;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.service.LocalBinder;
import co.lorbemex.android.service.UjetActionOnlyCallService;

import java.util.HashMap;

public final class ActionOnlyCallPresenter implements ActionOnlyCallContract {
    final Context context;
    final UjetApiClient apiClient;
    final LocalRepository localRepository;
    final UjetRequestListener listener;
    final PhoneNumberInputContract.PhoneNumberInputView view;

    private final UseCaseHandler useCaseHandler;
    private final MenuCountRequest useCase;

    public ActionOnlyCallPresenter(Context context, UjetApiClient apiClient,
                                   LocalRepository localRepository, UjetRequestListener listener,
                                   PhoneNumberInputContract.PhoneNumberInputView view, UseCaseHandler useCaseHandler,
                                   MenuCountRequest useCase) {
        this.context = Preconditions.requireNonNullValue(context);
        this.apiClient = Preconditions.requireNonNullValue(apiClient);
        this.localRepository = Preconditions.requireNonNullValue(localRepository);
        this.listener = Preconditions.requireNonNullValue(listener);
        this.view = Preconditions.requireNonNullValue(view);
        this.useCaseHandler = useCaseHandler;
        this.useCase = useCase;
    }

    /**
     * phoneNumber becomes request.phoneNumber and is null when the user chose to skip entering a
     * number.
     */
    @Override
    public void createCall(String phoneNumber) {
        useCaseHandler.execute(
                useCase,
                new MenuCountRequest.MenuCountParams(),
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Object responseValue) {
                        MenuCountRequest.MenuCountResult response = (MenuCountRequest.MenuCountResult) responseValue;
                        // The count returned by MenuCountRequest is sent as the menu id of the
                        // call.
                        int menuId = response.count;
                        // An empty payload is sent for signing; a null token falls back to custom
                        // data built from null unsigned data.
                        listener.onSignPayloadRequest(new HashMap<>(),
                                UjetPayloadType.CustomData,
                                new UjetTokenCallback() {
                                    @Override
                                    public void onToken(String s) {
                                        CustomData customData;
                                        if (s != null) {
                                            customData = CustomData.fromSignedData(s);
                                        } else {
                                            customData = CustomData.fromUnsignedData(null);
                                        }

                                        // Checked on each call, so the request reports whether
                                        // verification is available on this device at that moment.
                                        boolean verifiable
                                                = new VerificationChecker(context)
                                                .isVerificationAvailable();
                                        CreateCallRequest request = new CreateCallRequest();
                                        request.call.menuId = menuId;
                                        request.call.language = localRepository.getUserPreferredLanguage();
                                        // Provider and call type are fixed to Twilio and
                                        // action-only for every request from this class.
                                        request.call.voipProvider = VoipProvider.Twilio.key;
                                        request.call.callType = CallMode.ActionOnlyCall.value;
                                        request.phoneNumber = phoneNumber;
                                        request.customData = customData;
                                        request.verifiable = verifiable;
                                        apiClient.createCall(
                                                request,
                                                new Callback<Call2>() {
                                                    @Override
                                                    public void onResponse(HttpRequest request,
                                                                           Result2<Call2> response) {
                                                        // Only status 200 counts as success; any other code,
                                                        // even another 2xx, shows the generic create-failure
                                                        // error.
                                                        if (response.code == 200) {
                                                            Call2 call = response.body;
                                                            // Stored before the service starts so the connection
                                                            // callback can read it back through getCall when
                                                            // tearing down.
                                                            localRepository.setCall(call);

                                                            // onConnected is assigned before binding because
                                                            // onServiceConnected runs it unconditionally.
                                                            final ServiceConn serviceConnection = new ServiceConn();
                                                            serviceConnection.onConnected = new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // A true result closes the screen and dials; false
                                                                    // undoes everything this call set up.
                                                                    if (view.onScheduleFinished()) {
                                                                        view.finishActivity();

                                                                        // Dials the number kept in local storage, not the
                                                                        // phoneNumber argument of createCall.
                                                                        String phoneNumber = localRepository.getActionOnlyCallNumber();
                                                                        // The service reads it when the phone goes off hook without a number.
                                                                        localRepository.setOngoingCallNumber(phoneNumber);
                                                                        PhoneUtils.dialPhoneNumber(context, phoneNumber);
                                                                    } else {
                                                                        // Teardown order: release the binding, stop the
                                                                        // service, clear the stored call and number, then
                                                                        // finish the call on the server using the id read
                                                                        // just before clearing.
                                                                        serviceConnection.unbindService();

                                                                        // Stop ActionOnlyService
                                                                        Intent intent = new Intent(context, UjetActionOnlyCallService.class);
                                                                        context.stopService(intent);

                                                                        Call2 call = localRepository.getCall();
                                                                        localRepository.setCall(null);
                                                                        localRepository.setActionOnlyCallNumber(null);

                                                                        if (call != null) {
                                                                            apiClient.finishCall(call.getId(), new EmptyTaskCallback());
                                                                        }
                                                                    }
                                                                }
                                                            };

                                                            // Binding uses flags 0, which attaches only to a
                                                            // running service, so the service is started first
                                                            // when it is not already running.
                                                            if (ProcessUtils.isServiceRunning(context, UjetActionOnlyCallService.class)) {
                                                                serviceConnection.bindService();
                                                            } else {
                                                                Intent intent = new Intent(context, UjetActionOnlyCallService.class);
                                                                context.startService(intent);

                                                                serviceConnection.bindService();
                                                            }
                                                        } else {
                                                            String message = context.getString(R.string.ujet_error_call_create_fail_android);
                                                            view.showError(message);
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(HttpRequest request, Throwable cause) {
                                                        String message = context.getString(R.string.ujet_error_call_create_fail_android);
                                                        view.showError(message);
                                                    }
                                                });
                                    }

                                    @Override
                                    public void onError() {
                                        // A failed signing request closes the whole SDK through a
                                        // local broadcast instead of showing an error on this
                                        // screen.
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("co.lorbemex.broadcast.close_sdk"));
                                    }
                                });
                    }

                    @Override
                    public void onError() {
                        // On a menu count failure, the update alert and restart happen only when
                        // onScheduleFinished returns true; otherwise nothing is shown.
                        if (view.onScheduleFinished()) {
                            view.showUpdatedAlert();
                            view.restartUjet();
                        }
                    }
                });
    }

    /**
     * Nothing to release here; PhoneNumberPresenter.start still calls it before looking up the
     * saved number.
     */
    @Override
    public void stop() {
    }

    /**
     * One-shot connection: it binds, takes the service from the LocalBinder, unbinds right away
     * and runs onConnected, so no binding is held afterwards.
     */
    final class ServiceConn implements ServiceConnection {
        Runnable onConnected;
        private UjetActionOnlyCallService service;

        void bindService() {
            Intent intent = new Intent(context, UjetActionOnlyCallService.class);
            context.bindService(intent, this, 0);
        }

        void unbindService() {
            // Returns early until onServiceConnected has stored the service, so unbinding is only
            // tried after a connection exists.
            if (service == null) {
                return;
            }

            // Skips unbinding when the service is no longer running, and logs and ignores a
            // RuntimeException from unbindService, e.g. when this connection is already unbound.
            if (ProcessUtils.isServiceRunning(context, UjetActionOnlyCallService.class)) {
                try {
                    context.unbindService(this);
                } catch (RuntimeException e) {
                    Logger.log("Skip unbind service");
                }
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            this.service = (UjetActionOnlyCallService) binder.service;

            // Unbinds before running onConnected; the teardown path calls unbindService again, and
            // the running check and catch absorb that second call.
            unbindService();

            onConnected.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes a later unbindService return early.
            service = null;
        }
    }
}
