/*
 * Uploads an image file in two steps and reports the outcome to an ImageUploadListener. First an
 * Ion GET asks the server for a signed upload address, then the file is PUT to that address. State
 * for the current upload lives in fields of one eagerly created instance: user id, email,
 * listener, canceled flag and the in-flight PUT future. Because of this, a new upload replaces the
 * previous one's listener and identity. cancel sets the flag that both Ion callbacks check, and
 * cancels the PUT if it has started.
 */
package com.EvmeVan.comm;

import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.ImageUtil;
import com.EvmeVan.util.Util;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.future.ResponseFuture;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageUploader {

  private String userID;
  private String email;
  /**
   * The key is read again before each signature request, so a key stored later is seen here.
   */
  private String apiKey = LocalStorage.getInstance().get("user_api_key");
  /**
   * Holds only the PUT stage. Cancelling during the signature GET does not stop that request; the
   * canceled flag only silences its callback.
   */
  private Future<String> uploading;
  /**
   * Reset to false by each upload. While it is true, neither callback notifies the listener.
   */
  private boolean canceled;
  private ImageUploadListener imageUploadListener;

  private static final ImageUploader sInstance = new ImageUploader();

  private ImageUploader() {

  }

  public static ImageUploader getInstance() {
    return sInstance;
  }

  public void upload(String email, String userID, File file, ImageUploadListener imageUploadListener) {
    this.imageUploadListener = imageUploadListener;
    this.userID = userID;
    this.email = email;
    // The MIME type must contain a "/" because getSignature takes the part after it as the file
    // extension.
    String mime = ImageUtil.getMimeType(file.getPath());
    this.canceled = false;
    getSignature(mime, file);
  }

  public void upload(File file, ImageUploadListener imageUploadListener) {
    // Reads the signed-in user from User.singleton and derives the id from its resource URI.
    String userID = Util.getIdFromUri(((User) User.singleton.get()).resource_uri.getValue());
    String email = ((User) User.singleton.get()).email.getValue();
    upload(email, userID, file, imageUploadListener);
  }

  public void cancel() {
      // The flag is set before the future is cancelled, so any callback that still runs sees it
      // and stays silent.
      this.canceled = true;
      if (uploading != null) {
          uploading.cancel();
      }
  }

  private void getSignature(final String mime, final File file) {
    Map<String, List<String>> header = new HashMap<>();
    header.put("Accept", Arrays.asList("application/json"));
    header.put("Content-Type", Arrays.asList("application/json"));

    apiKey = LocalStorage.getInstance().get("user_api_key");
    // The Authorization header is added only when both the email and the key are non-empty.
    // Otherwise the request is sent without credentials.
    if (email != null && !email.isEmpty() && apiKey != null && !apiKey.isEmpty()) {
      header.put("Authorization", Arrays.asList("ApiKey " + email + ":" + apiKey));
    }

    LtgApp app = LtgApp.getInstance();

    header.put("APP", Arrays.asList(app.getResources().getString(R.string.user_header_app)));
    // If the version lookup fails, the APP-VERSION header is simply left out.
    try {
      String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
      header.put("APP-VERSION", Arrays.asList(version));
    } catch (Exception ignored) {
    }

    String split = mime.split("/")[1];
    // For example, user id "42", time 1000 and mime "image/png" give "42_1000.png".
    final String file_name = userID + "_" + System.currentTimeMillis() + "." + split;
    Ion.with(LtgApp.getInstance())
      .load("GET", LtgApp.getInstance().getServerUrl() + "utilities/get-s3signature?file_name=" + file_name + "&file_type=" + mime)
      .addHeaders(header)
      .asJsonObject()
      .withResponse()
      .setCallback(new FutureCallback<Response<JsonObject>>() {
        @Override
        public void onCompleted(Exception e, Response<JsonObject> result) {
            if (!canceled) {
                // Fails when Ion reports an exception or returns no JSON body. In the second case
                // the listener receives a null exception.
                if (e != null || result.getResult() == null) {
                    Log.e("Ready4", "Getting photo url failed", e);
                    if (imageUploadListener != null) {
                        imageUploadListener.onFailed(e);
                    }
                } else {
                    // Both keys must be present. The signed request becomes the PUT target, and
                    // the url is what the listener receives on success.
                    String signed = result.getResult().get("signed_request").getAsString();
                    String url = result.getResult().get("url").getAsString();
                    uploadBitmap(signed, file, mime, url);
                }
            }
        }
      });

  }

    private void uploadBitmap(String signed, File file, String mime, final String url) {
        String version = "";
        LtgApp app = LtgApp.getInstance();
        String userApp = app.getResources().getString(R.string.user_header_app);
        try {
            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }


        // The file is sent as the raw body, with its MIME type, byte length and a public-read ACL
        // header.
        ResponseFuture<String> request = Ion.with(LtgApp.getInstance())
                .load("PUT", signed)
                .setHeader("Content-Type", mime)
                .setHeader("APP", userApp)
                .setHeader("APP-VERSION", version)
                .setHeader("Content-Length", String.valueOf(file.length()))
                .setHeader("x-amz-acl", "public-read")
                .setFileBody(file)
                .asString();
        // Stored before the callback is attached, so cancel can reach a PUT that is already
        // running.
        uploading = request;
        request.withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (!canceled) {
                            // Three failure sources are merged into one exception: a transport
                            // error, an error recorded on the response, and a non-2xx status. For
                            // example, a 403 becomes "Uploading photo failed with status 403".
                            if (e == null) {
                                e = result.getException();
                            }
                            if (e == null) {
                                int code = result.getHeaders().code();
                                if (code < 200 || code >= 300) {
                                    e = new Exception("Uploading photo failed with status " + code);
                                }
                            }
                            if (e != null) {
                                Log.e("Ready4", "Uploading photo failed", e);
                                if (imageUploadListener != null) {
                                    imageUploadListener.onFailed(e);
                                }
                            } else {
                                if (imageUploadListener != null) {
                                    imageUploadListener.onSuccess(url);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Implemented by callers of upload. onSuccess receives the url returned by the signature
     * request.
     */
    public interface ImageUploadListener {
        void onSuccess(String url);
        void onFailed(Exception e);
    }
}
