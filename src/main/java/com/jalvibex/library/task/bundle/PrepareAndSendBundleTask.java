/*
 * Moves each pending report generation through a chain of states on an AsyncTask background
 * thread, skipping generations still in SaveData. For a generation in FormBundle, it waits for the
 * last fragment to be saved and merges the recorded video. It then exports events, attachments, a
 * manifest and any crash file, zips them into a bundle, and stores an issue request that carries
 * the bundle's Base64 MD5. When the network is reachable, it gets a session at most once per
 * successful run, creates the issue on the server, uploads the bundle to the returned endpoint and
 * removes the generation's files. State is written onto the shared GenerationInfo objects and
 * reported to the optional listener, so later steps and later runs pick up where earlier ones
 * stopped.
 */
package com.jalvibex.library.task.bundle;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.JalvibexUnityAdapter;
import com.jalvibex.library.CaptureException;
import com.jalvibex.library.LibraryContext;
import com.jalvibex.library.RecordingSettings;
import com.jalvibex.library.attachment.AttachmentWriter;
import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.NoVideoReason;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.data.StorageType;
import com.jalvibex.library.data.VideoInfoItem;
import com.jalvibex.library.events.storage.EventRecorder;
import com.jalvibex.library.json.JsonUtils;
import com.jalvibex.library.lifecycle.LifecycleEventDispatcher;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.resourcestore.FragmentStore;
import com.jalvibex.library.send.JalvibexSession;
import com.jalvibex.library.send.SendBundleListener;
import com.jalvibex.library.serverapi.AmazonService;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.LoadStatus;
import com.jalvibex.library.serverapi.data.LogAttrs;
import com.jalvibex.library.serverapi.data.Manifest;
import com.jalvibex.library.serverapi.data.Stream;
import com.jalvibex.library.serverapi.data.network.NetworkStatus;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.StringUtils;
import com.jalvibex.library.util.TimeUtils;
import com.jalvibex.library.util.ZipArchiver;
import com.jalvibex.library.video.VideoEditor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Forms report bundles for pending generations, creates issues on the server and uploads the bundles.
 */
public class PrepareAndSendBundleTask extends AsyncTask<Void, Void, com.jalvibex.library.task.AsyncTaskResult<Boolean>> {
    /**
     * Tag passed to the Logger calls in this class; messages written through android.util.Log use
     * Jalvibex.LOG_TAG instead.
     */
    private static final String TAG = "b";

    /**
     * Source of host-supplied attachments, read on the background thread in collectAttachments;
     * volatile so a value set on the calling thread is visible there, and null means only the
     * Unity path can supply attachments.
     */
    private volatile ReportAttachmentsProvider attachmentsProvider;
    /**
     * One editor instance is reused for every generation this task processes.
     */
    private final VideoEditor videoEditor = new VideoEditor();

    private final String appToken;
    /**
     * Processed in list order; the loop writes BundleState and CreateIssueResponse onto these
     * elements in place, so the caller sees the states they reached.
     */
    private final List<GenerationInfo> generations;

    /**
     * Optional observer of state changes and per-generation errors; volatile for the same
     * cross-thread reason as the provider, and each call site checks it for null.
     */
    private volatile SendBundleListener listener;


    /**
     * The app token goes into each issue request twice: once when the request is built and again
     * in setTokens before sending. The list reference is kept as given, not copied.
     */
    public PrepareAndSendBundleTask(String appToken, List<GenerationInfo> generations) {
        this.appToken = appToken;
        this.generations = generations;
    }

    /**
     * Meant to be set before execute(); a value set later may or may not be seen, depending on
     * when collectAttachments runs.
     */
    public void setAttachmentsProvider(ReportAttachmentsProvider attachmentsProvider) {
        this.attachmentsProvider = attachmentsProvider;
    }

    /**
     * Set before execute() so that the first state change of the first generation is reported.
     */
    public void setListener(SendBundleListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Returns false early when no session handler exists or the server marks the session invalid.
     * Otherwise it returns the error of the last failing generation, or true if none failed. A
     * later success does not clear an earlier error: if the second of three generations throws and
     * the third succeeds, the result still wraps the second one's exception.
     */
    @Override
    protected com.jalvibex.library.task.AsyncTaskResult<Boolean> doInBackground(Void... unused) {
        Logger.trace(TAG, "starting a job");
        com.jalvibex.library.task.AsyncTaskResult<Boolean> result = null;
        // Kept across loop iterations so one valid session serves all generations; while its
        // result stays null, each generation that needs the network asks again.
        CreateSessionResponse createSessionResponse = null;
        for (GenerationInfo generationInfo: generations) {
            // Generations still in SaveData are not touched at all and keep their state for a
            // later run.
            if (generationInfo.BundleState == GenerationInfo.State.SaveData) {
                continue;
            }

            Logger.trace(TAG, "processing generation " + generationInfo.Generation + "; " + generationInfo.toJsonObject());
            SendBundleInfo sendBundleInfo = null;
            CreateIssueRequest createIssueRequest = null;
            try {
                LibraryContext libraryContext = LibraryContext.getInstance();
                FragmentStore fragmentStore = libraryContext.getFragmentStore();

                // Only this state builds a bundle; generations already past it reuse the request
                // saved in an earlier run.
                if (generationInfo.BundleState == GenerationInfo.State.FormBundle) {
                    // If last fragment data hasn't been saved yet we need to wait for this to be done
                    ScheduledFuture<?> saveLastFragmentDataFinished =
                            libraryContext.getFragmentStore().getSaveLastFragmentDataFuture();
                    // get() blocks until the save finishes; a failure inside that save comes out
                    // as an exception and is handled by the catch below like any other error for
                    // this generation.
                    if (saveLastFragmentDataFinished != null) {
                        saveLastFragmentDataFinished.get();
                    }
                    // Loaded only after the wait above, so the last fragment's data is on disk
                    // when it is read.
                    sendBundleInfo = fragmentStore.loadSendBundleInfo(generationInfo.Generation, generationInfo.StorageType);
                    // Only NDK crashes get the last fragment's end timestamp rebuilt; other report
                    // types use VideoInfo as loaded.
                    if (sendBundleInfo.CrashInfo != null && sendBundleInfo.CrashInfo.isNdkCrash) {
                        // We have received notification about crash via another fragment, need to correct its timestamp
                        restoreLastFragmentDuration(sendBundleInfo);
                    }
                    // A null result means prepareVideo dropped the report, and the else branch
                    // sends the generation straight to Cleanup.
                    VideoEditor.MovieInfo movieInfo = prepareVideo(sendBundleInfo, generationInfo);
                    if (movieInfo != null) {
                        Logger.debug(TAG, StringUtils.formatWithDefaultLocale("MovieInfo with start timestamp {0}; " +
                                "end timestamp {1}", movieInfo.startTimestamp, movieInfo.endTimestamp), true);

                        // Built before writeBundleFiles because that method stores
                        // has_jalvibex_error on this same request object.
                        createIssueRequest = createIssueRequest(movieInfo, sendBundleInfo);

                        writeBundleFiles(sendBundleInfo, movieInfo, generationInfo.Generation,
                                generationInfo.StorageType, createIssueRequest);

                        // Must follow writeBundleFiles, since it hashes the zip that method
                        // writes; it is null when hashing fails.
                        createIssueRequest.bundle_md5 = calculateBundleMd5(generationInfo);

                        // Copied only after writeBundleFiles, because collectAttachments may
                        // replace sendBundleInfo.Labels with an override attachment, and the
                        // request must carry those labels.
                        createIssueRequest.labels = sendBundleInfo.Labels;

                        // Persisted so a run that stops before the upload can reload the request
                        // with loadCreateIssueRequest later.
                        fragmentStore.saveCreateIssueRequest(generationInfo.Generation, generationInfo.StorageType,
                                createIssueRequest);

                        // Despite its name, this holds the recording settings' video format
                        // string, stored next to the generation.
                        String bundleName = libraryContext.getRecordingSettings().getVideoFormat();
                        fragmentStore.saveVideoFormat(generationInfo.Generation, bundleName);

                        // mark this generation as ready for creating issue
                        generationInfo.BundleState = GenerationInfo.State.CreateIssue;

                        if (listener != null) {
                            listener.onStateChanged(generationInfo);
                        }
                    } else {
                        // No issue is created for a dropped report; the generation only has its
                        // files removed in the Cleanup step below.
                        generationInfo.BundleState = GenerationInfo.State.Cleanup;
                        if (listener != null) {
                            listener.onStateChanged(generationInfo);
                        }
                    }
                }

                // try to upload the bundle only if it is possible
                if (!GenerationInfo.State.isSendingFinished(generationInfo.BundleState)) {
                    // An unreachable network leaves the generation in its current state with its
                    // files kept, so a later run can send it; the listener gets a
                    // NetworkUnavailable error.
                    if (libraryContext.getDeviceInfoProvider().getNetworkStatus(libraryContext.getContext())
                            == NetworkStatus.NotReachable) {
                        // it makes no sense to try to send the bundle because the network is unavailable
                        Logger.trace(TAG, "network unavailable for generation: " + generationInfo.Generation);
                        if (listener != null) {
                            CaptureException error = new CaptureException("Network is unavailable")
                                    .withReason(CaptureException.Reason.NetworkUnavailable);
                            listener.onError(generationInfo, null, error);
                        }
                        continue;
                    }

                    // The session is fetched lazily, on the first generation that reaches the
                    // network stage, and reused afterwards.
                    if (createSessionResponse == null || createSessionResponse.result == null) {
                        IJalvibexSessionRequestHandler sessionHandler = JalvibexSession.getInstance().getRequestHandler();
                        // Without a handler the whole run ends with false, and the remaining
                        // generations are not processed.
                        if (sessionHandler == null) {
                            return new com.jalvibex.library.task.AsyncTaskResult<Boolean>(false);
                        }
                        // Called before reading the session response, which is then taken from the
                        // JalvibexSession singleton.
                        sessionHandler.get();
                        createSessionResponse = JalvibexSession.getInstance().getCreateSessionResponse();

                        // A missing result skips only this generation, because
                        // createSessionResponse still has no result and the next generation tries
                        // again.
                        if (createSessionResponse == null || createSessionResponse.result == null) {

                            Logger.trace(TAG, "server error generation: " + generationInfo.Generation + ", " +
                                    (createSessionResponse != null ? createSessionResponse.error : null));

                            if (listener != null) {
                                CaptureException sessionException = new CaptureException("Failed to initialize session.")
                                        .withReason(CaptureException.Reason.SessionNotInitialized);
                                listener.onError(generationInfo, null, sessionException);
                            }

                            continue;
                        } else if (createSessionResponse.result.isInvalid) {
                            Logger.trace(TAG, "result invalid for generation: " + generationInfo.Generation);
                            return new com.jalvibex.library.task.AsyncTaskResult<Boolean>(false);
                        }
                    }

                    // Still null when the generation entered the loop past FormBundle, so the
                    // request saved by the earlier run is used.
                    if (createIssueRequest == null) {
                        // load sending request for previous generation that has been not sent
                        createIssueRequest = fragmentStore.loadCreateIssueRequest(generationInfo.Generation,
                                generationInfo.StorageType);
                    }

                    // Tokens are refreshed on every send, since the access token comes from the
                    // current session rather than the one that existed when the request was saved.
                    setTokens(createIssueRequest, createSessionResponse.result.access_token, appToken);

                    // Advances the state through CreateIssue and UploadBundle; on failure it
                    // returns or throws and leaves the last state reached.
                    uploadBundle(createIssueRequest, generationInfo);
                }

                // The state becomes Complete only when removeGeneration returns true and a
                // listener is set; otherwise it stays Cleanup and the removal is tried again in a
                // later run.
                if (generationInfo.BundleState == GenerationInfo.State.Cleanup) {
                    if (fragmentStore.removeGeneration(generationInfo.Generation) && listener != null) {
                        generationInfo.BundleState = GenerationInfo.State.Complete;

                        if(listener != null) {
                            listener.onStateChanged(generationInfo);
                        }
                    }
                }
            } catch (Throwable e) {
                try {
                    result = handleError(e, generationInfo, sendBundleInfo);
                } catch (Exception processingException) {
                    Logger.error(TAG, "Failed to process error", processingException);
                    result = new com.jalvibex.library.task.AsyncTaskResult<Boolean>(e);
                }
            }
        }

        // Reached as true only when no generation threw and no early return happened.
        if (result == null) {
            result = new com.jalvibex.library.task.AsyncTaskResult<Boolean>(true);
        }

        return result;
    }

    /**
     * For an NDK crash, finds the highest-numbered fragment in VideoInfo and, if its duration is
     * unset, uses the value that getSystemTracesSize returns for that single path as the
     * fragment's end timestamp. For example, a fragment starting at 1000 with a returned value of
     * 4000 gets end 4000; a returned value of 500 is rejected with a warning and leaves the item
     * unchanged.
     */
    private static void restoreLastFragmentDuration(final SendBundleInfo sendBundleInfo) throws IOException {
        ArrayList<String> keys = sendBundleInfo.VideoInfo.getKeys();
        // An empty key set returns early, which also meets findLatestFragment's need for at least
        // one path.
        if (keys.size() == 0) {
            return;
        }
        String latestFragmentPath = findLatestFragment(keys);
        VideoInfoItem item = sendBundleInfo.VideoInfo.get(latestFragmentPath);
        if (item == null) {
            Logger.warning(TAG, "Failed to restore duration because of null VideoInfoItem for fragment with path: "
                    + latestFragmentPath);
            return;
        }
        if (item.DurationMs != null) {
            Logger.debug(TAG, "Last fragment duration is already set for crash, no need to restore it", true);
            return;
        }
        List<String> fileWithStreams = Collections.singletonList(latestFragmentPath);
        long realEndTimestamp = LibraryContext.getInstance().getEventRecorder().getSystemTracesSize(fileWithStreams);
        if (realEndTimestamp < item.TimestampMs) {
            Logger.warning(TAG, StringUtils.formatWithDefaultLocale("Restored end timestamp {0} that is smaller than start " +
                    "timestamp {1}", realEndTimestamp, item.TimestampMs));
        } else {
            item.setEndTimestamp(realEndTimestamp);
        }
    }

    /**
     * Linear scan keeping the path with the largest fragment number; ties keep the earlier path.
     * Paths numbered 3, 7, 5 return the one numbered 7. The list must not be empty, because the
     * first element is read unconditionally.
     */
    private static String findLatestFragment(final List<String> fragmentPaths) {
        String result = fragmentPaths.get(0);
        for (int i = 1; i < fragmentPaths.size(); ++i) {
            String currentPath = fragmentPaths.get(i);
            if (FragmentStore.getFragmentNumber(currentPath) > FragmentStore.getFragmentNumber(result)) {
                result = currentPath;
            }
        }
        return result;
    }

    private VideoEditor.MovieInfo prepareVideo(final SendBundleInfo sendBundleInfo,
                                               final GenerationInfo generationInfo) {
        // Must come first, because the UnsupportedDevice check below reads the NoVideoReason that
        // this call updates.
        sendBundleInfo.updateNoVideoReason();

        final RecordingSettings rs = LibraryContext.getInstance().getRecordingSettings();

        // Maximum of trimmed duration in milliseconds
        long maxSourceDurationMillis = rs.getMaxDurationSeconds() * 1000L;

        FragmentStore fs = LibraryContext.getInstance().getFragmentStore();

        String destVideoPath = fs.getVideoFilePath(generationInfo.Generation, generationInfo.StorageType);

        String[] videoFiles = fs.getVideoFiles(generationInfo.Generation, rs.getVideoFormat());

        // Crash and error reports are never dropped for low disk space; only other types are.
        boolean isCrashableReport = sendBundleInfo.Type == IssueType.Crash ||
                sendBundleInfo.Type == IssueType.Error;

        // Returning null here makes doInBackground send the generation to Cleanup, which discards
        // the report.
        if (!isCrashableReport && VideoEditor.isDiskSpaceCritical(videoFiles, sendBundleInfo.VideoInfo)) {
            String errorMessage = "Drop report because the level of disk memory is critical.";
            Log.w(Jalvibex.LOG_TAG, errorMessage);
            Logger.warning(TAG, errorMessage);
            return null;
        }

        // On an unsupported device no merge is tried: every item is marked as having no video, and
        // only timing information is built from the fragments.
        if (sendBundleInfo.NoVideoReason == NoVideoReason.UnsupportedDevice && sendBundleInfo.VideoInfo != null) {
            for(Map.Entry<String, VideoInfoItem> entry: sendBundleInfo.VideoInfo.getEntries()) {
                entry.getValue().HasVideo = false;
            }
            return videoEditor.createMovieInfo(videoFiles, maxSourceDurationMillis, sendBundleInfo.VideoInfo);
        } else {
            try {
                boolean isNdkCrash = sendBundleInfo.CrashInfo != null && sendBundleInfo.CrashInfo.isNdkCrash;
                // Merges the fragments into destVideoPath, keeping at most
                // maxSourceDurationMillis; the NDK flag is passed through to the editor.
                return videoEditor.mergeAndTrimFromStart(videoFiles, destVideoPath, maxSourceDurationMillis,
                        sendBundleInfo.VideoInfo, isNdkCrash);
            } catch (Exception e) {
                Logger.error(TAG, "Failed to perform VideoEditor.mergeAndTrimFromStart() method", e);
                // A failed merge falls back to metadata-only movie info, so the report is still
                // bundled and sent.
                return videoEditor.createMovieInfo(videoFiles, maxSourceDurationMillis, sendBundleInfo.VideoInfo);
            }
        }
    }

    /**
     * Passes the failure to the listener along with sendBundleInfo, which is null when the error
     * happened before it was loaded, and wraps the failure as the task result.
     */
    private com.jalvibex.library.task.AsyncTaskResult<Boolean> handleError(Throwable e, GenerationInfo generationInfo,
                                                 SendBundleInfo sendBundleInfo) {
        if (listener != null) {
            listener.onError(generationInfo, sendBundleInfo, e);
        }

        return new com.jalvibex.library.task.AsyncTaskResult<Boolean>(e);
    }

    /**
     * Streams the bundle zip through a DigestInputStream in 8 KB reads and returns the MD5 digest
     * as Base64 with no line breaks. It returns null when MD5 is unavailable or the file cannot be
     * read, and that null is then stored as bundle_md5 and later passed to the upload.
     */
    private static String calculateBundleMd5(GenerationInfo generationInfo) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            Logger.error(TAG, "No SHA-1 algorithm", ex);
            return null;
        }

        String bundleFilePath = LibraryContext.getInstance().getFragmentStore().getBundleFilePath(
                generationInfo.Generation, generationInfo.StorageType);
        FileInputStream fin = null;
        BufferedInputStream bin = null;
        DigestInputStream input = null;
        try {
            fin = new FileInputStream(bundleFilePath);
            bin = new BufferedInputStream(fin);
            input = new DigestInputStream(bin, md);

            byte buffer[] = new byte[8192];
            while (input.read(buffer) != -1);

            byte[] digest = md.digest();
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (IOException ex) {
            Logger.error(TAG, "Message digest calculation failed", ex);
            return null;
        } finally {
            // Each stream layer is closed on its own, outermost first, and close errors are
            // swallowed so they cannot replace the returned digest.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) { }
            }

            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException ignored) { }
            }

            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Runs two stages keyed on the generation's state, and both can run in one call: a successful
     * create issue sets UploadBundle, so the upload follows right away. A generation entering in
     * UploadBundle relies on CreateIssueResponse already being set on its GenerationInfo.
     */
    private void uploadBundle(CreateIssueRequest createIssueRequest, GenerationInfo generationInfo) throws IOException, CaptureException {
        JalvibexService jalvibexService = JalvibexSession.getInstance().getRetrofit().create(JalvibexService.class);

        // 1. Create issue

        File bundleFile = new File(LibraryContext.getInstance().getFragmentStore().getBundleFilePath(
                generationInfo.Generation, generationInfo.StorageType));

        if (generationInfo.BundleState == GenerationInfo.State.CreateIssue) {
            Logger.trace(TAG, "sending bundle: create issue; generation: " + generationInfo.Generation);

            LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.BeforeReportUploaded);

            // Set just before the request, from the zip on disk; File.length() returns 0 when the
            // file is missing.
            createIssueRequest.bundle_size = bundleFile.length();

            Call<CreateIssueResponse> createIssueCall = jalvibexService.createIssue(createIssueRequest);
            Response<CreateIssueResponse> createIssueResponse = createIssueCall.execute();

            // The request succeeds only with an HTTP success code, ok set in the body and no error
            // object.
            boolean success = createIssueResponse.isSuccessful() &&
                    createIssueResponse.body().ok &&
                    createIssueResponse.body().error == null;

            if (!success) {
                // handleIssueError either throws, moves the generation to Cleanup, or leaves it in
                // CreateIssue for a server session error.
                handleIssueError(generationInfo, createIssueRequest, createIssueResponse);

                return;
            }

            generationInfo.CreateIssueResponse = createIssueResponse.body();

            // With no endpoint the state stays CreateIssue, so the issue is requested again on a
            // later run.
            if (StringUtils.isNullOrEmpty(generationInfo.CreateIssueResponse.result.endpoint)) {
                Logger.warning(TAG, "Endpoint is null or empty in response " + generationInfo.CreateIssueResponse);

                return;
            }

            Logger.debug(TAG, "Endpoint for generation " + generationInfo.Generation + " is " +
                    generationInfo.CreateIssueResponse.result.endpoint, true);

            // mark this generation as ready for uploading bundleFile
            generationInfo.BundleState = GenerationInfo.State.UploadBundle;

            if (listener != null) {
                listener.onStateChanged(generationInfo);
            }
        }

        // 2. Upload bundleFile

        if (generationInfo.BundleState == GenerationInfo.State.UploadBundle) {
            Logger.trace(TAG, "sending bundle: upload bundle; generation: " + generationInfo.Generation);

            // A fresh client is built for every upload, with 60-second connect, read and write
            // timeouts, and allows either modern TLS or cleartext endpoints.
            final OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
            AmazonService amazonService = new AmazonService();

            LoadStatus loadStatus = LoadStatus.Failed;
            IOException amazonException = null;
            try {
                okhttp3.Response response = amazonService.uploadBundle(httpClient,
                        generationInfo.CreateIssueResponse.result.endpoint,
                        bundleFile,
                        "", createIssueRequest.bundle_md5);

                if (response.isSuccessful()) {
                    loadStatus = LoadStatus.Completed;
                }
            } catch (IOException ioException) {
                amazonException = ioException;
            }

            // On failure, a generation not flagged NotifyServerOnBundleUploadError reports the
            // error, which may be null when the response was unsuccessful, and stays in
            // UploadBundle for retry. A flagged one only logs and continues to Cleanup as if
            // uploaded.
            if (loadStatus == LoadStatus.Failed) {
                if (!generationInfo.NotifyServerOnBundleUploadError) {
                    if (listener != null) {
                        listener.onError(generationInfo, null, amazonException);
                    }

                    return;
                } else {
                    Logger.error(TAG, "Loading to Amazon failed", amazonException);
                }
            }

            Logger.debug(TAG, StringUtils.formatWithDefaultLocale("Loaded bundleFile ( {0} B) for generation {1} to {2}",
                    bundleFile.length(), generationInfo.Generation, generationInfo.CreateIssueResponse.result.endpoint), true);

            // Runs before the state change, for the storage type the generation uses.
            LibraryContext.getInstance().getFragmentStore().cleanupStorage(generationInfo.StorageType);

            // mark this generation as ready for notifying server about result
            generationInfo.BundleState = GenerationInfo.State.Cleanup;

            if (listener != null) {
                listener.onStateChanged(generationInfo);
            }

            // AfterReportUploaded fires only for a real upload, not for a failed one that
            // proceeded to Cleanup.
            if (loadStatus == LoadStatus.Completed) {
                LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.AfterReportUploaded);
            }
        }
    }

    /**
     * Maps the server's error code in the create issue response to an action. A body without an
     * error, or an unlisted code, throws a CaptureException that doInBackground catches and
     * reports. Codes 12003, 12004, 99098 and 99099 run their action and then move the generation
     * to Cleanup, which drops the report. Code 14002 clears the stored session response and keeps
     * the generation in CreateIssue, so it is sent again later.
     */
    private void handleIssueError(GenerationInfo generationInfo, CreateIssueRequest createIssueRequest,
                                  Response<CreateIssueResponse> createIssueResponse) throws CaptureException {
        boolean requireCleanup = true;

        com.jalvibex.library.serverapi.data.Error requestError = createIssueResponse.body().error;
        if (requestError == null) {
            throw new CaptureException(buildErrorMessage(createIssueResponse, requestError));
        }

        switch (requestError.code) {
            case 12003:
                Logger.debug(TAG, "Server asked not upload and drop the issue", true);
                break;

            case 12004:
                Logger.debug(TAG, "Server asked not upload and drop the crash", true);

                // Stores the request's signatures in LibraryContext before the report is dropped.
                LibraryContext.getInstance().addCrashSignatures(createIssueRequest.signatures);
                break;

            case 14002:
                JalvibexSession.getInstance().setCreateSessionResponse(null);
                requireCleanup = false;

                if (listener != null) {
                    CaptureException sessionException = new CaptureException("Session not found.")
                            .withReason(CaptureException.Reason.SessionNotInitialized);
                    listener.onError(generationInfo, null, sessionException);
                }
                break;

            case 99098:
                IJalvibexSessionRequestHandler.onServerStopRequest();
                break;

            case 99099:
                Logger.info(TAG, "Server asked to kill SDK");

                LibraryContext.getInstance().kill();
                break;

            default:
                throw new CaptureException(buildErrorMessage(createIssueResponse, requestError));
        }

        if (requireCleanup) {
            // The response is kept on the generation even though the report is dropped rather than
            // uploaded.
            generationInfo.CreateIssueResponse = createIssueResponse.body();

            // mark this generation as ready for cleanup
            generationInfo.BundleState = GenerationInfo.State.Cleanup;

            if (listener != null) {
                listener.onStateChanged(generationInfo);
            }
        }
    }

    /**
     * Joins the request error's text, a line separator and the raw error body when one exists. The
     * result looks like "PrepareAndSendBundleTask failed with error: [<error>\nerror body:
     * <text>]". A failure while reading the body is ignored, and the message is built from what
     * was collected.
     */
    private String buildErrorMessage(Response<?> createIssueResponse, com.jalvibex.library.serverapi.data.Error requestError) {
        StringBuilder errorMessage = new StringBuilder();

        if (requestError != null) {
            errorMessage.append(requestError);
            errorMessage.append(StringUtils.getLineSeparator());
        }

        try {
            if (createIssueResponse.errorBody() != null) {
                errorMessage.append("error body: ").append(createIssueResponse.errorBody().string());
            }
        } catch (IOException ignored) { }

        return "PrepareAndSendBundleTask failed with error: [" + errorMessage.toString() + "]";
    }

    /**
     * Overwrites both tokens on each call, replacing any values stored with the saved request.
     */
    private void setTokens(CreateIssueRequest createIssueRequest, String accessToken, String appToken) {
        createIssueRequest.access_token = accessToken;
        createIssueRequest.app_token = appToken;
    }

    /**
     * Builds the request from sendBundleInfo and picks created_on. It normally uses the movie's
     * end timestamp; for a Crash whose end timestamp is 0 it uses the crash timestamp; if that is
     * also 0, it uses the current time. An Error report with end timestamp 0 goes straight to the
     * current time. A Crash with end 0 needs non-null CrashInfo here.
     */
    private CreateIssueRequest createIssueRequest(final VideoEditor.MovieInfo movieInfo, final SendBundleInfo sendBundleInfo) {
        CreateIssueRequest result = sendBundleInfo.toCreateIssueRequest();
        result.app_token = appToken;
        long createdOnMs = movieInfo.endTimestamp == 0 && sendBundleInfo.Type == IssueType.Crash
                ? sendBundleInfo.CrashInfo.timestamp
                : movieInfo.endTimestamp;
        if (createdOnMs == 0) {
            createdOnMs = System.currentTimeMillis();
        }
        result.created_on = TimeUtils.formatTimestamp(createdOnMs);
        result.environment = sendBundleInfo.Environment;
        return result;
    }

    /**
     * Order matters: attachments are collected first because they may change the labels and add
     * archive entries. The manifest is then written from their file list, the event streams are
     * exported, and the zip is written last from all collected entries. The BeforeReportAssembled
     * and AfterReportAssembled events bracket the whole assembly.
     */
    private void writeBundleFiles(final SendBundleInfo sendBundleInfo, final VideoEditor.MovieInfo movieInfo,
                                  int generationId, StorageType storageType,
                                  CreateIssueRequest issueRequest) throws IOException {
        LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.BeforeReportAssembled);

        LibraryContext libraryContext = LibraryContext.getInstance();

        FragmentStore fs = libraryContext.getFragmentStore();
        EventRecorder er = libraryContext.getEventRecorder();

        List<ZipArchiver.Entry> filesToArchive = new ArrayList<>();
        ArrayList<AttachmentWriter.AttachmentFile> attachments = collectAttachments(sendBundleInfo,
                generationId, storageType, filesToArchive);
        // Read once so the manifest and the archive agree on whether a screenshot is included.
        boolean hasScreenshot = fs.hasScreenshot(generationId, storageType);

        // The manifest is written as a file before zipping and travels inside the bundle as one of
        // its entries.
        String manifestString = JsonUtils.serialize(
                buildManifest(sendBundleInfo, movieInfo, attachments, hasScreenshot).toJsonObject());

        FileUtils.write(new File(fs.getManifestFilePath(generationId, storageType)), manifestString,
                Charset.defaultCharset(), false);

        // The session's event files, from the start of the events window.
        final List<String> sessions = Collections.singletonList(sendBundleInfo.SessionId);
        final long eventsStart = movieInfo.eventsStartTimestamp;
        String touchesPath = fs.getTouchesFilePath(generationId, storageType);
        // Every export starts at eventsStartTimestamp, so all streams line up with the trimmed
        // video.
        er.uploadSkippedFramesAndTouches(sessions, eventsStart, touchesPath);
        String uiPath = fs.getUiFilePath(generationId, storageType);
        er.uploadLogs(sessions, eventsStart, uiPath);
        String networkPath = fs.getNetworkFilePath(generationId, storageType);
        er.uploadNetworkEvents(sessions, eventsStart, networkPath);

        String traceSysPath = fs.getSystemTracesFilePath(generationId, storageType);
        er.uploadSystemTraces(sessions, eventsStart, traceSysPath);

        String traceUserPath = fs.getUserTracesFilePath(generationId, storageType);
        er.uploadUserTraces(sessions, eventsStart, traceUserPath);

        String eventSystemPath = fs.getSystemEventsFilePath(generationId, storageType);
        er.uploadSystemGeneralEvents(sessions, eventsStart, eventSystemPath);

        String eventSystemJalvibexPath = fs.getJalvibexEventsFilePath(generationId, storageType);
        // The library's own log; whether it holds an error is stored on the request.
        issueRequest.has_jalvibex_error = er.writeInternalLogs(eventSystemJalvibexPath);

        String viewTreePath = fs.getViewTreeFilePath(generationId, storageType);
        er.uploadViewTree(sessions, eventsStart, viewTreePath);

        String eventUserPath = fs.getUserEventsFilePath(generationId, storageType);
        // Unlike the other exports, user events are exported without the time window.
        er.uploadUserGeneralEvents(sessions, 0, eventUserPath);

        filesToArchive.addAll(CollectionUtils.asList(new ZipArchiver.Entry[] {
                new ZipArchiver.Entry(fs.getManifestFilePath(generationId, storageType)),
                new ZipArchiver.Entry(touchesPath),
                new ZipArchiver.Entry(uiPath),
                new ZipArchiver.Entry(networkPath),
                new ZipArchiver.Entry(traceSysPath),
                new ZipArchiver.Entry(traceUserPath),
                new ZipArchiver.Entry(eventSystemPath),
                new ZipArchiver.Entry(eventUserPath),
                new ZipArchiver.Entry(eventSystemJalvibexPath),
                new ZipArchiver.Entry(viewTreePath)
        }));

        // The video is archived only when the manifest also lists a Video stream, since both check
        // movieInfo.hasVideo.
        if (movieInfo.hasVideo) {
            String videoFilePath = fs.getVideoFilePath(generationId, storageType);
            filesToArchive.add(new ZipArchiver.Entry(videoFilePath));
        }

        // Bug reports never carry a crash file; other types write one only when CrashInfo exists.
        if (sendBundleInfo.Type != IssueType.Bug) {
            if (sendBundleInfo.CrashInfo != null) {
                String crashString = JsonUtils.serialize(sendBundleInfo.CrashInfo.toJsonObject());
                FileUtils.write(new File(fs.getCrashFilePath(generationId, storageType)), crashString,
                        Charset.defaultCharset(), false);

                filesToArchive.add(new ZipArchiver.Entry(fs.getCrashFilePath(generationId, storageType)));
            } else {
                Logger.warning(TAG, StringUtils.formatWithDefaultLocale("sendBundleInfo.Type = {0}, but crash info is null",
                        sendBundleInfo.Type));
            }
        }

        if (hasScreenshot) {
            filesToArchive.add(new ZipArchiver.Entry(fs.getScreenshotFilePath(generationId, storageType)));
        }

        String bundleName = fs.getBundleFilePath(generationId, storageType);
        // The zip goes to the same bundle path that calculateBundleMd5 hashes and uploadBundle
        // sends.
        ZipArchiver.zip(filesToArchive.toArray(new ZipArchiver.Entry[filesToArchive.size()]), bundleName);

        LifecycleEventDispatcher.getInstance().dispatch(LifecycleEventTypes.AfterReportAssembled);
    }

    /**
     * Removes every attachment named BGS_REPORT_OVERRIDE_LABELS and keeps the others in order.
     * When the removed attachment's data is an ArrayList, it becomes sendBundleInfo.Labels; if
     * there are several, the last one wins. A null list returns null, which the caller treats as
     * having no attachments.
     */
    private ArrayList<CustomAttachment> extractLabelOverrides(SendBundleInfo sendBundleInfo,
                                                              ArrayList<CustomAttachment> attachments) {
        if (attachments == null) {
            return null;
        }

        ArrayList<CustomAttachment> overriddenAttachments = new ArrayList<>();

        for (CustomAttachment attachment: attachments) {
            if (StringUtils.isNullOrEmpty(attachment.getName()) ||
                    !attachment.getName().equals("BGS_REPORT_OVERRIDE_LABELS")) {
                overriddenAttachments.add(attachment);
                continue;
            }

            Object dataObject = attachment.getDataObject();

            if (dataObject instanceof ArrayList) {
                try {
                    sendBundleInfo.Labels = (ArrayList<String>)dataObject;
                } catch (Exception ignored) {
                    // we don't need to do anything -- new labels are not used
                }
            }
        }

        return overriddenAttachments;
    }

    /**
     * Gets attachments from one of three sources: the provider through the internal adapter's
     * future when attachments are async or the platform is react or cordova, the provider directly
     * otherwise, or the Unity adapter when there is no provider. Async sources wait at most 30
     * seconds, and a timeout or failure leaves no attachments. Written files are appended to the
     * shared archive list, and their infos are returned for the manifest, or null when there were
     * none.
     */
    private ArrayList<AttachmentWriter.AttachmentFile> collectAttachments(final SendBundleInfo sendBundleInfo,
                int generationId, StorageType storageType, List<ZipArchiver.Entry> resultListToArchive) {
        LibraryContext libraryContext = LibraryContext.getInstance();
        FragmentStore fs = libraryContext.getFragmentStore();
        String outputDirectory = fs.getAttachmentsDirectory(generationId, storageType);
        ArrayList<CustomAttachment> attachments = null;

        // Built before the label overrides are extracted, so the provider sees the labels as
        // loaded from storage.
        Report reportDescription = new Report(sendBundleInfo.Type, sendBundleInfo.Severity, sendBundleInfo.Labels);

        if (attachmentsProvider != null) {
            if (JalvibexInternalAdapter.areAttachmentsAsync() || libraryContext.isPlatform("react")
                    || libraryContext.isPlatform("cordova")) {
                Future<ArrayList<CustomAttachment>> attachmentsFuture = JalvibexInternalAdapter.startGetAttachments(
                        reportDescription, outputDirectory, attachmentsProvider);

                if (attachmentsFuture != null) {
                    try {
                        attachments = attachmentsFuture.get(30, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        Logger.error(TAG, "attachmentsFuture failed", e);
                    }
                }
            } else {
                attachments = attachmentsProvider.getAttachments(reportDescription);
            }
        } else if (libraryContext.isPlatform("unity")) {
            Future<ArrayList<CustomAttachment>> attachmentsFuture = JalvibexUnityAdapter.startGetAttachments(reportDescription, outputDirectory);
            if (attachmentsFuture != null) {
                try {
                    attachments = attachmentsFuture.get(30, TimeUnit.SECONDS);
                } catch (Exception e) {
                    Logger.error(TAG, "attachmentsFuture failed", e);
                }
            }
        }

        // Must run before the files are written so that the label override attachment is never
        // archived.
        attachments = extractLabelOverrides(sendBundleInfo, attachments);

        ArrayList<AttachmentWriter.AttachmentFile> fileInfos = null;
        if (attachments != null) {
            Logger.info(TAG, StringUtils.formatWithDefaultLocale("Got {0} attachments", attachments.size(), true));

            String attachmentsDirectoryName = "attachments";
            // Files go under outputDirectory in an "attachments" subdirectory, and each returned
            // archive entry carries that directory for the manifest paths.
            fileInfos = AttachmentWriter.writeAttachments(attachments, outputDirectory, attachmentsDirectoryName);

            for (AttachmentWriter.AttachmentFile fileInfo: fileInfos) {
                resultListToArchive.add(fileInfo.archiveEntry);
            }
        }

        return fileInfos;
    }

    /**
     * Describes the bundle's contents: version 1 and the bundle id from VideoInfo. The streams
     * appear in a fixed order: the video, or else no_video_reason, then the screenshot, the
     * attachments, nine fixed event and log streams, and a Crash stream for any type other than
     * Bug. Its time comes from the movie info.
     */
    private Manifest buildManifest(final SendBundleInfo sendBundleInfo, final VideoEditor.MovieInfo movieInfo,
                                   ArrayList<AttachmentWriter.AttachmentFile> attachments,
                                   boolean hasScreenshot) {
        Manifest manifest = new Manifest();
        manifest.version = 1;
        manifest.id = sendBundleInfo.VideoInfo.getBundleId();
        manifest.files = new ArrayList<>();

        try {
            // A serialization failure leaves attrs unset, but the manifest is still built and
            // sent.
            manifest.attrs = JsonUtils.serializeAttributes(sendBundleInfo.UserAttributes);
        } catch (JSONException e) {
            Logger.error(TAG, "Failed to serialize user attributes", e);
        }

        RecordingSettings rs = LibraryContext.getInstance().getRecordingSettings();

        if (movieInfo.hasVideo) {
            Stream videoStream = new Stream();
            videoStream.name = "Video";
            videoStream.type = Stream.Type.Video.toString();
            videoStream.video_attrs = rs.getVideoAttrs();
            videoStream.filename = FragmentStore.getVideoFileName(
                    LibraryContext.getInstance().getRecordingSettings().getVideoFormat());

            manifest.files.add(videoStream);
        } else {
            // Set only when there is no video, so the server learns why the Video stream is
            // missing.
            manifest.no_video_reason = sendBundleInfo.NoVideoReason.toString();
            Logger.info(TAG, "no_video_reason: " + manifest.no_video_reason);
        }

        if (hasScreenshot) {
            Stream screenshotStream = new Stream();

            screenshotStream.name = "Screenshot";
            screenshotStream.type = Stream.Type.Screenshot.toString();
            screenshotStream.filename = FragmentStore.getScreenshotFileName();
            screenshotStream.attrs = sendBundleInfo.ScreenshotAttrs;

            manifest.files.add(screenshotStream);
        }

        if (!CollectionUtils.isNullOrEmpty(attachments)) {
            for (int i = 0; i < attachments.size(); i++) {
                AttachmentWriter.AttachmentFile fileInfo = attachments.get(i);

                Stream attachmentStream = new Stream();
                attachmentStream.name = fileInfo.attachment.getName();
                attachmentStream.type = Stream.Type.CustomAttachment.toString();
                // The default name uses the attachment's index in the written list, so the third
                // one falls back to "attachment_2"; it is used only when the attachment supplies
                // no file name of its own.
                String attachmentDefaultName = StringUtils.formatWithDefaultLocale("attachment_{0}", String.valueOf(i));
                // Joined with the archive entry's directory so that the manifest path matches
                // where the file sits inside the zip.
                attachmentStream.filename = FilenameUtils.concat(fileInfo.archiveEntry.directory,
                        fileInfo.attachment.getFileName(attachmentDefaultName));

                manifest.files.add(attachmentStream);
            }
        }

        Stream touchesStream = new Stream();
        touchesStream.name = "Touches";
        touchesStream.type = Stream.Type.Touch.toString();
        touchesStream.filename = FragmentStore.getTouchesFileName();

        Stream traceSysStream = new Stream();
        traceSysStream.name = "System Traces";
        traceSysStream.type = Stream.Type.Traces.toString();
        traceSysStream.filename = FragmentStore.getSystemTracesFileName();

        Stream traceUserStream = new Stream();
        traceUserStream.name = "User Traces";
        traceUserStream.type = Stream.Type.Traces.toString();
        traceUserStream.filename = FragmentStore.getUserTracesFileName();

        Stream eventSystemUserStream = new Stream();
        eventSystemUserStream.name = "System Events";
        eventSystemUserStream.type = Stream.Type.Events.toString();
        eventSystemUserStream.filename = FragmentStore.getSystemEventsFileName();

        Stream eventUserStream = new Stream();
        eventUserStream.name = "User Events";
        eventUserStream.type = Stream.Type.Events.toString();
        eventUserStream.filename = FragmentStore.getUserEventsFileName();

        Stream logStream = new Stream();
        logStream.name = "Logs";
        logStream.type = Stream.Type.Log.toString();
        logStream.log_attrs = new LogAttrs().withFormat("logcat");
        logStream.filename = FragmentStore.getLogsFileName();

        Stream internalLogStream = new Stream();
        internalLogStream.name = "Internal Logs";
        internalLogStream.type = Stream.Type.InternalLog.toString();
        internalLogStream.filename = FragmentStore.getInternalLogsFileName();

        Stream networkStream = new Stream();
        networkStream.name = "Network Events";
        networkStream.type = Stream.Type.Network.toString();
        networkStream.filename = FragmentStore.getNetworkEventsFileName();

        Stream viewTreeStream = new Stream();
        viewTreeStream.name = "ViewTree";
        viewTreeStream.type = Stream.Type.ViewTree.toString();
        viewTreeStream.filename = FragmentStore.getViewTreeFileName();

        // These nine streams are listed for every bundle, whether or not their exported files hold
        // any data.
        manifest.files.add(touchesStream);
        manifest.files.add(traceSysStream);
        manifest.files.add(traceUserStream);
        manifest.files.add(eventSystemUserStream);
        manifest.files.add(eventUserStream);
        manifest.files.add(logStream);
        manifest.files.add(internalLogStream);
        manifest.files.add(networkStream);
        manifest.files.add(viewTreeStream);

        // Added for every type other than Bug, matching the crash file that writeBundleFiles
        // archives when CrashInfo is present.
        if (sendBundleInfo.Type != IssueType.Bug) {
            // In case if the issue is crash/error, we will have crash trace.
            Stream stream = new Stream();
            stream.name = "Crash";
            stream.type = Stream.Type.Crash.toString();
            stream.filename = FragmentStore.getCrashFileName();

            manifest.files.add(stream);
        }

        // Timing comes from the merged or metadata-only movie, which is the same window the event
        // exports start from.
        manifest.time = movieInfo.getTimeInfo();

        return manifest;
    }

}
