/*
 * Keeps the user's point total and records point-earning events, when the ltg_property_points flag
 * is on. Each event becomes a PointsAudit row holding an HS256-signed token made from a random
 * transaction id. The rows are added locally, the total is recomputed from the database, and the
 * table is flushed. After a successful flush, a signed user-and-total token is posted to
 * user/update-points. update() grants the new-user event when the computed total is zero.
 */
package com.EvmeVan.points;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.Util;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PointsSystem {

    private static PointsSystem pointsSystem;

    /**
     * Built lazily on first call and shared for the life of the process.
     */
    public static PointsSystem getInstance() {
        if (pointsSystem == null) {
            pointsSystem = new PointsSystem();
        }

        return pointsSystem;
    }

    /**
     * Null until update() or restoreFromBundle() sets it; getTotalPoints reports 0 meanwhile.
     */
    private Integer userPoints;
    private boolean isHavePoints;

    private PointsSystem() {
        isHavePoints = LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_points);
    }

    public int getTotalPoints() {
        return userPoints == null ? 0 : userPoints;
    }

    public void addPointsEvent(PointsEvent.PointsEvents eventType, String eventUuid) {
        addPointsEvents(new PointsEvent.PointsEvents[]{eventType}, new String[]{eventUuid});
    }

    /**
     * The two arrays are parallel: type i pairs with uuid i. Each type is resolved to the first
     * PointsEvent row whose event column equals its ordinal.
     */
    public void addPointsEvents(PointsEvent.PointsEvents[] eventsTypes, String[] eventsUuidArray) {
        if (isHavePoints) {
            PointsEvent[] pointsEventArray = new PointsEvent[eventsTypes.length];
            for (int i = 0; i < eventsTypes.length; i++) {
                pointsEventArray[i] = PointsEvent.table.getBy(PointsEvent.properties.event, eventsTypes[i].ordinal()).get(0);
            }
            addPointsEvents(pointsEventArray, eventsUuidArray);
        }
    }

    public void addPointsEvents(PointsEvent[] pointsEventArray, String[] eventsUuidArray) {
        if (isHavePoints) {
            // The signing key is the Base64 text of the regex string resource's bytes. It is used
            // for the per-audit tokens and for the upload token.
            final String regex = Base64.encodeToString(LtgApp.getInstance().getResources().getString(R.string.ltg_property_regex).getBytes(), Base64.DEFAULT);
            ArrayList<PointsAudit> pointsAudits = new ArrayList<PointsAudit>();
            for (int i = 0; i < pointsEventArray.length; i++) {
                PointsAudit pointsAudit = new PointsAudit(pointsEventArray[i]);
                String payload = "{ \"transaction_uuid\": \"" + UUID.randomUUID().toString().replace("-", "").substring(0, 32) + "\" }";
                String token = Jwts.builder().setPayload(payload).signWith(SignatureAlgorithm.HS256, regex).compact();
                pointsAudit.token.set(token);

                // A given non-empty uuid is kept; otherwise a 30-character random hex id is used.
                // A null array means every event gets a random id.
                if (eventsUuidArray != null && eventsUuidArray[i] != null && !eventsUuidArray[i].isEmpty()) {
                    pointsAudit.event_uuid.set(eventsUuidArray[i]);
                } else {
                    pointsAudit.event_uuid.set(UUID.randomUUID().toString().replace("-", "").substring(0, 30));
                }

                pointsAudit.device_uuid.set(LtgApp.ANDROID_UID);

                pointsAudits.add(pointsAudit);
            }

            PointsAudit.table.addAll(pointsAudits);
            // Recomputed before the flush, so the total shown and later uploaded already includes
            // the new rows.
            update();
            PointsAudit.table.flush(new DbTable.OnFlushListener() {
                @Override
                public void onSuccess() {
                    String userId = Util.getIdFromUri(User.singleton.get().resource_uri.getValue());
                    // Sends only the locally computed total, not the individual audits.
                    String payload = "{ \"user\": " + userId + ", \"points\": " + getTotalPoints() + " }";
                    String token = Jwts.builder().setPayload(payload).signWith(SignatureAlgorithm.HS256, regex).compact();

                    JSONObject objectToSend = new JSONObject();
                    try {
                        objectToSend.put("token", token);
                        final ServerRequest serverRequest = new ServerRequest.Builder("user/update-points", ServerRequest.RequestName.POST_REQUEST).setObjectToUpload(objectToSend).build();
                        serverRequest.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (!serverRequest.isExecutionSuccess()) {
                                    Log.e("Ready4", "update points request failed: " + serverRequest.getResponseMessage());
                                }
                            }
                        });
                    } catch (JSONException e) {
                        Log.e("Ready4", "can't create update points request: " + e.getMessage());
                    }
                }

                @Override
                public void onFailed() {
                }
            });
        }
    }

    public void update() {
        if (isHavePoints) {
            PointsEvent pointsEvent = PointsEvent.properties;
            PointsAudit pointsAudit =  PointsAudit.properties;
            // Sums the points of every audit's linked event, matching the audit's event column to
            // the event's resource_uri.
            String query = "select sum(" + pointsEvent.points + ") from " + PointsAudit.table + " left join " + PointsEvent.table + " ON " + PointsAudit.table + "." + pointsAudit.event + " = " + pointsEvent.resource_uri;
            Cursor cursor = LtgDatabase.getInstance().getReadableDatabase().rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    userPoints = cursor.getInt(0);

                    // no points yet: grant the new user event
                    if (userPoints == 0) {
                        // Goes back through addPointsEvents, which calls update() again once the
                        // grant row is stored.
                        getInstance().addPointsEvent(PointsEvent.PointsEvents.NEW_USER_EVENT, User.singleton.get().uuid.getValue());
                    } else {
                        new AnalyticsEvent("Points").setProfileAttribute(userPoints);
                    }
                }
                cursor.close();
            }
        }
    }

    public void saveToBundle(Bundle outState) {
        if (userPoints != null) {
            outState.putInt("userPoints", userPoints);
        }
    }

    public void restoreFromBundle(Bundle savedInstanceState) {
        // Bundle.getInt returns 0 when the key is absent, for example when saveToBundle ran before
        // any total was loaded.
        userPoints = savedInstanceState.getInt("userPoints");
    }
}
