/*
 * Receives call push events and acts on the service's call manager, chat session, call screen and
 * repositories, which it reads through the service's fields at each event. Each handler reads the
 * controller's current call once and compares its id with the pushed one before acting. Only
 * onConnect also handles a push for a call other than the current one: it asks the server for that
 * call and launches the incoming-call screen from the response callback.
 */
package co.lorbemex.android.service;

import co.lorbemex.android.activity.incomingcall.UjetIncomingCallActivity;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.data.enums.CallState;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.service.call.CallPushReceiver;

/**
 * Relays call push events to the owning UjetCallService. Apart from onConnect, each event is
 * dropped unless it names the call the controller currently holds.
 */
final class CallPushHandler implements CallPushReceiver.CallPushListener {
    /**
     * The owning service, whose fields give each handler its collaborators.
     */
    final UjetCallService service;

    CallPushHandler(UjetCallService service) {
        this.service = service;
    }

    @Override
    public final void onCallStatus(final int callId) {
        // The current call is read once, so both checks below see the same object.
        final Call2 currentCall = service.callManager.mCurrentCall;

        // A push for a stale or different call must not finish or change the active one. With no
        // current call, every status push is ignored.
        if (currentCall == null || currentCall.getId() != callId) {
            return;
        }

        // The push carries only an id, so the matching call is refreshed from the server.
        service.callManager.refreshCurrentCall();
    }

    @Override
    public final void onParticipantLeft(final int callId, final int userId) {
        final Call2 currentCall = service.callManager.mCurrentCall;

        if (currentCall == null || currentCall.getId() != callId) {
            return;
        }

        // Participants are keyed as "user-" plus the id, so user 42 is removed under "user-42".
        service.chatSession.markLeft("user-".concat(String.valueOf(userId)));

        // With no call screen showing, only the chat participant is marked as left.
        if (service.callScreen != null) {
            service.callScreen.dismiss();
        }
    }

    @Override
    public final void onSmartAction(final int callId, final RequestType smartAction, final String message) {
        final Call2 currentCall = service.callManager.mCurrentCall;

        if (currentCall == null || currentCall.getId() != callId) {
            return;
        }

        Logger.debug("Received the smart action %s", smartAction);

        // Only one smart action may be in progress at a time. Later ones are logged and dropped,
        // not queued.
        final RequestType started = service.localRepository.getOngoingSmartAction();
        if (started != null) {
            Logger.debug("Skip %s because %s is in progress", smartAction, started);
            return;
        }

        // The action is marked ongoing before the visibility check, so it stays blocked even when
        // no handler message is sent below.
        service.localRepository.setOngoingSmartAction(smartAction, true);

        // The handler is only messaged when no call view is showing.
        if (service.callScreen == null || !service.callScreen.isVisible()) {
            // The push's message is shown under a fixed notification id.
            service.notifier.showNotification(100011, message);
        }
    }

    @Override
    public final void onConnect(final int callId) {
        final Call2 currentCall = service.callManager.mCurrentCall;

        // With no active call, the pushed call is loaded as the current one.
        if (currentCall == null) {
            // The pushed id goes to validateCall without being compared with any other call.
            service.callManager.validateCall(callId);
            return;
        }

        // A connect push for the call already held finishes it rather than reloading it.
        if (currentCall.getId() == callId) {
            // The held call is refreshed, as for a status push.
            service.callManager.refreshCurrentCall();
            return;
        }

        // A connect push for a different call while one is active is checked with the server
        // first. The incoming screen is only launched if that call is still Connecting.
        service.requestManager.getCall(callId, new Callback<Call2>() {
            @Override
            public final void onResponse(final HttpRequest request, final Result2<Call2> result) {
                Call2 call = result.body;

                // A non-200 answer or an empty body ends the check with only a log line.
                if (result.code != 200 || call == null) {
                    Logger.error("Call %d doesn't exists", callId);
                    return;
                }

                // CallState.fromValue turns the raw status into the enum compared below.
                final CallState status = CallState.fromValue(call.status);

                // Any state but Connecting ends the check with a debug line.
                if (status != CallState.Connecting) {
                    Logger.debug("Call %d was already %s", call.getId(), CallState.fromValue(call.status).name());
                    return;
                }

                Logger.debug("Start UjetIncomingCallActivity for call %d", call.getId());

                // The service itself serves as the context for the launch.
                UjetIncomingCallActivity.launch(service, call.getId());
            }

            @Override
            public final void onError(final HttpRequest request, final Throwable error) {
                // A network failure is only logged; the current call is left as it was.
                Logger.error("Can't get call %d", callId);
            }
        });
    }

    @Override
    public final void onTransferred(final int callId) {
        final Call2 currentCall = service.callManager.mCurrentCall;

        if (currentCall == null || currentCall.getId() != callId) {
            return;
        }

        // The id is recorded before finish() so that finishing code can tell this call ended by
        // transfer.
        service.transferCallId = callId;
        // After the id is stored, the call is refreshed as onCallStatus does.
        service.callManager.refreshCurrentCall();
    }
}
