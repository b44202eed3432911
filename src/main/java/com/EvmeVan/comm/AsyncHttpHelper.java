/*
 * Sends JSON requests through one shared OkHttpClient held by a lazily created singleton. Each
 * call builds a URL, creates a fresh PostCommHelper (POST) or PatchCommHelper (PATCH) over the
 * shared client, and hands it a callback. In most calls that callback wraps the caller's,
 * re-posting each result onto the main looper through a Handler, so caller code runs on the UI
 * thread. Each helper's constructor sets timeouts on the shared client, so the timeouts in effect
 * come from whichever helper was built last. contactTouchdown and contactTutor build their request
 * bodies with private builders.
 */
package com.EvmeVan.comm;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.EvmeVan.app.LtgApp;
import com.squareup.okhttp.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use this class for comm activities if the caller exists on the UI thread.
 * Apart from promoteCounters, the callbacks passed in are posted to the main looper.
 */
public class AsyncHttpHelper {
  /**
   * Created once and passed to every helper made here, so connection settings and timeouts set by
   * one helper carry over to later requests.
   */
  private OkHttpClient mHttpClient;
  /**
   * Set on the first getInstance call and returned unchanged afterwards.
   */
  private static AsyncHttpHelper asyncHttpHelper;
  private final int LIMIT = 50;

  private AsyncHttpHelper() {
    mHttpClient = new OkHttpClient();
  }

  public static AsyncHttpHelper getInstance() {
    if (asyncHttpHelper == null) {
      asyncHttpHelper = new AsyncHttpHelper();
    }
    return asyncHttpHelper;
  }

  public void add(String urlTarget, JSONObject data, final HttpPostCallback callback) {
    // Uses the app's server URL as the base.
    add(LtgApp.getInstance().getServerUrl(), urlTarget, data, callback);
  }

  public void add(String baseUrl, String urlTarget, JSONObject data, final HttpPostCallback callback) {
    // The two parts are joined directly with no separator added. A base ending in "/" plus "user/"
    // gives base + "user/", while a base without a trailing slash runs straight into the target.
    String urlPatch = baseUrl + urlTarget;
    PostCommHelper postCommHelper = new PostCommHelper(mHttpClient);
    // Bound to the main looper, so the runnables below run on the UI thread even though OkHttp
    // calls back on a worker thread.
    final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());

    postCommHelper.uploadData(urlPatch, data, new HttpPostCallback() {
      @Override
      public void onSuccess(final String response) {
        // A zero delay queues the runnable behind anything already posted to the main thread. The
        // caller's callback therefore never runs inline on the network thread.
        mainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            callback.onSuccess(response);
          }
        }, 0);
      }

      @Override
      public void onFailure(final String response) {
        mainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            callback.onFailure(response);
          }
        }, 0);
      }
    });
  }

  /**
   * Fire-and-forget variant. Success and failure are both ignored through the empty callback.
   */
  public void set(String urlTarget, JSONObject data) {
    // pass in an empty callback
    set(urlTarget, data, new ServerPatchCallback() {
      @Override
      public void onSuccess(String response) {

      }

      @Override
      public void onFailure(int amount) {

      }
    });
  }

  /**
   * This sends a PATCH to the server URL + urlTarget. PatchCommHelper reports 2xx responses as
   * success; other statuses and transport failures reach onFailure.
   */
  public void set(String urlTarget, JSONObject data, final ServerPatchCallback callback) {
    String urlPatch = LtgApp.getInstance().getServerUrl() + urlTarget;
    // Building this helper sets a 10 second connect timeout on the shared client.
    PatchCommHelper patchCommHelper = new PatchCommHelper(mHttpClient);

    final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());
    patchCommHelper.uploadData(urlPatch, data, new AsyncHttpHelper.HttpPostCallback() {
      @Override
      public void onSuccess(final String response) {
        mainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            callback.onSuccess(response);
          }
        }, 0);
      }

      @Override
      public void onFailure(final String response) {
        mainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // The failure text from PatchCommHelper is not passed on; the caller's onFailure
            // receives 0 every time.
            callback.onFailure(0);
          }
        }, 0);
      }
    });
  }

  /**
   * Passes the caller's callback straight to PostCommHelper, so it runs on OkHttp's worker thread.
   * Code that touches views must switch threads itself.
   */
  public void promoteCounters(JSONObject data, final AsyncHttpHelper.HttpPostCallback callback) {
    String urlPost = LtgApp.getInstance().getServerUrl() + "user/add-to-counter/";
    PostCommHelper postCommHelper = new PostCommHelper(mHttpClient);

    postCommHelper.uploadData(urlPost, data, callback);
  }

  public void contactTouchdown(String firstName, String lastName, String phone, String wechatAccount, String qq_number, String type, final HttpPostCallback httpPostCallback) {
    String urlPost = LtgApp.getInstance().getServerUrl() + "touchdown";
    // Despite the variable name, this is a PatchCommHelper, so the touchdown request goes out as
    // HTTP PATCH.
    PatchCommHelper postCommHelper = new PatchCommHelper(mHttpClient);

    JSONObject jsonObject = contactTouchdownBuildJsonData(firstName, lastName, phone, wechatAccount, qq_number, type);

    final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());

    postCommHelper.uploadData(urlPost, jsonObject, new AsyncHttpHelper.HttpPostCallback() {
      @Override
      public void onSuccess(final String response) {
        mainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            httpPostCallback.onSuccess(response);
          }
        }, 0);
      }

      @Override
      public void onFailure(final String response) {
        mainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            httpPostCallback.onFailure(response);
          }
        }, 0);
      }
    });
  }

  /**
   * Produces
   * {"objects":[{"first_name":…,"last_name":…,"phone":…,"wechat_account":…,"qq_number":…,"type":…}]},
   * a single record wrapped in an "objects" array. A put failure is only logged, and whatever was
   * built so far is still sent.
   */
  private JSONObject contactTouchdownBuildJsonData(String firstName, String lastName, String phone, String wechatAccount, String qqNumber, String type) {
    JSONObject jsonObject = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    try {
      jsonObject.put("first_name", firstName);
      jsonObject.put("last_name", lastName);
      jsonObject.put("phone", phone);
      jsonObject.put("wechat_account", wechatAccount);
      jsonObject.put("qq_number", qqNumber);
      jsonObject.put("type", type);
    } catch (JSONException e) {
      Log.e("Ready4", (e.getMessage()), e);
    }

    jsonArray.put(jsonObject);

    JSONObject jsonObjectParent = new JSONObject();
    try {
      jsonObjectParent.put("objects", jsonArray);
    } catch (JSONException e) {
      Log.e("Ready4", (e.getMessage()), e);
    }

    return jsonObjectParent;
  }


  /**
   * Wraps an existing array in the same {"objects":[…]} envelope used for touchdown.
   */
  private JSONObject addBuildJsonData(JSONArray newElements) {
    JSONObject jsonObjectParent = new JSONObject();
    try {
      jsonObjectParent.put("objects", newElements);
    } catch (JSONException e) {
      Log.e("Ready4", (e.getMessage()), e);
    }

    return jsonObjectParent;
  }

  /**
   * The URL is used exactly as given, with no server base prepended, unlike the other request
   * methods.
   */
  public void authorise(String url, JSONObject json, final HttpPostCallback httpPostCallback) {
    PostCommHelper postCommHelper = new PostCommHelper(mHttpClient);
    final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());

    postCommHelper.uploadData(url, json, new HttpPostCallback() {
                                @Override
                                public void onSuccess(final String response) {
                                  mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                      httpPostCallback.onSuccess(response);
                                    }
                                  }, 0);
                                }

                                @Override
                                public void onFailure(final String response) {
                                  mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                      httpPostCallback.onFailure(response);
                                    }
                                  }, 0);
                                }
                              }
    );

  }

  public void contactTutor(final String resourceUrl, Context context, final HttpPostCallback httpPostCallback) {
    String urlPost = LtgApp.getInstance().getServerUrl() + "tutor/contact";
    // The resourceUrl string is sent unchanged as the "tutor_id" value.
    JSONObject jsonObject = contactTutorBuildJsonData(resourceUrl);

    final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());

    PostCommHelper postCommHelper = new PostCommHelper(mHttpClient);
    postCommHelper.uploadData(urlPost, jsonObject, new AsyncHttpHelper.HttpPostCallback() {
      @Override
      public void onSuccess(final String response) {
        mainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            httpPostCallback.onSuccess(response);
          }
        }, 0);
      }

      @Override
      public void onFailure(final String response) {
        mainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            httpPostCallback.onFailure(response);
          }
        }, 0);
      }
    });

  }

  /**
   * Returns {"tutor_id": resourceUrl}. If the put fails, an empty object is returned after
   * logging.
   */
  private JSONObject contactTutorBuildJsonData(String resourceUrl) {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("tutor_id", resourceUrl);
    } catch (JSONException e) {
      Log.e("Ready4", (e.getMessage()), e);
    }

    return jsonObject;
  }


  /**
   * Callback for set. The int passed to onFailure carries no status or count from this class.
   */
  public interface ServerPatchCallback {
    void onSuccess(String response);

    void onFailure(int uploaded);
  }

  /**
   * Used both as the caller-facing callback and as the helpers' internal callback. The onFailure
   * text is an exception message, "HTTP <code>" from PatchCommHelper, or the response body from
   * PostCommHelper.
   */
  public interface HttpPostCallback {
    void onSuccess(String response);

    void onFailure(String response);
  }

  public interface HttpGetCallback {
    void onSuccess(String response);

    void onFailure(String response);
  }

}
