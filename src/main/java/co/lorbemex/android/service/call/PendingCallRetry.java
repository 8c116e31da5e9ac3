/*
 * Creates a call for a stored menu id and voicemail text, but only while the manager still wants
 * that call. When creation succeeds, the call is adopted into the manager's state. If the
 * manager's request changed while creating, the new call is ended instead. Every outcome except
 * the superseded one clears the manager's menu id and voicemail text, so the manager can report
 * idle later.
 */
package co.lorbemex.android.service.call;

import co.lorbemex.android.request.CallStatusRequest;
import co.lorbemex.android.common.EmptyTaskCallback;
import co.lorbemex.android.data.enums.CallEndReason;
import co.lorbemex.android.data.enums.CallState;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.libs.logging.Logger;

public final class PendingCallRetry implements Runnable {

    final CallManager mManager;
    final int mMenuId;
    final String mVoicemailText;

    public PendingCallRetry(CallManager manager, int menuId, String voicemailText) {
        mManager = manager;
        mMenuId = menuId;
        mVoicemailText = voicemailText;
    }

    @Override
    public void run() {
        // A request superseded before this runs creates nothing.
        if (!mManager.isPendingCall(mMenuId, mVoicemailText)) {
            return;
        }

        final CallCreator.CallRequestCallback callback = new CallCreator.CallRequestCallback() {
            @Override
            public void onCallCreated(Call2 call) {
                // Checked again because the manager's request may have changed while the call was
                // being created.
                if (!mManager.isPendingCall(mMenuId, mVoicemailText)) {
                    Logger.warn("Creating an another call with menu %d, voicemail: %s",
                            mManager.mMenuId,
                            mManager.mVoicemailText);
                    final CallState state = CallState.fromValue(call.status);
                    // A call still waiting is marked Failed: canceled if it was scheduled,
                    // abandoned otherwise. Any other call is finished. In both cases it is never
                    // adopted.
                    if (state.isWaiting()) {
                        mManager.mApiClient.updateCall(call.getId(),
                                new CallStatusRequest(CallState.Failed,
                                        state.isScheduled()
                                                ? CallEndReason.EndUserCanceled
                                                : CallEndReason.EndUserAbandoned,
                                        "behind call"), null);
                    } else {
                        mManager.mApiClient.finishCall(call.getId(), new EmptyTaskCallback());
                    }
                    return;
                }

                // These are cleared before adoption, so that onCallFinished can report idle if the
                // new call is already finished.
                mManager.mMenuId = 0;
                mManager.mVoicemailText = null;
                // This is the same newer-id rule that CallManager.validateCall uses.
                if (mManager.mCurrentCall == null || call.getId() >= mManager.mCurrentCall.getId()) {
                    mManager.mCurrentCall = call;
                    if (call.getId() == mManager.mPendingCallId) {
                        mManager.mPendingCallId = 0;
                    }
                    if (mManager.mListener != null) {
                        mManager.mListener.onCallUpdated(call);
                    }
                    if (mManager.mCurrentCall.isFinished()) {
                        mManager.onCallFinished(mManager.mCurrentCall);
                    }
                }
                // The call is still created after the service is gone, so it is ended through
                // finishOngoingCall right away.
                if (mManager.mServiceDestroyed) {
                    Logger.warn("Finish the call %d after service destroyed", call.getId());
                    mManager.endCall(null, null);
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                mManager.mMenuId = 0;
                mManager.mVoicemailText = null;
                if (mManager.mListener != null) {
                    mManager.mListener.onError("Failed to create a call", statusCode, message);
                }
            }

            // Cancellation is reported as onCallCreated, with no call passed.
            @Override
            public void onCancelled() {
                mManager.mMenuId = 0;
                mManager.mVoicemailText = null;
                if (mManager.mListener != null) {
                    mManager.mListener.onCallCreated();
                }
            }
        };
        // The task is run directly on the calling thread, not posted elsewhere.
        new CreateCallTask(mManager.mWorker, mVoicemailText, mMenuId, callback).run();
    }
}
