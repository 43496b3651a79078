/*
 * Stand-in for the app's REST backend (can't be had here): a small HTTP server on 127.0.0.1
 * (com.sun.net.httpserver) that keeps its state in memory, seeded from backend/seed.json, and
 * serves every endpoint of rest/Api.kt, the multipart upload of CommonApi (at
 * {ossOption.domain}/oss/material/{project}/uploadMaterial), the uploaded and seed files (at
 * /files/...), and the allCity list (a bare JSON array at /api/common/v1/all_city).
 *
 * Wire format, as the app's Client reads it: every answer except all_city and files is
 * {"data": ..., "message": "..."} ("data": null sent explicitly); errors are non-2xx with the same
 * envelope; keys camelCase; booleans 1/0; dates "yyyy-MM-dd HH:mm:ss" (default time zone); pages
 * are {total, data, currentPage, currentPageSize}, and a list request without "page" gets
 * everything in one page. Request bodies and query keys are snake_case, as the app sends them.
 *
 * Sign-in: GET common/v1/validate_code?mobile= issues a 6-digit code, printed to System.out and
 * read by lastCode(mobile); POST client/v1/token {"mode": "mobileValidateCode", mobile,
 * validate_code} (a code signs in once; an unknown mobile gets a new user), {"mode": "weixin",
 * weixin_code} (each code once; a code registered with weixinCode(code, unionid) stands for that
 * WeChat account, any other code for the account "wx_" + code; an unknown account gets a new user)
 * or {"mode": "tokenPassword", user_id, token_password} answer {userId, token, tokenPassword}; a
 * refusal is 400 with a message. Every client/v1 path except POST client/v1/token, and
 * common/v1/im, needs a valid "token" header (the first one, when several are sent), else 401.
 *
 * Rules the stand-in applies: an apply join makes a merchant with auditStatus 0 (waiting); a
 * denied (2) merchant may apply again; audit(businessId, status) plays the reviewer. Search and
 * range list approved merchants only. A moment is published approved (1) by the owner of an
 * approved merchant; a moment shows to others only when it and its merchant are approved.
 * Merchant light = lights on its moments; moment light = likeCount = its lights. A top-level
 * comment's reply user is the moment's author; a reply's is the replied comment's author. The
 * comment list without top_dynamic_comment_id lists top-level comments; with it empty, any;
 * with an id, that thread. user_comment=1 keeps comments by or to the caller. A comment sends an
 * IM notice from "notice" to its reply user (not to oneself) through ImServer.
 *
 * Test hooks: start(port) / stop() / baseUrl() / rootUrl() / current(); lastCode(mobile);
 * reset() (seed state again, tokens and codes dropped); tokenFor(userId) (a fresh valid token),
 * tokenPasswordFor(userId); expireToken(userId) (drops the user's tokens, keeps tokenPassword, so
 * the next request gets 401 and the refresh works); weixinCode(code, unionid); audit(businessId,
 * status); auditMoment(dynamicId, status); isFollowing(userId, businessId); isBlocked(businessId,
 * userId); imSig(userId); state() (the live State; read it under synchronized (backend)).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Backend {

    // region State
    public static final class UserRec {
        public String userId, nickName, mobile, wxUnionid, headImage, introduction, birthday, location;
        public int sex;
        public Integer score;
    }

    public static final class MerchantRec {
        public String businessId, userId, name, businessName, address, detailedAddress, mobile, createTime;
        public double longitude, latitude;
        public int auditStatus;
        public List<String> insideEnvs = new ArrayList<>(), outsideEnvs = new ArrayList<>();
        public List<String> serviceTags = new ArrayList<>(), businessTagIds = new ArrayList<>();
        public Set<String> fans = new LinkedHashSet<>(), blacklist = new LinkedHashSet<>();
        public long seq;
    }

    public static final class Video {
        public String videoUrl, coverUrl;
    }

    public static final class MomentRec {
        public String dynamicId, businessId, content, createTime;
        public int auditStatus;
        public List<String> images = new ArrayList<>();
        public List<Video> videos = new ArrayList<>();
        public Set<String> lights = new LinkedHashSet<>();
        public long seq;
    }

    public static final class CommentRec {
        public String dynamicCommentId, userId, dynamicId, topDynamicCommentId, replyDynamicCommentId, content, createTime;
        public long seq;
    }

    public static final class FileRec {
        public String id, name, contentType, url;
        public byte[] bytes;
    }

    /** Everything the server knows; the maps keep insertion order. */
    public static final class State {
        public JsonObject init;
        public int imAppId;
        public String imSecret;
        public List<String> reportTypes;
        public JsonArray merchantTags, cities;
        public final Map<String, UserRec> users = new LinkedHashMap<>();
        public final Map<String, MerchantRec> merchants = new LinkedHashMap<>();
        public final Map<String, MomentRec> moments = new LinkedHashMap<>();
        public final Map<String, CommentRec> comments = new LinkedHashMap<>();
        public final Map<String, FileRec> files = new HashMap<>();
        public final Map<String, String> tokens = new HashMap<>();          // token -> userId
        public final Map<String, String> tokenPasswords = new HashMap<>();  // userId -> tokenPassword
        public final Map<String, String> codes = new HashMap<>();           // mobile -> pending code
        public final Map<String, String> weixinCodes = new HashMap<>();     // code -> unionid
        public final Set<String> usedWeixinCodes = new LinkedHashSet<>();
        public final List<JsonObject> feedbacks = new ArrayList<>(), reports = new ArrayList<>();
        long seq;
    }
    // endregion

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile Backend current;

    private final HttpServer server;
    private final String host;
    private final Map<String, String> lastCodes = new HashMap<>();
    private State state;

    private Backend(HttpServer server) {
        this.server = server;
        this.host = "http://127.0.0.1:" + server.getAddress().getPort();
        this.state = load();
    }

    public static Backend start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Backend backend = new Backend(server);
        server.createContext("/", backend::handle);
        server.start();
        current = backend;
        System.out.println("[backend] listening on " + backend.baseUrl());
        return backend;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public static Backend current() {
        return current;
    }

    public void stop() {
        server.stop(0);
        if (current == this) current = null;
    }

    public String baseUrl() {
        return host + "/api/";
    }

    public String rootUrl() {
        return host + "/";
    }

    // region Test hooks
    public synchronized String lastCode(String mobile) {
        return lastCodes.get(mobile);
    }

    public synchronized void reset() {
        state = load();
        lastCodes.clear();
    }

    public synchronized State state() {
        return state;
    }

    public synchronized String tokenFor(String userId) {
        return issueToken(userId).get("token").getAsString();
    }

    public synchronized String tokenPasswordFor(String userId) {
        return state.tokenPasswords.get(userId);
    }

    public synchronized void expireToken(String userId) {
        state.tokens.values().removeIf(userId::equals);
    }

    public synchronized void weixinCode(String code, String unionid) {
        state.weixinCodes.put(code, unionid);
    }

    public synchronized void audit(String businessId, int status) {
        state.merchants.get(businessId).auditStatus = status;
    }

    public synchronized void auditMoment(String dynamicId, int status) {
        state.moments.get(dynamicId).auditStatus = status;
    }

    public synchronized boolean isFollowing(String userId, String businessId) {
        return state.merchants.get(businessId).fans.contains(userId);
    }

    public synchronized boolean isBlocked(String businessId, String userId) {
        return state.merchants.get(businessId).blacklist.contains(userId);
    }

    public synchronized String imSig(String userId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(state.imSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sig = mac.doFinal((state.imAppId + ":" + userId).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(sig);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    // endregion

    // region Seed
    private State load() {
        String text;
        try (InputStream in = Backend.class.getResourceAsStream("/backend/seed.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{host}", host);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The lenient parser skips the comment at the top of the file.
        JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
        State s = new State();
        s.init = seed.getAsJsonObject("init");
        s.imAppId = seed.getAsJsonObject("im").get("appId").getAsInt();
        s.imSecret = seed.getAsJsonObject("im").get("secret").getAsString();
        s.reportTypes = GSON.fromJson(seed.get("reportTypes"), new TypeToken<List<String>>() {}.getType());
        s.merchantTags = seed.getAsJsonArray("merchantTags");
        s.cities = seed.getAsJsonArray("cities");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            UserRec u = GSON.fromJson(e, UserRec.class);
            s.users.put(u.userId, u);
        }
        for (JsonElement e : seed.getAsJsonArray("merchants")) {
            MerchantRec m = GSON.fromJson(e, MerchantRec.class);
            m.seq = s.seq++;
            s.merchants.put(m.businessId, m);
        }
        for (JsonElement e : seed.getAsJsonArray("moments")) {
            MomentRec d = GSON.fromJson(e, MomentRec.class);
            d.seq = s.seq++;
            s.moments.put(d.dynamicId, d);
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            CommentRec c = GSON.fromJson(e, CommentRec.class);
            c.seq = s.seq++;
            s.comments.put(c.dynamicCommentId, c);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("files").entrySet()) {
            FileRec f = new FileRec();
            f.id = "seed";
            f.name = e.getKey();
            f.contentType = e.getKey().endsWith(".mp4") ? "video/mp4" : "image/png";
            f.bytes = Base64.getDecoder().decode(e.getValue().getAsString());
            f.url = host + "/files/seed/" + f.name;
            s.files.put("seed/" + f.name, f);
        }
        for (UserRec u : s.users.values()) putProfile(u);
        return s;
    }
    // endregion

    // region HTTP
    /** A refusal: the status and message go back in the Result envelope. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] bytes;
    }

    private static final class Req {
        String method, path, userId;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] raw;
        Headers headers;
        JsonObject json;

        String q(String key) {
            String v = query.get(key);
            return v == null ? "" : v;
        }

        String s(String key) {
            JsonElement e = json.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        String need(String key) {
            String v = s(key);
            if (v == null || v.trim().isEmpty()) throw new Fail(400, "缺少参数: " + key);
            return v;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            r.headers = ex.getRequestHeaders();
            r.raw = ex.getRequestBody().readAllBytes();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) continue;
                    int i = pair.indexOf('=');
                    r.query.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                            i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
            synchronized (this) {
                reply = route(r);
            }
        } catch (Fail f) {
            reply = result(JsonNull.INSTANCE, f.getMessage());
            reply.status = f.status;
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = result(JsonNull.INSTANCE, "服务器错误: " + e);
            reply.status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        if (reply.bytes.length > 0) ex.getResponseBody().write(reply.bytes);
        ex.close();
    }

    private static Reply result(JsonElement data, String message) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.addProperty("message", message);
        Reply r = new Reply();
        r.bytes = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Reply ok(String message) {
        return result(JsonNull.INSTANCE, message);
    }

    private Reply route(Req r) {
        String p = r.path;
        if (p.startsWith("/files/") && r.method.equals("GET")) return file(p.substring("/files/".length()));
        if (p.startsWith("/oss/material/") && p.endsWith("/uploadMaterial") && r.method.equals("POST")) return upload(r);
        if (!p.startsWith("/api/")) throw new Fail(404, "没有这个地址: " + p);
        p = p.substring("/api/".length());
        String key = r.method + " " + p;
        // Public paths first; every other client/v1 path (and the IM info) needs a token.
        switch (key) {
            case "GET common/v1/init":
                return result(state.init, "");
            case "GET common/v1/all_city": {
                Reply reply = new Reply();
                reply.bytes = GSON.toJson(state.cities).getBytes(StandardCharsets.UTF_8);
                return reply;
            }
            case "GET common/v1/validate_code":
                return validateCode(r.q("mobile"));
            case "POST client/v1/token":
                r.json = body(r);
                return result(login(r), "登录成功");
        }
        r.userId = authUser(r.headers);
        if (r.userId == null) throw new Fail(401, "登录已失效，请重新登录");
        r.json = body(r);
        switch (key) {
            case "GET common/v1/im": {
                JsonObject o = new JsonObject();
                o.addProperty("appId", state.imAppId);
                o.addProperty("sig", imSig(r.userId));
                return result(o, "");
            }
            case "DELETE client/v1/token":
                state.tokens.values().removeIf(r.userId::equals);
                state.tokenPasswords.remove(r.userId);
                return ok("已退出登录");
            case "POST client/v1/feedback":
                return feedback(r);
            case "POST client/v1/report":
                return report(r);
            case "GET client/v1/report/type":
                return result(GSON.toJsonTree(state.reportTypes), "");
            case "GET client/v1/user":
                return result(userJson(state.users.get(r.userId), r.userId, true), "");
            case "PATCH client/v1/user":
                return updateUser(r);
            case "GET client/v1/business_tag":
                return result(state.merchantTags, "");
            case "GET client/v1/business/fans/pagination":
                return fans(r);
            case "POST client/v1/blacklist":
                return block(r);
            case "DELETE client/v1/business/fans":
                return removeFan(r);
            case "GET client/v1/business/focus/pagination":
                return follows(r);
            case "POST client/v1/business/focus":
                return follow(r, true);
            case "DELETE client/v1/business/focus":
                return follow(r, false);
            case "PATCH client/v1/business/service_tags":
                return serviceTags(r);
            case "GET client/v1/business":
                return result(merchantJson(merchant(r.q("business_id")), r.userId), "");
            case "POST client/v1/business":
                return applyJoin(r);
            case "PATCH client/v1/business":
                return editMerchant(r);
            case "GET client/v1/business/pagination":
                return searchMerchants(r);
            case "GET client/v1/business/range":
                return rangeMerchants(r);
            case "GET client/v1/dynamic/pagination":
                return moments(r);
            case "POST client/v1/dynamic":
                return publish(r);
            case "POST client/v1/dynamic/like":
                return light(r, true);
            case "DELETE client/v1/dynamic/like":
                return light(r, false);
            case "GET client/v1/dynamic/comment/pagination":
                return comments(r);
            case "POST client/v1/dynamic/comment":
                return postComment(r);
        }
        throw new Fail(404, "没有这个接口: " + key);
    }

    private static JsonObject body(Req r) {
        if (r.raw.length == 0) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(new String(r.raw, StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "请求体不是 JSON");
        }
    }

    private String authUser(Headers headers) {
        String token = headers.getFirst("token");
        if (token == null) return null;
        String userId = state.tokens.get(token.trim());
        return userId != null && state.users.containsKey(userId) ? userId : null;
    }
    // endregion

    // region Sign-in
    private Reply validateCode(String mobile) {
        if (mobile.trim().isEmpty()) throw new Fail(400, "请输入手机号");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        state.codes.put(mobile, code);
        lastCodes.put(mobile, code);
        System.out.println("[backend] validate code for " + mobile + ": " + code);
        return ok("验证码已发送");
    }

    private JsonObject login(Req r) {
        String mode = r.s("mode");
        if ("mobileValidateCode".equals(mode)) {
            String mobile = r.need("mobile");
            String code = r.need("validate_code");
            if (!code.equals(state.codes.get(mobile))) throw new Fail(400, "验证码错误");
            state.codes.remove(mobile);
            UserRec user = state.users.values().stream().filter(u -> mobile.equals(u.mobile)).findFirst().orElse(null);
            if (user == null) user = newUser(mobile, null, "用户" + mobile.substring(Math.max(0, mobile.length() - 4)));
            return issueToken(user.userId);
        }
        if ("weixin".equals(mode)) {
            String code = r.need("weixin_code");
            if (state.usedWeixinCodes.contains(code)) throw new Fail(400, "微信授权码已使用");
            state.usedWeixinCodes.add(code);
            String unionid = state.weixinCodes.getOrDefault(code, "wx_" + code);
            UserRec user = state.users.values().stream().filter(u -> unionid.equals(u.wxUnionid)).findFirst().orElse(null);
            if (user == null) user = newUser("", unionid, "微信用户");
            return issueToken(user.userId);
        }
        if ("tokenPassword".equals(mode)) {
            String userId = r.s("user_id");
            String password = r.s("token_password");
            if (userId == null || password == null || !password.equals(state.tokenPasswords.get(userId))) {
                throw new Fail(400, "登录已过期，请重新登录");
            }
            return issueToken(userId);
        }
        throw new Fail(400, "不支持的登录方式: " + mode);
    }

    /** A new token for the user; the tokenPassword is made once and kept until sign-out. */
    private JsonObject issueToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        state.tokens.put(token, userId);
        String password = state.tokenPasswords.computeIfAbsent(userId, k -> UUID.randomUUID().toString().replace("-", ""));
        JsonObject o = new JsonObject();
        o.addProperty("userId", userId);
        o.addProperty("token", token);
        o.addProperty("tokenPassword", password);
        return o;
    }

    private UserRec newUser(String mobile, String unionid, String nickName) {
        UserRec u = new UserRec();
        u.userId = newId();
        u.mobile = mobile;
        u.wxUnionid = unionid;
        u.nickName = nickName;
        u.score = 0;
        state.users.put(u.userId, u);
        putProfile(u);
        return u;
    }
    // endregion

    // region Users and merchants
    private Reply updateUser(Req r) {
        UserRec u = state.users.get(r.userId);
        if (r.json.has("nick_name")) u.nickName = r.s("nick_name");
        if (r.json.has("head_image")) u.headImage = r.s("head_image");
        if (r.json.has("introduction")) u.introduction = r.s("introduction");
        if (r.json.has("sex")) u.sex = r.json.get("sex").getAsInt();
        if (r.json.has("birthday")) u.birthday = r.s("birthday");
        if (r.json.has("location")) u.location = r.s("location");
        putProfile(u);
        return ok("保存成功");
    }

    private Reply fans(Req r) {
        MerchantRec m = merchant(r.q("business_id"));
        List<UserRec> list = m.fans.stream().map(state.users::get).collect(Collectors.toList());
        return result(page(list, r, u -> userJson(u, r.userId, false)), "");
    }

    private Reply follows(Req r) {
        String userId = r.query.containsKey("user_id") ? r.q("user_id") : r.userId;
        List<MerchantRec> list = state.merchants.values().stream().filter(m -> m.fans.contains(userId))
                .collect(Collectors.toList());
        return result(page(list, r, m -> merchantJson(m, r.userId)), "");
    }

    private Reply follow(Req r, boolean on) {
        MerchantRec m = merchant(r.need("business_id"));
        if (!on) {
            m.fans.remove(r.userId);
            return ok("已取消关注");
        }
        if (m.blacklist.contains(r.userId)) throw new Fail(400, "你已被该商户拉黑，无法关注");
        m.fans.add(r.userId);
        return ok("关注成功");
    }

    private Reply block(Req r) {
        MerchantRec m = ownMerchant(r.userId);
        String userId = r.need("black_user_id");
        m.fans.remove(userId);
        m.blacklist.add(userId);
        return ok("已拉黑");
    }

    private Reply removeFan(Req r) {
        MerchantRec m = ownMerchant(r.userId);
        m.fans.remove(r.need("user_id"));
        return ok("已移除粉丝");
    }

    private Reply applyJoin(Req r) {
        MerchantRec m = merchantOf(r.userId);
        if (m != null && m.auditStatus == 0) throw new Fail(400, "申请正在审核中");
        if (m != null && m.auditStatus == 1) throw new Fail(400, "你已经是商户了");
        String name = r.need("cityName");
        String tagId = r.need("business_tag_id");
        if (tag(tagId) == null) throw new Fail(400, "没有这个商户类型");
        r.need("longitude");
        r.need("latitude");
        if (m == null) {
            m = new MerchantRec();
            m.businessId = newId();
            m.userId = r.userId;
            m.createTime = now();
            m.seq = state.seq++;
            state.merchants.put(m.businessId, m);
        }
        m.name = name;
        m.businessName = r.s("business_name");
        m.address = r.s("address");
        m.detailedAddress = r.s("detailed_address");
        m.longitude = r.json.get("longitude").getAsDouble();
        m.latitude = r.json.get("latitude").getAsDouble();
        m.insideEnvs = urls(r.json.get("inside_envs"), "url");
        m.outsideEnvs = urls(r.json.get("outside_envs"), "url");
        m.mobile = r.s("mobile");
        m.businessTagIds = new ArrayList<>(List.of(tagId));
        m.auditStatus = 0;
        return ok("申请已提交，请等待审核");
    }

    private Reply editMerchant(Req r) {
        MerchantRec m = ownMerchant(r.userId);
        if (r.s("cityName") != null) m.name = r.s("cityName");
        if (r.s("mobile") != null) m.mobile = r.s("mobile");
        if (r.s("address") != null) m.address = r.s("address");
        if (r.s("detailed_address") != null) m.detailedAddress = r.s("detailed_address");
        if (r.s("longitude") != null) m.longitude = r.json.get("longitude").getAsDouble();
        if (r.s("latitude") != null) m.latitude = r.json.get("latitude").getAsDouble();
        return ok("保存成功");
    }

    private Reply serviceTags(Req r) {
        MerchantRec m = ownMerchant(r.userId);
        List<String> tags = new ArrayList<>();
        JsonElement list = r.json.get("service_tags");
        if (list == null || !list.isJsonArray()) throw new Fail(400, "缺少参数: service_tags");
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            JsonElement name = o.get("name");
            if (name != null && !name.isJsonNull() && !name.getAsString().trim().isEmpty()) tags.add(name.getAsString().trim());
        }
        m.serviceTags = tags;
        return ok("保存成功");
    }

    private Reply searchMerchants(Req r) {
        String name = r.q("name").trim();
        List<MerchantRec> list = state.merchants.values().stream()
                .filter(m -> m.auditStatus == 1 && m.name.contains(name))
                .collect(Collectors.toList());
        return result(page(list, r, m -> merchantJson(m, r.userId)), "");
    }

    private Reply rangeMerchants(Req r) {
        double lat = number(r, "latitude"), lng = number(r, "longitude");
        double range = r.q("range").isEmpty() ? 10 : number(r, "range");
        String tagId = r.q("business_tag_id");
        List<MerchantRec> list = state.merchants.values().stream()
                .filter(m -> m.auditStatus == 1 && (tagId.isEmpty() || m.businessTagIds.contains(tagId)))
                .filter(m -> distanceKm(lat, lng, m.latitude, m.longitude) <= range)
                .sorted(Comparator.comparingDouble(m -> distanceKm(lat, lng, m.latitude, m.longitude)))
                .collect(Collectors.toList());
        return result(page(list, r, m -> merchantJson(m, r.userId)), "");
    }
    // endregion

    // region Moments and comments
    private Reply moments(Req r) {
        String viewer = r.userId;
        Set<String> followed = state.merchants.values().stream().filter(m -> m.fans.contains(viewer))
                .map(m -> m.businessId).collect(Collectors.toSet());
        Predicate<MomentRec> keep = d -> {
            MerchantRec m = state.merchants.get(d.businessId);
            if (!viewer.equals(m.userId) && (d.auditStatus != 1 || m.auditStatus != 1)) return false;
            if (!r.q("user_id").isEmpty() && !r.q("user_id").equals(m.userId)) return false;
            if (!r.q("business_id").isEmpty() && !r.q("business_id").equals(d.businessId)) return false;
            if (!r.q("audit_status").isEmpty() && !r.q("audit_status").equals(String.valueOf(d.auditStatus))) return false;
            if (r.q("focus_business").equals("1") && !followed.contains(d.businessId)) return false;
            return true;
        };
        List<MomentRec> list = state.moments.values().stream().filter(keep).collect(Collectors.toList());
        Comparator<MomentRec> byTime = Comparator.<MomentRec, String>comparing(d -> d.createTime).thenComparingLong(d -> d.seq);
        if (!r.q("latitude").isEmpty() && !r.q("longitude").isEmpty()) {
            double lat = number(r, "latitude"), lng = number(r, "longitude");
            Function<MomentRec, Double> dist = d -> {
                MerchantRec m = state.merchants.get(d.businessId);
                return distanceKm(lat, lng, m.latitude, m.longitude);
            };
            if (!r.q("range").isEmpty()) {
                double range = number(r, "range");
                list.removeIf(d -> dist.apply(d) > range);
            }
            // Nearest first unless a sort is asked for; newest first among equals.
            if (r.q("sort").isEmpty()) list.sort(Comparator.comparing(dist).thenComparing(byTime.reversed()));
            else list.sort(sortOrder(r, byTime));
        } else {
            list.sort(sortOrder(r, byTime));
        }
        return result(page(list, r, d -> momentJson(d, viewer)), "");
    }

    private Reply publish(Req r) {
        MerchantRec m = merchantOf(r.userId);
        if (m == null || m.auditStatus != 1) throw new Fail(400, "只有审核通过的商户可以发布动态");
        String content = r.s("content");
        if (content == null || content.trim().isEmpty()) throw new Fail(400, "请输入动态内容");
        MomentRec d = new MomentRec();
        d.dynamicId = newId();
        d.businessId = m.businessId;
        d.content = content.trim();
        d.images = urls(r.json.get("image"), "url");
        JsonElement videos = r.json.get("video");
        if (videos != null && videos.isJsonArray()) {
            for (JsonElement e : videos.getAsJsonArray()) {
                Video v = new Video();
                v.videoUrl = e.getAsJsonObject().get("video_url").getAsString();
                v.coverUrl = e.getAsJsonObject().get("cover_url").getAsString();
                d.videos.add(v);
            }
        }
        d.auditStatus = 1;
        d.createTime = now();
        d.seq = state.seq++;
        state.moments.put(d.dynamicId, d);
        return ok("发布成功");
    }

    private Reply light(Req r, boolean on) {
        MomentRec d = moment(r.need("dynamic_id"));
        if (on) {
            d.lights.add(r.userId);
            return ok("点亮成功");
        }
        d.lights.remove(r.userId);
        return ok("已熄灭");
    }

    private Reply comments(Req r) {
        String viewer = r.userId;
        Predicate<CommentRec> keep = c -> {
            if (!r.q("dynamic_id").isEmpty() && !r.q("dynamic_id").equals(c.dynamicId)) return false;
            if (!r.query.containsKey("top_dynamic_comment_id")) {
                if (c.topDynamicCommentId != null) return false;
            } else if (!r.q("top_dynamic_comment_id").isEmpty() && !r.q("top_dynamic_comment_id").equals(c.topDynamicCommentId)) {
                return false;
            }
            if (!r.q("user_id").isEmpty() && !r.q("user_id").equals(c.userId)) return false;
            if (!r.q("reply_user_id").isEmpty() && !r.q("reply_user_id").equals(replyUserId(c))) return false;
            if (r.q("user_comment").equals("1") && !viewer.equals(c.userId) && !viewer.equals(replyUserId(c))) return false;
            return true;
        };
        List<CommentRec> list = state.comments.values().stream().filter(keep)
                .sorted(sortOrder(r, Comparator.<CommentRec, String>comparing(c -> c.createTime).thenComparingLong(c -> c.seq)))
                .collect(Collectors.toList());
        return result(page(list, r, c -> commentJson(c, viewer)), "");
    }

    private Reply postComment(Req r) {
        String content = r.s("content");
        if (content == null || content.trim().isEmpty()) throw new Fail(400, "请输入评论内容");
        MomentRec d = moment(r.need("dynamic_id"));
        CommentRec c = new CommentRec();
        c.dynamicCommentId = newId();
        c.userId = r.userId;
        c.dynamicId = d.dynamicId;
        c.content = content.trim();
        String replyId = r.s("reply_dynamic_comment_id");
        if (replyId != null && !replyId.isEmpty()) {
            CommentRec to = state.comments.get(replyId);
            if (to == null || !to.dynamicId.equals(d.dynamicId)) throw new Fail(404, "评论不存在");
            c.replyDynamicCommentId = to.dynamicCommentId;
            c.topDynamicCommentId = to.topDynamicCommentId != null ? to.topDynamicCommentId : to.dynamicCommentId;
        }
        c.createTime = now();
        c.seq = state.seq++;
        state.comments.put(c.dynamicCommentId, c);
        String target = replyUserId(c);
        if (!target.equals(r.userId)) {
            String who = nameOf(state.users.get(r.userId));
            String text = (c.replyDynamicCommentId == null ? who + " 评论了你的动态：" : who + " 回复了你的评论：") + c.content;
            try {
                com.tencent.imsdk.stub.ImServer.send("notice", target, text);
            } catch (LinkageError e) {
                // Run alone (main), without the IM stand-in on the class path: no notice.
                System.out.println("[backend] no IM stand-in, notice for " + target + " dropped");
            }
        }
        return ok(c.replyDynamicCommentId == null ? "评论成功" : "回复成功");
    }
    // endregion

    // region Feedback, report, upload, files
    private Reply feedback(Req r) {
        String content = r.s("content");
        if (content == null || content.trim().isEmpty()) throw new Fail(400, "请输入反馈内容");
        JsonObject o = r.json.deepCopy();
        o.addProperty("user_id", r.userId);
        o.addProperty("create_time", now());
        state.feedbacks.add(o);
        return ok("感谢你的反馈");
    }

    private Reply report(Req r) {
        r.need("table");
        r.need("table_id");
        if (!state.reportTypes.contains(r.need("type"))) throw new Fail(400, "没有这个举报类型");
        JsonObject o = r.json.deepCopy();
        o.addProperty("user_id", r.userId);
        o.addProperty("create_time", now());
        state.reports.add(o);
        return ok("举报已提交");
    }

    private Reply upload(Req r) {
        JsonObject oss = state.init.getAsJsonObject("ossOption");
        String project = r.path.substring("/oss/material/".length(), r.path.length() - "/uploadMaterial".length());
        if (!project.equals(oss.get("project").getAsString())) throw new Fail(404, "没有这个项目: " + project);
        String contentType = r.headers.getFirst("Content-Type");
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) throw new Fail(400, "需要 multipart/form-data");
        List<Multipart.Part> parts = Multipart.parse(r.raw, contentType.substring(b + "boundary=".length()).replace("\"", ""));
        String appId = null, appSecret = null;
        for (Multipart.Part part : parts) {
            if (part.name.equals("appid")) appId = part.text();
            if (part.name.equals("appsecret")) appSecret = part.text();
        }
        if (!oss.get("appId").getAsString().equals(appId) || !oss.get("appSecret").getAsString().equals(appSecret)) {
            throw new Fail(403, "appid 或 appsecret 错误");
        }
        JsonArray out = new JsonArray();
        for (Multipart.Part part : parts) {
            if (!part.name.equals("file")) continue;
            FileRec f = new FileRec();
            f.id = newId();
            f.name = part.fileName == null || part.fileName.isEmpty() ? "file" : part.fileName;
            f.contentType = part.contentType == null ? "application/octet-stream" : part.contentType;
            f.bytes = part.body;
            f.url = host + "/files/" + f.id + "/" + f.name;
            state.files.put(f.id + "/" + f.name, f);
            out.add(ossJson(f.url));
        }
        if (out.size() == 0) throw new Fail(400, "没有上传文件");
        return result(out, "上传成功");
    }

    private Reply file(String key) {
        FileRec f = state.files.get(URLDecoder.decode(key, StandardCharsets.UTF_8));
        if (f == null) throw new Fail(404, "文件不存在");
        Reply reply = new Reply();
        reply.contentType = f.contentType;
        reply.bytes = f.bytes;
        return reply;
    }
    // endregion

    // region JSON of the models
    private JsonObject userJson(UserRec u, String viewer, boolean withBusiness) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.userId);
        o.addProperty("nickName", u.nickName);
        o.addProperty("mobile", u.mobile);
        o.addProperty("wxUnionid", u.wxUnionid);
        o.addProperty("sex", u.sex);
        o.addProperty("headImage", u.headImage);
        o.addProperty("introduction", u.introduction);
        o.addProperty("score", u.score);
        o.addProperty("birthday", u.birthday);
        o.addProperty("location", u.location);
        MerchantRec own = merchantOf(u.userId);
        o.add("businessInfo", withBusiness && own != null ? merchantJson(own, viewer) : JsonNull.INSTANCE);
        o.addProperty("focusBusinessCount", state.merchants.values().stream().filter(m -> m.fans.contains(u.userId)).count());
        MerchantRec viewers = merchantOf(viewer);
        o.addProperty("isFans", viewers != null && viewers.fans.contains(u.userId) ? 1 : 0);
        o.addProperty("isFocus", own != null && own.fans.contains(viewer) ? 1 : 0);
        return o;
    }

    private JsonObject merchantJson(MerchantRec m, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("businessId", m.businessId);
        o.addProperty("name", m.name);
        o.addProperty("address", m.address);
        o.addProperty("detailedAddress", m.detailedAddress);
        o.addProperty("longitude", m.longitude);
        o.addProperty("latitude", m.latitude);
        JsonArray inside = new JsonArray(), outside = new JsonArray();
        m.insideEnvs.forEach(url -> inside.add(ossJson(url)));
        m.outsideEnvs.forEach(url -> outside.add(ossJson(url)));
        o.add("insideEnvs", inside);
        o.add("outsideEnvs", outside);
        o.addProperty("mobile", m.mobile);
        o.addProperty("auditStatus", m.auditStatus);
        o.add("userInfo", userJson(state.users.get(m.userId), viewer, false));
        JsonArray services = new JsonArray();
        for (String name : m.serviceTags) {
            JsonObject t = new JsonObject();
            t.addProperty("name", name);
            services.add(t);
        }
        o.add("serviceTags", services);
        JsonArray tags = new JsonArray();
        m.businessTagIds.stream().map(this::tag).filter(t -> t != null).forEach(tags::add);
        o.add("businessTags", tags);
        o.addProperty("fansCount", m.fans.size());
        o.addProperty("light", state.moments.values().stream().filter(d -> d.businessId.equals(m.businessId))
                .mapToInt(d -> d.lights.size()).sum());
        o.addProperty("isFans", m.fans.contains(viewer) ? 1 : 0);
        o.addProperty("isFocus", m.fans.contains(viewer) ? 1 : 0);
        return o;
    }

    private JsonObject momentJson(MomentRec d, String viewer) {
        MerchantRec m = state.merchants.get(d.businessId);
        JsonObject o = new JsonObject();
        o.addProperty("userId", m.userId);
        o.addProperty("content", d.content);
        // The app tells a video moment by video != null, so an empty list goes as null.
        JsonArray images = new JsonArray();
        for (String url : d.images) {
            JsonObject i = new JsonObject();
            i.addProperty("url", url);
            images.add(i);
        }
        o.add("image", images.size() == 0 ? JsonNull.INSTANCE : images);
        o.add("video", d.videos.isEmpty() ? JsonNull.INSTANCE : GSON.toJsonTree(d.videos));
        o.addProperty("auditStatus", d.auditStatus);
        o.addProperty("likeCount", d.lights.size());
        o.addProperty("isLike", d.lights.contains(viewer) ? 1 : 0);
        o.add("userInfo", smallUserJson(m.userId));
        JsonObject business = new JsonObject();
        business.addProperty("name", m.name);
        business.addProperty("businessId", m.businessId);
        o.add("businessInfo", business);
        o.addProperty("dynamicCommentCount", state.comments.values().stream().filter(c -> c.dynamicId.equals(d.dynamicId)).count());
        o.addProperty("dynamicId", d.dynamicId);
        o.addProperty("createTime", d.createTime);
        o.addProperty("light", d.lights.size());
        return o;
    }

    private JsonObject commentJson(CommentRec c, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", c.userId);
        o.addProperty("dynamicId", c.dynamicId);
        o.addProperty("topDynamicCommentId", c.topDynamicCommentId);
        o.addProperty("replyDynamicCommentId", c.replyDynamicCommentId);
        o.addProperty("content", c.content);
        o.addProperty("createTime", c.createTime);
        o.add("userInfo", smallUserJson(c.userId));
        o.add("replyUserInfo", smallUserJson(replyUserId(c)));
        o.addProperty("dynamicCommentCount", state.comments.values().stream()
                .filter(x -> c.dynamicCommentId.equals(x.topDynamicCommentId)).count());
        o.addProperty("dynamicCommentId", c.dynamicCommentId);
        o.add("dynamic", momentJson(state.moments.get(c.dynamicId), viewer));
        return o;
    }

    private JsonObject smallUserJson(String userId) {
        UserRec u = state.users.get(userId);
        JsonObject o = new JsonObject();
        o.addProperty("nickName", u.nickName);
        o.addProperty("headImage", u.headImage);
        o.addProperty("userId", u.userId);
        return o;
    }

    /** OssResource of a URL: the upload's record when this server stored it. */
    private JsonObject ossJson(String url) {
        FileRec f = url != null && url.startsWith(host + "/files/") ? state.files.get(url.substring((host + "/files/").length())) : null;
        JsonObject o = new JsonObject();
        o.addProperty("id", f == null ? "" : f.id);
        o.addProperty("url", url);
        o.addProperty("store", f == null ? "" : "local");
        o.addProperty("objType", f == null ? "" : f.contentType);
        o.addProperty("originalName", f == null ? "" : f.name);
        long length = f == null ? 0 : f.bytes.length;
        o.addProperty("byteLength", length);
        o.addProperty("byteToStr", length < 1024 ? length + "B" : String.format(Locale.ROOT, "%.1fKB", length / 1024.0));
        return o;
    }

    private <T> JsonObject page(List<T> all, Req r, Function<T, JsonObject> json) {
        int page = 1, size = all.size();
        if (r.query.containsKey("page")) {
            page = Math.max(1, (int) number(r, "page"));
            size = r.q("page_size").isEmpty() ? 10 : Math.max(1, (int) number(r, "page_size"));
        }
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) data.add(json.apply(all.get(i)));
        JsonObject o = new JsonObject();
        o.addProperty("total", all.size());
        o.add("data", data);
        o.addProperty("currentPage", page);
        o.addProperty("currentPageSize", size);
        return o;
    }
    // endregion

    // region Helpers
    private static <T> Comparator<T> sortOrder(Req r, Comparator<T> byTime) {
        // The screens send "create_time,desc"; ",asc" turns it round; no sort means newest first.
        return r.q("sort").endsWith(",asc") ? byTime : byTime.reversed();
    }

    private MerchantRec merchant(String businessId) {
        MerchantRec m = state.merchants.get(businessId);
        if (m == null) throw new Fail(404, "商户不存在");
        return m;
    }

    private MomentRec moment(String dynamicId) {
        MomentRec d = state.moments.get(dynamicId);
        if (d == null) throw new Fail(404, "动态不存在");
        return d;
    }

    private MerchantRec merchantOf(String userId) {
        return state.merchants.values().stream().filter(m -> m.userId.equals(userId)).findFirst().orElse(null);
    }

    private MerchantRec ownMerchant(String userId) {
        MerchantRec m = merchantOf(userId);
        if (m == null) throw new Fail(400, "你还不是商户");
        return m;
    }

    private JsonObject tag(String businessTagId) {
        for (JsonElement e : state.merchantTags) {
            if (e.getAsJsonObject().get("businessTagId").getAsString().equals(businessTagId)) return e.getAsJsonObject();
        }
        return null;
    }

    private String replyUserId(CommentRec c) {
        if (c.replyDynamicCommentId != null) return state.comments.get(c.replyDynamicCommentId).userId;
        return state.merchants.get(state.moments.get(c.dynamicId).businessId).userId;
    }

    private static List<String> urls(JsonElement array, String key) {
        List<String> out = new ArrayList<>();
        if (array == null || !array.isJsonArray()) return out;
        for (JsonElement e : array.getAsJsonArray()) {
            JsonElement url = e.getAsJsonObject().get(key);
            if (url != null && !url.isJsonNull()) out.add(url.getAsString());
        }
        return out;
    }

    private static double number(Req r, String key) {
        try {
            return Double.parseDouble(r.q(key));
        } catch (NumberFormatException e) {
            throw new Fail(400, "参数不是数字: " + key);
        }
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String nameOf(UserRec u) {
        return u.nickName == null || u.nickName.isEmpty() ? u.userId : u.nickName;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    private static void putProfile(UserRec u) {
        try {
            com.tencent.imsdk.stub.ImServer.putProfile(u.userId, u.nickName, u.headImage);
        } catch (LinkageError e) {
            // Run alone (main), without the IM stand-in on the class path.
        }
    }
    // endregion
}
