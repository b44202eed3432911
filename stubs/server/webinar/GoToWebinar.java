// Working replacement of GoToWebinar's REST API (organizers, upcoming webinars, registrants), which can't be had:
// a small JSON server on 127.0.0.1 (the JDK's com.sun.net.httpserver) serving the calls GoToWebinarApi makes. It
// lists the sample classes in webinars.json beside it (times relative to the server's start), stores the registrants
// the app registers and unregisters, and answers from what it holds.
package webinar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class GoToWebinar {

    private final HttpServer http;
    private final String organizerKey;
    private final String authorization;
    /** webinarID -> webinar as upcomingWebinars lists it */
    private final Map<String, JsonObject> webinars = new LinkedHashMap<>();
    /** webinarID -> registrantKey -> registrant */
    private final Map<String, Map<String, JsonObject>> registrants = new LinkedHashMap<>();
    private long nextKey = 7_000_000_001L;

    /**
     * @param organizerKey the organizer whose webinars these are (the app's string gotowebinar_organizer_key)
     * @param authorization the Authorization header the organizer's calls carry (the app's gotowebinar_auth_key)
     */
    public GoToWebinar(String organizerKey, String authorization) throws IOException {
        this.organizerKey = organizerKey;
        this.authorization = authorization;
        JsonArray sample;
        try (InputStream in = GoToWebinar.class.getResourceAsStream("webinars.json")) {
            sample = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        for (JsonElement e : sample) {
            JsonObject w = e.getAsJsonObject();
            long start = now + w.remove("startsInMinutes").getAsLong() * 60_000;
            JsonObject time = new JsonObject();
            time.addProperty("startTime", utc.format(new Date(start)));
            time.addProperty("endTime", utc.format(new Date(start + w.remove("minutes").getAsLong() * 60_000)));
            w.add("times", new JsonArray());
            w.getAsJsonArray("times").add(time);
            String id = w.get("webinarID").getAsString();
            webinars.put(id, w);
            registrants.put(id, new LinkedHashMap<>());
            for (JsonElement r : w.remove("registrants").getAsJsonArray()) register(id, r.getAsJsonObject());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base URL the app is to use in place of https://api.getgo.com/G2W/rest/. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/G2W/rest/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The registrants of one webinar, as the organizer sees them. */
    public synchronized JsonArray registrants(String webinarID) {
        JsonArray list = new JsonArray();
        registrants.get(webinarID).values().forEach(list::add);
        return list;
    }

    /** Lists one more class: a copy of the class of this id, under a new id and subject. */
    public synchronized void copy(String webinarID, String newID, String subject) {
        JsonObject w = webinars.get(webinarID).deepCopy();
        w.addProperty("webinarID", newID);
        w.addProperty("subject", subject);
        webinars.put(newID, w);
        registrants.put(newID, new LinkedHashMap<>());
    }

    private JsonObject register(String webinarID, JsonObject who) {
        String key = String.valueOf(nextKey++);
        JsonObject r = new JsonObject();
        r.addProperty("registrantKey", Long.parseLong(key));
        for (String field : new String[]{"firstName", "lastName", "email", "phone"}) r.add(field, who.get(field));
        // Every registrant is set APPROVED at once in this stub, whereas GoToWebinar can leave a
        // registrant WAITING when the webinar needs the organizer's approval.
        r.addProperty("status", "APPROVED");
        r.addProperty("joinUrl", "https://global.gotowebinar.com/join/" + webinarID + "/" + key);
        registrants.get(webinarID).put(key, r);
        return r;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        String body = "";
        synchronized (this) {
            String[] path = ex.getRequestURI().getPath().replaceFirst("^/G2W/rest/", "").split("/");
            String method = ex.getRequestMethod();
            String webinarID = path.length > 3 ? path[3] : null;
            if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                status = 403;
                body = "{\"description\":\"Invalid token\"}";
            } else if (path.length < 3 || !path[0].equals("organizers") || !path[1].equals(organizerKey)) {
                status = 404;
            } else if (path.length == 3 && path[2].equals("upcomingWebinars") && method.equals("GET")) {
                // Every held webinar is listed whatever its times, including one whose start is
                // already past, whereas GoToWebinar's upcomingWebinars returns only those still to
                // come.
                JsonArray list = new JsonArray();
                webinars.values().forEach(list::add);
                status = 200;
                body = list.toString();
            } else if (path.length < 5 || !path[2].equals("webinars") || !webinars.containsKey(webinarID) || !path[4].equals("registrants")) {
                status = 404;
            } else if (path.length == 5 && method.equals("GET")) {
                status = 200;
                body = registrants(webinarID).toString();
            } else if (path.length == 5 && method.equals("POST")) {
                JsonObject who = new JsonParser().parse(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
                boolean known = false;
                for (JsonObject r : registrants.get(webinarID).values()) known |= r.get("email").equals(who.get("email"));
                if (known || who.get("email") == null || who.get("firstName") == null || who.get("lastName") == null) {
                    status = known ? 409 : 400;
                    body = known ? "{\"description\":\"The user is already registered\"}" : "{\"description\":\"firstName, lastName and email are required\"}";
                } else {
                    JsonObject r = register(webinarID, who);
                    JsonObject answer = new JsonObject();
                    answer.add("registrantKey", r.get("registrantKey"));
                    answer.add("joinUrl", r.get("joinUrl"));
                    status = 201;
                    body = answer.toString();
                }
            } else if (path.length == 6 && method.equals("DELETE")) {
                status = registrants.get(webinarID).remove(path[5]) != null ? 204 : 404;
            } else {
                status = 405;
            }
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
