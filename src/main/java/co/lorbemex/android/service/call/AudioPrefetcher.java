/*
 * Downloads three prompt audio files (connecting, recording, holding) as soon as it is
 * constructed, and plays them in that fixed order through a TaskQueue once start is called. Two
 * kinds of state meet here. The download callbacks move the per-file download states, while start
 * and the proceed methods move the playback state. Each process method plays only when the
 * playback state points at its own step, so whichever comes later (the download finishing or
 * playback reaching that step) triggers the play. A failed download skips its step instead of
 * halting the sequence.
 */
package co.lorbemex.android.service.call;

import android.content.Context;
import android.webkit.URLUtil;

import co.lorbemex.android.clean.usecase.UseCase;
import co.lorbemex.android.clean.usecase.UseCaseHandler;
import co.lorbemex.android.clean.usecase.lookup.impl.AudioUrlsRequest;
import co.lorbemex.android.clean.entity.labels.TextLabels;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.common.audio.TaskQueue;
import co.lorbemex.android.common.util.NetworkUtils;

import java.io.File;

public final class AudioPrefetcher {

    Context appContext;
    private TaskQueue taskQueue;

    private UseCaseHandler interactor;
    private AudioUrlsRequest request;

    /**
     * Filled from the server labels in the constructor's success callback and null until then.
     */
    String connectingUrl;
    String recordingUrl;
    String holdingUrl;

    /**
     * Local file paths reported by the download callbacks; each is read only when its download
     * state is DOWNLOAD_DONE.
     */
    String connectingPath;
    String recordingPath;
    String holdingPath;

    private boolean withRecording;

    /**
     * Playback stage. start acts only in STATE_IDLE, and STATE_RELEASED is reached after holding
     * is handled or release is called.
     */
    static final int STATE_IDLE = 1;
    static final int STATE_PLAYING_CONNECTING = 2;
    static final int STATE_PLAYING_RECORDING = 3;
    static final int STATE_PLAYING_HOLDING = 4;
    static final int STATE_RELEASED = 5;

    /**
     * Per-file download progress. DOWNLOAD_IDLE means the label URLs have not arrived yet, so a
     * process method that sees it does nothing and waits for a later download callback to call it
     * again.
     */
    static final int DOWNLOAD_IDLE = 1;
    static final int DOWNLOAD_IN_PROGRESS = 2;
    static final int DOWNLOAD_DONE = 3;
    static final int DOWNLOAD_FAILED = 4;

    int state;

    int connectingState;
    int recordingState;
    int holdingState;

    private PrefetchCompletionListener completionListener;

    /**
     * The label request starts right away, so downloads can overlap with whatever happens before
     * start. The download states are never reset afterwards, so later start calls after reset
     * reuse these files.
     */
    AudioPrefetcher(Context context, UseCaseHandler interactor, AudioUrlsRequest request) {
        this.appContext = context.getApplicationContext();
        this.taskQueue = new TaskQueue();
        this.state = STATE_IDLE;

        this.interactor = interactor;
        this.request = request;

        this.connectingState = DOWNLOAD_IDLE;
        this.recordingState = DOWNLOAD_IDLE;
        this.holdingState = DOWNLOAD_IDLE;

        // Prefetch labels from server
        this.interactor.execute(request,
                new AudioUrlsRequest.AudioUrlsParams(false),
                new UseCase.UseCaseCallback() {
                    @Override
                    public final void onSuccess(Object response) {
                        // The response carries one label per prompt, and each label's audioUrl
                        // feeds one of the three downloads below.
                        TextLabels labels = ((AudioUrlsRequest.AudioUrlsResult) response).item;

                        connectingUrl = labels.connecting.audioUrl;
                        recordingUrl = labels.recording.audioUrl;
                        holdingUrl = labels.holding.audioUrl;

                        connectingState = DOWNLOAD_IN_PROGRESS;

                        // Prefetch audio message for connecting
                        final String filename = URLUtil.guessFileName(connectingUrl, null, null);
                        // Each file is saved in the app cache directory under the name URLUtil
                        // guesses from its URL.
                        final String filepath = new File(appContext.getApplicationContext().getCacheDir().getAbsolutePath(), filename).getAbsolutePath();
                        // The connecting and recording downloads pass 10 * 1000 = 10000 as the
                        // third argument, while holding passes 5 * 60 * 1000 = 300000.
                        NetworkUtils.downloadFile(connectingUrl, filepath, 10 * 1000, new TaskCallback() {
                            @Override
                            public final void onTaskFailure() {
                                // A failure still calls processConnecting, so if playback is
                                // already waiting at this step it moves on instead of stalling.
                                connectingState = DOWNLOAD_FAILED;
                                processConnecting();
                            }

                            @Override
                            public final void onTaskSuccess(Object result) {
                                // The stored path is whatever the download reports as its result.
                                connectingPath = (String) result;

                                connectingState = DOWNLOAD_DONE;
                                processConnecting();
                            }
                        });

                        // Recording is fetched alongside connecting, not after it, so its file may
                        // be ready before playback reaches that step.
                        recordingState = DOWNLOAD_IN_PROGRESS;

                        // Prefetch audio message for recording
                        final String filename1 = URLUtil.guessFileName(recordingUrl, null, null);
                        final String filepath1 = new File(appContext.getApplicationContext().getCacheDir().getAbsolutePath(), filename1).getAbsolutePath();
                        NetworkUtils.downloadFile(recordingUrl, filepath1, 10 * 1000, new TaskCallback() {
                            @Override
                            public final void onTaskFailure() {
                                recordingState = DOWNLOAD_FAILED;
                                processRecording();
                            }

                            @Override
                            public final void onTaskSuccess(Object result) {
                                recordingPath = (String) result;
                                recordingState = DOWNLOAD_DONE;

                                processRecording();
                            }
                        });

                        holdingState = DOWNLOAD_IN_PROGRESS;

                        // Prefetch audio message for holding
                        final String filename2 = URLUtil.guessFileName(holdingUrl, null, null);
                        final String filepath2 = new File(appContext.getApplicationContext().getCacheDir().getAbsolutePath(), filename2).getAbsolutePath();
                        NetworkUtils.downloadFile(holdingUrl, filepath2, 5 * 60 * 1000, new TaskCallback() {
                            @Override
                            public final void onTaskFailure() {
                                holdingState = DOWNLOAD_FAILED;
                                processHolding();
                            }

                            @Override
                            public final void onTaskSuccess(Object result) {
                                holdingPath = (String) result;
                                holdingState = DOWNLOAD_DONE;

                                processHolding();
                            }
                        });
                    }

                    // Without URLs nothing can be downloaded, so all three are marked failed.
                    // Calling processConnecting is enough: if playback waits at connecting, the
                    // skip chain runs through recording and holding to STATE_RELEASED and notifies
                    // the listener. If start has not run yet, the call returns and start later
                    // runs the same chain.
                    @Override
                    public final void onError() {
                        // Cancel the audio message journey
                        connectingState = AudioPrefetcher.DOWNLOAD_FAILED;
                        recordingState = AudioPrefetcher.DOWNLOAD_FAILED;
                        holdingState = AudioPrefetcher.DOWNLOAD_FAILED;

                        processConnecting();
                    }
                });
    }

    /**
     * Stops any playing audio and returns to STATE_IDLE so start can run again; download states
     * and paths are kept.
     */
    public final void reset() {
        if (taskQueue != null && taskQueue.isPlaying()) {
            taskQueue.stop();
        }

        this.state = STATE_IDLE; // Reset to idle
    }

    /**
     * Ignored unless in STATE_IDLE, so a second start without reset does nothing. If the
     * connecting file is still downloading or its URL is unknown, processConnecting returns and
     * the download callback resumes the chain later.
     */
    public final void start(boolean withRecording, PrefetchCompletionListener completionListener) {
        if (this.state != STATE_IDLE) {
            return;
        }

        this.withRecording = withRecording;
        this.completionListener = completionListener;

        this.state = STATE_PLAYING_CONNECTING; // Change state to play in queue

        processConnecting();
    }

    /**
     * After this, start is refused until reset, and every process method returns because none
     * matches STATE_RELEASED.
     */
    public final void release() {
        if (this.taskQueue != null && this.taskQueue.isPlaying()) {
            this.taskQueue.stop();
        }
        this.state = STATE_RELEASED;
    }

    final void processConnecting() {
        if (state != STATE_PLAYING_CONNECTING) {
            return;
        }
        // Both playback outcomes advance to the next step, so a playback error does not block the
        // later prompts.
        if (connectingState == DOWNLOAD_DONE) {
            // Play connecting audio only for success case
            taskQueue.play(connectingPath, false, new TaskCallback() {
                @Override
                public final void onTaskFailure() {
                    proceedAfterConnecting();
                }

                @Override
                public final void onTaskSuccess(Object result) {
                    proceedAfterConnecting();
                }
            });
        } else if (connectingState == DOWNLOAD_FAILED) {
            // prefetch failure, we need to proceed
            proceedAfterConnecting();
        }
    }

    /**
     * The state becomes STATE_PLAYING_RECORDING even when recording is skipped. With withRecording
     * false it goes straight on to holding, and a later recording download callback finds a
     * different state and does nothing.
     */
    final void proceedAfterConnecting() {
        state = STATE_PLAYING_RECORDING;

        if (withRecording) {
            processRecording();
        } else {
            proceedAfterRecording();
        }
    }

    final void processRecording() {
        if (state != STATE_PLAYING_RECORDING) {
            return;
        }

        if (recordingState == DOWNLOAD_DONE) {
            taskQueue.play(recordingPath, false, new TaskCallback() {
                @Override
                public final void onTaskFailure() {
                    proceedAfterRecording();
                }

                @Override
                public final void onTaskSuccess(Object result) {
                    proceedAfterRecording();
                }
            });
        } else if (recordingState == DOWNLOAD_FAILED) {
            // prefetch failure, we need to proceed
            proceedAfterRecording();
        }
    }

    /**
     * The listener is told right after holding is started, not after holding audio finishes. For
     * example, with holding still downloading, processHolding returns and onPrefetchDone fires at
     * once; the holding audio starts later, when its download callback finds
     * STATE_PLAYING_HOLDING.
     */
    final void proceedAfterRecording() {
        state = STATE_PLAYING_HOLDING;

        processHolding();

        if (completionListener != null) {
            completionListener.onPrefetchDone();
        }
    }

    final void processHolding() {
        if (state != STATE_PLAYING_HOLDING) {
            return;
        }

        if (holdingState == DOWNLOAD_DONE) {
            // Holding passes true as the second play argument where connecting and recording pass
            // false. Either callback outcome ends the sequence in STATE_RELEASED.
            taskQueue.play(holdingPath, true, new TaskCallback() {
                @Override
                public final void onTaskFailure() {
                    state = STATE_RELEASED; // we are done
                }

                @Override
                public final void onTaskSuccess(Object result) {
                    state = STATE_RELEASED; // we are done
                }
            });
        } else if (holdingState == DOWNLOAD_FAILED) {
            // prefetch failure, nothing to play
            state = STATE_RELEASED; // we are done
        }
    }

    public interface PrefetchCompletionListener {
        void onPrefetchDone();
    }

}
