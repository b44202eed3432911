// Working replacement of the SurveyMonkey-style form service (v3 surveys API) that SurveyMonkeyFormHandler calls,
// which can't be had: a small JSON server on 127.0.0.1 (the JDK's com.sun.net.httpserver). It holds the surveys and
// responses of forms.json beside it and answers a survey's details (its pages and questions) and a response's
// details from what it holds. The app sends no responses: it reads them.
package forms;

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
import java.util.HashMap;
import java.util.Map;

public class FormService {

    private final HttpServer http;
    private final String token;
    /** survey id -> survey details */
    private final Map<String, JsonObject> surveys = new HashMap<>();
    /** survey id + "/" + response id -> response details */
    private final Map<String, JsonObject> responses = new HashMap<>();

    /** @param token the access token the app's calls carry (its string surveymonkey_token) */
    public FormService(String token) throws IOException {
        this.token = token;
        JsonObject sample;
        try (InputStream in = FormService.class.getResourceAsStream("forms.json")) {
            sample = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement s : sample.getAsJsonArray("surveys")) surveys.put(s.getAsJsonObject().get("id").getAsString(), s.getAsJsonObject());
        for (JsonElement e : sample.getAsJsonArray("responses")) {
            JsonObject r = e.getAsJsonObject();
            responses.put(r.get("survey_id").getAsString() + "/" + r.get("id").getAsString(), r);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base URL the app is to use in place of https://api.surveymonkey.com/v3/surveys/. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/v3/surveys/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 404;
        JsonElement body = null;
        synchronized (this) {
            // surveys/{id}/details, surveys/{id}/responses/{response id}/details
            String[] path = ex.getRequestURI().getPath().replaceFirst("^/v3/surveys/", "").split("/");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.equalsIgnoreCase("bearer " + token)) {
                status = 401;
            } else if (!surveys.containsKey(path[0])) {
                status = 404;
            } else if (path.length == 2 && path[1].equals("details") && ex.getRequestMethod().equals("GET")) {
                status = 200;
                body = surveys.get(path[0]);
            } else if (path.length == 4 && path[1].equals("responses") && path[3].equals("details") && ex.getRequestMethod().equals("GET")) {
                body = responses.get(path[0] + "/" + path[2]);
                status = body == null ? 404 : 200;
            }
        }
        if (body == null) body = new JsonParser().parse("{\"error\":{\"http_status_code\":" + status + "}}");
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
