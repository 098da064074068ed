/*
 * Requests are routed by path: those under /pb/ go to the protobuf handler with the raw body,
 * /cards/ and /icons/ to a generated PNG, and the rest to the JSON answers, which read the decoded
 * query string; any path none of them knows gets null. State lives in two concurrent maps, assists
 * by assist id (made on upload as "assist-N") and card requests by the deviceId parameter. The pb/
 * calls act on an assist only when the request's device owns it. start() starts SdkApiStub and
 * registers a single shared instance with StubHttp, and reset() clears its state between tests.
 */
package com.garretix.stubs;

import com.garretix.corassist.model.ApiModels;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the assistant server (api.assist.example): the JSON cr/ endpoints (login, get and
 * set the requested card) and the protobuf pb/ endpoints of config.ApiUrls. It keeps each
 * device's assist (created, active or frozen, chests, requested card) from the requests it gets.
 * The game counts as logged in once the cloud device streaming that assist's game has received
 * the user's touches (CloudDeviceStub). Card images and pack icons are small PNGs it makes, one
 * solid colour for each card and each pack.
 */
public final class AssistApiStub implements StubHttp.Handler {
    public static final String HOST = "api.assist.example";
    static final String[] PACKS = {"com.supercell.clashroyale.mi", "com.supercell.clashroyale.uc",
            "com.supercell.clashroyale.huawei", "com.supercell.clashroyale.vivo"};
    static final String[] CARDS = {"knight", "archers", "giant", "musketeer", "wizard", "valkyrie"};
    static final String[] BOX_TYPES = {"silver", "golden", "giant", "magical"};

    /** The assist of one device. */
    public static final class Assist {
        public final String id;
        public final String deviceId;
        public final String pack;
        public volatile ApiModels.AssistStatus status = ApiModels.AssistStatus.S_ACTIVE;
        public final List<ApiModels.AssistQueryItem> boxes = new ArrayList<>();
        public volatile int opened;
        public volatile boolean loggedIn;

        Assist(String id, String deviceId, String pack) {
            this.id = id;
            this.deviceId = deviceId;
            this.pack = pack;
            long now = System.currentTimeMillis() / 1000;
            for (int i = 0; i < 4; i++) {
                boxes.add(ApiModels.AssistQueryItem.newBuilder().setBoxIndex(i).setType(BOX_TYPES[i])
                        .setStatus(i == 0 ? ApiModels.ItemState.S_TICKTACK : ApiModels.ItemState.S_READY)
                        .setUnlockIndex(i == 0 ? 0 : -1).setUnlockSeconds(i == 0 ? now + 3 * 3600 : 0).build());
            }
        }
    }

    /** A device's requested card. */
    public static final class CardRequest {
        public volatile boolean auto;
        public volatile String card = "";
    }

    public final Map<String, Assist> assists = new ConcurrentHashMap<>();
    public final Map<String, CardRequest> cards = new ConcurrentHashMap<>();
    public final List<String> gameLists = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private static AssistApiStub instance;

    public static synchronized AssistApiStub start() throws IOException {
        SdkApiStub.start();
        if (instance == null) {
            instance = new AssistApiStub();
            StubHttp.register(HOST, instance);
        }
        return instance;
    }

    /** Forgets every assist and card request. */
    public void reset() {
        assists.clear();
        cards.clear();
        gameLists.clear();
    }

    /** The device's assist, if it has one. */
    public Assist assistOf(String deviceId) {
        for (Assist a : assists.values()) {
            if (a.deviceId.equals(deviceId)) {
                return a;
            }
        }
        return null;
    }

    @Override
    public byte[] handle(String path, String query, byte[] body) throws Exception {
        if (path.startsWith("/pb/")) {
            return handleProto(path.substring(4), body);
        }
        if (path.startsWith("/cards/") || path.startsWith("/icons/")) {
            return image(path);
        }
        String result = answer(path, query(query));
        return result == null ? null : result.getBytes("UTF-8");
    }

    /** A solid square, its hue by the card's place in CARDS or, after them, the pack's number. */
    private static byte[] image(String path) throws IOException {
        String name = path.substring(7).replace(".png", "");
        int index = path.startsWith("/cards/") ? java.util.Arrays.asList(CARDS).indexOf(name)
                : name.matches("\\d+") ? CARDS.length + Integer.parseInt(name) : -1;
        if (index < 0 || index >= CARDS.length + PACKS.length) {
            return null;
        }
        int rgb = java.awt.Color.HSBtoRGB(index / (float) (CARDS.length + PACKS.length), 0.8f, 0.9f);
        java.awt.image.BufferedImage square = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                square.setRGB(x, y, rgb);
            }
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(square, "png", png);
        return png.toByteArray();
    }

    private String answer(String path, Map<String, String> q) {
        switch (path) {
            case "/cr/login":
                JsonObject login = new JsonObject();
                login.addProperty("id", System.currentTimeMillis());
                return login.toString();
            case "/cr/get_request_card":
                CardRequest request = cards.computeIfAbsent(q.getOrDefault("deviceId", ""), k -> new CardRequest());
                JsonObject res = new JsonObject();
                JsonArray list = new JsonArray();
                for (String card : CARDS) {
                    JsonObject c = new JsonObject();
                    c.addProperty("id", card);
                    c.addProperty("image_url", "http://" + HOST + "/cards/" + card + ".png");
                    list.add(c);
                }
                res.add("card_list", list);
                res.addProperty("auto_donate", request.auto);
                res.addProperty("selected_card_id", request.card);
                return res.toString();
            case "/cr/set_request_card":
                CardRequest set = cards.computeIfAbsent(q.getOrDefault("deviceId", ""), k -> new CardRequest());
                JsonObject status = new JsonObject();
                if ("0".equals(q.get("enable"))) {
                    set.auto = false;
                    set.card = "";
                } else if (java.util.Arrays.asList(CARDS).contains(q.get("cardName"))) {
                    set.auto = true;
                    set.card = q.get("cardName");
                } else {
                    status.addProperty("code", 1);
                    return status.toString();
                }
                status.addProperty("code", 0);
                return status.toString();
            default:
                return null;
        }
    }

    private byte[] handleProto(String op, byte[] body) throws InvalidProtocolBufferException {
        switch (op) {
            case "assist_list": {
                ApiModels.AssistListResponse.Builder res = ApiModels.AssistListResponse.newBuilder().setResult(ok());
                for (int i = 0; i < PACKS.length; i++) {
                    res.addAssists(ApiModels.AssistInfo.newBuilder().setId(PACKS[i]).setKind(i + 1)
                            .setName(PACKS[i].substring(PACKS[i].lastIndexOf('.') + 1))
                            .setDescription("http://" + HOST + "/icons/" + i + ".png").setFlag(i < 2 ? 1 : 0));
                }
                return res.build().toByteArray();
            }
            case "upload": {
                ApiModels.UploadRequest req = ApiModels.UploadRequest.parseFrom(body);
                if (req.getDeviceId().isEmpty() || req.getDataId().isEmpty()) {
                    return ApiModels.UploadResponse.newBuilder().setResult(fail(1, "bad request")).build().toByteArray();
                }
                Assist assist = assistOf(req.getDeviceId());
                if (assist == null) {
                    assist = new Assist("assist-" + ids.incrementAndGet(), req.getDeviceId(), req.getDataId());
                    assists.put(assist.id, assist);
                }
                return ApiModels.UploadResponse.newBuilder().setResult(ok()).setText(assist.id).setEndData(true).build().toByteArray();
            }
            case "create_assist": {
                ApiModels.CreateAssistRequest req = ApiModels.CreateAssistRequest.parseFrom(body);
                ApiModels.CreateAssistResponse.Builder res = ApiModels.CreateAssistResponse.newBuilder().setResult(ok());
                Assist assist = assistOf(req.getDeviceId());
                if (assist != null) {
                    res.addAssists(ApiModels.CreatedAssistInfo.newBuilder().setAssistId(assist.id).setAssistKey(assist.pack)
                            .setStatus(assist.status).setLoginStatus(loginStatus(assist))
                            .setNextUpdateTime(System.currentTimeMillis() / 1000 + 3600));
                }
                return res.build().toByteArray();
            }
            case "assist_query": {
                ApiModels.AssistQueryRequest req = ApiModels.AssistQueryRequest.parseFrom(body);
                Assist assist = owned(req.getDeviceId(), req.getGameId());
                if (assist == null) {
                    return ApiModels.AssistQueryResponse.newBuilder().setResult(fail(1, "no assist")).build().toByteArray();
                }
                return ApiModels.AssistQueryResponse.newBuilder().setResult(ok()).setKind(assist.opened)
                        .setTotal(0).addAllItems(assist.boxes).build().toByteArray();
            }
            case "assist_detail":
            case "assist_summary": {
                ApiModels.AssistDetailRequest req = ApiModels.AssistDetailRequest.parseFrom(body);
                Assist assist = owned(req.getDeviceId(), req.getAssistId());
                if (assist != null) {
                    assist.status = op.equals("assist_detail") ? ApiModels.AssistStatus.S_ACTIVE : ApiModels.AssistStatus.S_FREEZED;
                }
                ApiModels.Result result = assist == null ? fail(1, "no assist") : ok();
                return op.equals("assist_detail")
                        ? ApiModels.AssistDetailResponse.newBuilder().setResult(result).build().toByteArray()
                        : ApiModels.AssistSummaryResponse.newBuilder().setResult(result).build().toByteArray();
            }
            case "card_detail": {
                ApiModels.CardRequest req = ApiModels.CardRequest.parseFrom(body);
                Assist assist = owned(req.getDeviceId(), req.getCardId());
                if (assist != null) {
                    assists.remove(assist.id);
                }
                return ApiModels.CardDetailResponse.newBuilder().setResult(assist == null ? fail(1, "no assist") : ok())
                        .build().toByteArray();
            }
            case "game_list":
                gameLists.add(new String(body, java.nio.charset.StandardCharsets.UTF_8));
                return new byte[0];
            default:
                return null;
        }
    }

    private Assist owned(String deviceId, String assistId) {
        Assist assist = assists.get(assistId);
        return assist != null && assist.deviceId.equals(deviceId) ? assist : null;
    }

    /** Logged in once the session of this assist's game got the user's touches. */
    private static ApiModels.LoginStatus loginStatus(Assist assist) {
        for (SdkApiStub.Session session : SdkApiStub.current().sessions.values()) {
            if (session.clientId.equals(assist.id) && !session.device.messages("touch").isEmpty()) {
                assist.loggedIn = true;
            }
        }
        return assist.loggedIn ? ApiModels.LoginStatus.S_SUCC : ApiModels.LoginStatus.S_UNINIT;
    }

    private static ApiModels.Result ok() {
        return ApiModels.Result.newBuilder().setCode(0).build();
    }

    private static ApiModels.Result fail(int code, String message) {
        return ApiModels.Result.newBuilder().setCode(code).setMessage(message).build();
    }

    private static Map<String, String> query(String query) throws java.io.UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }
}
