/*
 * All requests are handled while holding this object's monitor, which the synchronized agent and
 * query methods also take, so test-side changes and requests never interleave; any
 * RuntimeException becomes a 400. handle serves uploads and the public /p/ routes without a token.
 * It then issues or checks the tracking token and maps it to a customer. Ids in the path are
 * replaced by {id}, so a single switch picks the route. One counter, next, numbers every customer,
 * conversation, message, attachment, satisfaction and merge id. Each conversation gets a cv- and
 * an sh- channel: messages, ends and merges go to cv-, typing signals to sh-.
 */
package com.driver.standins.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the chat part's REST API (its hostDomain option points here), on this machine over
 * https (the build's JVM trusts its certificate). It does the API's work: tracking
 * tokens (an unknown token gets 401), customers and their identities, conversations and messages
 * (each message is also published on the conversation's channel of the pub/sub stand-in, where
 * the app reads history), ending, satisfaction, attachments, chat settings and the business
 * schedule, and the knowledge base read from stubs/server/data/chat-kb.json. The agent* methods
 * act as the team's side of a conversation.
 */
public class ChatApiServer {
    public static final String TOKEN_HEADER = "x-dranebex-tracking-token";

    private final MockWebServer server = new MockWebServer();
    private final ChatPubSubServer pubSub;
    /** Chat settings attributes; a test may change them. */
    public final JsonObject settings = new JsonObject();
    /** Business hours by day (0 = Sunday), minutes since midnight; a test may change them. */
    public final JsonObject hours = new JsonObject();
    private final Map<String, String> customerByToken = new HashMap<>();
    private final Map<String, String> customerByExternalId = new HashMap<>();
    private final Map<String, JsonObject> customerAttributes = new HashMap<>();
    private final Map<String, JsonObject> conversations = new LinkedHashMap<>();
    private final Map<String, JsonObject> messages = new HashMap<>();
    private final Map<String, JsonObject> attachments = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, JsonObject> satisfactions = new HashMap<>();
    private final JsonObject kb;
    private int next;

    public ChatApiServer(ChatPubSubServer pubSub) throws IOException {
        this.pubSub = pubSub;
        kb = JsonParser.parseString(Files.readString(Path.of("stubs/server/data/chat-kb.json"))).getAsJsonObject();
        settings.add("widgetType", str("chat-kb"));
        settings.add("teamName", str("Driver support"));
        settings.add("greeting", str("Hi, how can we help?"));
        settings.add("activeAssistant", str("asst-1"));
        settings.addProperty("enabled", true);
        settings.add("offhoursDisplay", str("offline"));
        settings.add("waitMessage", str("We usually reply in a few minutes"));
        for (String flag : new String[] {"closableChat", "singleSessionChat", "noHistory"}) settings.addProperty(flag, false);
        for (String flag : new String[] {"showBrandingIdentifier", "showTypingIndicatorCustomerWeb", "showTypingIndicatorWeb"}) settings.addProperty(flag, true);
        JsonObject keys = new JsonObject();
        keys.addProperty("publishKey", "pub-driver");
        keys.addProperty("subscribeKey", "sub-driver");
        settings.add("sharedPubNubKeySet", keys);
        JsonArray orgKeys = new JsonArray();
        orgKeys.add(keys);
        settings.add("orgPubNubKeysets", orgKeys);
        JsonArray allDay = JsonParser.parseString("[[0,1439]]").getAsJsonArray();
        for (int day = 0; day < 7; day++) hours.add(String.valueOf(day), allDay);
    }

    /**
     * Starts on the port, over https with the key in stubs/server/data/chat-stand-in.p12 (for
     * driverorg.api.localhost and localhost), which the build's JVM trusts (surefire argLine).
     */
    public void start(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/server/data/chat-stand-in.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        setUpJdkTls(tls);
        server.useHttps(tls.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                synchronized (ChatApiServer.this) {
                    try {
                        return handle(request);
                    } catch (RuntimeException e) {
                        return new MockResponse().setResponseCode(400).setBody(error(String.valueOf(e)));
                    }
                }
            }
        });
        server.start(port);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /**
     * Robolectric puts its Conscrypt provider first. The JDK's TLS classes, which this server
     * uses, build their list of curves once per JVM and fail on Conscrypt's EC parameters, so
     * they are set up with Conscrypt set aside for that moment.
     */
    private static void setUpJdkTls(SSLContext tls) throws IOException {
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (provider.getClass().getName().startsWith("org.conscrypt.")) Security.removeProvider(provider.getName());
        }
        try {
            tls.createSSLEngine();
            tls.getSocketFactory().createSocket().close();
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (providers[i].getClass().getName().startsWith("org.conscrypt.")) Security.insertProviderAt(providers[i], i + 1);
            }
        }
    }

    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest();
    }

    public int requestCount() {
        return server.getRequestCount();
    }

    // ---- the team's side ---------------------------------------------------------------------

    /** An agent answers in a conversation: the message is kept and published on its channel. */
    public synchronized String agentMessage(String conversationId, String body) {
        JsonObject message = newMessage(conversationId, body, "out", "agent-1", List.of());
        publish(conversationId, "dranebex.app.chat.message.send", message);
        return message.get("id").getAsString();
    }

    /** The agent starts typing: a signal on the conversation's shared channel. */
    public void agentTyping(String conversationId) {
        pubSub.publish("sh-" + conversationId, str("user-typing-started"), "agent-1", 1);
    }

    /** An agent ends the conversation and offers the satisfaction form. */
    public synchronized String agentEnds(String conversationId) {
        JsonObject conversation = conversations.get(conversationId);
        conversation.getAsJsonObject("attributes").add("lockedAt", str(now()));
        publish(conversationId, "dranebex.app.chat.session.end", conversation);
        String id = "sat-" + (++next);
        JsonObject satisfaction = new JsonObject();
        satisfaction.add("conversation", str(conversationId));
        satisfaction.add("status", str("offered"));
        satisfactions.put(id, satisfaction);
        publish(conversationId, "dranebex.app.chat.csat.send", satisfactionDocument(id));
        return id;
    }

    /** The team merges one conversation into another: the merge is published on the source's channel. */
    public synchronized void agentMerges(String sourceId, String targetId) {
        JsonObject relationships = rel("source", "chat_session", sourceId);
        relationships.add("target", rel("target", "chat_session", targetId).get("target"));
        publish(sourceId, "dranebex.app.chat.session_merge.create", resource("session_merge", "merge-" + (++next), new JsonObject(), relationships));
    }

    public synchronized List<String> conversationTitles() {
        List<String> titles = new ArrayList<>();
        for (JsonObject c : conversations.values()) titles.add(c.getAsJsonObject("attributes").get("title").getAsString());
        return titles;
    }

    public synchronized String conversationIdTitled(String title) {
        for (JsonObject c : conversations.values()) {
            if (c.getAsJsonObject("attributes").get("title").getAsString().equals(title)) return c.get("id").getAsString();
        }
        return null;
    }

    public synchronized JsonObject conversation(String id) {
        return conversations.get(id);
    }

    public synchronized JsonObject customerAttributes(String customerId) {
        return customerAttributes.get(customerId);
    }

    public synchronized JsonObject satisfaction(String id) {
        return satisfactions.get(id);
    }

    public synchronized byte[] upload(String attachmentId) {
        return uploads.get(attachmentId);
    }

    /** Forgets every tracking token, as when the server ends all sessions. */
    public synchronized void revokeTokens() {
        customerByToken.clear();
    }

    // ---- the chat screen's content: templates and a failing send ---------------------------------

    /** While a test sets it, sending a message fails (500), as when the API has trouble. */
    public volatile boolean failMessages;

    /** An agent answers with a message template (quick replies, a multi-level list, ...). */
    public synchronized String agentTemplate(String conversationId, String body, String templateJson) {
        JsonObject message = newMessage(conversationId, body, "out", "agent-1", List.of());
        message.getAsJsonObject("attributes").add("template", JsonParser.parseString(templateJson));
        publish(conversationId, "dranebex.app.chat.message.send", message);
        return message.get("id").getAsString();
    }

    // ---- requests ----------------------------------------------------------------------------

    private MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath(), method = request.getMethod();
        List<String> p = url.pathSegments();
        if (path.startsWith("/upload/")) {
            String boundary = MediaType.get(request.getHeader("Content-Type")).parameter("boundary");
            try (MultipartReader parts = new MultipartReader(request.getBody(), boundary)) {
                for (MultipartReader.Part part; (part = parts.nextPart()) != null; ) {
                    if (String.valueOf(part.headers().get("Content-Disposition")).contains("name=\"file\"")) {
                        uploads.put(p.get(1), part.body().readByteArray());
                    }
                }
            } catch (IOException e) {
                return new MockResponse().setResponseCode(400).setBody(error(e.toString()));
            }
            return new MockResponse().setResponseCode(204);
        }
        if (path.startsWith("/p/")) return publicApi(p, url);
        String token = request.getHeader(TOKEN_HEADER);
        if (path.equals("/c/v1/tracking/tokens/current")) {
            if (token == null || token.isEmpty()) {
                token = "tt-" + UUID.randomUUID();
                customerByToken.put(token, "cust" + (++next));
            }
            if (!customerByToken.containsKey(token)) return new MockResponse().setResponseCode(401).setBody(error("unknown tracking token"));
            return json(doc(resource("tracking_token", token.substring(3, 11), attrs("token", token, "verified", false),
                    rel("customer", "customer", customerByToken.get(token)))));
        }
        String customer = customerByToken.get(token);
        if (customer == null) return new MockResponse().setResponseCode(401).setBody(error("unknown tracking token"));
        JsonObject body = request.getBodySize() > 0 && !path.startsWith("/upload")
                ? JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject() : new JsonObject();
        String route = method + " " + path.replaceAll("/(?:cust|conv|msg|att-|sat-|agent-)\\d[\\w,-]*", "/{id}");
        switch (route) {
            case "POST /c/v1/pubnub/auth": return json("{\"authOrgKeysets\":true}");
            case "POST /c/v1/identity": return identity(token, customer, body);
            case "PATCH /c/v1/customers/current":
                customerAttributes.put(customer, body);
                return json(doc(resource("customer", customer, body, null)));
            case "GET /c/v1/users/{id}":
                return json(doc(resource("user", p.get(3), attrs("displayName", "Alex from support", "avatarUrl", null), null)));
            case "POST /c/v2/chat/sessions": return createConversation(customer, body);
            case "GET /c/v2/chat/sessions": {
                boolean active = "true".equals(url.queryParameter("active"));
                JsonArray data = new JsonArray();
                for (JsonObject c : conversations.values()) {
                    if (!customerOf(c).equals(customer)) continue;
                    if (active && !c.getAsJsonObject("attributes").get("lockedAt").isJsonNull()) continue;
                    data.add(c);
                }
                JsonObject list = new JsonObject();
                list.add("data", data);
                return json(list.toString());
            }
            case "GET /c/v2/chat/sessions/{id}": {
                JsonObject c = ownConversation(p.get(4), customer);
                return c == null ? notFound() : json(doc(c));
            }
            case "PUT /c/v2/chat/sessions/{id}": {
                JsonObject c = ownConversation(p.get(4), customer);
                if (c == null) return notFound();
                if (body.has("locked") && body.get("locked").getAsBoolean()) {
                    c.getAsJsonObject("attributes").add("lockedAt", str(now()));
                    c.getAsJsonObject("attributes").add("lockReason", body.get("lockReason"));
                    publish(p.get(4), "dranebex.app.chat.session.end", c);
                }
                return json(doc(c));
            }
            case "PATCH /c/v2/conversations/{id}": {
                JsonObject c = ownConversation(p.get(3), customer);
                if (c == null) return notFound();
                c.getAsJsonObject("attributes").add("custom", body.get("custom"));
                return json(doc(resource("conversation", p.get(3), attrs("custom", body.get("custom")), null)));
            }
            case "POST /c/v2/chat/messages": return postMessage(customer, body);
            case "PATCH /c/v1/chat/sessions/{id}/messages/{id}": {
                for (String id : p.get(6).split(",")) {
                    JsonObject m = messages.get(id);
                    if (m != null) m.getAsJsonObject("attributes").addProperty("delivered", true);
                }
                return new MockResponse().setResponseCode(204);
            }
            case "PUT /c/v2/chat/satisfaction-responses/{id}": {
                JsonObject s = satisfactions.get(p.get(4));
                if (s == null) return notFound();
                if (body.has("rating")) s.add("rating", body.get("rating"));
                if (body.has("answers")) s.add("answers", body.get("answers"));
                s.add("status", str(body.has("answers") ? "commented" : "rated"));
                return json(satisfactionDocument(p.get(4)).toString());
            }
            case "POST /c/v2/chat/attachments": {
                String id = "att-" + (++next);
                JsonObject a = resource("attachment", id, attrs("name", body.get("name"), "contentType", body.get("contentType"),
                        "contentLength", body.get("contentLength"), "createdAt", now(), "updatedAt", now()), null);
                attachments.put(id, a);
                JsonObject document = JsonParser.parseString(doc(a)).getAsJsonObject();
                JsonObject upload = new JsonObject();
                upload.add("url", str(url.newBuilder().encodedPath("/upload/" + id).query(null).build().toString()));
                upload.add("fields", JsonParser.parseString("{\"key\":\"" + id + "\",\"Content-Type\":" + body.get("contentType") + "}"));
                JsonObject meta = new JsonObject();
                meta.add("provider", str("stand-in"));
                meta.add("upload", upload);
                document.add("meta", meta);
                return json(document.toString());
            }
            case "GET /c/v2/chat/messages/{id}/attachments/{id}": {
                JsonObject a = attachments.get(p.get(6));
                return a == null ? notFound() : json(doc(a));
            }
            case "POST /c/v1/chat/assistant/init": return assistant(body);
            case "POST /c/v1/chat/assistant/messages": {
                JsonObject assistantMessage = new JsonObject();
                assistantMessage.add("session", body.get("session"));
                assistantMessage.add("body", body.get("body"));
                return postMessage(customer, assistantMessage);
            }
            default: return notFound();
        }
    }

    private MockResponse publicApi(List<String> p, HttpUrl url) {
        String path = "/" + String.join("/", p);
        if (path.equals("/p/v2/chat/settings") || path.matches("/p/v2/chat/brands/[^/]+/settings")) {
            return json(doc(resource("chat_settings", "settings-1", settings, null)));
        }
        if (p.size() == 4 && path.startsWith("/p/v1/schedules/")) {
            JsonObject doc = new JsonObject();
            doc.add("data", resource("schedule", p.get(3), attrs("name", "Opening hours", "hours", hours,
                    "timezone", "UTC", "default", true), null));
            doc.add("included", new JsonArray());
            return json(doc.toString());
        }
        if (path.equals("/p/v3/kb/categories/root")) return json(doc(category(kb.get("root").getAsString())));
        if (p.size() == 5 && path.startsWith("/p/v3/kb/categories/")) return kbCategory(p.get(4));
        if (path.equals("/p/v3/kb/articles/search")) {
            String term = url.queryParameter("term").toLowerCase(Locale.ROOT);
            JsonArray data = new JsonArray();
            for (JsonElement a : kb.getAsJsonArray("articles")) {
                JsonObject article = a.getAsJsonObject();
                if ((article.get("title").getAsString() + " " + article.get("htmlBody").getAsString()).toLowerCase(Locale.ROOT).contains(term)) {
                    data.add(article(article));
                }
            }
            JsonObject list = new JsonObject();
            list.add("data", data);
            return json(list.toString());
        }
        if (p.size() == 5 && path.startsWith("/p/v3/kb/articles/")) {
            for (JsonElement a : kb.getAsJsonArray("articles")) {
                if (a.getAsJsonObject().get("id").getAsString().equals(p.get(4))) return json(doc(article(a.getAsJsonObject())));
            }
        }
        return notFound();
    }

    private MockResponse kbCategory(String id) {
        JsonObject category = category(id);
        if (category == null) return notFound();
        JsonObject attributes = category.getAsJsonObject("attributes");
        JsonArray included = new JsonArray();
        for (JsonElement child : attributes.getAsJsonArray("categoryPositions")) included.add(category(child.getAsString()));
        for (JsonElement c : kb.getAsJsonArray("categories")) {
            if (id.equals(str(c.getAsJsonObject().get("parent")))) included.add(category(c.getAsJsonObject().get("id").getAsString()));
        }
        for (JsonElement a : kb.getAsJsonArray("articles")) {
            for (JsonElement position : attributes.getAsJsonArray("positions")) {
                if (a.getAsJsonObject().get("id").getAsString().equals(position.getAsString())) included.add(article(a.getAsJsonObject()));
            }
        }
        JsonObject doc = new JsonObject();
        doc.add("data", category);
        doc.add("included", included);
        return json(doc.toString());
    }

    private JsonObject category(String id) {
        for (JsonElement c : kb.getAsJsonArray("categories")) {
            JsonObject category = c.getAsJsonObject().deepCopy();
            if (!category.get("id").getAsString().equals(id)) continue;
            category.remove("id");
            category.add("createdAt", str("2026-01-05T10:00:00.000Z"));
            category.add("updatedAt", str("2026-03-01T10:00:00.000Z"));
            return resource("category", id, category, null);
        }
        return null;
    }

    private JsonObject article(JsonObject source) {
        JsonObject a = source.deepCopy();
        String id = a.remove("id").getAsString();
        a.add("article", str(id));
        a.add("lang", str("en_us"));
        a.addProperty("version", 1);
        a.add("slug", str(id));
        a.add("hash", str(Integer.toHexString(id.hashCode())));
        a.add("updatedAt", str("2026-03-01T10:00:00.000Z"));
        return resource("article", id, a, null);
    }

    private MockResponse identity(String token, String customer, JsonObject body) {
        String[] parts = body.get("externalToken").getAsString().split("\\.");
        if (parts.length < 2) return new MockResponse().setResponseCode(400).setBody(error("externalToken is not a JWT"));
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        String externalId = claims.get("externalId").getAsString();
        // A known person identified again on a new device gets their customer back.
        String identified = customerByExternalId.computeIfAbsent(externalId, k -> customer);
        customerByToken.put(token, identified);
        return json(doc(resource("tracking_identity", "ident-" + externalId, attrs("externalId", externalId,
                "email", claims.has("email") ? claims.get("email") : JsonNull.INSTANCE, "verified", true,
                "verifiedAt", now(), "createdAt", now(), "updatedAt", now()), rel("customer", "customer", identified))));
    }

    private MockResponse createConversation(String customer, JsonObject body) {
        String id = "conv" + (++next);
        JsonObject channels = JsonParser.parseString("{\"data\":{\"channelGroup\":\"cg-" + customer + "\",\"channels\":["
                + "{\"name\":\"cv-" + id + "\",\"type\":\"conversation\",\"status\":\"active\"},"
                + "{\"name\":\"sh-" + id + "\",\"type\":\"shared_conversation\",\"status\":\"active\"}]}}").getAsJsonObject();
        JsonObject attributes = attrs("title", body.get("title"), "createdAt", now(), "lastMessageAt", now(), "lockedAt", null,
                "pubnub", channels, "isInAssistantMode", false,
                "deleted", false, "responders", new JsonArray());
        JsonObject conversation = resource("chat_session", id, attributes, rel("customer", "customer", customer));
        conversations.put(id, conversation);
        return json(doc(conversation));
    }

    private MockResponse postMessage(String customer, JsonObject body) {
        if (failMessages) return new MockResponse().setResponseCode(500).setBody(error("message not stored"));
        JsonObject conversation = ownConversation(body.get("session").getAsString(), customer);
        if (conversation == null) return notFound();
        if (!conversation.getAsJsonObject("attributes").get("lockedAt").isJsonNull()) {
            return new MockResponse().setResponseCode(423).setBody(error("conversation is locked"));
        }
        List<String> attachmentIds = new ArrayList<>();
        if (body.has("attachments") && body.get("attachments").isJsonArray()) {
            for (JsonElement a : body.getAsJsonArray("attachments")) attachmentIds.add(a.getAsString());
        }
        String text = body.has("body") && !body.get("body").isJsonNull() ? body.get("body").getAsString() : null;
        JsonObject message = newMessage(conversation.get("id").getAsString(), text, "in", null, attachmentIds);
        publish(conversation.get("id").getAsString(), "dranebex.app.chat.message.receive", message);
        return json(doc(message));
    }

    private JsonObject newMessage(String conversationId, String body, String direction, String sentBy, List<String> attachmentIds) {
        String id = "msg" + (++next);
        JsonObject relationships = rel("session", "chat_session", conversationId);
        if (sentBy != null) relationships.add("sentBy", rel("sentBy", "user", sentBy).get("sentBy"));
        if (!attachmentIds.isEmpty()) {
            JsonArray data = new JsonArray();
            for (String a : attachmentIds) data.add(JsonParser.parseString("{\"type\":\"attachment\",\"id\":\"" + a + "\"}"));
            JsonObject list = new JsonObject();
            list.add("data", data);
            relationships.add("attachments", list);
        }
        JsonObject message = resource("chat_message", id, attrs("body", body, "direction", direction,
                "directionType", direction.equals("in") ? "initial" : "response", "createdAt", now(), "lang", "en"), relationships);
        messages.put(id, message);
        JsonObject attributes = conversations.get(conversationId).getAsJsonObject("attributes");
        attributes.add("lastMessageAt", str(now()));
        if (body != null) attributes.add("preview", str(body));
        if (sentBy != null && !attributes.getAsJsonArray("responders").contains(str(sentBy))) attributes.getAsJsonArray("responders").add(sentBy);
        return message;
    }

    private JsonObject satisfactionDocument(String id) {
        JsonObject s = satisfactions.get(id);
        JsonObject attributes = attrs("status", s.get("status"), "rating", s.has("rating") ? s.get("rating") : JsonNull.INSTANCE);
        if (s.has("answers")) attributes.add("answers", s.get("answers"));
        JsonObject doc = new JsonObject();
        doc.add("data", resource("satisfaction_response", id, attributes, rel("conversation", "conversation", s.get("conversation").getAsString())));
        JsonArray included = new JsonArray();
        included.add(resource("satisfaction", "form-1", JsonParser.parseString("{\"name\":\"After chat\",\"enabled\":true,"
                + "\"scale\":{\"labelHigh\":\"Great\",\"labelLow\":\"Poor\",\"type\":\"emoji\",\"options\":5},"
                + "\"introduction\":\"How did we do?\",\"ratingPrompt\":\"Rate this chat\","
                + "\"questions\":[{\"id\":\"q1\",\"type\":\"response\",\"prompt\":\"What could we do better?\"}]}").getAsJsonObject(), null));
        doc.add("included", included);
        doc.add("name", str("dranebex.app.chat.csat.send"));
        return doc;
    }

    private MockResponse assistant(JsonObject body) {
        String id = body.get("assistant").getAsString();
        JsonObject doc = new JsonObject();
        doc.add("data", resource("assistant", id, attrs("name", "helper", "publicName", "Driver helper", "avatarUrl", null),
                rel("dialog", "dialog", "dialog-1")));
        JsonArray included = new JsonArray();
        included.add(resource("chat_message", "greeting-1", attrs("body", "Hi! I am the driver helper.", "direction", "out",
                "directionType", "response", "createdAt", now(), "lang", "en"), null));
        doc.add("included", included);
        return json(doc.toString());
    }

    private void publish(String conversationId, String event, JsonObject document) {
        JsonObject payload = document.has("data") ? document.deepCopy() : JsonParser.parseString(doc(document)).getAsJsonObject();
        payload.add("name", str(event));
        pubSub.publish("cv-" + conversationId, payload, "server", 0);
    }

    private JsonObject ownConversation(String id, String customer) {
        JsonObject c = conversations.get(id);
        return c != null && customerOf(c).equals(customer) ? c : null;
    }

    private static String customerOf(JsonObject conversation) {
        return conversation.getAsJsonObject("relationships").getAsJsonObject("customer").getAsJsonObject("data").get("id").getAsString();
    }

    // ---- JSON:API helpers --------------------------------------------------------------------

    private static JsonObject resource(String type, String id, JsonObject attributes, JsonObject relationships) {
        JsonObject r = new JsonObject();
        r.add("type", str(type));
        r.add("id", str(id));
        r.add("attributes", attributes);
        if (relationships != null) r.add("relationships", relationships);
        return r;
    }

    private static JsonObject rel(String name, String type, String id) {
        JsonObject data = new JsonObject();
        data.add("type", str(type));
        data.add("id", str(id));
        JsonObject link = new JsonObject();
        link.add("data", data);
        JsonObject r = new JsonObject();
        r.add(name, link);
        return r;
    }

    private static JsonObject attrs(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            o.add((String) keyValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e
                    : v instanceof Boolean b ? new com.google.gson.JsonPrimitive(b)
                    : v instanceof Number n ? new com.google.gson.JsonPrimitive(n) : str(v.toString()));
        }
        return o;
    }

    private static String doc(JsonObject resource) {
        JsonObject d = new JsonObject();
        d.add("data", resource);
        return d.toString();
    }

    private static JsonElement str(String s) {
        return s == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(s);
    }

    private static String str(JsonElement e) {
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String now() {
        return Instant.now().toString();
    }

    private static String error(String message) {
        return "{\"errors\":[{\"status\":\"error\",\"title\":" + new com.google.gson.JsonPrimitive(message) + "}]}";
    }

    private static MockResponse notFound() {
        return new MockResponse().setResponseCode(404).setBody(error("not found"));
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
