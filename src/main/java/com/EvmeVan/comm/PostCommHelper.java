/*
 * Sends one JSON object as an HTTP POST through OkHttp's asynchronous enqueue, reporting to an
 * HttpPostCallback on OkHttp's callback thread. Headers and credential capture follow the same
 * pattern as the PATCH helper: email and API key are read when the instance is constructed. It
 * differs from the PATCH helper in its timeout and in what counts as success.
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

public class PostCommHelper {
  private OkHttpClient mHttpClient;

  /**
   * Read once at construction, and the current user must exist then.
   */
  private String apiKey = LocalStorage.getInstance().get("user_api_key");
  private String email = ((User) User.singleton.get()).email.getValue();
  public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  public PostCommHelper(OkHttpClient client) {
    mHttpClient = client;
    // Sets a 5 second connect timeout on the shared client, replacing any value set by a helper
    // built earlier.
    mHttpClient.setConnectTimeout(5, TimeUnit.SECONDS);
    mHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
  }

  public void uploadData(String urlPATCH, JSONObject jsonObject, final AsyncHttpHelper.HttpPostCallback httpPostCallback) {

    Map<String, String> headersMap = new HashMap<>();
    headersMap.put("Accept", "application/json");
    headersMap.put("Content-Type", "application/json");

    // The Authorization header is sent only when both the email and the key are non-empty.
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

    RequestBody requestBody = RequestBody.create(JSON, jsonObject.toString());

    final Request request = new Request.Builder()
            .url(urlPATCH)
            .headers(Headers.of(headersMap))
            .post(requestBody)
            .build();

    mHttpClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Request request, IOException e) {
        httpPostCallback.onFailure(e.getMessage() == null ? "Unknown failure" : e.getMessage());
      }

      @Override
      public void onResponse(Response response) throws IOException {
       // Only 200, 201 and 202 count as success. Any other status, such as 204 or 206, goes to
       // onFailure.
       if (response.code() == 202 || response.code() == 201 || response.code() == 200) {
         httpPostCallback.onSuccess(response.body().string());
       } else {
         // The failure receives the server's body text rather than the status code, unlike
         // PatchCommHelper.
         httpPostCallback.onFailure(response.body().string());
       }
      }
    });
  }

}
