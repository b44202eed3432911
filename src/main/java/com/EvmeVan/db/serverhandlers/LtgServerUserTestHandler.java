/*
 * Reconciles user test records between this device and the server. A local row and a remote row
 * are paired when they have the same type and number, and the one with the later client creation
 * date wins. addObjects downloads the current user's remote rows first. It drops local rows that
 * have a newer remote twin, copies the server URI onto the local rows it keeps, and hands those
 * rows to the base upload. updateLocalTable does the reverse on download, discarding remote rows
 * whose local twin is newer before writing the rest. On both paths a row missing type, number or
 * creation date is skipped, and exceptions are logged rather than thrown.
 */
package com.EvmeVan.db.serverhandlers;

import android.support.annotation.NonNull;
import android.util.Log;

import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserTest;
import com.EvmeVan.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LtgServerUserTestHandler extends LtgServerHandler<com.EvmeVan.db.DbElement> {

    /**
     * Key under which a URI is read from a matching downloaded element and written onto the local
     * element that is kept.
     */
    @NonNull
    private static final String RESOURCE_URI_NAME = "resource_uri";

    public LtgServerUserTestHandler( @NonNull DbTable<?> table ) {
        super( table );
    }

    @Override
    protected int addObjects( @NonNull List<JSONObject> objects ) {

        try {
            // The download is scoped to the user held by User.singleton; its id value passes
            // through Util.getIdFromUri before going into the request.
            String userId = Util.getIdFromUri( User.singleton.get().getIdValue() );

            ServerRequest request = new ServerRequest.Builder( table.name,
                    ServerRequest.RequestName.GET_ELEMENTS ).setUserId( userId ).build();

            // Blocking call; if it does not execute, nothing is uploaded and 0 is returned, so the
            // caller sees none of the objects as added.
            boolean executed = request.executeSynchronized();

            if( !executed ) {
                return 0;
            }

            ServerRequest.DownloadResults results = request.getDownloadResults();

            String propertyType = UserTest.properties.type.getName();
            String propertyNumber = UserTest.properties.number.getName();
            String propertyCreationDate = UserTest.properties.clientCreationDate.getName();

            List<JSONObject> uploadObjects = new ArrayList<>();

            for( JSONObject localObject : objects ) {

                // A local row lacking any of the three keys is neither compared nor uploaded, yet
                // it still counts toward the objects.size() result returned after a full upload.
                if( localObject.isNull( propertyType ) || localObject.isNull( propertyNumber ) ||
                        localObject.isNull( propertyCreationDate ) ) {
                    continue;
                }

                // Added before the comparison so that a newer remote twin can take it back out
                // below.
                uploadObjects.add( localObject );

                int localObjectType = localObject.getInt( propertyType );
                int localObjectNumber = localObject.getInt( propertyNumber );
                String localObjectCreationDate = localObject.getString( propertyCreationDate );

                for( int i=0; i<results.elements.length(); i+=1 ) {

                    JSONObject downloadedObject = results.elements.getJSONObject( i );

                    if( downloadedObject.isNull( propertyType ) ||
                            downloadedObject.isNull( propertyNumber ) || downloadedObject.isNull( propertyCreationDate ) ) {
                        continue;
                    }

                    int downloadedObjectType = downloadedObject.getInt( propertyType );
                    int downloadedObjectNumber = downloadedObject.getInt( propertyNumber );

                    // Type and number together form the match key; the creation date only settles
                    // which side wins.
                    if( localObjectType == downloadedObjectType && localObjectNumber == downloadedObjectNumber ) {

                        String downloadedObjectCreationDate = downloadedObject.getString( propertyCreationDate );

                        Date downloadedObjectCreationDateParsed = Util.parseDate( downloadedObjectCreationDate, true );
                        Date localObjectCreationDateParsed = Util.parseDate( localObjectCreationDate, true );

                        // after is strict, so equal dates keep the local row. Example: a local row
                        // with type 2, number 5 created at 10:00 against a remote twin created at
                        // 09:00 gives false, so the local row stays and takes the remote URI. With
                        // the remote at 11:00 the local row is removed. Each matching remote row
                        // is applied in turn, and a row once removed stays removed.
                        boolean remoteDateIsNew = downloadedObjectCreationDateParsed.after( localObjectCreationDateParsed );
                        if( remoteDateIsNew ) {
                            //Remote version is newer, don't upload
                            uploadObjects.remove( localObject );
                        } else {
                            //Local version is not older, so take over the server's uri
                            String uri = downloadedObject.getString( RESOURCE_URI_NAME );
                            // put replaces any URI already on the row and changes the JSONObject
                            // the caller passed in, since the list holds the same instances.
                            localObject.put( RESOURCE_URI_NAME, uri );
                        }
                    }
                }
            }

            //Upload changes
            int result = super.addObjects( uploadObjects );

            //If all the objects were uploaded, then result will be the same size as uploadObjects
            if( result == uploadObjects.size() ) {
                // All or nothing: a full upload reports the whole input size, including skipped
                // rows and rows that lost to the server, and any shortfall reports 0. Example: 5
                // inputs, with 1 missing its number and 1 older than the server, leave 3 to
                // upload. A base result of 3 returns 5, while a result of 2 returns 0.
                result = objects.size();
            } else {
                result = 0;
            }

            return result;
        } catch( Exception e ) {
            // Any failure, including one while parsing or comparing dates, ends the whole batch
            // here with 0 after logging under the "Ready4" tag.
            Log.e( "Ready4", "failed to add objects to " + table + ": " + e.getMessage() );
        }

        return 0;
    }

    /**
     * Writes a server download into the local table, keeping each downloaded row unless a local
     * row with the same type and number has a strictly later creation date.
     */
    @Override
    protected void updateLocalTable( @NonNull final ServerRequest.DownloadResults results ) {
        try {
            String propertyType = UserTest.properties.type.getName();
            String propertyNumber = UserTest.properties.number.getName();
            String propertyCreationDate = UserTest.properties.clientCreationDate.getName();

            // Every local row is loaded without filters, so rows the table's filters would hide
            // can still outrank a downloaded row.
            List<UserTest> localObjects = UserTest.table.noFilters().getAll();

            List<JSONObject> downloadObjects = new ArrayList<>();

            for( int i=0; i<results.elements.length(); i+=1 ) {

                JSONObject downloadedObject = results.elements.getJSONObject( i );

                if( downloadedObject.isNull( propertyType ) ||
                        downloadedObject.isNull( propertyNumber ) || downloadedObject.isNull( propertyCreationDate ) ) {
                    continue;
                }

                // Kept by default and removed below only when a newer local twin turns up.
                downloadObjects.add( downloadedObject );

                int downloadedObjectType = downloadedObject.getInt( propertyType );
                int downloadedObjectNumber = downloadedObject.getInt( propertyNumber );
                String downloadedObjectCreationDate = downloadedObject.getString( propertyCreationDate );

                for( UserTest localObject : localObjects ) {

                    Integer localObjectType = localObject.type.getValue();
                    Integer localObjectNumber = localObject.number.getValue();
                    String localObjectCreationDate = localObject.clientCreationDate.getValue();

                    // Local values are nullable Integer and String; a local row with any of them
                    // null never blocks a download.
                    if( localObjectCreationDate == null || localObjectType == null || localObjectNumber == null ) {
                        continue;
                    }

                    // The Integer operands are unboxed here, so this compares numbers rather than
                    // object identity.
                    if( localObjectType == downloadedObjectType && localObjectNumber == downloadedObjectNumber ) {
                        Date localObjectCreationDateParsed = Util.parseDate( localObjectCreationDate, true );
                        Date downloadedObjectCreationDateParsed = Util.parseDate( downloadedObjectCreationDate, true );

                        // Strict after means a tie lets the downloaded row through. Example: local
                        // 10:00 against downloaded 10:00 gives false and the row is written; local
                        // 10:01 gives true and it is dropped.
                        boolean localDateIsNew = localObjectCreationDateParsed.after( downloadedObjectCreationDateParsed );
                        if( localDateIsNew ) {
                            //Local version is newer, don't update
                            downloadObjects.remove( downloadedObject );
                        }
                    }
                }
            }

            // Only the downloaded rows that survived are written; an empty list still reaches
            // addAll.
            table.addAll( new JSONArray( downloadObjects ) );
        } catch( Exception e ) {
            Log.e( "Ready4", "failed to update table - " + table + ": " + e.getMessage() );
        }
    }
}
