package co.lorbemex.android.api;

import co.lorbemex.android.UjetPayloadType;
import co.lorbemex.android.UjetTokenCallback;
import co.lorbemex.android.http.method.HttpMethod;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.HttpTask;
import co.lorbemex.android.network.MultipartPart;
import co.lorbemex.android.network.RequestQueue;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.network.TaskCallbackAdapter;
import co.lorbemex.android.request.CallStatusRequest;
import co.lorbemex.android.request.ChatRequest;
import co.lorbemex.android.request.CreateCallRequest;
import co.lorbemex.android.request.CustomData;
import co.lorbemex.android.request.DeviceRequest;
import co.lorbemex.android.request.FeedbackRequest;
import co.lorbemex.android.request.PhoneCallRequest;
import co.lorbemex.android.request.VerifiedRequest;
import co.lorbemex.android.response.Credentials;
import co.lorbemex.android.response.RatingResponse;
import co.lorbemex.android.response.UploadTargetResponse;
import co.lorbemex.android.response.VerifiedResponse;
import co.lorbemex.android.response.VideoSession;
import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.clean.entity.labels.TextLabels;
import co.lorbemex.android.clean.entity.menu.Menu;
import co.lorbemex.android.clean.data.ChatUseCase;
import co.lorbemex.android.clean.data.InAppIvrApi;
import co.lorbemex.android.clean.util.AppUtilities;
import co.lorbemex.android.common.TaskCallback;
import co.lorbemex.android.common.util.Transformer;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallEndReason;
import co.lorbemex.android.data.enums.CallState;
import co.lorbemex.android.data.enums.RequestStatus;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.data.model.Chat;
import co.lorbemex.android.data.model.MenuOption;
import co.lorbemex.android.data.model.Session;
import co.lorbemex.android.internal.AppConfig;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.libs.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Client for the REST endpoints used by the SDK. Every request except the multipart upload goes
 * through requestClient and is resolved against baseUrl; the upload posts to the absolute URL the
 * server returns.
 */
public final class UjetApiClient implements InAppIvrApi {
    /**
     * Process-wide singleton; see getInstance for how the first caller's dependencies win.
     */
    private static UjetApiClient instance;

    public final String baseUrl;
    final AppUtilities taskRunner;
    public final ChatUseCase payloadConverter;
    final AppSettings sessionStore;
    private final LocalRepository localRepository;
    public final RequestQueue requestClient;

    private UjetApiClient(AppConfig appConfig, AppUtilities taskRunner, ChatUseCase payloadConverter, AppSettings sessionStore, RequestQueue requestClient, LocalRepository localRepository) {
        this.baseUrl = appConfig.baseUrl;
        this.taskRunner = taskRunner;
        this.payloadConverter = payloadConverter;
        this.sessionStore = sessionStore;
        this.localRepository = localRepository;
        this.requestClient = requestClient;
    }

    /**
     * Only the first call's arguments are used; later calls return the existing instance and
     * ignore their arguments. There is no synchronization, so two threads racing on the first call
     * can each build an instance.
     */
    public static UjetApiClient getInstance(AppConfig appConfig, AppUtilities taskRunner, ChatUseCase payloadConverter, AppSettings sessionStore, RequestQueue requestClient, LocalRepository localRepository) {
        if (instance != null) return instance;
        instance = new UjetApiClient(appConfig, taskRunner, payloadConverter, sessionStore, requestClient, localRepository);
        return instance;
    }

    /**
     * Upload a media part together with the upload target's form fields as a multipart request.
     */
    static void uploadToTarget(UjetApiClient api, UploadTargetResponse uploadTarget, MultipartPart mediaPart, TaskCallback callback) {
        // The upload target's form fields are sent first, then the media part after them. An empty
        // field map yields a zero-length parts array and a request that carries only the media.
        Map<String, String> fields = uploadTarget.fields;
        Transformer fieldMapper = new FieldMapper(api);
        MultipartPart[] formData = new MultipartPart[fields.size()];
        Iterator<Map.Entry<String, String>> iterator = fields.entrySet().iterator();
        int index = 0;
        while (iterator.hasNext()) {
            formData[index] = (MultipartPart) fieldMapper.transform(iterator.next());
            index++;
        }
        HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder(uploadTarget.url, HttpMethod.Post)
                .addParts(formData)
                .addParts(mediaPart);
        // Five minutes, so large media files have time to upload.
        builder.timeout = 300000; // 5 mins
        HttpRequest request = builder.build();
        // This runs directly on the task runner's executor, bypassing requestClient, because
        // success is judged by a raw 201 status rather than a parsed body.
        api.taskRunner.workerExecutor.execute(new HttpTask(request, new UploadResponseListener(api, callback, uploadTarget)));
    }

    /**
     * Get wait times of the menu.
     * @param menuId the menu id
     * @param callback the callback for response
     */
    public final void getWaitTimes(int menuId, Callback<MenuOption> callback) {
        String url = "menus/{menuId}/wait_times";
        HttpRequest waitingCount = new HttpRequest.RequestBuilder(baseUrl, url, HttpMethod.Get)
                .pathParam("menuId", menuId)
                .build();
        requestClient.enqueue(waitingCount, MenuOption.class, callback);
    }

    /**
     * Update the status of call.
     * @param callId the call id
     * @param status call status to be changed
     * @param callback the callback for response
     */
    public final void updateCall(int callId, CallStatusRequest status, Callback<Call2> callback) {
        String url = "calls/{callId}";
        HttpRequest updateCall = new HttpRequest.RequestBuilder(baseUrl, url, HttpMethod.Patch)
                .pathParam("callId", callId)
                .jsonBody(payloadConverter.toJson(status))
                .build();
        requestClient.enqueue(updateCall, Call2.class, callback);
    }

    /**
     * Create chat token for appropriate end user/chat
     * @param chatId the chat id
     * @param request request body
     * @param callback the callback for response
     */
    public final void createChatToken(int chatId, DeviceRequest request, Callback<Credentials> callback) {
        String url = "chats/{chatId}/tokens";
        HttpRequest chatToken = new HttpRequest.RequestBuilder(baseUrl, url, HttpMethod.Post)
                .pathParam("chatId", chatId)
                .jsonBody(payloadConverter.toJson(request))
                .build();
        requestClient.enqueue(chatToken, Credentials.class, callback);
    }

    /**
     * Get current chat
     * @param chatId the chat id
     * @param callback the callback for response
     */
    public final void getChat(int chatId, Callback<Chat> callback) {
        String url = "chats/{chatId}";
        HttpRequest chatRequest = new HttpRequest.RequestBuilder(baseUrl, url, HttpMethod.Get)
                .pathParam("chatId", chatId)
                .build();
        requestClient.enqueue(chatRequest, Chat.class, callback);
    }

    /**
     * Get voip providers
     * @param callback the callback for response
     */
    public final void getVoipProviders(Callback<String[]> callback) {
        HttpRequest providers = new HttpRequest.RequestBuilder(baseUrl, "calls/voip_providers", HttpMethod.Get).build();
        requestClient.enqueue(providers, String[].class, callback);
    }

    /**
     * Create call token for appropriate end user/call
     * @param callId the call id
     * @param taskCallback the callback for response
     */
    public final void createCallToken(int callId, TaskCallback<VideoSession> taskCallback) {
        String url = "calls/{callId}/tokens";
        HttpRequest createCall2Token = new HttpRequest.RequestBuilder(baseUrl, url, HttpMethod.Post)
                .pathParam("callId", callId)
                .build();
        requestClient.enqueue(createCall2Token, VideoSession.class, new TaskCallbackAdapter(taskCallback));
    }

    /**
     * Update call status
     * @param callId the call id
     * @param callState the call state
     * @param endReason the end reason
     * @param data the status message
     * @param taskCallback the task callback
     */
    public final void updateCallStatus(int callId, CallState callState,
                                       CallEndReason endReason,
                                       String data, TaskCallback<Call2> taskCallback) {
        CallStatusRequest request = new CallStatusRequest(callState, endReason, data);
        updateCall(callId, request, new TaskCallbackAdapter(taskCallback));
    }

    /**
     * Update chat
     * @param chatId the chat id
     * @param requestStatus the request status
     * @param taskCallback the task callback
     */
    public final void updateChat(int chatId, RequestStatus requestStatus, TaskCallback<Chat> taskCallback) {
        ChatRequest chatRequest = new ChatRequest(requestStatus.value);

        String url = "chats/{chatId}";
        HttpRequest updateChat = new HttpRequest.RequestBuilder(baseUrl, url, HttpMethod.Patch)
                .pathParam("chatId", chatId)
                .jsonBody(payloadConverter.toJson(chatRequest))
                .build();
        requestClient.enqueue(updateChat, Chat.class, new TaskCallbackAdapter(taskCallback));
    }

    @Override
    public final void getCompany(Callback<CompanySettings> callback) {
        String url = "company";
        HttpRequest updateChat = new HttpRequest.RequestBuilder(baseUrl, url, HttpMethod.Get)
                .build();
        requestClient.enqueue(updateChat, CompanySettings.class, callback);
    }

    /**
     * Create call
     * @param createCallRequest the create call request
     * @param callback the callback for response
     */
    public final void createCall(CreateCallRequest createCallRequest, Callback<Call2> callback) {
        HttpRequest createCall = new HttpRequest.RequestBuilder(baseUrl, "calls", HttpMethod.Post)
                .jsonBody(payloadConverter.toJson(createCallRequest))
                .build();
        // Wraps the caller's callback so one specific server error can be recovered from before
        // the result is reported.
        Callback<Call2> next = new Callback<Call2>() {
            @Override
            public void onResponse(HttpRequest request, Result2<Call2> response) {
                String errorMessage = response.errorMessage;
                // The match is an exact comparison with the server's error text, so any change in
                // that wording turns this into a plain failure passed to the caller.
                if ("End user has a call in progress".equals(errorMessage)) {
                    Logger.warning("End user has a call in progress");
                    UjetApiClient api = UjetApiClient.this;
                    // Whether cleanup of the old calls succeeds or fails, creation is retried
                    // exactly once. The retry's result, including a repeat of the same error, goes
                    // straight to the caller's callback, so this cannot loop.
                    TaskCallback next = new TaskCallback<Call2[]>() {
                        private void retry() {
                            HttpRequest retry = new HttpRequest.RequestBuilder(api.baseUrl, "calls", HttpMethod.Post)
                                    .jsonBody(api.payloadConverter.toJson(createCallRequest))
                                    .build();
                            api.requestClient.enqueue(retry, Call2.class, callback);
                        }

                        @Override
                        public void onTaskSuccess(Call2[] response) {
                            retry();
                        }

                        @Override
                        public void onTaskFailure() {
                            retry();
                        }
                    };
                    PreviousCallsCallback previousCallsCallback = new PreviousCallsCallback(api, next);
                    // Fetches the end user's in-progress calls; PreviousCallsCallback then marks
                    // each one failed before the retry.
                    HttpRequest previousCall = new HttpRequest.RequestBuilder(api.baseUrl, "calls", HttpMethod.Get)
                            .queryParam("in_progress", true)
                            .queryParam("device_id", "<device_id>")
                            .build();
                    api.requestClient.enqueue(previousCall, Call2[].class, previousCallsCallback);
                } else {
                    // Any other result, success or error, is passed through unchanged.
                    callback.onResponse(request, response);
                }
            }

            @Override
            public void onError(HttpRequest request, Throwable cause) {
                callback.onError(request, cause);
            }
        };

        requestClient.enqueue(createCall, Call2.class, next);
    }

    /**
     * Upload the custom data to web server.
     */
    public final void uploadCustomData(Session session, TaskCallback<Map> callback) {
        Logger.debug("Begin to send the custom data");

        // Up to two independent POSTs to the same custom_data endpoint can fire: one with signed
        // data and one with unsigned data. The same callback can therefore be invoked twice, once,
        // or never if neither kind of data exists.
        UjetTokenCallback tokenCallback = new UjetTokenCallback() {
            @Override
            public void onToken(String customData) {
                if (customData != null) {
                    String resourcePath = session.getResourcePath();
                    int id = session.getId();
                    HttpRequest request = new HttpRequest.RequestBuilder(baseUrl, "{commType}/{commId}/custom_data", HttpMethod.Post)
                            .pathParam("commType", resourcePath)
                            .pathParam("commId", id)
                            .jsonBody(payloadConverter.toJson(CustomData.fromSignedData(customData)))
                            .build();
                    requestClient.enqueue(request, Map.class, new TaskCallbackAdapter(callback));
                } else {
                    Logger.error("Secured Custom data doesn't exists");
                }

                if (sessionStore.customData != null) {
                    HttpRequest request = new HttpRequest.RequestBuilder(baseUrl, "{commType}/{commId}/custom_data", HttpMethod.Post)
                            .pathParam("commType", session.getResourcePath())
                            .pathParam("commId", session.getId())
                            .jsonBody(payloadConverter.toJson(CustomData.fromUnsignedData(sessionStore.customData.getData())))
                            .build();
                    requestClient.enqueue(request, Map.class, new TaskCallbackAdapter(callback));
                } else {
                    Logger.error("Unsecured Custom data doesn't exists");
                }
            }

            // Signing failure is ignored, so neither upload is sent and the callback is never
            // invoked.
            @Override
            public void onError() {
            }
        };

        // The payload is signed by the host app's request listener; the uploads happen only in
        // onToken.
        UjetInternal.getUjetRequestListener()
                .onSignPayloadRequest(new HashMap<>(), UjetPayloadType.CustomData, tokenCallback);
    }

    /**
     * Rate the call/chat.
     * @param commType the communication type
     * @param commId the communication id
     * @param feedback the feedback request data
     * @param callback the callback for response
     */
    public final void rateCommunication(String commType, int commId, FeedbackRequest feedback, Callback<RatingResponse> callback) {
        HttpRequest request = new HttpRequest.RequestBuilder(baseUrl, "{commType}/{commId}/rating", HttpMethod.Put)
                .pathParam("commType", commType)
                .pathParam("commId", commId)
                .jsonBody(payloadConverter.toJson(feedback))
                .build();
        requestClient.enqueue(request, RatingResponse.class, callback);
    }

    /**
     * Verify the communications
     * @param commType the communication type
     * @param commId the communication id
     * @param request request body
     * @param callback the callback for response
     */
    public final void verifyCommunication(String commType, int commId, VerifiedRequest request, Callback<VerifiedResponse> callback) {
        HttpRequest verifyRequest = new HttpRequest.RequestBuilder(baseUrl, "{commType}/{commId}/verification", HttpMethod.Post)
                .pathParam("commType", commType)
                .pathParam("commId", commId)
                .jsonBody(payloadConverter.toJson(request))
                .build();
        requestClient.enqueue(verifyRequest, VerifiedResponse.class, callback);
    }

    /**
     * Send text message
     * @param commType the communication type
     * @param commId the communication id
     * @param text the text message to be send
     * @param callback the callback for response
     */
    public final void sendTextMessage(String commType, int commId, String text, Callback<Map> callback) {
        Map<String, String> textBody = new HashMap<>();
        textBody.put("text", text);

        HttpRequest message = new HttpRequest.RequestBuilder(baseUrl, "{commType}/{commId}/text", HttpMethod.Post)
                .pathParam("commType", commType)
                .pathParam("commId", commId)
                .jsonBody(payloadConverter.toJson(textBody))
                .build();
        requestClient.enqueue(message, Map.class, callback);
    }

    /**
     * Request the upload target for a media file
     * @param commType the communication type
     * @param commId the communication id
     * @param type the media type
     * @param callback the callback for response
     */
    public final void uploadMedia(String commType, int commId, String type, TaskCallback<UploadTargetResponse> callback) {
        String url = "{commType}/{commId}/{mediaType}/upload";
        HttpRequest request = new HttpRequest.RequestBuilder(baseUrl, url, HttpMethod.Post)
                .pathParam("commType", commType)
                .pathParam("commId", commId)
                .pathParam("mediaType", type)
                .build();
        requestClient.enqueue(request, UploadTargetResponse.class, new TaskCallbackAdapter(callback));
    }

    /**
     * Create a call to Appropriate menu number
     * @param userPhoneNumber Phone number of the end user
     * @param lang Selected language
     * @param menu Menu into which api will route
     * @param digitInputs User digit inputs
     * @param customData SDK action contexts
     * @param callback The callback for response
     */
    @Override
    public final void createInAppIvrCall(String userPhoneNumber, int menu, String lang, String digitInputs, Map<String, Map<String, Object>> customData, Callback<String> callback) {
        PhoneCallRequest request = new PhoneCallRequest(userPhoneNumber, menu, lang, digitInputs, customData);
        String url = "calls/in_app_ivr";
        HttpRequest phoneCallRequest = new HttpRequest.RequestBuilder(baseUrl, url, HttpMethod.Post)
                .jsonBody(payloadConverter.toJson(request))
                .build();
        requestClient.enqueue(phoneCallRequest, String.class, callback);
    }

    /**
     * Get audible messages.
     *
     * @param lang the talk lang
     * @param callback the callback for response
     */
    @Override
    public final void getAudibleMessages(String lang, Callback<TextLabels> callback) {
        String url = "audible_messages/{lang}";
        HttpRequest audibleMessages = new HttpRequest.RequestBuilder(baseUrl, url, HttpMethod.Get)
                .pathParam("lang", lang)
                .build();
        requestClient.enqueue(audibleMessages, TextLabels.class, callback);
    }

    /**
     * Get menus for ivr interactive menu
     * @param lang Selected language
     * @param directAccessKey the direct access key
     * @param callback the callback for response
     */
    @Override
    public final void getMenus(String directAccessKey, String lang, Callback<Menu[]> callback) {
        HttpRequest getInAppMenus = new HttpRequest.RequestBuilder(baseUrl, "menus", HttpMethod.Get)
                .queryParam("lang", lang)
                .queryParam("direct_access_key", directAccessKey)
                .build();
        requestClient.enqueue(getInAppMenus, Menu[].class, callback);
    }

    /**
     * Get current call.
     * @param callId the call id
     * @param callback the callback for response
     */
    public final void getCall(int callId, Callback<Call2> callback) {
        String url = "calls/{callId}";
        HttpRequest getCall = new HttpRequest.RequestBuilder(baseUrl, url, HttpMethod.Get)
                .pathParam("callId", callId)
                .build();
        requestClient.enqueue(getCall, Call2.class, callback);
    }

    /**
     * Adapts a TaskCallback to the network Callback interface for getCall.
     */
    public final void getCallWithCallback(int callId, TaskCallback<Call2> taskCallback) {
        getCall(callId, new TaskCallbackAdapter(taskCallback));
    }

    /**
     * Finish the call
     * @param callId the call id
     * @param taskCallback the task callback
     */
    public final void finishCall(int callId, TaskCallback<Call2> taskCallback) {
        // Sends a Finished state with no end reason and no message.
        updateCallStatus(callId, CallState.Finished, null, null, taskCallback);
    }
}
