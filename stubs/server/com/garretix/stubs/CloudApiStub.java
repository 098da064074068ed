package com.garretix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the cloud phone's account and cloud server (api.example/cloud/...): users by phone
 * (SMS code login) or by account and password, verify codes it makes and "sends" (kept in codes),
 * device registrations whose keys log in again until the user signs in anew (a kick-out elsewhere),
 * a password reset by mail code, each user's cloud devices with their settings,
 * the startup notice and the version check (an update only for an app older than it). Users are
 * never VIP unless a test sets vip.
 * Replies are {"code", "msg", "data"}; 201 wrong password (219 when changing it), 206 account
 * exists, 209 unknown login key, 217 wrong code.
 */
public final class CloudApiStub implements StubHttp.Handler {
    public static final String HOST = "api.example";

    /** One user and the cloud devices it rents. */
    public static final class User {
        public final String uid;
        public final String account;
        public volatile String password;
        public volatile boolean vip;
        public final List<JsonObject> devices = new ArrayList<>();

        User(String uid, String account, String password) {
            this.uid = uid;
            this.account = account;
            this.password = password;
            for (int i = 1; i <= 2; i++) {
                JsonObject device = new JsonObject();
                device.addProperty("device_id", uid + "-vm" + i);
                device.addProperty("name", "云手机" + i);
                device.addProperty("need_sync", false);
                devices.add(device);
            }
        }
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    /** The last code sent to a phone or mail. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    public final Map<String, String> loginKeys = new ConcurrentHashMap<>();
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** The fee tips of the play config: each {threshold, message}, shown once the first frame took longer (ms). */
    public final JsonArray feeTips = new JsonArray();
    /** The startup notice the next version check gives, or null. */
    public volatile JsonObject notice;
    /** The update the version check offers (type, version, description, md5), or null for none. */
    public volatile JsonObject update;
    /** The package the update's url serves. */
    public volatile byte[] apk = new byte[0];
    /** Bodies of the log uploads and content reports (https). */
    public final List<String> logs = new CopyOnWriteArrayList<>();
    /** Sizes of the app packages uploaded, by app name. */
    public final Map<String, Integer> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final Random random = new Random();
    private static CloudApiStub instance;

    public static synchronized CloudApiStub start() throws IOException {
        if (instance == null) {
            instance = new CloudApiStub();
            instance.reset();
            StubHttp.register(HOST, instance);
        }
        return instance;
    }

    public void reset() {
        users.clear();
        codes.clear();
        loginKeys.clear();
        sessions.clear();
        requests.clear();
        notice = null;
        update = null;
        uploads.clear();
        logs.clear();
        while (feeTips.size() > 0) {
            feeTips.remove(0);
        }
        JsonObject tip = new JsonObject();
        tip.addProperty("threshold", 3000);
        tip.addProperty("message", "云端载入较慢，本次载入时长不计费");
        feeTips.add(tip);
    }

    /** A user with an account and password, as the server's sign-up makes. */
    public User addUser(String account, String password) {
        User user = new User("u" + ids.incrementAndGet(), account, password);
        users.put(account, user);
        return user;
    }

    @Override
    public byte[] handle(String path, String query, byte[] body) throws Exception {
        if (path.equals("/cloud/apk")) {
            return apk;
        }
        if (path.equals("/log_upload.php") || path.equals("/report.php")) {
            logs.add(new String(body, StandardCharsets.UTF_8));
            return "upload [succeed]".getBytes(StandardCharsets.UTF_8);
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        if (path.equals("/cloud/upload_app")) {
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"app_name\"\r\n(?:[^\r\n]*\r\n)*?\r\n([^\r\n]*)").matcher(text);
            uploads.put(name.find() ? new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : "", body.length);
            return ok(null).toString().getBytes(StandardCharsets.UTF_8);
        }
        Map<String, String> p = form(new String(body, StandardCharsets.UTF_8));
        p.putAll(form(query));
        p.put("path", path);
        requests.add(p);
        JsonObject reply = answer(path.replaceFirst("^/cloud/", ""), p);
        return reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject answer(String op, Map<String, String> p) {
        User user = sessionUser(p.get("session"));
        switch (op) {
            case "send_code": {
                String to = p.containsKey("mail") && !p.get("mail").isEmpty() ? p.get("mail") : p.get("phone");
                if (to == null || to.isEmpty()) {
                    return fail(400, "no phone");
                }
                codes.put(to, String.format("%06d", random.nextInt(1_000_000)));
                return ok(null);
            }
            case "check_code": {
                String phone = p.get("phone");
                if (phone == null || !p.getOrDefault("code", "").equals(codes.get(phone))) {
                    return fail(217, "wrong code");
                }
                codes.remove(phone);
                User byPhone = users.get(phone);
                return ok(login(byPhone != null ? byPhone : addUser(phone, ""), p));
            }
            case "password_login": {
                User found = users.get(p.getOrDefault("account", ""));
                if (found == null || found.password.isEmpty() || !found.password.equals(p.get("password"))) {
                    return fail(201, "wrong password");
                }
                JsonObject data = new JsonObject();
                data.addProperty("uid", found.uid);
                return ok(data);
            }
            case "register_device": {
                User owner = byUid(p.get("uid"));
                return owner == null ? fail(400, "no user") : ok(login(owner, p));
            }
            case "login": {
                String uid = loginKeys.get(p.getOrDefault("key", ""));
                return uid == null ? fail(209, "key expired") : ok(session(byUid(uid)));
            }
            case "register": {
                String mail = p.getOrDefault("mail", "");
                if (!p.getOrDefault("code", "").equals(codes.get(mail))) {
                    return fail(217, "wrong code");
                }
                if (users.containsKey(mail) || p.getOrDefault("password", "").isEmpty()) {
                    return fail(206, "account exists");
                }
                JsonObject data = new JsonObject();
                data.addProperty("uid", addUser(mail, p.get("password")).uid);
                return ok(data);
            }
            case "change_password":
                if (user == null) {
                    return fail(209, "not logged in");
                }
                if (!user.password.equals(p.get("old_password"))) {
                    return fail(219, "wrong password");
                }
                user.password = p.get("new_password");
                return ok(null);
            case "reset_password": {
                String mail = p.getOrDefault("mail", "");
                if (!p.getOrDefault("code", "").equals(codes.get(mail))) {
                    return fail(217, "wrong code");
                }
                User owner = users.get(mail);
                if (owner == null || p.getOrDefault("new_password", "").isEmpty()) {
                    return fail(400, "no user");
                }
                codes.remove(mail);
                owner.password = p.get("new_password");
                return ok(null);
            }
            case "profile":
            case "vip_info": {
                if (user == null) {
                    return fail(209, "not logged in");
                }
                JsonObject data = new JsonObject();
                data.addProperty("user_name", user.account);
                data.addProperty("vip", user.vip);
                data.addProperty("total_p", 100);
                data.addProperty("service_hint", "客服: 工作日 9:00-18:00");
                return ok(data);
            }
            case "devices": {
                if (user == null) {
                    return fail(209, "not logged in");
                }
                JsonObject data = new JsonObject();
                JsonArray list = new JsonArray();
                user.devices.forEach(list::add);
                data.add("devices", list);
                return ok(data);
            }
            case "user_config":
            case "device_config": {
                JsonObject data = new JsonObject();
                data.add("items", new JsonArray());
                data.addProperty("maxCount", 2);
                if (op.equals("user_config")) {
                    data.add("feeTips", feeTips.deepCopy());
                }
                return ok(data);
            }
            case "desktop": {
                if (user == null) {
                    return fail(209, "not logged in");
                }
                JsonArray apps = new JsonArray();
                apps.add(app(GAME, "云游戏", 10));
                if (p.getOrDefault("device_id", "").endsWith("vm1")) {
                    apps.add(app(CHAT, "云聊天", 5));
                }
                return ok(items(apps));
            }
            case "tasks": {
                if (user == null) {
                    return fail(209, "not logged in");
                }
                JsonArray tasks = new JsonArray();
                for (SdkApiStub.Session session : SdkApiStub.current().sessions.values()) {
                    if (user.devices.stream().anyMatch(d -> d.get("device_id").getAsString().equals(session.clientId))) {
                        JsonObject task = app(session.target, session.target, 10);
                        task.addProperty("host_name", "127.0.0.1");
                        task.addProperty("session_id", session.id);
                        tasks.add(task);
                    }
                }
                return ok(items(tasks));
            }
            case "close_task": {
                SdkApiStub.Session session = SdkApiStub.current().sessions.remove(p.getOrDefault("session_id", ""));
                if (session == null) {
                    return fail(1002, "no task");
                }
                session.device.shutdown();
                return ok(null);
            }
            case "activities":
            case "device_properties":
                return user == null && !op.equals("activities") ? fail(209, "not logged in") : ok(new JsonObject());
            case "update_config":
            case "client_status":
            case "app_info":
                return ok(null);
            case "notice":
                return ok(notice == null ? new JsonObject() : notice);
            case "version": {
                if (update != null && newer(update.get("version").getAsString(), p.getOrDefault("version", ""))) {
                    JsonObject offer = update.deepCopy();
                    offer.addProperty("url", "http://" + HOST + "/cloud/apk");
                    return ok(offer);
                }
                JsonObject data = new JsonObject();
                data.addProperty("type", "None");
                data.addProperty("version", p.getOrDefault("version", ""));
                data.addProperty("description", "");
                data.addProperty("url", "");
                data.addProperty("md5", "");
                return ok(data);
            }
            default:
                return null;
        }
    }

    public static final String GAME = "com.cloud.game";
    public static final String CHAT = "com.cloud.chat";

    private static JsonObject app(String pack, String name, int pValue) {
        JsonObject app = new JsonObject();
        app.addProperty("key", pack);
        app.addProperty("app_name", name);
        app.addProperty("p_value", pValue);
        return app;
    }

    /** Whether dotted version a is later than b, part by part ("2.13" is later than "2.11.127"). */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = part(x, i) - part(y, i);
            if (diff != 0) {
                return diff > 0;
            }
        }
        return false;
    }

    private static int part(String[] parts, int i) {
        return i < parts.length && parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;
    }

    private static JsonObject items(JsonArray list) {
        JsonObject data = new JsonObject();
        data.add("items", list);
        return data;
    }

    /** A sign-in makes a new key for this device; the user's keys of earlier sign-ins stop working. */
    private JsonObject login(User user, Map<String, String> p) {
        loginKeys.values().removeIf(user.uid::equals);
        String key = "key-" + ids.incrementAndGet();
        loginKeys.put(key, user.uid);
        JsonObject data = session(user);
        data.addProperty("key", key);
        return data;
    }

    private JsonObject session(User user) {
        String session = "s-" + ids.incrementAndGet();
        sessions.put(session, user.uid);
        JsonObject data = new JsonObject();
        data.addProperty("session", session);
        data.addProperty("uid", user.uid);
        return data;
    }

    private User sessionUser(String session) {
        String uid = session == null ? null : sessions.get(session);
        return uid == null ? null : byUid(uid);
    }

    private User byUid(String uid) {
        for (User u : users.values()) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        return null;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("msg", "ok");
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static JsonObject fail(int code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return reply;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }
}
