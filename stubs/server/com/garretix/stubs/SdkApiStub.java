package com.garretix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the streaming SDK's HTTP API (cloud.sdk.example/api/...): hands out client ids on
 * init, runs sessions (for any client id the start names) on a small pool of cloud devices (CloudDeviceStub) and answers with the rtn
 * codes the SDK knows: -4 bad parameters, 1001 no idle device, 1002 session not found (or not
 * the session of that client, or of a client init registered).
 */
public final class SdkApiStub implements StubHttp.Handler {
    public static final String HOST = "cloud.sdk.example";
    public static final int DEVICE_POOL = 2;

    /** A session on one cloud device. */
    public static final class Session {
        public final String id;
        public final String clientId;
        public final String target;
        public volatile String quality;
        public volatile long maxTtl = -1;
        public final CloudDeviceStub device;

        Session(String id, String clientId, String target, String quality) throws IOException {
            this.id = id;
            this.clientId = clientId;
            this.target = target;
            this.quality = quality;
            this.device = CloudDeviceStub.open(id);
        }
    }

    public final Map<String, String> clients = new ConcurrentHashMap<>();
    /** One client id for each device (the android id its init sends), kept across inits. */
    private final Map<String, String> deviceClients = new ConcurrentHashMap<>();
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final List<JsonObject> stats = new CopyOnWriteArrayList<>();
    public final List<String> closed = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private static SdkApiStub instance;

    static SdkApiStub current() {
        return instance;
    }

    public static synchronized SdkApiStub start() throws IOException {
        if (instance == null) {
            instance = new SdkApiStub();
            StubHttp.register(HOST, instance);
        }
        return instance;
    }

    @Override
    public byte[] handle(String path, String query, byte[] body) throws Exception {
        String result = answer(path, StubHttp.json(body));
        return result == null ? null : result.getBytes("UTF-8");
    }

    private String answer(String path, JsonObject req) throws Exception {
        String op = path.replaceFirst("^/api/", "");
        JsonObject res = new JsonObject();
        switch (op) {
            case "init":
                if (!req.has("app_key") || !req.has("product")) {
                    return rtn(res, -4);
                }
                String androidId = req.has("android_id") ? req.get("android_id").getAsString() : "";
                String clientId = deviceClients.computeIfAbsent(androidId, k -> "client-" + ids.incrementAndGet());
                clients.put(clientId, req.get("app_key").getAsString());
                res.addProperty("client_id", clientId);
                res.addProperty("client_key", Integer.toHexString((clientId + req.get("app_key")).hashCode()));
                res.addProperty("device_id", "dev-" + androidId);
                res.addProperty("server_time", System.currentTimeMillis());
                return rtn(res, 0);
            case "start":
            case "shared_start":
                return start(req, res);
            case "attach":
                Session attached = session(req);
                if (attached == null) {
                    return rtn(res, 1002);
                }
                if (req.has("quality")) {
                    attached.quality = req.get("quality").getAsString();
                }
                addresses(res, attached);
                return rtn(res, 0);
            case "detach":
                Session detached = session(req);
                if (detached == null) {
                    return rtn(res, 1002);
                }
                detached.maxTtl = req.has("max_ttl") ? req.get("max_ttl").getAsLong() : 0;
                return rtn(res, 0);
            case "close":
            case "stop":
                Session ended = session(req);
                if (ended == null) {
                    return rtn(res, 1002);
                }
                sessions.remove(ended.id);
                closed.add(ended.id);
                ended.device.shutdown();
                return rtn(res, 0);
            case "stat":
            case "status":
                req.addProperty("kind", op);
                stats.add(req);
                return rtn(res, 0);
            default:
                return null;
        }
    }

    private String start(JsonObject req, JsonObject res) throws IOException {
        String clientId = req.has("client_id") && !req.get("client_id").isJsonNull() ? req.get("client_id").getAsString() : null;
        if (clientId == null || clientId.isEmpty() || !req.has("target")) {
            return rtn(res, -4);
        }
        if (sessions.size() >= DEVICE_POOL) {
            return rtn(res, 1001);
        }
        Session session = new Session("session-" + ids.incrementAndGet(), clientId,
                req.get("target").getAsString(), req.has("quality") ? req.get("quality").getAsString() : "low");
        sessions.put(session.id, session);
        res.addProperty("session_id", session.id);
        res.addProperty("session_status", 0);
        addresses(res, session);
        return rtn(res, 0);
    }

    private Session session(JsonObject req) {
        if (!req.has("session_id") || !req.has("client_id")) {
            return null;
        }
        Session session = sessions.get(req.get("session_id").getAsString());
        String clientId = req.get("client_id").getAsString();
        return session != null && (session.clientId.equals(clientId) || clients.containsKey(clientId)) ? session : null;
    }

    private static void addresses(JsonObject res, Session session) {
        res.add("streamer_tcp_addr", array(session.device.streamAddress()));
        res.add("streamer_addr", array(session.device.streamAddress()));
        res.add("agent_addr", array(session.device.controlAddress()));
    }

    private static JsonArray array(String value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    private static String rtn(JsonObject res, int rtn) {
        res.addProperty("rtn", rtn);
        return res.toString();
    }

    /** Ends every session and forgets the clients, for a fresh start. */
    public void reset() {
        for (Session s : sessions.values()) {
            s.device.shutdown();
        }
        sessions.clear();
        clients.clear();
        deviceClients.clear();
        stats.clear();
        closed.clear();
    }
}
