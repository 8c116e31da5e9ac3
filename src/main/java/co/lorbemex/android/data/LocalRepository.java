/*
 * Persists session state as JSON strings in a private preferences file scoped to one company, and
 * exposes typed getters and setters over it. Setters write asynchronously with apply(), and most
 * of them remove their key when given null. Call and chat are also held in memory, so their
 * getters return the cached object once it is loaded. One instance is shared through a weak
 * reference. Its preferences and serializer are handed to the call, chat and rate helpers, so all
 * of them read and write the same store.
 */
package co.lorbemex.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.data.enums.IncomingCallEvent;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.data.model.Call2;
import co.lorbemex.android.data.model.Chat;
import co.lorbemex.android.data.model.ConnectRequest;
import co.lorbemex.android.data.model.Device;
import co.lorbemex.android.data.model.Session;
import co.lorbemex.android.data.model.Video;
import co.lorbemex.android.data.prefs.CallPreferences;
import co.lorbemex.android.data.prefs.ChatPreferences;
import co.lorbemex.android.data.prefs.RatePreferences;
import co.lorbemex.android.internal.AppConfig;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.libs.json.JsonSerializer;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Data source that provides interfaces to access locally persisted data.
 */
public class LocalRepository {
    private static final String PREFIX = "co.lorbemex.android";
    private static final String DEVICE = PREFIX + ".device";
    private static final String COMPANY = PREFIX + ".company";
    private static final String KVS = PREFIX + ".kvs";
    private static final String SUBDOMAIN = PREFIX + ".subdomain";
    private static final String CALL = PREFIX + ".call";
    private static final String CHAT = PREFIX + ".chat";
    private static final String VIDEO = PREFIX + ".video";
    private static final String ONGOING_CALL_NUMBER = PREFIX + ".outgoing_call_number";
    private static final String ACTION_ONLY_CALL_NUMBER = PREFIX + ".action_only_call_number";
    private static final String LANGUAGE = PREFIX + ".language";
    private static final String SCHEDULED_DATE = PREFIX + ".scheduled_date";
    private static final String ONGOING_SMART_ACTION = PREFIX + ".ongoing_smart_action";

    /**
     * Weak, so the repository can be collected when nothing else holds it; the next getInstance
     * then builds a new one, which rereads call and chat from storage.
     */
    private static WeakReference<LocalRepository> reference;

    private final SharedPreferences preferences;
    private final JsonSerializer uson;
    private final CallPreferences callRepository;
    private final ChatPreferences chatRepository;
    private final RatePreferences rateRepository;

    /**
     * Kept in step by setCall and setChat; while a cache is null, its getter rereads preferences
     * on every call until a value exists.
     */
    private Chat cachedChat;
    private Call2 cachedCall;


    private LocalRepository(final AppConfig config, Context context) {
        // For companyId "acme" the file is "co.lorbemex.android.preferences.acme", so each company
        // keeps separate data.
        String preferenceName = String.format("%s.preferences.%s", PREFIX, config.companyId);
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.uson = new JsonSerializer();
        // The helpers share this file and serializer, so their writes land beside the keys managed
        // here.
        this.rateRepository = new RatePreferences(preferences, uson);
        this.chatRepository = new ChatPreferences(preferences, uson);
        this.callRepository = new CallPreferences(preferences, uson);
    }

    /**
     * The config is used only when a new instance is built; while an earlier instance is still
     * reachable, it is returned even if another companyId is passed.
     */
    public static LocalRepository getInstance(Context context, AppConfig config) {
        LocalRepository instance = reference != null ? reference.get() : null;
        if (instance == null) {
            instance = new LocalRepository(config, context);
            reference = new WeakReference<>(instance);
        }
        return instance;
    }

    public Device getDevice() {
        String json = preferences.getString(DEVICE, null);
        Device device = uson.parseJson(json, Device.class);
        // A non-null token from the registered listener replaces the stored one; if nothing is
        // stored, a new Device is made with that token. The merged device is not saved here, so
        // callers persist it with setDevice.
        String pushToken = UjetInternal.getUjetRequestListener().onRequestPushToken();
        if (device == null) {
            device = new Device(pushToken);
        } else if (pushToken != null) {
            device.deviceToken = pushToken;
        }

        return device;
    }

    public void setDevice(Device device) {
        final String json = uson.toJsonAs(device, Device.class);
        preferences.edit().putString(DEVICE, json).apply();
    }

    public CompanySettings getCompany() {
        final String json = preferences.getString(COMPANY, null);
        return uson.parseJson(json, CompanySettings.class);
    }

    public void setCompany(CompanySettings company) {
        final String json = uson.toJsonAs(company, CompanySettings.class);
        preferences.edit().putString(COMPANY, json).apply();
    }

    /**
     * Stored under "co.lorbemex.android.kvs.<event value>", one entry per event.
     */
    public String getKVS(IncomingCallEvent event) {
        String key = KVS + "." + event.value;
        return preferences.getString(key, null);
    }

    public void setKVS(IncomingCallEvent event, String json) {
        String key = KVS + "." + event.value;
        SharedPreferences.Editor editor;
        // A null json removes the entry instead of storing an empty value.
        if (json == null) {
            editor = preferences.edit().remove(key);
        } else {
            editor = preferences.edit().putString(key, json);
        }

        editor.apply();
    }

    public void removeKVS(IncomingCallEvent event) {
        String key = KVS + "." + event.value;
        preferences.edit().remove(key).apply();
    }

    public String getSubdomain() {
        return preferences.getString(SUBDOMAIN, null);
    }

    public void setSubdomain(String subdomain) {
        preferences.edit().putString(SUBDOMAIN, subdomain).apply();
    }

    public Session getOngoingCommunication() {
        // Priority is call, then chat, then video, and the first non-null session wins; null means
        // none of the three is stored.
        Session session = getCall();
        if (session == null) {
            session = getChat();
        }

        if (session == null) {
            session = getVideoCall();
        }

        return session;
    }

    public Call2 getCall() {
        if (cachedCall != null) {
            return cachedCall;
        } else {
            final String json = preferences.getString(CALL, null);
            cachedCall = uson.parseJson(json, Call2.class);
            return cachedCall;
        }
    }

    public void setCall(Call2 call) {
        // The cache is updated before the write, so getCall reflects the change at once,
        // independent of when apply() reaches disk.
        cachedCall = call;
        if (call == null) {
            // The contains() check skips the edit, and the log line, when nothing was stored.
            if (preferences.contains(CALL)) {
                preferences.edit().remove(CALL).apply();
                Logger.log("Remove the cached call");
            }
        } else {
            final String json = uson.toJsonAs(call, Call2.class);
            preferences.edit().putString(CALL, json).apply();
        }
    }

    public Chat getChat() {
        if (cachedChat != null) {
            return cachedChat;
        } else {
            final String json = preferences.getString(CHAT, null);
            cachedChat = uson.parseJson(json, Chat.class);
            return cachedChat;
        }
    }

    public void setChat(final Chat chat) {
        cachedChat = chat;
        if (chat == null) {
            if (preferences.contains(CHAT)) {
                preferences.edit().remove(CHAT).apply();
                Logger.log("Remove the cached chat");
            }
        } else {
            final String json = uson.toJsonAs(chat, Chat.class);
            preferences.edit().putString(CHAT, json).apply();
        }
    }

    public Video getVideoCall() {
        // Unlike call and chat, video has no in-memory cache and is parsed from preferences on
        // every call.
        final String json = preferences.getString(VIDEO, null);
        return uson.parseJson(json, Video.class);
    }

    public void setVideoCall(final Video call) {
        SharedPreferences.Editor editor;
        if (call == null) {
            editor = preferences.edit().remove(VIDEO);
        } else {
            final String json = uson.toJsonAs(call, Video.class);
            editor = preferences.edit().putString(VIDEO, json);
        }

        editor.apply();
    }

    public String getOngoingCallNumber() {
        return preferences.getString(ONGOING_CALL_NUMBER, null);
    }

    public void setOngoingCallNumber(String number) {
        SharedPreferences.Editor editor;
        if (number == null) {
            editor = preferences.edit().remove(ONGOING_CALL_NUMBER);
        } else {
            editor = preferences.edit().putString(ONGOING_CALL_NUMBER, number);
        }

        editor.apply();
    }

    public String getActionOnlyCallNumber() {
        return preferences.getString(ACTION_ONLY_CALL_NUMBER, null);
    }

    public void setActionOnlyCallNumber(String number) {
        SharedPreferences.Editor editor;
        if (number == null) {
            editor = preferences.edit().remove(ACTION_ONLY_CALL_NUMBER);
        } else {
            editor = preferences.edit().putString(ACTION_ONLY_CALL_NUMBER, number);
        }
        editor.apply();
    }

    public String getUserPreferredLanguage() {
        return preferences.getString(LANGUAGE, null);
    }

    public void setUserPreferredLanguage(String code) {
        SharedPreferences.Editor editor;
        if (code == null) {
            editor = preferences.edit().remove(LANGUAGE);
        } else {
            editor = preferences.edit().putString(LANGUAGE, code);
        }
        editor.apply();
    }

    public CallPreferences getCallRepository() {
        return callRepository;
    }

    public ChatPreferences getChatRepository() {
        return chatRepository;
    }

    public RatePreferences getRateRepository() {
        return rateRepository;
    }

    public void clearSessionData() {
        // Clears the smart action, call, chat and action-only number. Video, the ongoing call
        // number, language, KVS entries, company, device, subdomain and scheduled date are kept.
        setOngoingSmartAction(null, false);
        setCall(null);
        setChat(null);
        setActionOnlyCallNumber(null);
    }

    public boolean isOngoingSmartActionAgentRequest() {
        String json = preferences.getString(ONGOING_SMART_ACTION, null);
        ConnectRequest request = uson.parseJson(json, ConnectRequest.class);
        // A missing entry reads as false.
        return request != null && request.isAgentRequest;
    }

    public void setOngoingSmartAction(RequestType type, boolean isAgentRequest) {
        // A null type clears the entry and ignores isAgentRequest. Otherwise type and flag are
        // stored together as one ConnectRequest, which both getOngoingSmartAction and
        // isOngoingSmartActionAgentRequest read back.
        if (type != null) {
            String json = uson.toJsonAuto(new ConnectRequest(type, isAgentRequest));
            preferences.edit().putString(ONGOING_SMART_ACTION, json).apply();
        } else {
            clearOngoingSmartAction();
        }
    }

    public RequestType getOngoingSmartAction() {
        String json = preferences.getString(ONGOING_SMART_ACTION, null);
        ConnectRequest request = uson.parseJson(json, ConnectRequest.class);
        return request != null ? request.type : null;
    }

    public void clearOngoingSmartAction() {
        preferences.edit().remove(ONGOING_SMART_ACTION).apply();
    }

    public Date getScheduledDate() {
        return uson.parseJson(preferences.getString(SCHEDULED_DATE, null), Date.class);
    }

    public void setScheduledDate(Date date) {
        String json = uson.toJsonAs(date, Date.class);
        preferences.edit().putString(SCHEDULED_DATE, json).apply();
    }
}
