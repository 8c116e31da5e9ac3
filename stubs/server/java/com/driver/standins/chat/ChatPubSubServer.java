/*
 * Keeps every published message and signal in one in-memory list and answers the realtime pub/sub
 * client's time, subscribe, publish, signal, history, fetch, message-action, push and presence
 * calls from it, so nothing outlasts the process. Unlike the real service, the publish and
 * subscribe keys in each path are never checked.
 */
package com.driver.standins.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the chat part's realtime pub/sub service, on this machine (plain http). The served
 * pub/sub client talks to it unchanged: it keeps each channel's messages and signals with their
 * timetokens, answers subscribe long-polls with what was published after the given timetoken,
 * keeps history, message actions (delivered receipts), push registrations and presence state.
 */
public class ChatPubSubServer {
    /**
     * A subscribe that finds nothing is answered empty after two seconds, far shorter than the
     * real service's long-poll of minutes, so clients here subscribe again much more often.
     */
    private static final long POLL_MILLIS = 2000;

    /** One published message or signal (type 1). */
    public record Entry(String channel, long timetoken, JsonElement payload, String publisher, int type,
                        Map<String, Map<String, List<String>>> actions) {}

    private final MockWebServer server = new MockWebServer();
    private final List<Entry> entries = new ArrayList<>();
    private final Map<String, List<String>> pushChannels = new HashMap<>();
    private final Map<String, JsonElement> presenceState = new HashMap<>();
    private long lastTimetoken;

    public void start(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try {
                    return handle(request);
                } catch (InterruptedException e) {
                    return new MockResponse().setResponseCode(503);
                }
            }
        });
        server.start(port);
    }

    public void shutdown() throws IOException {
        synchronized (this) { notifyAll(); }
        server.shutdown();
    }

    /** Publishes on a channel, as the service's other side (an agent, the chat API) does. */
    public synchronized long publish(String channel, JsonElement payload, String publisher, int type) {
        // Timetokens come from milliseconds times 10,000, so at 1,000 ms they are 10,000,000; the
        // lastTimetoken + 1 floor keeps two publishes in one millisecond distinct and increasing.
        long tt = Math.max(System.currentTimeMillis() * 10_000, lastTimetoken + 1);
        lastTimetoken = tt;
        entries.add(new Entry(channel, tt, payload, publisher, type, new LinkedHashMap<>()));
        notifyAll();
        return tt;
    }

    public synchronized List<Entry> entries(String channel) {
        return entries.stream().filter(e -> e.channel.equals(channel)).toList();
    }

    public synchronized List<String> pushChannels(String deviceToken) {
        return pushChannels.getOrDefault(deviceToken, List.of());
    }

    public synchronized JsonElement presenceState(String userId) {
        return presenceState.get(userId);
    }

    private MockResponse handle(RecordedRequest request) throws InterruptedException {
        HttpUrl url = request.getRequestUrl();
        List<String> p = url.pathSegments();
        String uuid = url.queryParameter("uuid");
        if (p.get(0).equals("time")) return json("[" + now() + "]");
        if (p.get(0).equals("v2") && p.get(1).equals("subscribe")) {
            String tt = url.queryParameter("tt");
            return subscribe(Arrays.asList(p.get(3).split(",")), tt == null ? 0 : Long.parseLong(tt));
        }
        if (p.get(0).equals("publish") || p.get(0).equals("signal")) {
            JsonElement message = JsonParser.parseString(p.get(6));
            long tt = publish(p.get(4), message, uuid, p.get(0).equals("signal") ? 1 : 0);
            return json("[1,\"Sent\",\"" + tt + "\"]");
        }
        if (p.get(0).equals("v2") && p.get(1).equals("history")) return history(p.get(5), url);
        if (p.get(0).equals("v3")) return fetch(Arrays.asList(p.get(5).split(",")), url, p.get(1).equals("history-with-actions"));
        if (p.get(0).equals("v1") && p.get(1).equals("message-actions")) {
            return addAction(p.get(4), Long.parseLong(p.get(6)), JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject(), uuid);
        }
        if (p.get(0).equals("v1") && p.get(1).equals("push")) return push(p, url);
        // Presence keeps only the state set for a user; heartbeats, leaves and occupancy queries
        // get a bare OK, so no join, leave or occupancy is tracked here.
        if (p.get(0).equals("v2") && p.get(1).equals("presence")) {
            if (p.size() > 7 && p.get(8).equals("data")) {
                synchronized (this) { presenceState.put(p.get(7), JsonParser.parseString(url.queryParameter("state"))); }
                return json("{\"status\":200,\"message\":\"OK\",\"payload\":" + url.queryParameter("state") + ",\"service\":\"Presence\"}");
            }
            return json("{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}");
        }
        return new MockResponse().setResponseCode(404).setBody("{\"status\":404,\"error\":true}");
    }

    private synchronized MockResponse subscribe(List<String> channels, long tt) throws InterruptedException {
        if (tt == 0) return json("{\"t\":{\"t\":\"" + now() + "\",\"r\":1},\"m\":[]}");
        long deadline = System.currentTimeMillis() + POLL_MILLIS;
        List<Entry> found = new ArrayList<>();
        while (true) {
            for (Entry e : entries) if (e.timetoken > tt && channels.contains(e.channel)) found.add(e);
            long left = deadline - System.currentTimeMillis();
            if (!found.isEmpty() || left <= 0) break;
            wait(left);
        }
        JsonArray m = new JsonArray();
        long last = tt;
        for (Entry e : found) {
            JsonObject o = new JsonObject();
            o.addProperty("a", "1");
            o.addProperty("f", 0);
            if (e.publisher != null) o.addProperty("i", e.publisher);
            JsonObject pt = new JsonObject();
            pt.addProperty("t", String.valueOf(e.timetoken));
            pt.addProperty("r", 1);
            o.add("p", pt);
            o.addProperty("k", "sub");
            o.addProperty("c", e.channel);
            o.add("d", e.payload);
            if (e.type != 0) o.addProperty("e", e.type);
            m.add(o);
            last = e.timetoken;
        }
        return json("{\"t\":{\"t\":\"" + last + "\",\"r\":1},\"m\":" + m + "}");
    }

    private synchronized MockResponse history(String channel, HttpUrl url) {
        // Only count is read: start, end and reverse are ignored, so every call returns the newest
        // count messages, oldest first, and cannot page back.
        int count = url.queryParameter("count") == null ? 100 : Integer.parseInt(url.queryParameter("count"));
        List<Entry> list = messages(channel);
        list = list.subList(Math.max(0, list.size() - count), list.size());
        JsonArray items = new JsonArray();
        for (Entry e : list) {
            JsonObject o = new JsonObject();
            o.add("message", e.payload);
            o.addProperty("timetoken", e.timetoken);
            items.add(o);
        }
        long start = list.isEmpty() ? 0 : list.get(0).timetoken, end = list.isEmpty() ? 0 : list.get(list.size() - 1).timetoken;
        return json("[" + items + "," + start + "," + end + "]");
    }

    private synchronized MockResponse fetch(List<String> channels, HttpUrl url, boolean withActions) {
        int max = url.queryParameter("max") == null ? 100 : Integer.parseInt(url.queryParameter("max"));
        JsonObject result = new JsonObject();
        for (String channel : channels) {
            List<Entry> list = messages(channel);
            list = list.subList(Math.max(0, list.size() - max), list.size());
            JsonArray items = new JsonArray();
            for (Entry e : list) {
                JsonObject o = new JsonObject();
                o.add("message", e.payload);
                o.addProperty("timetoken", String.valueOf(e.timetoken));
                if (e.publisher != null) o.addProperty("uuid", e.publisher);
                if (withActions) o.add("actions", actions(e));
                items.add(o);
            }
            if (!items.isEmpty()) result.add(channel, items);
        }
        return json("{\"status\":200,\"error\":false,\"error_message\":\"\",\"channels\":" + result + "}");
    }

    private JsonObject actions(Entry e) {
        JsonObject byType = new JsonObject();
        e.actions.forEach((type, values) -> {
            JsonObject byValue = new JsonObject();
            values.forEach((value, users) -> {
                JsonArray list = new JsonArray();
                for (String user : users) {
                    JsonObject a = new JsonObject();
                    a.addProperty("uuid", user);
                    a.addProperty("actionTimetoken", String.valueOf(e.timetoken + 1));
                    list.add(a);
                }
                byValue.add(value, list);
            });
            byType.add(type, byValue);
        });
        return byType;
    }

    private synchronized MockResponse addAction(String channel, long messageTimetoken, JsonObject action, String uuid) {
        for (Entry e : entries) {
            if (e.channel.equals(channel) && e.timetoken == messageTimetoken) {
                e.actions.computeIfAbsent(action.get("type").getAsString(), k -> new LinkedHashMap<>())
                        .computeIfAbsent(action.get("value").getAsString(), k -> new ArrayList<>()).add(uuid);
                action.addProperty("uuid", uuid);
                action.addProperty("messageTimetoken", String.valueOf(messageTimetoken));
                action.addProperty("actionTimetoken", String.valueOf(now()));
                return json("{\"status\":200,\"data\":" + action + "}");
            }
        }
        return new MockResponse().setResponseCode(400).setBody("{\"status\":400,\"error\":{\"message\":\"no such message\"}}");
    }

    private synchronized MockResponse push(List<String> p, HttpUrl url) {
        String token = p.get(5);
        // Registrations are keyed by device token alone, with the push type and environment not
        // read; a remove query parameter is not read either, so channels can only be added or the
        // whole device dropped.
        if (p.size() > 6 && p.get(6).equals("remove")) {
            pushChannels.remove(token);
            return json("[1,\"Removed Device\"]");
        }
        List<String> list = new ArrayList<>(pushChannels.getOrDefault(token, List.of()));
        if (url.queryParameter("add") != null) list.addAll(Arrays.asList(url.queryParameter("add").split(",")));
        pushChannels.put(token, list);
        return json("[1,\"Modified Channels\"]");
    }

    private List<Entry> messages(String channel) {
        return new ArrayList<>(entries.stream().filter(e -> e.channel.equals(channel) && e.type == 0).toList());
    }

    private synchronized long now() {
        return Math.max(System.currentTimeMillis() * 10_000, lastTimetoken);
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
