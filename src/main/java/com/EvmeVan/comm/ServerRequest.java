/*
 * Builds and runs JSON HTTP requests to the app's server, choosing GET, PATCH or POST from the
 * request name given to the constructor. The Builder stores filters on a new instance and turns
 * them into a query string appended to the server URL plus resource name. execute runs
 * executeSynchronized on a thread pool, and the results are then read through getDownloadResults,
 * getNumUploadedObjects, getResponseMessage and isExecutionSuccess. GET_ELEMENTS pages through
 * results and PATCH uploads in batches, both by recursing on shared instance fields such as
 * offset, which keep their values between calls.
 */
package com.EvmeVan.comm;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.Util;
import com.facebook.stetho.okhttp.StethoInterceptor;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest {
    /**
     * GET_LIMIT is the page size used when setGetLimit was not called; PATCH_LIMIT is how many
     * objects go into each PATCH body.
     */
    private static final int GET_LIMIT = 50;
    private static final int PATCH_LIMIT = 20;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Set only by Builder.build, including the query string; the execute methods send to this URL.
     */
    public String requestUrl;
    private String resourceName;
    private String modifiedDate;
    private String userId;
    private Map<String, String> filterParamsMap;
    private Boolean filterByDevice;
    private RequestMethod requestMethod;
    private RequestName requestName;
    private Boolean includeDeleted;
    private String filterParamName;
    private Collection<String> filterParamValues;
    private List<JSONObject> objectsToUpload;
    /**
     * Paging cursor shared by GET and PATCH: null until the first execution, then advanced by each
     * recursive batch and never reset.
     */
    private Integer offset;
    private Integer getLimit;
    /**
     * Created only for GET_ELEMENTS and set back to null when a page fails or cannot be parsed,
     * which is how executeSynchronized detects a failed download.
     */
    private DownloadResults downloadResults;
    private boolean isSuccess;
    private String responseMessage;
    /**
     * Stays 0 until a PATCH finishes its last batch or an ADD_ELEMENT post gets a response.
     */
    private int numUploadedObjects;
    /**
     * Each instance gets its own client with a Stetho network interceptor and the timeouts set in
     * the constructor.
     */
    private OkHttpClient mHttpClient;

    private enum RequestMethod {
        GET, POST, PATCH
    }

    /**
     * Accumulates every downloaded page: elements from each page, deleted ids from the first page
     * only, and getDate once the last page arrives.
     */
    public static class DownloadResults {
        public JSONArray elements = new JSONArray();
        public String getDate;
        public Collection<String> deletedIds = new ArrayList<>();
    }

    public enum RequestName {
        GET_ELEMENTS, ADD_UPDATE_ELEMENTS, UPDATE_ELEMENT, ADD_ELEMENT, GET_RESULT, POST_REQUEST
    }

    public static class Builder {
        private ServerRequest serverRequest;
        /**
         * Set together with filterByDevice; the one-argument setter chooses the regex form.
         */
        private boolean isFilterByDeviceRegex;

        public Builder(String resourceName, RequestName requestName) {
            serverRequest = new ServerRequest(resourceName, requestName);
        }

        public Builder setUserId(String userId) {
            serverRequest.userId = userId;
            return this;
        }

        public Builder setModifiedDate(String modifiedDate) {
            serverRequest.modifiedDate = modifiedDate;
            return this;
        }

        public Builder setIncludeDeleted(Boolean includeDeleted) {
            serverRequest.includeDeleted = includeDeleted;
            return this;
        }

        /**
         * Produces name__in=a,b,c; the values are joined with commas and are not URL-encoded.
         */
        public Builder setFilter(String filterParamName, Collection<String> filterParamValues) {
            serverRequest.filterParamName = filterParamName;
            serverRequest.filterParamValues = filterParamValues;
            return this;
        }

        public Builder setParams(Map<String, String> filterParamsMap) {
            serverRequest.filterParamsMap = filterParamsMap;
            return this;
        }

        public Builder setFilterByDevice(Boolean filterByDevice) {
            return setFilterByDevice(filterByDevice, true);
        }

        public Builder setFilterByDevice(Boolean filterByDevice, boolean isRegex) {
            serverRequest.filterByDevice = filterByDevice;
            isFilterByDeviceRegex = isRegex;
            return this;
        }

        public Builder setObjectsToUpload(List<JSONObject> objects) {
            serverRequest.objectsToUpload = objects;
            return this;
        }

        public Builder setObjectToUpload(JSONObject object) {
            serverRequest.objectsToUpload = Collections.singletonList(object);
            return this;
        }

        public Builder setGetLimit(Integer getLimit) {
            serverRequest.getLimit = getLimit;
            return this;
        }

        /**
         * Each parameter is appended with a leading "&" and the first one is cut off at the end;
         * for example filter "id" with ["1","2"] plus includeDeleted gives
         * "?id__in=1,2&include_deleted". The userId and setParams values are added without
         * encoding, while modifiedDate and the regex are encoded.
         */
        public ServerRequest build() {
            serverRequest.requestUrl =LtgApp.getInstance().getServerUrl() + serverRequest.resourceName;
            String params = "";
            if (serverRequest.filterParamName != null && serverRequest.filterParamValues != null) {
                String array = TextUtils.join(",", serverRequest.filterParamValues);
                params += "&" + serverRequest.filterParamName + "__in=" + array;
            }

            if (serverRequest.includeDeleted != null && serverRequest.includeDeleted) {
                params += "&include_deleted";
            }

            // If encoding throws, the device filter is skipped as well, but the rest of the URL is
            // still built.
            try {
                if (serverRequest.modifiedDate != null && !serverRequest.modifiedDate.isEmpty()) {
                    params += "&modified_data__gte=" + URLEncoder.encode(serverRequest.modifiedDate, "UTF-8");
                }

                // the regex form matches every device uuid except this one
                if (serverRequest.filterByDevice != null && serverRequest.filterByDevice) {
                    // With isRegex false this sends "device_uuid=" and this device's id, an exact
                    // match instead of the exclusion regex.
                    params += "&device_uuid" + (!isFilterByDeviceRegex ? ("=" + LtgApp.ANDROID_UID) : ("__iregex=" + URLEncoder.encode("^((?!" + LtgApp.ANDROID_UID + ").)*$", "UTF-8")));
                }
            } catch (Exception ex) {
                Log.e("Ready4", "can't encode url: " + ex.getMessage());
            }

            if (serverRequest.userId != null) {
                params += "&user=" + serverRequest.userId;
            }

            if (serverRequest.filterParamsMap != null) {
                for (Map.Entry<String, String> entry : serverRequest.filterParamsMap.entrySet()) {
                    params += "&" + entry.getKey() + "=" + entry.getValue();
                }
            }

            // substring(1) drops the leading "&" of the first parameter.
            if (!params.isEmpty()) {
                serverRequest.requestUrl += "?" + params.substring(1);
            }

            return serverRequest;
        }
    }

    /**
     * Every RequestName maps to a method here; GET_RESULT is a GET that keeps the raw body instead
     * of filling DownloadResults.
     */
    public ServerRequest(String resourceName, RequestName requestName) {
        this.resourceName = resourceName;
        this.requestName = requestName;
        if (requestName == RequestName.GET_ELEMENTS || requestName == RequestName.GET_RESULT) {
            requestMethod = RequestMethod.GET;
            if (requestName == RequestName.GET_ELEMENTS) {
                downloadResults = new DownloadResults();
            }
        } else if (requestName == RequestName.ADD_UPDATE_ELEMENTS || requestName == RequestName.UPDATE_ELEMENT) {
            requestMethod = RequestMethod.PATCH;
        } else if (requestName == RequestName.ADD_ELEMENT || requestName == RequestName.POST_REQUEST) {
            requestMethod = RequestMethod.POST;
        }

        mHttpClient = new OkHttpClient();
        mHttpClient.networkInterceptors().add(new StethoInterceptor());
        mHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
        mHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
    }

    /**
     * The callback must be non-null; it runs in onPostExecute, on the main thread, after the
     * request finishes, so it can read the getters.
     */
    public void execute(final Runnable callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                executeSynchronized();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                callback.run();
            }
        }.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);
    }

    public DownloadResults getDownloadResults() {
        return downloadResults;
    }

    public int getNumUploadedObjects() {
        return numUploadedObjects;
    }

    /**
     * Blocks the calling thread on network I/O, so it must not run on the main thread. executeGet
     * also re-enters it to fetch each further page.
     */
    public boolean executeSynchronized() {
        isSuccess = false;
        if (requestMethod == RequestMethod.GET) {
            executeGet();
            if (requestName == RequestName.GET_ELEMENTS) {
                // Failures inside executeGet null out downloadResults, so a non-null value means
                // every page was received.
                isSuccess = downloadResults != null;
            } else {
                isSuccess = responseMessage != null;
            }
        } else if (requestName == RequestName.ADD_UPDATE_ELEMENTS || requestName == RequestName.UPDATE_ELEMENT) {
            executePatch();
            // numUploadedObjects reaches the list size only after the final batch succeeds, so any
            // failed batch makes this false; objectsToUpload must be set.
            isSuccess = (numUploadedObjects == objectsToUpload.size());
        } else if (requestName == RequestName.ADD_ELEMENT || requestName == RequestName.POST_REQUEST) {
            executePost();
            if (requestName == RequestName.ADD_ELEMENT) {
                isSuccess = (numUploadedObjects == 1);
            } else {
                isSuccess = (responseMessage != null);
            }
        }
        return isSuccess;
    }

    private void executeGet() {
        // Reuses any offset left from a previous run or from the page being recursed through.
        offset = offset != null ? offset : 0;
        int limit = getLimit != null ? getLimit : GET_LIMIT;
        String url = requestUrl;
        if (requestName == RequestName.GET_ELEMENTS) {
            // Paging parameters go only on GET_ELEMENTS; for example ".../items?user=5" becomes
            // ".../items?user=5&offset=0&limit=50".
            url += (url.contains("?") ? "&" : "?") + "offset=" + offset + "&limit=" + limit;
        }

        String result = executeHttpRequest(url, null);
        try {
            if (result != null && !result.isEmpty()) {
                if (requestName == RequestName.GET_ELEMENTS) {
                    JSONObject jsonResult = new JSONObject(result);
                    // The server returns either a paged object with an "objects" array or a single
                    // object, which is stored as one element.
                    if (jsonResult.has("objects")) {
                        JSONArray currentObjects = jsonResult.getJSONArray("objects");
                        for (int i = 0; i < currentObjects.length(); i++) {
                            JSONObject currentObject = currentObjects.getJSONObject(i);
                            downloadResults.elements.put(currentObject);
                        }
                    } else {
                        downloadResults.elements.put(jsonResult);
                    }

                    // Deleted ids are read only when includeDeleted is on, which stays true only
                    // for the first page.
                    if (includeDeleted != null && includeDeleted && jsonResult.has("deleted_objects")) {
                        JSONArray deletedObjects = jsonResult.getJSONArray("deleted_objects");
                        for (int i = 0; i < deletedObjects.length(); i++) {
                            downloadResults.deletedIds.add(deletedObjects.getString(i));
                        }
                    }

                    // elements holds every page so far, so the total equals offset + limit only
                    // when this page was full. With limit 50, a full first page moves offset to 50
                    // and recurses; a second page of 30 gives 80, not 100, so paging stops. Each
                    // further page adds one level of recursion.
                    if (downloadResults.elements.length() == offset + limit) {// load next objects
                        offset += limit;
                        includeDeleted = false;
                        executeSynchronized();
                    } else if (jsonResult.has("meta")) {// last cycle will complete now
                        // getDate is filled only on the final page, preferring the server's
                        // meta.current_time over the local UTC time.
                        downloadResults.getDate = jsonResult.getJSONObject("meta").getString("current_time");
                    } else {// last cycle will complete now
                        downloadResults.getDate = Util.getUtcDate();
                    }
                } else {
                    responseMessage = result;
                }
            } else {
                // An empty or failed page discards everything gathered so far, including earlier
                // pages.
                responseMessage = null;
                downloadResults = null;
            }
        } catch (JSONException e) {
            Log.e("Ready4", "failed to parse data from the server: " + e.getMessage());
            downloadResults = null;
            responseMessage = null;
        }
    }

    /**
     * Sends objects in slices of PATCH_LIMIT, recursing for each slice. With 45 objects it sends
     * 0–20, 20–40 and 40–45; on the third call offset + 20 = 60 ≥ 45, so numUploadedObjects
     * becomes 45. If a slice fails the recursion stops and the count is unchanged.
     */
    private void executePatch() {
        try {
            offset = offset != null ? offset : 0;
            int end = offset + PATCH_LIMIT;
            if (objectsToUpload.size() < end) {
                end = objectsToUpload.size();
            }

            boolean firstBatch = offset == 0;
            if (firstBatch) {
                // Only the outermost call (offset 0) opens and closes the bracket, so the nested
                // calls just append their entries inside it.
                responseMessage = "[";
            }

            JSONObject jsonObject = new JSONObject();
            if (requestName == RequestName.ADD_UPDATE_ELEMENTS) {
                JSONArray currentArray = new JSONArray();
                for (int i = offset; i < end; i++) {
                    JSONObject object = objectsToUpload.get(i);
                    currentArray.put(object);
                }
                jsonObject.put("objects", currentArray);
            } else if (requestName == RequestName.UPDATE_ELEMENT) {
                // UPDATE_ELEMENT sends the first object itself as the body, not wrapped in
                // "objects".
                jsonObject = objectsToUpload.get(0);
            }
            String jsonObjectString = jsonObject.toString();
            String result = executeHttpRequest(requestUrl, jsonObjectString);
            if (result != null) {
                // Entries take the form "{ 'response': <body>}", separated by commas after the
                // first.
                responseMessage += (firstBatch ? "" : ",") + "{ 'response': " + result + "}";
                if (offset + PATCH_LIMIT >= objectsToUpload.size()) {
                    numUploadedObjects = objectsToUpload.size();
                } else {
                    offset += PATCH_LIMIT;
                    executePatch();
                }
            }
            if (firstBatch) {
                responseMessage += "]";
            }
        } catch (Exception e) {
            Log.e("Ready4", "failed to upload data to the server: " + e.getMessage());
        }
    }

    /**
     * Posts only the first object to upload, or an empty body when there is none.
     */
    private void executePost() {
        String data = "";
        if (objectsToUpload != null && !objectsToUpload.isEmpty()) {
            data = objectsToUpload.get(0).toString();
        }
        responseMessage = executeHttpRequest(requestUrl, data);
        if (requestName == RequestName.ADD_ELEMENT) {
            // For POST_REQUEST the raw body stays in responseMessage, and executeSynchronized
            // treats non-null as success.
            numUploadedObjects = (responseMessage != null) ? 1 : 0;
        }
    }

    public boolean isExecutionSuccess() {
        return isSuccess;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Returns the response body only for a successful status; any other status, a null response or
     * an exception is logged and gives null, which is how every caller detects failure. A null
     * data becomes an empty body.
     */
    private String executeHttpRequest(String url, String data) {
        if (data == null) {
            data = "";
        }
        try {
            Map<String, String> headersMap = new HashMap<>();
            headersMap.put("Accept", "application/json");
            headersMap.put("Content-Type", "application/json");

            String apiKey = LocalStorage.getInstance().get("user_api_key");
            String email = User.singleton.get().email.getValue();
            // The Authorization header is added only when both the stored API key and the user's
            // email are present.
            if (email != null && apiKey != null) {
                headersMap.put("Authorization", "ApiKey " + email + ":" + apiKey);
            }

            LtgApp ltgApp = LtgApp.getInstance();

            headersMap.put("APP", ltgApp.getResources().getString(R.string.user_header_app));
            String versionName = ltgApp.getPackageManager().getPackageInfo(ltgApp.getPackageName(), 0).versionName;
            headersMap.put("APP-VERSION", versionName);

            Request httpRequest = null;
            if (requestMethod == RequestMethod.GET) {
                httpRequest = new Request.Builder().headers(Headers.of(headersMap)).url(url).get().build();
            } else if (requestMethod == RequestMethod.PATCH) {
                httpRequest = new Request.Builder().headers(Headers.of(headersMap)).url(url).patch(RequestBody.create(JSON, data)).build();
            } else if (requestMethod == RequestMethod.POST) {
                httpRequest = new Request.Builder().headers(Headers.of(headersMap)).url(url).post(RequestBody.create(JSON, data)).build();
            }

            // execute() is synchronous and blocks until the response arrives or the connect or
            // read timeout expires.
            Response response = mHttpClient.newCall(httpRequest).execute();
            if (response != null) {
                // The body is read before checking the status so that a failed response's text can
                // be logged.
                String s = response.body().string();
                if (response.isSuccessful()) {
                    return s;
                } else {
                    Log.e("Ready4", "http request failed: " + s + "\nmethod: " + requestMethod.toString() + ", url: " + url + "\nbody: " + data);
                }
            } else {
                Log.e("Ready4", "http request failed: response is null" + "\nmethod: " + requestMethod.toString() + ", url: " + url + "\nbody: " + data);
            }
        } catch (java.lang.Exception ex) {
            Log.e("Ready4", "http request failed: " + url + "\nbody: " + data + ", reason: " + ex.getMessage());
        }
        return null;
    }

}
