/*
 * Stand-in for the support part's REST API server (co.lorbemex.android, ".../api/v2/"), run on
 * this machine by the tests and the start. It serves the company settings, labels and menus of
 * stubs/server/data/support.json, checks the host-signed JWT sent to auth/token (HS256 with the
 * company's signing secret), issues auth tokens of its own and requires them on every other call,
 * and keeps what the app sends (custom data, ratings, uploaded media, ...) so that a test can look at it.
 */
package com.driver.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SupportApiServer {

    /** The port that the app's setting (string ujet_endpoint_url) names. */
    public static final int PORT = 18761;
    private static final String PREFIX = "/api/v2/";
    private static final Map<String, String> KINDS = Map.of("action_only_call", "ActionOnlyCall",
            "app_scheduled_call", "ScheduledCall", "in_app_ivr_call", "InAppIvrCall");
    private static SupportApiServer instance;

    /** One request as the server saw it. */
    public static final class Received {
        public final String method, path, query, body, authorization;

        Received(String method, String path, String query, String body, String authorization) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.authorization = authorization;
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "");
        }
    }

    private final JSONObject data;
    private final byte[] serverKey = "support-stand-in-server-key".getBytes(StandardCharsets.UTF_8);
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private final Map<String, Integer> endUserIds = new HashMap<>();
    private final Map<String, Integer> deviceIds = new HashMap<>();
    /**
     * Calls, like end users, devices, chats and uploads here, live only in this process's memory
     * and are numbered from 1 on each run, whereas the real API keeps its records across restarts.
     */
    private final List<JSONObject> calls = new ArrayList<>();
    /** Custom data, ratings, texts and the like, by "{commType}/{commId}/{kind}". */
    public final Map<String, List<JSONObject>> stored = Collections.synchronizedMap(new HashMap<String, List<JSONObject>>());

    private SupportApiServer(JSONObject data) {
        this.data = data;
    }

    /** Starts the server once per process (the tests and the start share it). */
    public static synchronized SupportApiServer start() {
        if (instance == null) {
            try {
                JSONObject data = new JSONObject(new String(
                        Files.readAllBytes(Paths.get("stubs/server/data/support.json")), StandardCharsets.UTF_8));
                SupportApiServer server = new SupportApiServer(data);
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                http.createContext("/", server::handle);
                http.start();
                instance = server;
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("support API stand-in did not start", e);
            }
        }
        return instance;
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void clearReceived() {
        received.clear();
    }

    /** Signs claims as HS256, the way the app signs payloads with the company's secret. */
    public static String signJwt(JSONObject claims, byte[] key) {
        String header = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        return header + "." + body + "." + b64(hmac(key, header + "." + body));
    }

    /** The claims of a JWT whose HS256 signature matches the key; null otherwise. */
    public static JSONObject verifyJwt(String jwt, byte[] key) {
        if (jwt == null) return null;
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) return null;
        // Only the HMAC over header and body is compared: the header's alg is never read and exp
        // is never checked against the clock, so a token still verifies here after its exp has
        // passed, which a standard JWT verifier refuses.
        if (!b64(hmac(key, parts[0] + "." + parts[1])).equals(parts[2])) return null;
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] hmac(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] raw = read(exchange.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        received.add(new Received(method, path, query, body, auth));
        try {
            if (path.equals("/uploads") && method.equals("POST")) {
                upload(exchange, raw);
            } else if (path.startsWith("/faq/")) {
                respond(exchange, 200, "text/html", data.getString("faq_page"));
            } else if (!path.startsWith(PREFIX)) {
                respond(exchange, 404, message("not found"));
            } else {
                String route = path.substring(PREFIX.length());
                if (route.equals("auth/token") && method.equals("POST")) {
                    authenticate(exchange, body);
                } else if (verifyJwt(bearer(auth), serverKey) == null) {
                    respond(exchange, 401, message("token is invalid"));
                } else {
                    route(exchange, method, route, query, body);
                }
            }
        } catch (JSONException e) {
            respond(exchange, 400, message("bad request: " + e.getMessage()));
        }
    }

    private static String bearer(String auth) {
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
    }

    private void authenticate(HttpExchange exchange, String body) throws IOException, JSONException {
        JSONObject request = new JSONObject(body);
        JSONObject endUser = request.getJSONObject("end_user");
        if (!data.getString("company_key").equals(endUser.optString("company_id"))) {
            respond(exchange, 401, message("company is unknown"));
            return;
        }
        JSONObject user = verifyJwt(endUser.optString("token", null),
                data.getString("signing_secret").getBytes(StandardCharsets.UTF_8));
        if (user == null) {
            respond(exchange, 401, message("token is invalid"));
            return;
        }
        String identifier = user.optString("identifier", user.optString("name"));
        JSONObject device = endUser.optJSONObject("device");
        String uuid = device != null ? device.optString("device_uuid") : "";
        int endUserId, deviceId;
        synchronized (this) {
            // An identifier seen first becomes 1, the next new one 2, and so on; a request with no
            // device block maps to the empty uuid, so all such requests share one device id.
            endUserId = endUserIds.computeIfAbsent(identifier, k -> endUserIds.size() + 1);
            deviceId = deviceIds.computeIfAbsent(uuid, k -> deviceIds.size() + 1);
        }
        JSONObject account = new JSONObject()
                .put("company_id", data.getString("company_key"))
                .put("company_name", data.getJSONObject("company").getString("display_name"))
                .put("subdomain", data.getString("subdomain"))
                .put("end_user_id", endUserId)
                .put("device_id", deviceId)
                .put("exp", System.currentTimeMillis() / 1000 + 3600);
        respond(exchange, 200, new JSONObject().put("auth_token", signJwt(account, serverKey)).toString());
    }

    private void route(HttpExchange exchange, String method, String route, String query, String body)
            throws IOException, JSONException {
        String[] parts = route.split("/");
        if (method.equals("GET") && route.equals("company")) {
            respond(exchange, 200, data.getJSONObject("company").toString());
        } else if (method.equals("GET") && route.equals("menus")) {
            String key = param(query, "direct_access_key");
            JSONArray menus = menus(key);
            // a direct access key that names a menu: the answer is that menu, flagged as direct access
            if (key != null && !key.isEmpty() && menus.length() > 0) exchange.getResponseHeaders().set("Ujet-Direct-Access", "true");
            respond(exchange, 200, menus.toString());
        } else if (method.equals("GET") && parts.length == 2 && parts[0].equals("audible_messages")) {
            respond(exchange, 200, data.getJSONObject("labels").toString());
        } else if (method.equals("GET") && parts.length == 3 && parts[0].equals("menus") && parts[2].equals("wait_times")) {
            JSONObject times = data.getJSONObject("wait_times").optJSONObject(parts[1]);
            if (times == null) {
                respond(exchange, 404, message("menu " + parts[1] + " has no wait times"));
            } else {
                respond(exchange, 200, new JSONObject(times.toString()).put("menu_id", Integer.parseInt(parts[1])).toString());
            }
        } else if (method.equals("GET") && parts.length == 3 && parts[0].equals("menus") && parts[2].equals("time_slots")) {
            timeSlots(exchange, Integer.parseInt(parts[1]));
        } else if (method.equals("POST") && parts.length >= 3 && (parts[2].equals("photos") || parts[2].equals("videos"))) {
            media(exchange, parts, body);
        } else if (parts[0].equals("calls") || route.startsWith("voice/")) {
            calls(exchange, method, parts, query, body);
        } else if (route.startsWith("chat/") || (parts[0].equals("chats")
                && (parts.length <= 2 || (parts.length == 3 && parts[2].equals("tokens"))))) {
            handleChats(exchange, method, parts, query, body);
        } else if ((method.equals("POST") || method.equals("PUT")) && parts.length == 3
                && (parts[0].equals("calls") || parts[0].equals("chats"))) {
            // custom_data, rating, text, verification: kept per communication
            keep(route, n -> body.isEmpty() ? new JSONObject() : new JSONObject(body));
            respond(exchange, 200, "{}");
        } else {
            respond(exchange, 404, message("no route for " + method + " " + route));
        }
    }

    /**
     * Calls: created by the app (POST calls), listed (GET calls?in_progress), read, updated
     * (PATCH calls/{id}), given a voice token (POST calls/{id}/tokens) whose "voice_url" claim points
     * at voice/{id}; the voice client posting there connects the call to an agent, and
     * voice/{id}/disconnect finishes it.
     */
    private void calls(HttpExchange exchange, String method, String[] parts, String query, String body)
            throws IOException, JSONException {
        if (method.equals("GET") && parts.length == 2 && parts[1].equals("voip_providers")) {
            respond(exchange, 200, new JSONArray().put("voip_provider_twilio").toString());
            return;
        }
        if (method.equals("POST") && parts.length == 1) {
            JSONObject request = new JSONObject(body);
            JSONObject options = request.optJSONObject("call");
            String refusal = options != null && options.has("scheduled_at") ? slotRefusal(options.getString("scheduled_at")) : null;
            if (refusal != null) {
                respond(exchange, 422, message(refusal));
                return;
            }
            JSONObject call = new JSONObject();
            synchronized (calls) {
                call.put("id", calls.size() + 1);
                calls.add(call);
            }
            // the kind of call that the app asked for (its call mode), answered as the kind it reads back
            call.put("type", KINDS.getOrDefault(options != null ? options.optString("type") : "", "IncomingCall"))
                    .put("status", "queued")
                    .put("voip_provider", options != null ? options.optString("voip_provider", "voip_provider_twilio") : "voip_provider_twilio")
                    .put("recording_permitted", false)
                    .put("created_at", java.time.Instant.now().toString())
                    .put("request", request);
            if (options != null && options.has("menu_id")) {
                call.put("menus", menuPath(options.getInt("menu_id")));
            }
            if (request.has("phone_number")) call.put("phone_number", request.get("phone_number"));
            if (options != null && options.has("scheduled_at")) {
                call.put("scheduled_at", options.get("scheduled_at")).put("status", "scheduled").put("type", "ScheduledCall");
            }
            respond(exchange, 200, call.toString());
            return;
        }
        if (method.equals("GET") && parts.length == 1) {
            JSONArray found = new JSONArray();
            synchronized (calls) {
                for (JSONObject call : calls) {
                    String status = call.getString("status");
                    if (!status.equals("finished") && !status.equals("failed")) found.put(call);
                }
            }
            respond(exchange, 200, found.toString());
            return;
        }
        if (method.equals("POST") && parts.length == 2 && parts[1].equals("in_app_ivr")) {
            respond(exchange, 200, inAppIvrCall(new JSONObject(body)).toString());
            return;
        }
        JSONObject call = call(parts[1]);
        if (call == null) {
            respond(exchange, 404, message("no call " + parts[1]));
        } else if (parts[0].equals("voice")) {
            // the voice client of the call: connecting reaches an agent, disconnecting ends the call
            call.put("status", parts.length == 3 && parts[2].equals("disconnect") ? "finished" : "connected");
            respond(exchange, 200, call.toString());
        } else if (method.equals("GET") && parts.length == 3 && parts[2].equals("deflections")) {
            JSONObject menu = menu(callMenuId(call));
            JSONObject deflection = menu != null ? menu.optJSONObject("deflection") : null;
            respond(exchange, 200, deflection != null ? deflection.toString() : "{}");
        } else if (method.equals("GET") && parts.length == 2) {
            // The status moves only when the app reads the call: a call that is never fetched with
            // GET calls/{id} stays queued, whereas the real service's agents take calls without
            // being polled.
            agentAnswers(call);
            respond(exchange, 200, call.toString());
        } else if (method.equals("PATCH") && parts.length == 2) {
            JSONObject update = new JSONObject(body).getJSONObject("call");
            for (java.util.Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                String key = keys.next();
                call.put(key, update.get(key));
            }
            respond(exchange, 200, call.toString());
        } else if (method.equals("POST") && parts.length == 3 && parts[2].equals("tokens")) {
            JSONObject claims = new JSONObject()
                    .put("call_id", call.getInt("id"))
                    .put("voice_url", "http://127.0.0.1:" + PORT + PREFIX + "voice/" + call.getInt("id"))
                    .put("exp", System.currentTimeMillis() / 1000 + 3600);
            respond(exchange, 200, new JSONObject().put("token", signJwt(claims, serverKey)).toString());
        } else if ((method.equals("POST") || method.equals("PUT")) && parts.length == 3) {
            keep(String.join("/", parts), n -> body.isEmpty() ? new JSONObject() : new JSONObject(body));
            respond(exchange, 200, "{}");
        } else {
            respond(exchange, 404, message("no route for " + method + " " + String.join("/", parts)));
        }
    }

    /**
     * The stand-in's one agent: a queued call is assigned and starts connecting, unless its menu's
     * voice channel is closed for the night (after-hours deflected), where it stays queued; a
     * scheduled call is connected once its time has come on the stand-in's clock.
     */
    private void agentAnswers(JSONObject call) throws JSONException {
        String status = call.getString("status");
        JSONObject menu = menu(callMenuId(call));
        JSONObject voice = menu != null && menu.has("channels") ? menu.getJSONObject("channels").optJSONObject("voice_call") : null;
        boolean closed = voice != null && voice.optBoolean("deflected") && "after_hours".equals(voice.optString("deflected_reason"));
        boolean due = status.equals("scheduled")
                && !java.time.Instant.now(clock).isBefore(java.time.OffsetDateTime.parse(call.getString("scheduled_at")).toInstant());
        if ((status.equals("queued") && !closed) || due) {
            call.put("status", "connecting").put("agent", new JSONObject().put("id", 7).put("name", "Sam Agent"));
        }
    }

    /** The stand-in's clock (scheduled calls and time slots); a test may move it on. */
    private volatile java.time.Clock clock = java.time.Clock.systemUTC();

    public void setClock(java.time.Clock clock) {
        this.clock = clock;
    }

    /**
     * Time slots of a menu whose voice channel can be scheduled: every slot of "schedule" (slot
     * length, opening hours in UTC) from the next whole slot at least one slot ahead, up to its
     * count, leaving out the slots that scheduled calls already hold.
     */
    private void timeSlots(HttpExchange exchange, int menuId) throws IOException, JSONException {
        JSONObject menu = menu(menuId);
        JSONObject voice = menu != null && menu.has("channels") ? menu.getJSONObject("channels").optJSONObject("voice_call") : null;
        if (voice == null || !voice.optBoolean("schedule_enabled")) {
            respond(exchange, 404, message("menu " + menuId + " takes no scheduled calls"));
            return;
        }
        JSONObject schedule = data.getJSONObject("schedule");
        int minutes = schedule.getInt("slot_minutes");
        java.util.Set<java.time.Instant> taken = new java.util.HashSet<>();
        synchronized (calls) {
            for (JSONObject call : calls) {
                if (call.getString("status").equals("scheduled")) {
                    taken.add(java.time.OffsetDateTime.parse(call.getString("scheduled_at")).toInstant());
                }
            }
        }
        long step = minutes * 60L;
        long now = java.time.Instant.now(clock).getEpochSecond();
        java.time.Instant slot = java.time.Instant.ofEpochSecond((now / step + 2) * step);
        JSONArray slots = new JSONArray();
        while (slots.length() < schedule.getInt("count")) {
            int hour = slot.atZone(java.time.ZoneOffset.UTC).getHour();
            if (hour >= schedule.getInt("open_hour") && hour < schedule.getInt("close_hour") && !taken.contains(slot)) {
                slots.put(slot.toString());
            }
            slot = slot.plusSeconds(step);
        }
        respond(exchange, 200, slots.toString());
    }

    /** Why a call can't be scheduled at that time (gone by on the stand-in's clock, or taken), or null. */
    private String slotRefusal(String scheduledAt) throws JSONException {
        java.time.Instant at = java.time.OffsetDateTime.parse(scheduledAt).toInstant();
        if (!at.isAfter(java.time.Instant.now(clock))) return "This time has passed, please pick another one";
        synchronized (calls) {
            for (JSONObject call : calls) {
                if (call.getString("status").equals("scheduled")
                        && java.time.OffsetDateTime.parse(call.getString("scheduled_at")).toInstant().equals(at)) {
                    return "This time is taken, please pick another one";
                }
            }
        }
        return null;
    }

    /**
     * An in-app IVR call that the app announces before it dials the company's number: the IVR
     * answers the dialled call, so the call is connected (the push call_connected tells the app).
     */
    private JSONObject inAppIvrCall(JSONObject request) throws JSONException {
        JSONObject call = new JSONObject();
        synchronized (calls) {
            call.put("id", calls.size() + 1);
            calls.add(call);
        }
        return call.put("type", "InAppIvrCall").put("status", "connected")
                .put("phone_number", request.optString("phone_number", null))
                .put("menus", menuPath(request.optInt("menu_id")))
                .put("created_at", java.time.Instant.now().toString())
                .put("request", request);
    }

    private static int callMenuId(JSONObject call) {
        JSONArray menus = call.optJSONArray("menus");
        return menus != null && menus.length() > 0 ? menus.optJSONObject(menus.length() - 1).optInt("id") : 0;
    }

    /** The menus from the top topic down to the one with that id, each with its id and name (empty if none has it). */
    private JSONArray menuPath(int id) throws JSONException {
        JSONArray path = path(data.getJSONArray("menus"), id);
        return path != null ? path : new JSONArray();
    }

    private static JSONArray path(JSONArray menus, int id) throws JSONException {
        for (int i = 0; i < menus.length(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            JSONArray below = menu.optInt("id") == id ? new JSONArray() : menu.has("children") ? path(menu.getJSONArray("children"), id) : null;
            if (below != null) {
                JSONArray path = new JSONArray().put(new JSONObject().put("id", menu.getInt("id")).put("name", menu.optString("name")));
                for (int j = 0; j < below.length(); j++) path.put(below.get(j));
                return path;
            }
        }
        return null;
    }

    /** The menu with that id anywhere in the tree, or null. */
    private JSONObject menu(int id) throws JSONException {
        java.util.Deque<JSONArray> pending = new java.util.ArrayDeque<>();
        pending.push(data.getJSONArray("menus"));
        while (!pending.isEmpty()) {
            JSONArray menus = pending.pop();
            for (int i = 0; i < menus.length(); i++) {
                JSONObject menu = menus.getJSONObject(i);
                if (menu.optInt("id") == id) return menu;
                if (menu.has("children")) pending.push(menu.getJSONArray("children"));
            }
        }
        return null;
    }

    /** The call made last, or null. */
    public JSONObject lastCall() {
        synchronized (calls) {
            return calls.isEmpty() ? null : calls.get(calls.size() - 1);
        }
    }

    /** Uploaded media files (the storage behind the upload targets), by their key. */
    public final Map<String, byte[]> uploads = Collections.synchronizedMap(new HashMap<String, byte[]>());

    /**
     * Media of a communication: {commType}/{commId}/{photos|videos}/upload hands out an upload
     * target (POST /uploads with the key field); {commType}/{commId}/{photos|videos} then registers
     * uploaded keys as media of the communication (kept in stored) and answers their media ids.
     */
    private void media(HttpExchange exchange, String[] parts, String body) throws IOException, JSONException {
        String kind = parts[0] + "/" + parts[1] + "/" + parts[2];
        if (parts.length == 4 && parts[3].equals("upload")) {
            String key = kind + "/" + (uploads.size() + 1) + "-" + System.nanoTime();
            JSONObject fields = new JSONObject().put("key", key).put("acl", "private");
            respond(exchange, 200, new JSONObject().put("url", "http://127.0.0.1:" + PORT + "/uploads")
                    .put("fields", fields).toString());
            return;
        }
        JSONObject request = new JSONObject(body);
        JSONArray paths = new JSONArray();
        if (request.has("video")) paths.put(request.getJSONObject("video"));
        JSONArray photos = request.optJSONArray("photo");
        for (int i = 0; photos != null && i < photos.length(); i++) paths.put(photos.getJSONObject(i));
        JSONArray answer = new JSONArray();
        for (int i = 0; i < paths.length(); i++) {
            String path = paths.getJSONObject(i).getString("s3_path");
            if (!uploads.containsKey(path)) {
                respond(exchange, 422, message("nothing was uploaded to " + path));
                return;
            }
            JSONObject media = paths.getJSONObject(i);
            answer.put(keep(kind, n -> new JSONObject(media.toString()).put("media_id", n)
                    .put("url", "http://127.0.0.1:" + PORT + "/uploads/" + path)));
        }
        respond(exchange, 200, request.has("video") ? answer.getJSONObject(0).toString() : answer.toString());
    }

    /** Makes a kept item from its number under its key. */
    private interface Item {
        JSONObject make(int number) throws JSONException;
    }

    /**
     * Keeps an item under a key of stored: the item, made from its number there (1 for the first),
     * is added in one step under the map's lock, so that no reader sees the key without it.
     */
    private JSONObject keep(String key, Item item) throws JSONException {
        synchronized (stored) {
            List<JSONObject> kept = stored.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<JSONObject>()));
            JSONObject made = item.make(kept.size() + 1);
            kept.add(made);
            return made;
        }
    }

    /** The upload target: a multipart form whose "key" field names the file part that it stores. */
    private void upload(HttpExchange exchange, byte[] raw) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 keeps one char per byte, so the file part's bytes come back unchanged.
        String form = new String(raw, StandardCharsets.ISO_8859_1);
        String key = null;
        byte[] file = null;
        for (String part : form.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            if (headers.contains("name=\"key\"")) key = content;
            else if (headers.contains("filename=")) file = content.getBytes(StandardCharsets.ISO_8859_1);
        }
        if (key == null || file == null || file.length == 0) {
            respond(exchange, 400, message("a key and a file are needed"));
            return;
        }
        uploads.put(key, file);
        respond(exchange, 201, "{}");
    }

    /** A chat and its channel: messages, members and who is typing. */
    private static final class ChatRoom {
        final JSONObject chat;
        final List<JSONObject> messages = new ArrayList<>();
        final List<String> members = new ArrayList<>();
        final List<String> typing = new ArrayList<>();

        ChatRoom(JSONObject chat) {
            this.chat = chat;
        }
    }

    private final List<ChatRoom> chats = new ArrayList<>();
    /** Whether chats are answered; closed, a new chat gets the after-hours conflict (409). */
    private volatile boolean chatOpen = true;
    private static final String AGENT = "user-7";

    /**
     * Chats: created by the app (POST chats), read (GET chats/{id}: the stand-in's one agent takes a
     * queued chat and joins its channel), updated (PATCH chats/{id}), given a chat token (POST
     * chats/{id}/tokens) whose "chat_url" claim points at chat/, the chat service of the channel:
     * chat/channels/{sid}/members (join, list), leave, typing, messages (list after an index or the
     * last n, post).
     */
    private void handleChats(HttpExchange exchange, String method, String[] parts, String query, String body)
            throws IOException, JSONException {
        if (parts[0].equals("chat")) {
            ChatRoom room = parts.length >= 4 ? room(parts[2]) : null;
            if (room == null) {
                respond(exchange, 404, message("no channel"));
                return;
            }
            String identity = body.isEmpty() ? null : new JSONObject(body).optString("identity", null);
            synchronized (room) {
                switch (parts[3] + " " + method) {
                    case "members POST":
                        if (!room.members.contains(identity)) room.members.add(identity);
                        respond(exchange, 200, "{}");
                        return;
                    case "members GET":
                        respond(exchange, 200, new JSONArray(room.members).toString());
                        return;
                    case "leave POST":
                        room.members.remove(identity);
                        respond(exchange, 200, "{}");
                        return;
                    case "typing POST":
                        if (!room.typing.contains(identity)) room.typing.add(identity);
                        respond(exchange, 200, "{}");
                        return;
                    case "typing GET":
                        respond(exchange, 200, new JSONArray(room.typing).toString());
                        return;
                    case "messages POST": {
                        if (refusingMessages) {
                            respond(exchange, 503, message("the chat service is unavailable"));
                            return;
                        }
                        JSONObject sent = new JSONObject(body);
                        room.typing.remove(sent.optString("author"));
                        respond(exchange, 200, post(room, sent.optString("author"), sent.optString("body")).toString());
                        return;
                    }
                    case "messages GET": {
                        String after = param(query, "after");
                        String last = param(query, "last");
                        int from = after != null ? Integer.parseInt(after) + 1
                                : Math.max(0, room.messages.size() - (last != null ? Integer.parseInt(last) : 100));
                        respond(exchange, 200, new JSONArray(room.messages.subList(Math.min(from, room.messages.size()),
                                room.messages.size())).toString());
                        return;
                    }
                    default:
                        respond(exchange, 404, message("no route for " + method + " " + String.join("/", parts)));
                        return;
                }
            }
        }
        if (method.equals("POST") && parts.length == 1) {
            JSONObject request = new JSONObject(body);
            if (!chatOpen) {
                respond(exchange, 409, message(data.getJSONObject("labels").getJSONObject("after_hours.message").getString("text")));
                return;
            }
            ChatRoom room;
            synchronized (chats) {
                int id = chats.size() + 1;
                room = new ChatRoom(new JSONObject().put("id", id).put("channel_sid", "CH" + id));
                chats.add(room);
            }
            room.chat.put("status", "queued").put("status_text", "Waiting for an agent")
                    .put("created_at", java.time.Instant.now().toString()).put("request", request);
            JSONObject options = request.optJSONObject("chat");
            if (options != null && options.has("menu_id")) {
                room.chat.put("menus", menuPath(options.getInt("menu_id")));
            }
            respond(exchange, 200, room.chat.toString());
            return;
        }
        ChatRoom room = parts.length > 1 ? room("CH" + parts[1]) : null;
        if (room == null) {
            respond(exchange, 404, message("no chat " + String.join("/", parts)));
            return;
        }
        synchronized (room) {
            JSONObject chat = room.chat;
            if (method.equals("GET") && parts.length == 2) {
                // the stand-in's one agent is free: a queued chat is assigned and the agent joins
                if (chat.getString("status").equals("queued")) {
                    chat.put("status", "assigned").put("status_text", "You are chatting with Sam")
                            .put("agent", new JSONObject().put("id", 7).put("name", "Sam Agent").put("first_name", "Sam")
                                    .put("avatar_url", "http://127.0.0.1:" + PORT + "/avatars/7.png"));
                    room.members.add(AGENT);
                    post(room, AGENT, new JSONObject().put("type", "text_template")
                            .put("content", "Hi {{END_USER}}, how can I help?").toString());
                }
                HeldRead held = heldRead;
                if (held != null) {
                    heldRead = null;
                    held.answerLate(exchange, chat.toString());
                } else {
                    respond(exchange, 200, chat.toString());
                }
            } else if (method.equals("PATCH") && parts.length == 2) {
                setStatus(room, new JSONObject(body).getJSONObject("chat").getString("status"));
                respond(exchange, 200, chat.toString());
            } else if (method.equals("POST") && parts.length == 3) {
                // The bearer token was already verified in handle before routing, so account is
                // present here; the chat identity is built from its end_user_id claim, not from
                // anything in the request body.
                JSONObject account = verifyJwt(bearer(exchange.getRequestHeaders().getFirst("Authorization")), serverKey);
                String identity = "end_user-" + account.getInt("end_user_id");
                JSONObject claims = new JSONObject().put("identity", identity)
                        .put("channel_sid", chat.getString("channel_sid"))
                        .put("chat_url", "http://127.0.0.1:" + PORT + PREFIX + "chat/")
                        .put("exp", System.currentTimeMillis() / 1000 + 3600);
                respond(exchange, 200, new JSONObject().put("identity", identity)
                        .put("token", signJwt(claims, serverKey)).toString());
            } else {
                respond(exchange, 404, message("no route for " + method + " " + String.join("/", parts)));
            }
        }
    }

    private ChatRoom room(String channelSid) {
        synchronized (chats) {
            for (ChatRoom room : chats) {
                if (room.chat.optString("channel_sid").equals(channelSid)) return room;
            }
        }
        return null;
    }

    private static JSONObject post(ChatRoom room, String author, String body) throws JSONException {
        JSONObject message = new JSONObject().put("sid", "IM" + room.messages.size()).put("index", room.messages.size())
                .put("author", author).put("body", body).put("created", System.currentTimeMillis());
        room.messages.add(message);
        return message;
    }

    /** The agent of chat {id} starts or stops typing in its channel, as the agent's console does. */
    public void agentTyping(int chatId, boolean typing) {
        ChatRoom room = room("CH" + chatId);
        synchronized (room) {
            room.typing.remove(AGENT);
            if (typing) room.typing.add(AGENT);
        }
    }

    /** The agent of chat {id} sends a text into its channel (which also ends the agent's typing). */
    public void agentSays(int chatId, String text) throws JSONException {
        ChatRoom room = room("CH" + chatId);
        synchronized (room) {
            room.typing.remove(AGENT);
            post(room, AGENT, new JSONObject().put("type", "text").put("content", text).toString());
        }
    }

    /** The messages of chat {id}'s channel as posted (author, body). */
    public List<JSONObject> chatMessages(int chatId) {
        ChatRoom room = room("CH" + chatId);
        synchronized (room) {
            return new ArrayList<>(room.messages);
        }
    }

    /** The chat with that id, or null. */
    public JSONObject chat(int chatId) {
        ChatRoom room = room("CH" + chatId);
        return room == null ? null : room.chat;
    }

    /** Opens or closes the support hours for chats (closed: a new chat is refused as after hours). */
    public void setChatOpen(boolean open) {
        chatOpen = open;
    }

    // What a test sets or does as the support team during a chat: a channel that refuses messages, a read answered late, a transfer, the agent's status changes.

    /** While set, the chat service of the channels refuses new messages (503), as when it is unreachable. */
    private volatile boolean refusingMessages;

    public void setRefusingMessages(boolean refusing) {
        refusingMessages = refusing;
    }

    /** A read of a chat (GET chats/{id}) answered late: with the chat as it was when read, once answer is opened. */
    public static final class HeldRead {
        public final CountDownLatch read = new CountDownLatch(1), answer = new CountDownLatch(1);

        void answerLate(HttpExchange exchange, String chat) {
            read.countDown();
            new Thread(() -> {
                try {
                    answer.await();
                    respond(exchange, 200, chat);
                } catch (InterruptedException | IOException e) {
                    exchange.close();
                }
            }).start();
        }
    }

    private volatile HeldRead heldRead;

    /** Holds the answer to the next read of a chat, as a slow network would. */
    public HeldRead holdNextChatRead() {
        return heldRead = new HeldRead();
    }

    /** A chat's new status; a finished chat loses its agent and its channel gets the chat-ended notice. */
    private static void setStatus(ChatRoom room, String status) throws JSONException {
        room.chat.put("status", status);
        // Only "finished" removes the agent and posts the chat-ended notice; any other status
        // string, "dismissed" included, is stored as given with no check that it is one the real
        // service knows.
        if (status.equals("finished")) {
            room.members.remove(AGENT);
            post(room, "system", new JSONObject().put("type", "noti").put("event", "chatEnded").toString());
        }
    }

    /** The agent's console sets chat {id} to a status: "dismissed" (put aside, to resume) or "finished" (ended). */
    public void agentSetsStatus(int chatId, String status) throws JSONException {
        ChatRoom room = room("CH" + chatId);
        synchronized (room) {
            setStatus(room, status);
        }
    }

    /**
     * The agent of chat {id} transfers it to another agent (9, who has no picture): the channel gets
     * the transfer notice, the new agent accepts, takes the chat and joins its channel.
     */
    public void transferChat(int chatId) throws JSONException {
        ChatRoom room = room("CH" + chatId);
        synchronized (room) {
            JSONObject lee = new JSONObject().put("id", 9).put("name", "Lee Agent").put("first_name", "Lee");
            post(room, AGENT, new JSONObject().put("type", "noti").put("event", "transferStarted").put("to_agent", lee).toString());
            room.members.remove(AGENT);
            room.members.add("user-9");
            room.chat.put("agent", lee).put("status_text", "You are chatting with Lee");
            post(room, "user-9", new JSONObject().put("type", "noti").put("event", "transferAccepted").put("agent", lee).toString());
        }
    }

    /** The call with that id, or null. */
    public JSONObject call(String id) {
        synchronized (calls) {
            for (JSONObject call : calls) {
                if (String.valueOf(call.optInt("id")).equals(id)) return call;
            }
        }
        return null;
    }

    /** The menu tree, or the subtree whose key is the direct access key. */
    private JSONArray menus(String directAccessKey) throws JSONException {
        JSONArray all = data.getJSONArray("menus");
        if (directAccessKey == null || directAccessKey.isEmpty()) return all;
        JSONArray found = new JSONArray();
        find(all, directAccessKey, found);
        return found;
    }

    private static void find(JSONArray menus, String key, JSONArray found) throws JSONException {
        for (int i = 0; i < menus.length(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            if (key.equals(menu.optString("key"))) found.put(menu);
            JSONArray children = menu.optJSONArray("children");
            if (children != null) find(children, key, found);
        }
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String message(String text) {
        return new JSONObject(Collections.singletonMap("message", text)).toString();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, String json) throws IOException {
        respond(exchange, code, "application/json", json);
    }

    private static void respond(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
