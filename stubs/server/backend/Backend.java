// Working replacement of the app's backend server, which can't be had: a small Tastypie-style JSON API on
// 127.0.0.1 (the JDK's com.sun.net.httpserver). It serves the sample content in content.json beside it, stores
// what the app sends (accounts, user tables, points, e-mails, uploads) and answers from what it holds.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

/**
 * Serves the app's API from memory on a free loopback port. Each request is read whole and then,
 * under the instance's lock, routed by method and path to handlers for accounts, user tables,
 * points, the leaderboard, billing or the news feed. Content rows from content.json and the app's
 * asset files are open to every logged-in user. Other tables keep rows stamped with their owner's
 * user URI and a modified_data time, which drive the since-filters of downloads and
 * resource-state. Nothing outlives the instance and nothing is mailed or charged: mails, tokens
 * and subscriptions land in outbox.
 */
public class Backend {

    /** Unique key of each user table: a second row with the same key updates the first. */
    private static final Map<String, String[]> UNIQUE_KEYS = new HashMap<>();

    static {
        String[][] keys = {{"usernotification", "type"}, {"bookmarkedquestion", "question", "pnr_question"},
                {"bookmarkedflashcard", "flashcard"}, {"userschool", "school"}, {"userextrainfo", "info_item"},
                {"usercategoryinfo", "uuid"}, {"userquizactivity", "quiz"}, {"usercoffeebreakactivity", "coffee_break"},
                {"userlessonactivity", "lesson"}, {"userpopupactivity", "popup"}, {"useractionactivity", "action"},
                {"uservocabularyflashcardactivity", "flashcard"}, {"userflashcardsetactivity", "flashcard_set"},
                {"userquestionsetactivity", "question_set"}, {"userpostactivity", "post"}};
        for (String[] k : keys) {
            String[] fields = new String[k.length - 1];
            System.arraycopy(k, 1, fields, 0, fields.length);
            UNIQUE_KEYS.put(k[0], fields);
        }
    }

    /** User tables whose rows a course reset removes. */
    private static final String[] RESET_TABLES = {"attempt", "userlessonactivity", "userquestionsetactivity",
            "userflashcardsetactivity", "userquizactivity", "bookmarkedquestion", "useractionactivity", "pointsaudit"};

    private final HttpServer http;
    private final String jwtKey;
    private final String coupon;
    /** content.json: tests add rows to its versionstatus and blogpost lists. */
    public final JsonObject config;
    /** resource name -> resource_uri -> row */
    private final Map<String, Map<String, JsonObject>> tables = new HashMap<>();
    /** resource name -> resource_uri -> deletion time */
    private final Map<String, Map<String, String>> deleted = new HashMap<>();
    private final Set<String> contentResources = new HashSet<>();
    private final Map<String, JsonObject> accounts = new HashMap<>(); // email -> {password, api_key, uri}
    private final Map<String, String> socialEmails = new HashMap<>(); // provider access token -> email
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Set<String> usedTransactions = new HashSet<>();
    /** What would go out by mail or to other people: e-mails, tutor contacts, leads, tokens. */
    public final List<JsonObject> outbox = new ArrayList<>();
    public boolean maintenance;
    private int nextId = 1000;

    /**
     * @param jwtSecret the app's points-token secret (its string resource ltg_property_regex)
     * @param stripeCoupon the coupon the app sends with a subscription (its string resource free_stripe_coupon)
     */
    public Backend(String jwtSecret, String stripeCoupon) throws IOException {
        jwtKey = Base64.getEncoder().encodeToString(jwtSecret.getBytes(StandardCharsets.UTF_8));
        coupon = stripeCoupon;
        try (InputStream in = Backend.class.getResourceAsStream("content.json")) {
            config = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        JsonObject content = config.getAsJsonObject("content");
        // The content the app ships in its assets is the server's too.
        for (File f : new File("src/main/assets/content").listFiles()) {
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                content.add(f.getName().replaceAll("(_\\d+)?\\.json$", ""), new JsonParser().parse(in).getAsJsonObject().get("objects"));
            }
        }
        String now = now();
        for (Map.Entry<String, JsonElement> e : content.entrySet()) {
            contentResources.add(e.getKey());
            for (JsonElement row : e.getValue().getAsJsonArray()) {
                JsonObject o = row.getAsJsonObject();
                o.addProperty("modified_data", now);
                table(e.getKey()).put(o.get("resource_uri").getAsString(), o);
            }
        }
        // The sample questions of the day are published on the day the replacement serves them.
        for (JsonObject qod : table("questionoftheday").values()) qod.addProperty("date", now.substring(0, 10));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        // The sample audio beside content.json (media/) is served here; content names it relative to this server.
        for (JsonObject o : table("flashcard").values())
            if (!str(o, "audio_url").isEmpty()) o.addProperty("audio_url", url() + str(o, "audio_url"));
    }

    /** The base URL the app is to use: it ends in api/v1/, as LtgApp.getServerUrl() expects. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Collection<JsonObject> rows(String resource) {
        return new ArrayList<>(table(resource).values());
    }

    private Map<String, JsonObject> table(String resource) {
        return tables.computeIfAbsent(resource, k -> new LinkedHashMap<>());
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static String idOf(String uri) {
        String[] parts = uri.split("/");
        return parts[parts.length - 1];
    }

    private String newUri(String resource) {
        return "/api/v1/" + resource + "/" + nextId++ + "/";
    }

    private static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static class Reply {
        final int status;
        final String body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body == null ? "" : body.toString();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        byte[] raw = null;
        String rawType = "image/jpeg";
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/api/v[12]/?", "");
            if (path.startsWith("utilities/upload/") && ex.getRequestMethod().equals("GET")) {
                raw = uploads.get(path);
                reply = new Reply(raw == null ? 404 : 200, null);
            } else if (path.matches("media/[\\w-]+\\.wav")) {
                File media = new File("stubs/server/backend/" + path);
                raw = media.isFile() ? Files.readAllBytes(media.toPath()) : null;
                rawType = "audio/wav";
                reply = new Reply(raw == null ? 404 : 200, null);
            } else {
                synchronized (this) {
                    reply = route(ex.getRequestMethod(), path.replaceAll("/$", ""), query(ex.getRequestURI().getRawQuery()),
                            user(ex.getRequestHeaders().getFirst("Authorization")), buf.toByteArray());
                }
            }
        } catch (RuntimeException e) {
            reply = new Reply(400, error("message", String.valueOf(e)));
        }
        byte[] out = raw != null ? raw : reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", raw != null ? rawType : "application/json");
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> query(String q) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null) return m;
        for (String p : q.split("&")) {
            int i = p.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    /** The user row of an "ApiKey email:key" header, or null. */
    private JsonObject user(String authorization) {
        if (authorization == null || !authorization.startsWith("ApiKey ")) return null;
        String[] cred = authorization.substring(7).split(":", 2);
        JsonObject account = accounts.get(cred[0].toLowerCase());
        if (account == null || cred.length < 2 || !account.get("api_key").getAsString().equals(cred[1])) return null;
        return table("user").get(account.get("uri").getAsString());
    }

    private static JsonObject error(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonObject json(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new JsonObject() : new JsonParser().parse(s).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private Reply route(String method, String path, Map<String, String> q, JsonObject me, byte[] body) {
        String post = method.equals("POST") ? path : null;
        if (maintenance) return new Reply(503, null);
        if (path.isEmpty()) return new Reply(200, "{}");
        if ("user".equals(post) && me == null && body.length > 0 && json(body).has("password")) return signUp(json(body));
        if ("utilities/login".equals(post)) return logIn(json(body));
        if ("socialauthentication".equals(post)) return socialLogIn(json(body));
        if ("utilities/forgot-password".equals(post)) return forgotPassword(json(body));
        // An upload address works only as signed: without the app's key, and once.
        if (method.equals("PUT") && uploads.containsKey(path) && uploads.get(path) == null) {
            uploads.put(path, body);
            return new Reply(200, null);
        }
        if (me == null && !path.equals("versionstatus") && !path.equals("plan") && !path.equals("user"))
            return new Reply(401, error("status", "unauthorized"));
        switch (method + " " + path) {
            case "POST utilities/reset-password":
                accountOf(me).addProperty("password", hash(json(body).get("password").getAsString()));
                return new Reply(202, null);
            case "POST user/auth":
                return new Reply(200, me);
            case "GET utilities/get-s3signature":
                String file = "utilities/upload/" + q.get("file_name");
                uploads.put(file, null);
                JsonObject sig = new JsonObject();
                // No signature is made: the signed request is only this server's upload address,
                // which accepts one PUT without the ApiKey header.
                sig.addProperty("signed_request", url().replace("api/v1/", "api/v1/" + file));
                sig.addProperty("url", url() + file);
                return new Reply(200, sig);
            case "GET resource-meta/get-resource-state":
                return resourceState(q, me);
            case "POST user/reset_course":
                return resetCourse(me);
            case "POST user/update-points":
                return updatePoints(json(body), me);
            case "GET leaderboard":
                return leaderboard(q);
            case "POST utilities/generate-token":
                JsonObject token = error("token", UUID.randomUUID().toString());
                token.addProperty("user", str(me, "resource_uri"));
                outbox.add(token);
                return new Reply(200, error("token", token.get("token").getAsString()));
            case "GET plan":
                JsonObject plans = new JsonObject();
                plans.add("results", config.get("plans"));
                return new Reply(200, plans);
            case "POST subscription":
                return subscribe(json(body), me);
            case "GET versionstatus":
                return list(config.getAsJsonArray("versionstatus"), "version", q.get("version"));
            case "GET blogpost":
                return posts(q, me, false, null);
            case "POST utilities/send-email":
            case "POST tutor/contact":
            case "PATCH touchdown":
            case "POST user/add-to-counter":
                JsonObject sent = json(body);
                sent.addProperty("to", path);
                sent.addProperty("user", str(me, "resource_uri"));
                outbox.add(sent);
                return new Reply(201, "{}");
            default:
        }
        if (path.equals("userpostactivity") && method.equals("GET")) return posts(q, me, true, null);
        if (path.startsWith("blogpost/") && method.equals("GET")) return posts(q, me, false, "/api/v1/" + path + "/");
        if (path.startsWith("user/")) {
            if (!path.equals("user/" + idOf(str(me, "resource_uri")))) return new Reply(403, null);
            if (method.equals("PATCH")) {
                JsonObject changes = json(body);
                for (String k : new String[]{"resource_uri", "email", "plan", "city", "country", "country_code", "state"})
                    changes.remove(k);
                for (Map.Entry<String, JsonElement> e : changes.entrySet()) me.add(e.getKey(), e.getValue());
                me.addProperty("modified_data", now());
                return new Reply(202, null);
            }
            return new Reply(200, me);
        }
        if (method.equals("GET")) return download(path, q, me);
        if (method.equals("PATCH")) return upload(path, json(body).getAsJsonArray("objects"), me);
        if (method.equals("POST") && !contentResources.contains(path)) {
            JsonArray one = new JsonArray();
            one.add(json(body));
            upload(path, one, me);
            return new Reply(201, latest);
        }
        return new Reply(404, error("message", "no resource " + path));
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject accountOf(JsonObject user) {
        return accounts.get(str(user, "email").toLowerCase());
    }

    private JsonObject newUser(String email, String first, String last, String device) {
        JsonObject u = new JsonObject();
        String uri = newUri("user");
        u.addProperty("resource_uri", uri);
        u.addProperty("id", Integer.parseInt(idOf(uri)));
        u.addProperty("uuid", UUID.randomUUID().toString().replace("-", ""));
        u.addProperty("email", email);
        u.addProperty("first_name", first);
        u.addProperty("last_name", last);
        u.addProperty("device_uuid", device);
        u.addProperty("creation_date", now());
        u.addProperty("modified_data", now());
        u.addProperty("is_done_onboarding", false);
        u.addProperty("is_phone_verified", false);
        u.addProperty("language", 0);
        u.addProperty("plan", 0);
        u.addProperty("user", uri);
        for (Map.Entry<String, JsonElement> e : config.getAsJsonObject("new_user").entrySet()) u.add(e.getKey(), e.getValue());
        table("user").put(uri, u);
        JsonObject account = new JsonObject();
        account.addProperty("uri", uri);
        account.addProperty("api_key", UUID.randomUUID().toString().replace("-", ""));
        accounts.put(email.toLowerCase(), account);
        return u;
    }

    private Reply signUp(JsonObject b) {
        String email = str(b, "email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return new Reply(400, "{\"user\":{\"email\":[\"This email is invalid.\"]}}");
        if (accounts.containsKey(email.toLowerCase()))
            return new Reply(400, "{\"user\":{\"email\":[\"A user with this email already exists.\"]}}");
        JsonObject u = newUser(email, str(b, "first_name"), str(b, "last_name"), str(b, "device_uuid"));
        JsonObject account = accountOf(u);
        account.addProperty("password", hash(str(b, "password")));
        JsonObject r = new JsonObject();
        for (String k : new String[]{"first_name", "last_name", "resource_uri", "email", "uuid"}) r.add(k, u.get(k));
        r.add("api_key", account.get("api_key"));
        return new Reply(201, r);
    }

    private Reply logIn(JsonObject b) {
        JsonObject account = accounts.get(String.valueOf(str(b, "email")).toLowerCase());
        if (account == null || !account.has("password") || !account.get("password").getAsString().equals(hash(String.valueOf(str(b, "password")))))
            return new Reply(401, error("status", "signInIncorrectEmailOrPassword"));
        JsonObject r = error("user", account.get("uri").getAsString());
        r.add("api_key", account.get("api_key"));
        return new Reply(200, r);
    }

    /**
     * Provider tokens can't be checked offline: the user is found or made by the e-mail the app sends, or, without
     * one, by the e-mail an earlier request gave with the same token.
     */
    private Reply socialLogIn(JsonObject b) {
        String email = str(b, "email");
        // An e-mail that Facebook hands in for an account made with a password is refused: that account logs in by its password.
        JsonObject existing = email == null ? null : accounts.get(email.toLowerCase());
        if ("facebook".equals(str(b, "backend")) && existing != null && existing.has("password")) {
            JsonObject taken = new JsonObject();
            taken.add("email", new JsonArray());
            taken.getAsJsonArray("email").add("A user with this email already exists.");
            return new Reply(400, taken);
        }
        if (email == null || email.isEmpty()) email = socialEmails.get(str(b, "access_token"));
        if (email == null || email.isEmpty()) return new Reply(400, "EmailMissing");
        socialEmails.put(str(b, "access_token"), email);
        boolean isNew = !accounts.containsKey(email.toLowerCase());
        JsonObject u = isNew ? newUser(email, "", "", str(b, "device_uuid")) : table("user").get(accounts.get(email.toLowerCase()).get("uri").getAsString());
        JsonObject r = error("user", str(u, "resource_uri"));
        r.addProperty("username", email);
        r.add("api_key", accountOf(u).get("api_key"));
        r.add("uuid", u.get("uuid"));
        r.addProperty("is_new", isNew);
        return new Reply(200, r);
    }

    private Reply forgotPassword(JsonObject b) {
        String email = str(b, "email");
        if (email == null || !email.contains("@")) return new Reply(400, error("status", "notValidEmail"));
        JsonObject account = accounts.get(email.toLowerCase());
        if (account == null) return new Reply(404, error("status", "accountNotFoundOrNotActive"));
        String temporary = UUID.randomUUID().toString().substring(0, 8);
        account.addProperty("password", hash(temporary));
        JsonObject mail = error("to_email", email);
        mail.addProperty("temporary_password", temporary);
        outbox.add(mail);
        JsonObject u = table("user").get(account.get("uri").getAsString());
        JsonObject r = new JsonObject();
        r.add("first_name", u.get("first_name"));
        r.add("last_name", u.get("last_name"));
        return new Reply(200, r);
    }

    // ---------------------------------------------------------------- tables

    private boolean owned(JsonObject row, JsonObject me) {
        return me.get("resource_uri").getAsString().equals(str(row, "user"));
    }

    private boolean fromOtherDevice(JsonObject row, String device) {
        String d = str(row, "device_uuid");
        return device == null || d == null || !d.equalsIgnoreCase(device);
    }

    private Reply resourceState(Map<String, String> q, JsonObject me) {
        String since = q.get("modified_data__gte");
        boolean statics = "static".equals(q.get("type"));
        JsonObject r = new JsonObject();
        for (String resource : new ArrayList<>(tables.keySet())) {
            if (contentResources.contains(resource) != statics) continue;
            boolean changed = false;
            for (JsonObject row : table(resource).values())
                changed |= (statics || owned(row, me)) && (since == null || str(row, "modified_data").compareTo(since) >= 0)
                        && (statics || fromOtherDevice(row, q.get("device_uuid")));
            for (String when : deleted.getOrDefault(resource, new HashMap<>()).values())
                changed |= statics && (since == null || when.compareTo(since) >= 0);
            r.addProperty(resource, changed);
        }
        return new Reply(200, r);
    }

    private static String excludedDevice(String regex) {
        return regex == null ? null : regex.replaceFirst("^\\^\\(\\(\\?!(.*)\\)\\.\\)\\*\\$$", "$1");
    }

    private Reply download(String resource, Map<String, String> q, JsonObject me) {
        String now = now();
        boolean content = contentResources.contains(resource);
        String since = q.get("modified_data__gte");
        String otherThan = excludedDevice(q.get("device_uuid__iregex"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : table(resource).values()) {
            if (!content && !owned(row, me)) continue;
            if (since != null && str(row, "modified_data") != null && str(row, "modified_data").compareTo(since) < 0) continue;
            if (otherThan != null && !fromOtherDevice(row, otherThan)) continue;
            if (!matches(row, q)) continue;
            found.add(row);
        }
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
        JsonArray objects = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) objects.add(found.get(i));
        JsonObject r = new JsonObject();
        r.add("objects", objects);
        JsonObject meta = error("current_time", now);
        meta.addProperty("total_count", found.size());
        meta.addProperty("offset", offset);
        meta.addProperty("limit", limit);
        r.add("meta", meta);
        JsonArray gone = new JsonArray();
        if (q.containsKey("include_deleted"))
            for (Map.Entry<String, String> d : deleted.getOrDefault(resource, new HashMap<>()).entrySet())
                if (since == null || d.getValue().compareTo(since) >= 0) gone.add(d.getKey());
        r.add("deleted_objects", gone);
        return new Reply(200, r);
    }

    /** Field filters: key=value, key__in=a,b (numeric ids or values). */
    private static boolean matches(JsonObject row, Map<String, String> q) {
        for (Map.Entry<String, String> f : q.entrySet()) {
            String key = f.getKey();
            if (key.equals("user") || key.equals("offset") || key.equals("limit") || key.equals("include_deleted")
                    || key.startsWith("modified_data") || key.startsWith("device_uuid") || key.equals("format")) continue;
            boolean in = key.endsWith("__in");
            String value = str(row, in ? key.substring(0, key.length() - 4) : key);
            if (value == null) return false;
            if (value.startsWith("/api/")) value = idOf(value);
            if (value.equals("true") || value.equals("false")) value = value.equals("true") ? "1" : "0";
            boolean hit = false;
            for (String wanted : in ? f.getValue().split(",") : new String[]{f.getValue()})
                hit |= !wanted.isEmpty() && wanted.equals(value);
            if (!hit) return false;
        }
        return true;
    }

    private JsonObject latest;

    private Reply upload(String resource, JsonArray objects, JsonObject me) {
        Map<String, JsonObject> table = table(resource);
        for (JsonElement e : objects) {
            JsonObject o = e.getAsJsonObject();
            if (resource.equals("pointsaudit") && !usedTransactions.add(String.valueOf(Jwts.parser().setSigningKey(jwtKey)
                    .parseClaimsJws(str(o, "token")).getBody().get("transaction_uuid"))))
                return new Reply(409, error("message", "transaction already counted"));
            JsonObject row = o.has("resource_uri") ? table.get(str(o, "resource_uri")) : null;
            if (row != null && !owned(row, me)) return new Reply(403, null);
            String[] keys = UNIQUE_KEYS.get(resource);
            if (row == null && keys != null)
                for (JsonObject other : table.values())
                    for (String k : keys)
                        if (row == null && owned(other, me) && str(o, k) != null && str(o, k).equals(str(other, k))) row = other;
            if (row == null) {
                row = new JsonObject();
                String uri = newUri(resource);
                row.addProperty("resource_uri", uri);
                row.addProperty("id", Integer.parseInt(idOf(uri)));
                table.put(uri, row);
            }
            for (Map.Entry<String, JsonElement> f : o.entrySet())
                if (!f.getKey().equals("resource_uri")) row.add(f.getKey(), f.getValue());
            row.addProperty("user", str(me, "resource_uri"));
            row.addProperty("modified_data", now());
            latest = row;
        }
        return new Reply(202, null);
    }

    private Reply list(JsonArray rows, String key, String value) {
        JsonArray objects = new JsonArray();
        for (JsonElement e : rows) if (value != null && value.equals(str(e.getAsJsonObject(), key))) objects.add(e);
        JsonObject r = new JsonObject();
        r.add("objects", objects);
        return new Reply(200, r);
    }

    private Reply resetCourse(JsonObject me) {
        String now = now();
        for (String resource : RESET_TABLES)
            table(resource).values().removeIf(row -> owned(row, me));
        JsonObject log = new JsonObject();
        String uri = newUri("userlog");
        log.addProperty("resource_uri", uri);
        log.addProperty("type", 0);
        log.addProperty("creation_date", now);
        log.addProperty("user", str(me, "resource_uri"));
        log.addProperty("modified_data", now);
        table("userlog").put(uri, log);
        return new Reply(202, null);
    }

    // ---------------------------------------------------------------- points, leaderboard, billing, news feed

    private int points(JsonObject user) {
        int sum = 0;
        for (JsonObject audit : table("pointsaudit").values()) {
            if (!owned(audit, user) || str(audit, "event") == null) continue;
            JsonObject event = table("pointsevent").get(str(audit, "event"));
            if (event != null) sum += event.get("points").getAsInt();
        }
        return sum;
    }

    private Reply updatePoints(JsonObject b, JsonObject me) {
        Claims claims = Jwts.parser().setSigningKey(jwtKey).parseClaimsJws(str(b, "token")).getBody();
        if (!idOf(str(me, "resource_uri")).equals(String.valueOf(claims.get("user"))))
            return new Reply(403, error("message", "token of another user"));
        me.addProperty("points", points(me));
        return new Reply(202, null);
    }

    private Reply leaderboard(Map<String, String> q) {
        List<JsonObject> users = new ArrayList<>();
        for (JsonObject u : table("user").values()) {
            if (q.containsKey("city") && !q.get("city").equalsIgnoreCase(String.valueOf(str(u, "city")))) continue;
            if (q.containsKey("schools__in")) {
                boolean member = false;
                for (JsonObject us : table("userschool").values())
                    member |= owned(us, u) && str(us, "school") != null && idOf(str(us, "school")).equals(q.get("schools__in"))
                            && us.get("is_active") != null && us.get("is_active").getAsBoolean();
                if (!member) continue;
            }
            users.add(u);
        }
        users.sort((a, b) -> points(b) - points(a));
        JsonArray objects = new JsonArray();
        for (JsonObject u : users) {
            JsonObject o = new JsonObject();
            o.addProperty("id", Long.parseLong(idOf(str(u, "resource_uri"))));
            o.addProperty("position", objects.size() + 1);
            for (String k : new String[]{"first_name", "last_name", "nickname", "avatar", "resource_uri"}) o.add(k, u.get(k));
            o.addProperty("points", points(u));
            objects.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("objects", objects);
        return new Reply(200, r);
    }

    private Reply subscribe(JsonObject b, JsonObject me) {
        // No payment is taken: a subscription succeeds only with the app's coupon, and the user's
        // plan changes at once.
        if (!coupon.equals(str(b, "coupon"))) return new Reply(400, error("message", "Invalid coupon"));
        me.add("plan", b.get("plan"));
        me.addProperty("modified_data", now());
        outbox.add(b);
        return new Reply(201, "{}");
    }

    /** The news feed's posts, newest first, each with this user's like and bookmark. */
    private Reply posts(Map<String, String> q, JsonObject me, boolean bookmarkedOnly, String one) {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : config.getAsJsonArray("blogpost")) {
            JsonObject post = e.getAsJsonObject().deepCopy();
            JsonObject activity = null;
            int likes = post.has("likes") ? post.get("likes").getAsInt() : 0;
            for (JsonObject a : table("userpostactivity").values()) {
                if (!post.get("resource_uri").getAsString().equals(str(a, "post"))) continue;
                if (a.has("is_liked") && a.get("is_liked").getAsBoolean()) likes++;
                if (owned(a, me)) activity = a;
            }
            post.addProperty("likes", likes);
            if (activity != null) post.add("user_post_activity", activity);
            boolean bookmarked = activity != null && activity.has("is_bookmarked") && activity.get("is_bookmarked").getAsBoolean();
            if (post.get("resource_uri").getAsString().equals(one)) return new Reply(200, post);
            if (!bookmarkedOnly || bookmarked) posts.add(post);
        }
        if (one != null) return new Reply(404, error("message", "no post " + one));
        posts.sort((a, b) -> str(b, "publication_date").compareTo(str(a, "publication_date")));
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        JsonArray objects = new JsonArray();
        for (int i = offset; i < Math.min(posts.size(), offset + limit); i++) objects.add(posts.get(i));
        JsonObject r = new JsonObject();
        r.add("objects", objects);
        JsonObject meta = new JsonObject();
        meta.addProperty("total_count", posts.size());
        r.add("meta", meta);
        return new Reply(200, r);
    }
}
