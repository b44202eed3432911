/*
 * Keeps a table holding a single element in step with the server, choosing whichever copy has the
 * later client-creation date. The constructor stores the id and creation-date property names that
 * both overrides read. On upload, an element without an id is created on the server and stored
 * back locally with the returned id. An element that has an id is fetched from the server and
 * overwritten there only when the local copy is newer. On download, the server copy replaces the
 * local one only when it is newer.
 */
package com.EvmeVan.db.serverhandlers;

import android.support.annotation.NonNull;
import android.util.Log;

import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.util.Util;

import java.util.List;

import org.json.JSONObject;

public class LtgServerSingletonHandler<T extends DbElement> extends LtgServerHandler<T> {

	private String idPropertyName;
	private String clientCreationDateName;
	public LtgServerSingletonHandler(DbTable<? extends DbElement> table) {
		super(table);
		DbElement.DbProperty<String> idProperty = table.getIdProperty();
		DbElement.DbProperty<String> clientCreationDateProperty = table.getClientCreationDateProperty();
		// Without both properties, or with an ignored creation-date property, only an error is
		// logged and both names stay null.
		if(idProperty == null || clientCreationDateProperty == null || clientCreationDateProperty.isIgnored()) {
			Log.e("Ready4", "singleton elements must contain id property and client-creation-date property (that are not ignored)");
		} else {
			this.idPropertyName = idProperty.getName();
			this.clientCreationDateName = clientCreationDateProperty.getName();
		}
	}

	/**
	 * There is only one element in the list of objects. If this element has an id value, sync the element based on the latest client-creation-date.
	 * If the element does not yet have an id value, create it.
	 * @param objects objects to add/update on the server
	 * @return the number of objects that were successfully uploaded to the server
	 */
	@Override
	protected int addObjects(@NonNull List<JSONObject> objects) {
		try {
			// Only the first object is used; an empty list throws, and the catch turns that into a
			// return of 0.
			JSONObject localObject = objects.get(0);
			if (!localObject.isNull(idPropertyName)) {
				// sync element based on latest client-creation-date
				String objectId = Util.getIdFromUri(localObject.getString(idPropertyName));
				// The element is fetched from the path made of the table name and the id part of
				// its uri.
				String resourceName = table.name + "/" + objectId;
				ServerRequest getElementsRequest = new ServerRequest.Builder(resourceName, ServerRequest.RequestName.GET_ELEMENTS).build();

				if (getElementsRequest.executeSynchronized()) {
					ServerRequest.DownloadResults downloadResults = getElementsRequest.getDownloadResults();
					JSONObject serverObject = downloadResults.elements.getJSONObject(0);

					String serverCreationDate = null;
					if(!serverObject.isNull(clientCreationDateName)) {
						serverCreationDate = serverObject.getString(clientCreationDateName);
					}
					String localCreationDate = null;
					if(!localObject.isNull(clientCreationDateName)) {
						localCreationDate = localObject.getString(clientCreationDateName);
					}

					// && binds tighter than ||, so the local copy is uploaded when the server has
					// no creation date, or when both dates exist and the local one is later. Equal
					// dates or a missing local date keep the server copy and fall through to
					// return 1.
					if (serverCreationDate == null || localCreationDate != null && Util.parseDate(localCreationDate, true).after(Util.parseDate(serverCreationDate, true))) {
						ServerRequest updateRequest = new ServerRequest.Builder(resourceName, ServerRequest.RequestName.UPDATE_ELEMENT).setObjectToUpload(localObject).build();
						updateRequest.executeSynchronized();
						return updateRequest.getNumUploadedObjects();
					}
				}
			} else {
				// create element
				ServerRequest addElementRequest = new ServerRequest.Builder(table.name, ServerRequest.RequestName.ADD_ELEMENT).setObjectToUpload(localObject).build();
				if (addElementRequest.executeSynchronized()) {
					String responseMessage = addElementRequest.getResponseMessage();
					JSONObject newObject = new JSONObject(responseMessage);
					// The response is parsed as the created element, and its id value is written
					// into the local object, which then becomes the table's only row.
					String resourceUri = newObject.getString(table.getIdProperty().getName());
					localObject.put(idPropertyName, resourceUri);
					table.removeAll();
					table.add(localObject);
					return addElementRequest.getNumUploadedObjects();
				}
			}
			// no upload request was sent or completed; the element counts as handled
			return 1;
		} catch(Exception e) {
			Log.d("LTG", "can't create/update singleton - " + table.name + ": " + e.getMessage());
		}
		// Reached only after an exception, such as a missing field or an unparsable date, so
		// sendNewObjects reports a failure.
		return 0;
	}

	/**
	 * Sync the local element based on the latest client-creation-date
	 */
	@Override
	protected void updateLocalTable(ServerRequest.DownloadResults downloadResults) {
		try {
			JSONObject serverObject = downloadResults.elements.getJSONObject(0);
			List<?> localObjects = table.getAll();
			// With an empty table there is no local date, so the server copy is stored.
			DbElement localObject = localObjects.isEmpty() ? null : (DbElement) localObjects.get(0);
			String localCreationDate = null;
			if(localObject != null) {
				localCreationDate = localObject.getClientCreationDateValue();
			}

			String serverCreationDate = null;
			if(!serverObject.isNull(clientCreationDateName)) {
				serverCreationDate = serverObject.getString(clientCreationDateName);
			}
			// This mirrors the upload rule: the server copy replaces the local row when the local
			// date is missing, or when the server date is strictly later.
			if (localCreationDate == null || serverCreationDate != null && Util.parseDate(serverCreationDate, true).after(Util.parseDate(localCreationDate, true))) {
				table.removeAll();
				table.add(serverObject);
			}
		} catch(Exception e) {
			Log.d("LTG", "can't update local singleton - " + table.name + ": " + e.getMessage());
		}
	}
}
