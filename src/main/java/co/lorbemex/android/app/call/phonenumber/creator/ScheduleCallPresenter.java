/*
 * Schedules a call for a given phone number. It reads the time saved earlier in the local
 * repository and asks the menu count use case for the menu id. It then has a fresh CallCreator
 * fetch VoIP providers and create the call through ScheduledCallProviderCallback. On creation the
 * call is stored and the view shows the confirmation. Cancellation, a failed menu lookup and a
 * call error all end in showError, and every outcome first asks view.onScheduleFinished() whether
 * to show anything.
 */
package co.lorbemex.android.app.call.phonenumber.creator;

import android.content.Context;

import java.util.Date;

import co.lorbemex.android.R;
import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputContract;
import co.lorbemex.android.clean.language2.LanguageRequest;
import co.lorbemex.android.clean.menu.interactor.MenuCountRequest;
import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.network.AuthManager;
import co.lorbemex.android.service.call.CallCreator;
import co.lorbemex.android.service.call.ScheduledCallProviderCallback;

/**
 * Creates the scheduled call at the time picked before (kept in LocalRepository) for the given
 * phone number, then shows the confirmation.
 */
public final class ScheduleCallPresenter implements ActionOnlyCallContract {
    /**
     * These four pass through Preconditions.requireNonNullValue in the constructor and are shared
     * with the callbacks that run later.
     */
    final Context context;
    final UjetApiClient apiClient;
    final LocalRepository localRepository;
    final PhoneNumberInputContract.PhoneNumberInputView view;

    private final UseCaseHandler useCaseHandler;
    private final LanguageRequest languageRequest;
    private final MenuCountRequest menuCountRequest;

    public ScheduleCallPresenter(Context context, UjetApiClient apiClient, AuthManager authManager,
                                 LocalRepository localRepository,
                                 PhoneNumberInputContract.PhoneNumberInputView view,
                                 UseCaseHandler useCaseHandler, LanguageRequest languageRequest,
                                 MenuCountRequest menuCountRequest) {
        this.context = Preconditions.requireNonNullValue(context);
        this.apiClient = Preconditions.requireNonNullValue(apiClient);
        this.localRepository = Preconditions.requireNonNullValue(localRepository);
        this.view = Preconditions.requireNonNullValue(view);
        // The three use-case fields are stored as given; they are first dereferenced when
        // createCall runs.
        this.useCaseHandler = useCaseHandler;
        this.languageRequest = languageRequest;
        this.menuCountRequest = menuCountRequest;
    }

    @Override
    public void createCall(final String phoneNumber) {
        // The date is read once, before the asynchronous lookup, so the callbacks schedule the
        // time as it stood when createCall was called.
        final Date scheduledAt = localRepository.getScheduledDate();
        useCaseHandler.execute(menuCountRequest, new MenuCountRequest.MenuCountParams(),
                new UseCase.UseCaseCallback() {
                    @Override
                    public void onSuccess(Object responseValue) {
                        // As for the other call creators, the menu count result is the call's menu id.
                        int menuId = ((MenuCountRequest.MenuCountResult) responseValue).count;
                        // A new CallCreator is made for each attempt, sharing this presenter's
                        // client, language request, handler and repository.
                        CallCreator creator = new CallCreator(context, apiClient, languageRequest,
                                useCaseHandler, localRepository);
                        creator.fetchVoipProviders(new ScheduledCallProviderCallback(creator, menuId,
                                scheduledAt, phoneNumber, new CallCreator.CallRequestCallback() {
                                    @Override
                                    public void onCallCreated(Call2 call) {
                                        // The call is saved before the view is asked, so it is
                                        // kept even when the view declines to show the
                                        // confirmation.
                                        localRepository.setCall(call);
                                        if (view.onScheduleFinished()) {
                                            view.showScheduleConfirm();
                                        }
                                    }

                                    @Override
                                    public void onCancelled() {
                                        // Cancellation carries no message, so the generic
                                        // create-failure string is what the user sees.
                                        showError(null);
                                    }

                                    @Override
                                    public void onError(int code, String message) {
                                        // The code only reaches the log; the user sees the
                                        // message, or the generic string when it is null.
                                        Logger.warn("Failed to schedule a call [%d] %s", code, message);
                                        showError(message);
                                    }
                                }));
                    }

                    @Override
                    public void onError() {
                        showError(null);
                    }
                });
    }

    /**
     * Shows message, or R.string.ujet_error_call_create_fail_android when message is null, only if
     * view.onScheduleFinished() returns true; otherwise nothing is shown.
     */
    private void showError(String message) {
        if (view.onScheduleFinished()) {
            view.showError(message != null ? message : context.getString(R.string.ujet_error_call_create_fail_android));
        }
    }

    /** PhoneNumberPresenter calls this as the number screen starts: nothing to do before createCall. */
    @Override
    public void stop() {
    }
}
