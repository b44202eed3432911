/*
 * Makes a table act as an outgoing email queue. Added objects are posted one at a time to the
 * utilities/send-email endpoint. Downloading and merging server data are skipped, and the
 * callbacks are still invoked so callers carry on.
 */
package com.EvmeVan.db.serverhandlers;

import android.support.annotation.NonNull;

import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbTable;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LtgServerEmailHandler extends LtgServerHandler<com.EvmeVan.db.DbElement> {

    public LtgServerEmailHandler(DbTable<?> table) {
        super(table);
    }

    @Override
    protected int addObjects(@NonNull List<JSONObject> jsonObjectsToAdd) {
        // A failed send does not stop the loop. The return value is the number of successful
        // sends, which can be lower than the input size.
        int numSuccessfullySent = 0;
        for (JSONObject jsonObject : jsonObjectsToAdd) {
            ServerRequest addToServerRequest = new ServerRequest.Builder("utilities/send-email", ServerRequest.RequestName.ADD_ELEMENT)
                    .setObjectToUpload(jsonObject).build();
            addToServerRequest.executeSynchronized();
            if (addToServerRequest.isExecutionSuccess()) {
                ++numSuccessfullySent;
            }
        }
        return numSuccessfullySent;
    }

    /**
     * The callback is called straight away with null as the download result.
     */
    @Override
    public void downloadData(List<String> additionalUrls, DbTable.ServerDownloadCallback serverGetCallback) {
        // don't load emails from server
        serverGetCallback.onDownload(null);
    }

    /**
     * The results are ignored and only the callback is run, so the caller's sequence still
     * completes.
     */
    @Override
    public void updateData(Map<String, ServerRequest.DownloadResults> downloadResults, Runnable callback) {
        callback.run();
    }
}
