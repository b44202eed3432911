package com.EvmeVan.db.serverhandlers;

import android.util.Log;

import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.user.PointsAudit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Points audit sync. Downloaded events are added only when their (event_uuid, event type) pair is
 * not already stored locally.
 */
public class LtgServerPointsHandler extends LtgServerHandler<DbElement> {

	public LtgServerPointsHandler(DbTable<?> table) {
		super(table);
	}

	/**
	 * Need to filter points events, only add points events that don't exist yet in the local db
	 */
	@Override
	protected void updateLocalTable(ServerRequest.DownloadResults downloadResults) {
		try {
			DbElement.DbProperty<String> eventUuidProperty = PointsAudit.properties.event_uuid;
			List<String> eventUuids = new ArrayList<>();
			for(int i = 0; i < downloadResults.elements.length(); i++) {
				JSONObject pointsAuditObject = downloadResults.elements.getJSONObject(i);
				eventUuids.add(pointsAuditObject.getString(eventUuidProperty.getName()));
			}

			// A single lookup fetches every local row whose uuid appears in the download.
			List<PointsAudit> pointsAudits = PointsAudit.table.getBy(eventUuidProperty, eventUuids);
			// map each uuid to a set of its points event types in the local database
			HashMap<String, HashSet<String>> localUuids = new HashMap<>();
			for(PointsAudit pointsAudit : pointsAudits) {
				String uuid = pointsAudit.event_uuid.getValue();
				String type = pointsAudit.event.getValue();
				if(!localUuids.containsKey(uuid)) {
					localUuids.put(uuid, new HashSet<String>());
				}
				if(!localUuids.get(uuid).contains(type)) {
					localUuids.get(uuid).add(type);
				}
			}

			// only add the event if its uuid and type don't yet exist together locally
			JSONArray nonExistingEvents = new JSONArray();
			DbElement.DbProperty<String> eventProperty = PointsAudit.properties.event;
			for(int i = 0; i < downloadResults.elements.length(); i++) {
				JSONObject pointsAuditObject = downloadResults.elements.getJSONObject(i);
				String uuid = pointsAuditObject.getString(eventUuidProperty.getName());
				String type = pointsAuditObject.getString(eventProperty.getName());
				HashSet<String> localTypes = localUuids.get(uuid);

				// One uuid can carry several event types, so the row is skipped only when this
				// exact pair exists locally. Pairs repeated within one download are all added.
				if(localTypes == null || !localTypes.contains(type)) {
					nonExistingEvents.put(pointsAuditObject);
				}
			}
			// Deleted ids in the results are not applied here.
			table.addAll(nonExistingEvents);
		} catch(Exception e) {
			// Any JSON error drops the whole batch, and nothing is added.
			Log.e("Ready4", "failed to update PointsAudit table: " + e.getMessage());
		}
	}
}
