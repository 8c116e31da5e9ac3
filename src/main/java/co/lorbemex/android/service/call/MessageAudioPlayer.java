/*
 * Plays prompt audio for incoming pending calls by driving one shared AudioPrefetcher, for one
 * call at a time. A call is skipped if it is not an incoming pending call, is already active, has
 * played before, or has a lower id than the active call; a higher id interrupts the active call.
 * When the prefetcher signals done, the call id is recorded as played, the active id is cleared
 * and the caller's callback runs.
 */
package co.lorbemex.android.service.call;

import android.content.Context;
import android.util.SparseBooleanArray;

import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.usecase.lookup.impl.AudioUrlsRequest;
import co.lorbemex.android.data.enums.CallKind;
import co.lorbemex.android.data.enums.CallState;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.libs.logging.Logger;

public final class MessageAudioPlayer {

    public interface PlayCompleteCallback {
        void onComplete();
    }

    /**
     * Id of the call whose messages are being played, 0 if none
     */
    int activeCallId;
    /**
     * Ids of all calls whose audible messages were played
     */
    final SparseBooleanArray playedCallIds = new SparseBooleanArray();

    private final AudioPrefetcher prefetcher;

    public MessageAudioPlayer(Context context, UseCaseHandler interactor, AudioUrlsRequest request) {
        prefetcher = new AudioPrefetcher(context, interactor, request);
    }

    /**
     * CallState.fromValue can return null for an unknown status, and such a call counts as not
     * audible.
     */
    public static boolean isIncomingAudible(Call2 call) {
        return CallKind.fromValue(call.type) == CallKind.Incoming
                && CallState.fromValue(call.status) != null && CallState.fromValue(call.status).isPending();
    }

    public final void stop() {
        // Release the prefetcher and stop playing
        prefetcher.release();
        // Only the active id is cleared; played ids are kept, so a call already played stays
        // skipped.
        activeCallId = 0;
    }

    public final void playAudibleMessage(final Call2 call, final PlayCompleteCallback callback) {
        if (!isIncomingAudible(call)
                || isActiveCall(call)
                || isAlreadyPlayed(call)) {
            return;
        }

        final int callId = call.getId();
        // For example, with call 12 active, call 10 is skipped and call 15 takes over.
        if (activeCallId != 0
                && callId < activeCallId) {
            // Ignore old calls
            Logger.warn("Skipped playing audible messages for call %d", callId);
            return;
        }

        // Interrupt current call if any
        activeCallId = callId;

        // reset returns the prefetcher to STATE_IDLE, including after stop's release, so start is
        // accepted.
        prefetcher.reset();
        prefetcher.start(call.recordingPermitted, new AudioPrefetcher.PrefetchCompletionListener() {
            @Override
            public final void onPrefetchDone() {
                // Add to already played list
                playedCallIds.append(callId, true);

                activeCallId = 0;

                callback.onComplete();
            }
        });
    }

    public final boolean isActiveCall(Call2 call) {
        return call.getId() == activeCallId;
    }

    public final boolean isAlreadyPlayed(Call2 call) {
        return playedCallIds.get(call.getId(), false);
    }
}
