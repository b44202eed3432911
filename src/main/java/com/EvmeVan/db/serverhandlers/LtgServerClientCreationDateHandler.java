/*
 * Syncs tables whose records can be created both on the device and on the server, settling clashes
 * by a client-creation-date property. The constructor picks the first non-ignored unique-index
 * property and the client-creation-date property, and both overridden methods rely on the names it
 * stores. addObjects asks the server for records that share unique-index values with the local
 * objects, drops local objects the server holds newer copies of, and gives the rest the server's
 * resource_uri. updateLocalTable does the reverse: it drops downloaded objects whose local match
 * has a newer date.
 */
package com.EvmeVan.db.serverhandlers;

import android.support.annotation.NonNull;
import android.util.Log;

import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LtgServerClientCreationDateHandler<T extends DbElement> extends LtgServerHandler<T> {

    private static final String RESOURCE_URI_NAME = "resource_uri";
    /**
     * Server-side field names for the chosen index: a single name for a plain property, or the
     * names from getServerNames for a linked element property. It stays null when the
     * constructor's check fails; both methods then fail inside their try blocks and only log.
     */
    private List<String> uniqueIndexPropertyNames;
    private String clientCreationDateName;
    private DbElement.DbProperty uniqueIndexProperty;

    public LtgServerClientCreationDateHandler(DbTable<?> table) {
        super(table);

        List<DbElement.DbProperty> uniqueIndexProps = table.getUniqueIndexProperties();
        for (DbElement.DbProperty property : uniqueIndexProps) {
            // Ignored properties are passed over. If every one is ignored, uniqueIndexProperty
            // stays null and the check below logs an error.
            if (!property.isIgnored()) {
                uniqueIndexProperty = property;
                break;
            }
        }
        DbElement.DbProperty<String> clientCreationProperty = table.getClientCreationDateProperty();
        if (uniqueIndexProperty==null || clientCreationProperty==null || clientCreationProperty.isIgnored()) {
            Log.e("Ready4", "user's client-creation-date elements must contain client-creation-date property "
                    + "and at least one unique index property (that are not ignored)");
        } else {
            clientCreationDateName = clientCreationProperty.getName();
            // The class is compared exactly, so a subclass of DbElementProperty would take the
            // single-name branch.
            if (uniqueIndexProperty.getClass()==DbElement.DbElementProperty.class) {
                uniqueIndexPropertyNames = ((DbElement.DbElementProperty)uniqueIndexProperty).getServerNames();
            } else {
                uniqueIndexPropertyNames = Collections.singletonList(uniqueIndexProperty.getName());
            }
        }
    }

    @Override
    protected int addObjects(@NonNull List<JSONObject> jsonObjectsToAdd) {
        try {
            HashMap<String, JSONObject> uniqueIndexValuesMap = new HashMap<>();
            // The current user's id, taken from its URI, is sent with each lookup request.
            String userId = Util.getIdFromUri(User.singleton.get().getIdValue());
            for (String uniqueIndex : uniqueIndexPropertyNames) {
                // get all objects with matching unique index values
                List<String> indexValues = new ArrayList<>();
                for (JSONObject jsonObject : jsonObjectsToAdd) {
                    if (!jsonObject.isNull(uniqueIndex)) {
                        String indexValue = jsonObject.getString(uniqueIndex);
                        // The map is keyed by the raw value, but for a linked property the request
                        // filter gets only the id part of the URI.
                        uniqueIndexValuesMap.put(indexValue, jsonObject);
                        if (uniqueIndexProperty.getClass()==DbElement.DbElementProperty.class) {
                            indexValue = Util.getIdFromUri(indexValue);
                        }
                        indexValues.add(indexValue);
                    }
                }
                ServerRequest downloadServerRequest = new ServerRequest.Builder(table.name, ServerRequest.RequestName.GET_ELEMENTS)
                        .setFilter(uniqueIndex, indexValues).setUserId(userId).build();
                // A failed lookup stops the whole upload, and zero is reported as added.
                if (downloadServerRequest.executeSynchronized()==false) {
                    return 0;
                }
                ServerRequest.DownloadResults downloadResults = downloadServerRequest.getDownloadResults();

                // filter out objects that are already on server and update those with client-creation-date
                for (int i = 0; i < downloadResults.elements.length(); i++) {
                    JSONObject serverJsonObject = downloadResults.elements.getJSONObject(i);
                    String indexValue = serverJsonObject.getString(uniqueIndex);
                    String serverClientCreationDate = null;
                    if (!serverJsonObject.isNull(clientCreationDateName)) {
                        serverClientCreationDate = serverJsonObject.getString(clientCreationDateName);
                    }
                    JSONObject objectToUpload = uniqueIndexValuesMap.get(indexValue);
                    String clientCreationDate = null;
                    if (!objectToUpload.isNull(clientCreationDateName)) {
                        clientCreationDate = objectToUpload.getString(clientCreationDateName);
                    }
                    // Example: if the local date is later than the server's, the local object is
                    // kept. If the server's is later, or the local date is missing, the local
                    // object is dropped. If only the server date is missing, the local object is
                    // kept.
                    if (clientCreationDate==null || (serverClientCreationDate!=null && Util.parseDate(serverClientCreationDate, true)
                            .after(Util.parseDate(clientCreationDate, true)))) {
                        // skip client-changes since they are older than server-changes
                        uniqueIndexValuesMap.remove(indexValue);
                    } else {
                        // overwrite the server entry with the client's object
                        String resourceUri = serverJsonObject.getString(RESOURCE_URI_NAME);
                        // The kept object takes on the server record's resource_uri before the
                        // upload.
                        objectToUpload.put(RESOURCE_URI_NAME, resourceUri);
                    }
                }
            }

            // upload remaining client-objects
            List<JSONObject> objectsToUpload = new ArrayList<>(uniqueIndexValuesMap.values());
            // Objects with no value under any unique-index name never entered the map, so they are
            // added here and uploaded as new.
            for (JSONObject jsonObject : jsonObjectsToAdd) {
                boolean hasIndexValue = false;
                for (String uniqueIndex : uniqueIndexPropertyNames) {
                    hasIndexValue |= !jsonObject.isNull(uniqueIndex);
                }
                if (!hasIndexValue) {
                    objectsToUpload.add(jsonObject);
                }
            }
            int numUploaded = super.addObjects(objectsToUpload);
            // The result is all or nothing. If every remaining object uploads, the size of the
            // whole input is returned, including objects dropped as older. Example: with 5 inputs,
            // 2 dropped and all 3 uploaded, the result is 5; with only 2 of the 3 uploaded, it is
            // 0.
            return (numUploaded==objectsToUpload.size())?jsonObjectsToAdd.size():0;

        } catch (Exception e) {
            Log.e("Ready4", "failed to add objects to " + table.name + ": " + e.getMessage());
        }
        return 0;
    }

    @Override
    protected void updateLocalTable(ServerRequest.DownloadResults downloadResults) {
        try {
            // Each server object is stored under every non-null index value it has. A later object
            // with the same value replaces the earlier one.
            HashMap<String, JSONObject> uniqueIndexValuesMap = new HashMap<>();
            for (int i = 0; i < downloadResults.elements.length(); i++) {
                JSONObject object = downloadResults.elements.getJSONObject(i);
                for (String uniqueIndex : uniqueIndexPropertyNames) {
                    if (!object.isNull(uniqueIndex)) {
                        String indexValue = object.getString(uniqueIndex);
                        uniqueIndexValuesMap.put(indexValue, object);
                    }
                }
            }

            // filter out objects that already exist on local db with a newer client-creation-date
            List<DbElement> dbElements = table.noFilters().getBy(uniqueIndexProperty, uniqueIndexValuesMap.keySet());
            for (DbElement element : dbElements) {
                String indexValue = element.getPropertyByName(uniqueIndexProperty.getName()).getStringValue();
                JSONObject serverJsonObject = uniqueIndexValuesMap.get(indexValue);
                String clientCreationDate = element.getClientCreationDateValue();
                String serverClientCreationDate = null;
                if (!serverJsonObject.isNull(clientCreationDateName)) {
                    serverClientCreationDate = serverJsonObject.getString(clientCreationDateName);
                }

                // Example: if the server date is missing, or the local date is later, the local
                // row is kept. Otherwise the server object goes on to be added.
                if (serverClientCreationDate == null || (clientCreationDate != null
                        && Util.parseDate(clientCreationDate, true).after(Util.parseDate(serverClientCreationDate, true)))) {
                    // don't add objects - this is client's changes
                    uniqueIndexValuesMap.remove(indexValue);
                }
            }
            // What remains is written in one addAll call: new objects and those with a newer
            // server date. Server objects with no unique-index value were never put in the map, so
            // they are not added.
            table.addAll(new JSONArray(uniqueIndexValuesMap.values()));
        } catch (Exception e) {
            Log.e("Ready4", "failed to update table - " + table.name + ": " + e.getMessage());
        }
    }
}
