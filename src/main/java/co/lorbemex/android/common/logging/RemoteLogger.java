/*
 * Turns log calls into JSON records and queues them in a shared LogBuffer. Each record carries the
 * app version, company, end user and the current call or chat context. log builds and serializes
 * each record, LogBuffer.appendEntry decides when to flush, and uploadBulk posts the batch on a
 * worker executor without waiting for the result. company and endUserId are public and mutable, so
 * values assigned later appear on every following record.
 */
package co.lorbemex.android.common.logging;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.lorbemex.android.clean.data.ResultCallback2;
import co.lorbemex.android.clean.util.AppUtilities;
import co.lorbemex.android.data.enums.VoipProvider;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.data.model.Chat;
import co.lorbemex.android.internal.AppConfig;
import co.lorbemex.android.libs.json.JsonSerializer;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.network.HttpCallback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.HttpResponse;
import co.lorbemex.android.network.HttpTask;
import co.lorbemex.android.http.method.HttpMethod;

import com.twilio.chat.ChatClient;
import com.twilio.voice.Voice;

import co.lorbemex.android.data.LocalRepository;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.HashMap;

public final class RemoteLogger {
    @NonNull private final AppUtilities executor;
    @NonNull public final LocalRepository repository;
    @NonNull public final LogBuffer buffer;
    @Nullable private final String logglyToken;
    @Nullable private final String appVersion;
    @Nullable private String tokboxVersion;
    @Nullable public String company;
    @Nullable public String endUserId;

    public RemoteLogger(@NonNull AppConfig config,
                        @NonNull AppUtilities executor,
                        @NonNull LocalRepository repository) {
        this.executor = executor;
        appVersion = config.appVersion;
        logglyToken = config.logglyToken;
        this.repository = repository;
        // Read once at construction; later changes reach the records only if code assigns company
        // directly.
        company = repository.getSubdomain();
        buffer = new LogBuffer();
    }

    /**
     * Sends text as the body of one POST, with the token filled into the URL path, and returns at
     * once while the request runs on the worker executor. An empty text or a missing token makes
     * this a no-op.
     */
    public void uploadBulk(@NonNull String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(logglyToken)) {
            return;
        }

        HttpRequest request = new HttpRequest.RequestBuilder(
                "https://logs-01.loggly.com/bulk/{token}/tag/android", HttpMethod.Post)
                .pathParam("token", (Object) logglyToken)
                .textBody(text)
                .build();

        HttpTask httpTask = new HttpTask(request, new HttpCallback() {
            @Override
            public void onResponse(@NonNull HttpRequest request, @NonNull HttpResponse response) {
            }

            @Override
            public void onFailure(@NonNull HttpRequest request, @NonNull IOException e) {
                // Failures are only logged; log has already cleared the batch, so it is not
                // retried.
                Logger.error(e, "Failed to upload logs");
            }
        });
        executor.workerExecutor.execute(httpTask);
    }

    public void log(@NonNull String loglevel, @NonNull String message, @Nullable Throwable throwable) {
        LogEntry entry = new LogEntry(loglevel, message);
        entry.putField("app_version", appVersion);

        // Walks the cause chain. If any link is an UnknownHostException, the stack trace is
        // dropped but the field is still set: an IOException caused by UnknownHostException logs
        // throwable as an empty string.
        if (throwable != null) {
            boolean isIgnored = false;
            Throwable causeThrowable = throwable;
            while (causeThrowable != null) {
                if (causeThrowable instanceof UnknownHostException) {
                    isIgnored = true;
                    break;
                }
                causeThrowable = causeThrowable.getCause();
            }

            String throwableString = "";
            if (!isIgnored) {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                throwable.printStackTrace(printWriter);
                printWriter.flush();
                throwableString = stringWriter.toString();
            }
            entry.putField("throwable", throwableString);
        }

        // The SDK level is added for the error level or for any throwable; it goes straight into
        // fields because putField accepts only strings.
        if ("error".equals(loglevel) || throwable != null) {
            entry.fields.put("android_sdk", Build.VERSION.SDK_INT);
        }

        if (company != null) {
            entry.putField("company", company);
        }
        if (endUserId != null) {
            entry.putField("end_user_id", endUserId);
        }

        // An active call wins over a chat, so a record carries at most one of call_id or chat_id;
        // a call with id 42 gives tracker_id call_42.
        if (repository != null) {
            Call2 call = repository.getCall();
            if (call != null) {
                String callId = String.valueOf(call.getId());
                entry.putField("call_id", callId);
                entry.putField("tracker_id", "call_" + callId);
                // Only Twilio and Tokbox calls add a VoIP SDK version field; other providers add
                // none.
                if (call.getVoipProvider() == VoipProvider.Twilio) {
                    entry.putField("twilio_voice", Voice.getVersion());
                } else if (call.getVoipProvider() == VoipProvider.Tokbox) {
                    entry.putField("tokbox_opentok", tokboxVersion);
                }
            } else {
                Chat chat = repository.getChat();
                if (chat != null) {
                    String chatId = String.valueOf(chat.getId());
                    entry.putField("chat_id", chatId);
                    entry.putField("tracker_id", "chat_" + chatId);
                    entry.putField("twilio_chat", ChatClient.getSdkVersion());
                }
            }
        }

        String json = new JsonSerializer().serialize(entry.fields, new ResultCallback2<HashMap<String, Object>>() {
        });

        // Once the buffer holds more than UPLOAD_THRESHOLD entries, the whole newline-joined batch
        // goes to uploadBulk and the buffer is emptied for the next one.
        if (buffer.appendEntry(json)) {
            uploadBulk(buffer.getBuffer());
            buffer.clear();
        }
    }
}
