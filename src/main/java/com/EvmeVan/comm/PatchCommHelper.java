/*
 * Sends one JSON object as an HTTP PATCH through OkHttp's asynchronous enqueue. The result goes to
 * an HttpPostCallback on OkHttp's callback thread. The email and API key are read when the helper
 * is constructed, so each instance sends the credentials stored at that moment.
 */
package com.EvmeVan.comm;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PatchCommHelper {
  private OkHttpClient mHttpClient;
  /**
   * Field initializers run at construction, and User.singleton.get() must return a user then.
   */
  private String apiKey = LocalStorage.getInstance().get("user_api_key");
  private String email = ((User) User.singleton.get()).email.getValue();

  public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  public PatchCommHelper(OkHttpClient client) {
    mHttpClient = client;
    // Sets the timeouts on the client passed in, which AsyncHttpHelper shares with every other
    // request.
    mHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
    mHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
  }

  public void uploadData(String urlPATCH, JSONObject jsonObject, final AsyncHttpHelper.HttpPostCallback httpPostCallback) {
    Map<String, String> headersMap = new HashMap<>();
    headersMap.put("Accept", "application/json");
    headersMap.put("Content-Type", "application/json");

    // Credentials are added only when both the email and the key are non-empty.
    if (email != null && !email.isEmpty() && apiKey != null && !apiKey.isEmpty()) {
      headersMap.put("Authorization", "ApiKey " + email + ":" + apiKey);
    }

    LtgApp app = LtgApp.getInstance();

    headersMap.put("APP", app.getResources().getString(R.string.user_header_app));
    try {
      String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
      headersMap.put("APP-VERSION", version);
    } catch (Exception ignored) {
    }

    // The body is the object's JSON text, sent as UTF-8 with the JSON media type.
    RequestBody requestBody = RequestBody.create(JSON, jsonObject.toString());

    final Request request = new Request.Builder()
            .url(urlPATCH)
            .headers(Headers.of(headersMap))
            .patch(requestBody)
            .build();

    mHttpClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Request request, IOException e) {
        // Falls back to "Unknown failure" when the IOException has no message.
        httpPostCallback.onFailure(e.getMessage() == null ? "Unknown failure" : e.getMessage());
      }

      @Override
      public void onResponse(Response response) throws IOException {
        // Only 2xx statuses count as success; other statuses go to onFailure. The body is read
        // once and handed over as text.
        String body = response.body().string();
        if (!response.isSuccessful()) {
          // For example, a 404 reports "HTTP 404". The body already read is not passed on.
          httpPostCallback.onFailure("HTTP " + response.code());
          return;
        }
        httpPostCallback.onSuccess(body);
      }
    });
  }

}
