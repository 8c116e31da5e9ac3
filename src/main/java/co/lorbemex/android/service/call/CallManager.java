/*
 * Keeps track of one current call and keeps it up to date from the API client. It also records a
 * call id waiting to replace the current call (mPendingCallId) and a menu id and voicemail text
 * for a call being created. validateCall decides whether a call id from a push becomes the current
 * call, and may end the old call first through finishOngoingCall. finishOngoingCall sends an end
 * status, resends it while the server reports the call unfinished, and runs a completion callback.
 * onCallFinished clears the local state and reports idle when nothing is pending. The fields are
 * public, and PendingCallRetry also changes them.
 */
package co.lorbemex.android.service.call;

import android.text.TextUtils;

import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.request.CallStatusRequest;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.common.util.MainThread;
import co.lorbemex.android.data.enums.CallEndReason;
import co.lorbemex.android.data.enums.CallState;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.libs.logging.Logger;

import java.util.Locale;

public final class CallManager {

    /**
     * The call being tracked, or null when there is none. In the fetch paths, a fetched call
     * replaces it only when its id is equal to or greater than the current id.
     */
    public Call2 mCurrentCall;
    /**
     * A value above zero means a call for this menu is being created, and onCallFinished then does
     * not report idle. PendingCallRetry resets it and mVoicemailText.
     */
    public int mMenuId = 0;
    public String mVoicemailText = null;
    public Listener mListener;
    /**
     * Id of a call whose fetch is in flight, or 0 when there is none. It is cleared when a fetched
     * call with that id becomes current, or when the fetch fails.
     */
    int mPendingCallId = 0;
    /**
     * Gates the polling chain in scheduleRefresh. Each scheduled runnable and each callback checks
     * it again, so setting it false stops polling at the next tick.
     */
    public boolean mActive = false;
    /**
     * The post-increment compares before adding, so the finishOngoingCall callback resends a
     * status only while this is 0, 1 or 2. That makes three resends at most.
     */
    int mRetryCount = 0;
    /**
     * PendingCallRetry reads this to end a call whose creation finished after the service was
     * destroyed.
     */
    public boolean mServiceDestroyed = false;

    final UjetApiClient mApiClient;
    final CallCreator mWorker;

    public CallManager(UjetApiClient apiClient, CallCreator worker) {
        mApiClient = apiClient;
        mWorker = worker;
    }

    /**
     * Reloads the current call by id and keeps the result only if that same call is still current
     * when the response arrives.
     */
    public final void refreshCurrentCall() {
        final Call2 call = mCurrentCall;
        if (call == null) {
            return;
        }
        mApiClient.getCallWithCallback(call.getId(), new TaskCallback<Call2>() {
            @Override
            public void onTaskSuccess(Call2 data) {
                // The current call may have been cleared or swapped while the request was in
                // flight. In that case the response is stale and is dropped.
                if (mCurrentCall == null || mCurrentCall.getId() != data.getId()) {
                    return; // Ignore because current call is not valid
                }

                mCurrentCall = data;
                if (mListener != null) {
                    mListener.onCallReplaced(data);
                }
                // A finished call goes to onCallFinished, which clears mCurrentCall and mActive.
                if (mCurrentCall.isFinished()) {
                    onCallFinished(mCurrentCall);
                }
            }

            @Override
            public void onTaskFailure() {
                if (mListener != null) {
                    mListener.onError("Failed to get the ongoing call", 0, null);
                }
            }
        });
    }

    /**
     * Has three branches. With no current call, the fetched call is adopted. With a different id,
     * the fetched call replaces the current one, ending it first unless it is voicemail. With the
     * same id, the current call is simply refreshed.
     */
    public final void validateCall(int callId) {
        Logger.verbose("Validating the call %d, current: %d, concerned: %d",
                callId, mCurrentCall != null ? mCurrentCall.getId() : 0, mPendingCallId);
        if (mCurrentCall == null) {
            mPendingCallId = callId;
            mApiClient.getCallWithCallback(callId, new TaskCallback<Call2>() {
                @Override
                public void onTaskSuccess(Call2 data) {
                    // Example: current call 12 was set by another path while the fetch for 10 was
                    // in flight. Since 10 < 12, call 10 is dropped.
                    if (mCurrentCall == null || data.getId() >= mCurrentCall.getId()) {
                        mCurrentCall = data;
                        // The pending id is cleared only if it still names this call, because a
                        // later validateCall may have overwritten it.
                        if (data.getId() == mPendingCallId) {
                            mPendingCallId = 0;
                        }
                        if (mListener != null) {
                            mListener.onCallUpdated(data);
                        }
                        if (mCurrentCall.isFinished()) {
                            onCallFinished(mCurrentCall);
                        }
                    }
                }

                @Override
                public void onTaskFailure() {
                    mPendingCallId = 0;
                    if (mListener != null) {
                        String message = String.format(Locale.US,"Call %d doesn't exists", callId);
                        mListener.onError(message, 0, null);
                    }
                }
            });
        } else if (mCurrentCall.getId() != callId) {
            mPendingCallId = callId;
            mApiClient.getCallWithCallback(callId, new TaskCallback<Call2>() {
                @Override
                public void onTaskSuccess(final Call2 data) {
                    // A voicemail call or a finished call never displaces the current call.
                    if (data.isVoicemail() || data.isFinished()) {
                        mPendingCallId = 0;
                        Logger.debug("Skip the call %d because %s",
                                data.getId(), CallState.fromValue(data.status).name());
                        return;
                    }
                    // No current call, or only a voicemail call: switch directly without ending
                    // anything.
                    if (mCurrentCall == null || mCurrentCall.isVoicemail()) {
                        if (mCurrentCall == null || data.getId() >= mCurrentCall.getId()) {
                            mCurrentCall = data;
                            if (data.getId() == mPendingCallId) {
                                mPendingCallId = 0;
                            }
                            if (mListener != null) {
                                mListener.onCallUpdated(data);
                            }
                            if (mCurrentCall.isFinished()) {
                                onCallFinished(mCurrentCall);
                            }
                        }
                        return;
                    }

                    // Finish the current call first, then switch to the new one
                    finishOngoingCall(null, null, new Runnable() {
                        @Override
                        public void run() {
                            // finishOngoingCall has already run onCallFinished, so mCurrentCall is
                            // normally null here and the new call is adopted. The check still
                            // guards against a newer call set in the meantime.
                            if (mCurrentCall == null || data.getId() >= mCurrentCall.getId()) {
                                mCurrentCall = data;
                                if (data.getId() == mPendingCallId) {
                                    mPendingCallId = 0;
                                }
                                if (mListener != null) {
                                    mListener.onCallUpdated(data);
                                }
                                if (mCurrentCall.isFinished()) {
                                    onCallFinished(mCurrentCall);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onTaskFailure() {
                    mPendingCallId = 0;
                    // When a current call exists, it is kept and no idle is reported.
                    if (mCurrentCall == null) {
                        if (mListener != null) {
                            mListener.onIdle();
                        }
                    }
                    Logger.warn("Ignore the new call %d because not exists", callId);
                }
            });
        } else {
            refreshCurrentCall();
        }
    }

    /**
     * Ends the current call on the server and runs onComplete once on every path: when there is no
     * call to end, after the server answers, after the retries run out, or after a network error.
     */
    public final void finishOngoingCall(final CallEndReason reason,
            final String note, final Runnable onComplete) {
        // When there is nothing to end, onComplete runs synchronously before return.
        if (mCurrentCall == null || mCurrentCall.isFinished()) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        // The id is captured because mCurrentCall is cleared at the end of this method, before any
        // response arrives.
        final int callId = mCurrentCall.getId();
        Logger.debug("Finish the ongoing call %d", callId);
        final Callback<Call2> callback = new Callback<Call2>() {
            @Override
            public void onResponse(HttpRequest request, Result2<Call2> result) {
                final Call2 call = result.body;
                if (call != null) {
                    if (mListener != null) {
                        mListener.onCallReplaced(call);
                    }

                    final CallState state = CallState.fromValue(call.status);
                    final boolean finished =
                            state == CallState.Finished || state == CallState.Failed;
                    // Passing this callback again sends each resend's response back here.
                    // sendStatus picks the status from the server's latest state, so a call still
                    // reported queued is sent Failed/EndUserAbandoned again.
                    if (!finished && mRetryCount++ < 3) {
                        sendStatus(reason, note, call.getId(), CallState.fromValue(call.status),
                                this);
                        return;
                    }

                    if (onComplete != null) {
                        onComplete.run();
                    }
                } else {
                    Logger.warn("Failed to cancel the call %d by %s", callId, result.errorMessage);
                    if (onComplete != null) {
                        onComplete.run();
                    }
                }
            }

            @Override
            public void onError(HttpRequest request, Throwable e) {
                Logger.debug(e, "Failed to cancel the call %d", callId);
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        };

        sendStatus(reason, note, mCurrentCall.getId(), CallState.fromValue(mCurrentCall.status),
                callback);
        // Local state is cleared right away without waiting for the server, so the listener may
        // get onIdle before onCallReplaced arrives from the response.
        onCallFinished(mCurrentCall);
    }

    /**
     * Clears the current call and mActive, which stops polling. onIdle is reported only when no
     * call is pending and none is being created.
     */
    public final void onCallFinished(Call2 call) {
        if (mPendingCallId > 0) {
            Logger.debug("Call %d finished, next call %d", call.getId(), mPendingCallId);
        } else if (mMenuId > 0) {
            Logger.debug("Call %d finished, creating next call with menu %d, voicemail %s",
                    call.getId(), mMenuId, mVoicemailText);
        } else {
            Logger.debug("Call %d finished as %s",
                    call.getId(),
                    call.status,
                    call.failReason);
        }
        mCurrentCall = null;
        mActive = false;
        if (mPendingCallId == 0 && mMenuId == 0) {
            if (mListener != null) {
                mListener.onIdle();
            }
        }
    }

    /**
     * Does nothing without a current call, and there is no completion callback.
     */
    public final void endCall(final CallEndReason reason, final String note) {
        if (mCurrentCall == null) {
            return;
        }

        finishOngoingCall(reason, note, null);
    }

    /**
     * Order of precedence: queued or assigned gives Failed/EndUserAbandoned and ignores reason.
     * Connected gives Finished. Otherwise a given reason gives Failed with that reason and note.
     * Scheduled gives Failed/EndUserCanceled, and anything else gives Finished. Example: a
     * connected call ended with a reason is still sent Finished with no reason or note.
     */
    final void sendStatus(CallEndReason reason, String note, int callId, CallState state,
            Callback<Call2> callback) {
        if (state.isQueuedOrAssigned()) {
            CallStatusRequest request = new CallStatusRequest(CallState.Failed,
                    CallEndReason.EndUserAbandoned, note);
            mApiClient.updateCall(callId, request, callback);
        } else if (state.isConnected()) {
            CallStatusRequest request = new CallStatusRequest(CallState.Finished, null, null);
            mApiClient.updateCall(callId, request, callback);
        } else if (reason != null) {
            CallStatusRequest request = new CallStatusRequest(CallState.Failed, reason, note);
            mApiClient.updateCall(callId, request, callback);
        } else if (state.isScheduled()) {
            CallStatusRequest request = new CallStatusRequest(CallState.Failed,
                    CallEndReason.EndUserCanceled, null);
            mApiClient.updateCall(callId, request, callback);
        } else {
            CallStatusRequest request = new CallStatusRequest(CallState.Finished, null, null);
            mApiClient.updateCall(callId, request, callback);
        }
    }

    /**
     * Passing true starts a polling chain. Each true call starts its own chain, while false lets
     * existing chains stop at their next check.
     */
    public final void setActive(boolean active) {
        mActive = active;
        if (active) {
            scheduleRefresh();
        }
    }

    /**
     * The menu id must match exactly, but the voicemail text is compared only by emptiness. "abc"
     * matches "xyz", and null matches "".
     */
    public final boolean isPendingCall(int menuId, String voicemailText) {
        return mMenuId == menuId && TextUtils.isEmpty(mVoicemailText) == TextUtils.isEmpty(voicemailText);
    }

    /**
     * Polls every 5 s while the call is not yet connected or its status is unknown, and every 30 s
     * after that. The chain continues only after a successful fetch.
     */
    final void scheduleRefresh() {
        if (!mActive) {
            return;
        }

        // Example: a status whose code is below Connected's code counts as waiting, so the next
        // poll comes in 5000 ms.
        final boolean waiting = mCurrentCall == null
                || CallState.fromValue(mCurrentCall.status) == null
                || CallState.fromValue(mCurrentCall.status).code < CallState.Connected
                .code;
        final long interval = waiting ? 5000L : 30000L;

        MainThread.postDelayed(new Runnable() {
            @Override
            public void run() {
                // State is checked again when the delay ends, because the call may have finished
                // or polling may have been turned off meanwhile.
                if (!mActive || mCurrentCall == null) {
                    return;
                }

                mApiClient.getCallWithCallback(mCurrentCall.getId(), new TaskCallback<Call2>() {
                    @Override
                    public void onTaskSuccess(Call2 data) {
                        if (!mActive) {
                            return;
                        }

                        // A response for a call that is no longer current is ignored, but the
                        // chain is still rescheduled.
                        if (mCurrentCall != null && mCurrentCall.getId() == data.getId()) {
                            mCurrentCall = data;
                            if (mListener != null) {
                                mListener.onCallReplaced(data);
                            }
                            if (mCurrentCall.isFinished()) {
                                onCallFinished(mCurrentCall);
                            }
                        }

                        // The next interval is worked out again from the updated status.
                        scheduleRefresh();
                    }

                    // No reschedule happens here, so a failed fetch ends polling until
                    // setActive(true) is called again.
                    @Override
                    public void onTaskFailure() {
                        if (!mActive) {
                            return;
                        }

                        if (mListener != null) {
                            mListener.onError("Failed to get the ongoing call", 0, null);
                        }
                    }
                });
            }
        }, interval);
    }

    /**
     * onCallUpdated reports a newly adopted call, and onCallReplaced a fresh copy of the same
     * call. onCallCreated is also used by PendingCallRetry when creation is cancelled.
     */
    public interface Listener {
        void onIdle();

        void onError(String reason, int code, String error);

        void onCallUpdated(Call2 call);

        void onCallCreated();

        void onCallReplaced(Call2 call);
    }
}
