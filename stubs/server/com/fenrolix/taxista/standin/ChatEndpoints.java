/*
 * Serves each service's chat and keeps its messages, read statuses, voice-note files and IVR call
 * count in a Chat opened by chat or url. A socket must subscribe to ServiceChatChannel before its
 * commands are handled, and each stored message is pushed to the sockets of the other role. A
 * voice note takes two calls: uploadUrl records a key, then upload moves the bytes under that
 * key's token so a later audio message can name it.
 */
package com.fenrolix.taxista.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * The chat of each service: the ActionCable socket at {@link #url} (channel
 * ServiceChatChannel; commands get-history, message, ack, writing, check-online), the voice-note
 * upload URL, the presigned upload form and the uploaded files, and the IVR call. Each chat keeps
 * its messages, their statuses and files; the passenger's side ({@link Chat#passengerSends},
 * {@link Chat#passengerSendsAudio}, {@link Chat#passengerWrites}) is what the passenger's app does.
 */
public final class ChatEndpoints {
    private static final Map<StandInServer, ChatEndpoints> BY_SERVER = Collections.synchronizedMap(new WeakHashMap<>());
    private static final String CHANNEL = "ServiceChatChannel";

    /** One service's chat. */
    public static final class Chat {
        private final String filesUrl;
        private final List<JsonObject> messages = new ArrayList<>();
        private final List<JsonObject> commands = new CopyOnWriteArrayList<>();
        private final Map<WebSocket, String> sockets = new ConcurrentHashMap<>();
        private final Map<String, String> uploadKeys = new ConcurrentHashMap<>();
        private final Map<String, byte[]> files = new ConcurrentHashMap<>();
        private volatile long maxFileSize = 1_000_000;
        private final java.util.concurrent.atomic.AtomicInteger ivrCalls = new java.util.concurrent.atomic.AtomicInteger();

        private Chat(String filesUrl) {
            this.filesUrl = filesUrl;
        }

        /** The data of every command the driver's socket sent, in order. */
        public List<JsonObject> commands() {
            return new ArrayList<>(commands);
        }

        /** A copy of the stored messages, oldest first. */
        public synchronized List<JsonObject> messages() {
            List<JsonObject> copy = new ArrayList<>();
            for (JsonObject m : messages) copy.add(m.deepCopy());
            return copy;
        }

        public void setMaxFileSize(long bytes) {
            maxFileSize = bytes;
        }

        public int ivrCalls() {
            return ivrCalls.get();
        }

        /** The passenger's app sends a message (type text, position or audio) with this body. */
        public JsonObject passengerSends(String type, JsonObject body) {
            return store("customer", type, body, UUID.randomUUID().toString());
        }

        /** The passenger's app says the passenger is typing. */
        public void passengerWrites() {
            JsonObject event = new JsonObject();
            event.addProperty("event", "writing");
            event.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
            broadcast("driver", event);
        }

        /** The passenger's app uploads a voice note and sends it. */
        public JsonObject passengerSendsAudio(byte[] bytes, int durationMs) {
            String token = UUID.randomUUID().toString();
            files.put(token, bytes);
            JsonObject body = new JsonObject();
            body.addProperty("token", token);
            body.addProperty("duration_ms", durationMs);
            body.addProperty("url", filesUrl + token);
            return passengerSends("audio", body);
        }

        private synchronized JsonObject store(String from, String type, JsonObject body, String clientMessageId) {
            JsonObject message = new JsonObject();
            message.addProperty("server_message_id", "m" + (messages.size() + 1));
            message.addProperty("client_message_id", clientMessageId);
            message.addProperty("from", from);
            message.addProperty("type", type);
            message.add("body", body);
            message.addProperty("status", "received");
            message.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
            messages.add(message);
            JsonObject event = message.deepCopy();
            event.addProperty("event", "message");
            broadcast(from.equals("driver") ? "customer" : "driver", event);
            return message.deepCopy();
        }

        /** Marks a message read and tells its author. */
        private synchronized void read(String serverMessageId) {
            for (JsonObject m : messages) {
                if (m.get("server_message_id").getAsString().equals(serverMessageId)) {
                    m.addProperty("status", "read");
                    broadcast(m.get("from").getAsString(), ack(m));
                }
            }
        }

        /**
         * A page of at most limit messages, oldest first, ending before next_token (an index; "0" or
         * none = the newest); next_token names the older page, null at the start.
         */
        private synchronized JsonObject page(int limit, String nextToken) {
            int end = nextToken == null || nextToken.equals("0") ? messages.size() : Integer.parseInt(nextToken);
            int start = Math.max(0, end - limit);
            JsonArray items = new JsonArray();
            for (JsonObject m : messages.subList(start, end)) items.add(m.deepCopy());
            JsonObject page = new JsonObject();
            page.addProperty("event", "history-page");
            page.addProperty("total", messages.size());
            page.addProperty("next_token", start > 0 ? String.valueOf(start) : null);
            page.add("items", items);
            return page;
        }

        private void broadcast(String role, JsonObject message) {
            for (Map.Entry<WebSocket, String> s : sockets.entrySet()) {
                if (s.getValue().equals(role)) s.getKey().send(frame(message));
            }
        }
    }

    private final StandInServer server;
    private final Map<String, Chat> chats = new ConcurrentHashMap<>();

    private ChatEndpoints(StandInServer server) {
        this.server = server;
    }

    /** Adds the chat endpoints to server. */
    public static void register(StandInServer server) {
        ChatEndpoints endpoints = new ChatEndpoints(server);
        BY_SERVER.put(server, endpoints);
        server.route("GET", "chat/{id}/cable", false, endpoints::cable);
        server.route("GET", "chat/audio/{id}/upload_url", true, endpoints::uploadUrl);
        server.route("POST", "chat/audio/{id}/upload", false, endpoints::upload);
        server.route("GET", "chat/audio/{id}/files/{token}", false, endpoints::file);
        server.route("POST", "service/{id}/call_passenger", true, endpoints::callPassenger);
    }

    public static ChatEndpoints of(StandInServer server) {
        return BY_SERVER.get(server);
    }

    /** The chat of a service, opened on first use. */
    public Chat chat(String serviceId) {
        return chats.computeIfAbsent(serviceId, id -> new Chat(server.url("chat/audio/" + id + "/files/")));
    }

    /** The chat URL of a service (Service.chat.url), which opens its chat. */
    public String url(String serviceId) {
        chat(serviceId);
        return server.url("chat/" + serviceId + "/cable").replaceFirst("^http", "ws");
    }

    /** GET chat/{id}/cable: the socket of an open chat, as the driver or, with ?from=customer, the passenger. */
    private MockResponse cable(StandInServer.Exchange exchange) {
        String id = exchange.pathParam("id");
        Chat chat = chats.get(id);
        if (chat == null) return StandInServer.message(404, "Chat no encontrado");
        String role = "customer".equals(exchange.query("from")) ? "customer" : "driver";
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                // Only this welcome frame is sent. No periodic ping frames follow, unlike an
                // ActionCable server, which pings each open connection every few seconds.
                ws.send("{\"type\":\"welcome\"}");
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
                String identifier = frame.get("identifier").getAsString();
                if (!JsonParser.parseString(identifier).getAsJsonObject().get("channel").getAsString().equals(CHANNEL)) {
                    ws.send(control("reject_subscription"));
                } else if (frame.get("command").getAsString().equals("subscribe")) {
                    chat.sockets.put(ws, role);
                    ws.send(control("confirm_subscription"));
                } else if (chat.sockets.containsKey(ws)) {
                    command(chat, role, ws, JsonParser.parseString(frame.get("data").getAsString()).getAsJsonObject());
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                chat.sockets.remove(ws);
                ws.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                chat.sockets.remove(ws);
            }
        });
    }

    /** One command sent on the channel by role. */
    private void command(Chat chat, String role, WebSocket ws, JsonObject data) {
        if (role.equals("driver")) chat.commands.add(data);
        switch (data.get("command").getAsString()) {
            case "get-history":
                ws.send(frame(chat.page(data.get("limit").getAsInt(),
                        data.has("next_token") ? data.get("next_token").getAsString() : null)));
                break;
            case "message":
                JsonObject body = data.getAsJsonObject("body");
                String type = data.get("type").getAsString();
                if (type.equals("audio")) {
                    String token = body.get("token").getAsString();
                    if (!chat.files.containsKey(token)) return; // a token with no upload names nothing
                    body.addProperty("url", chat.filesUrl + token);
                }
                ws.send(frame(ack(chat.store(role, type, body, data.get("client_message_id").getAsString()))));
                break;
            case "ack":
                chat.read(data.get("server_message_id").getAsString());
                break;
            case "writing":
                JsonObject writing = new JsonObject();
                writing.addProperty("event", "writing");
                chat.broadcast(role.equals("driver") ? "customer" : "driver", writing);
                break;
            default: // check-online: recorded only
        }
    }

    private static JsonObject ack(JsonObject message) {
        JsonObject ack = new JsonObject();
        ack.addProperty("event", "ack");
        ack.addProperty("client_message_id", message.get("client_message_id").getAsString());
        ack.addProperty("status", message.get("status").getAsString());
        ack.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
        return ack;
    }

    private static String control(String type) {
        JsonObject frame = new JsonObject();
        frame.addProperty("identifier", identifier());
        frame.addProperty("type", type);
        return frame.toString();
    }

    private static String frame(JsonObject message) {
        JsonObject frame = new JsonObject();
        frame.addProperty("identifier", identifier());
        frame.add("message", message);
        return frame.toString();
    }

    private static String identifier() {
        JsonObject id = new JsonObject();
        id.addProperty("channel", CHANNEL);
        return id.toString();
    }

    /**
     * GET chat/audio/{id}/upload_url: a presigned POST form for one voice note of an open chat:
     * its key, the signed fields, the token the chat message names it by and the size limit.
     */
    private MockResponse uploadUrl(StandInServer.Exchange exchange) {
        String id = exchange.pathParam("id");
        Chat chat = chats.get(id);
        if (chat == null) return StandInServer.message(404, "Chat no encontrado");
        String token = UUID.randomUUID().toString();
        String key = "chat/" + id + "/" + token + ".m4a";
        chat.uploadKeys.put(key, token);
        JsonObject fields = new JsonObject();
        fields.addProperty("key", key);
        fields.addProperty("x-amz-storage-class", "STANDARD");
        fields.addProperty("acl", "private");
        // The policy is plain text naming the size limit. An S3 presigned POST instead carries a
        // Base64-encoded JSON policy document with an expiration and conditions.
        fields.addProperty("policy", "max=" + chat.maxFileSize);
        fields.addProperty("x-amz-credential", "standin/chat");
        fields.addProperty("x-amz-algorithm", "AWS4-HMAC-SHA256");
        fields.addProperty("x-amz-date", "20240101T000000Z");
        fields.addProperty("x-amz-security-token", "standin");
        fields.addProperty("x-amz-signature", signature(key));
        JsonObject body = new JsonObject();
        body.addProperty("upload_url", server.url("chat/audio/" + id + "/upload"));
        body.add("upload_fields", fields);
        body.addProperty("token", token);
        body.addProperty("max_file_size", chat.maxFileSize);
        return StandInServer.json(200, body);
    }

    /**
     * The signature is the hex form of the key's Java hash code, so any client can compute it. S3
     * requires an HMAC-SHA256 signature over the policy, derived from a secret key.
     */
    private static String signature(String key) {
        return Integer.toHexString(key.hashCode());
    }

    /** POST chat/audio/{id}/upload (multipart form, no token): keeps the file under its key's token; 204. */
    private MockResponse upload(StandInServer.Exchange exchange) {
        Chat chat = chats.get(exchange.pathParam("id"));
        StandInServer.Part keyPart = exchange.part("key");
        String key = keyPart != null ? keyPart.text() : "";
        String token = chat == null ? null : chat.uploadKeys.get(key);
        StandInServer.Part signature = exchange.part("x-amz-signature");
        if (token == null || signature == null || !signature(key).equals(signature.text())) {
            return StandInServer.message(403, "Firma no válida");
        }
        StandInServer.Part file = exchange.part("file");
        if (file == null || file.content.length > chat.maxFileSize) return StandInServer.message(400, "Archivo no válido");
        // The key is dropped after one successful upload, so posting the same form again gets 403.
        // S3 accepts a presigned POST form again until its policy expires.
        chat.uploadKeys.remove(key);
        chat.files.put(token, file.content);
        return new MockResponse().setResponseCode(204);
    }

    /** GET chat/audio/{id}/files/{token}: an uploaded voice note; 404 when none. */
    private MockResponse file(StandInServer.Exchange exchange) {
        Chat chat = chats.get(exchange.pathParam("id"));
        byte[] file = chat == null ? null : chat.files.get(exchange.pathParam("token"));
        if (file == null) return StandInServer.message(404, "Archivo no encontrado");
        return new MockResponse().setHeader("Content-Type", "audio/mp4").setBody(new Buffer().write(file));
    }

    /** POST service/{id}/call_passenger: the IVR calls the passenger of a service with an open chat. */
    private MockResponse callPassenger(StandInServer.Exchange exchange) {
        Chat chat = chats.get(exchange.pathParam("id"));
        if (chat == null) return StandInServer.message(404, "Servicio no encontrado");
        chat.ivrCalls.incrementAndGet();
        return StandInServer.message(200, "Llamando al pasajero");
    }
}
