/*
 * Moves rows of a DbTable between the device and the server, running each network step in an
 * AsyncTask on Util.THREAD_POOL_EXECUTOR and reporting to callbacks from onPostExecute.
 * sendNewObjects uploads through addObjects. downloadData fetches each resource's changes since
 * its stored last-sync date. updateData applies such a result through updateLocalTable and then
 * saves each resource's new sync date. Subclasses override addObjects and updateLocalTable to
 * change how one table is uploaded or merged, while the threading and callbacks stay here.
 */
package com.EvmeVan.db.serverhandlers;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.app.LocalStorage;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LtgServerHandler<T extends DbElement> implements DbTable.ServerHandler {

	/**
	 * Shared with subclasses, which use its name in request paths and write merged rows into it.
	 */
	protected DbTable table;
	public LtgServerHandler(DbTable<? extends DbElement> table) {
		this.table = table;
	}

	/****************
	 *   Upload Data   *
	 * ****** *******/
	@Override
	public void sendNewObjects(@NonNull final List<JSONObject> objects, @NonNull final DbTable.ServerSendCallback serverSendCallback) {
		// An empty list skips the background task and reports success at once.
		if(objects.size() > 0) {
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					return addObjects(objects);
				}

				@Override
				protected void onPostExecute(Integer numUploadedObjects) {
					super.onPostExecute(numUploadedObjects);
					// Success needs every object counted as uploaded; with 5 objects and 4
					// uploaded, onFailure receives 4.
					if(numUploadedObjects == objects.size()) {
						serverSendCallback.onSuccess();
					} else {
						Log.e("Ready4", "failed to upload table: " + table);
						serverSendCallback.onFailure(numUploadedObjects);
					}
				}
			}.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);
		} else {
			serverSendCallback.onSuccess();
		}
	}

	/**
	 * The implementation of this method depends on the table that it is used on.
	 * @param objects objects to add/update on the server
	 * @return the number of objects that were successfully uploaded to the server
	 */
	protected int addObjects(@NonNull List<JSONObject> objects) {
		// All objects go in one add-or-update request under the table's name; the caller is
		// doInBackground, so the request runs on the executor thread.
		ServerRequest serverRequest = new ServerRequest.Builder(this.table.name, ServerRequest.RequestName.ADD_UPDATE_ELEMENTS)
				.setObjectsToUpload(objects).build();
		serverRequest.executeSynchronized();
		return serverRequest.getNumUploadedObjects();
	}

	/****************
	 *   Download Data   *
	 * ****** *******/
	@Override
	public void downloadData(final List<String> resourceNames, final DbTable.ServerDownloadCallback serverGetCallback) {
		new AsyncTask<Void, Void, Map<String, ServerRequest.DownloadResults>>() {
			@Override
			protected Map<String, ServerRequest.DownloadResults> doInBackground(Void... params) {
				long startTime = System.currentTimeMillis();
				Map<String, ServerRequest.DownloadResults> downloadResultsMap = new HashMap<>();
				for(String resourceName : resourceNames) {
					String lastModifiedDate = LocalStorage.getInstance().get(LocalStorage.getLastSyncDateKey(resourceName));
					// Only non-content tables filter by device, and only once the stored sync date
					// is non-null. Content tables with no stored date use a default date from the
					// app's string resources, and they also ask for deleted ids.
					boolean filterByDevice = !LtgDatabase.contentTables.contains(table) && lastModifiedDate != null;
					if(lastModifiedDate == null && LtgDatabase.contentTables.contains(table)) {
						lastModifiedDate = LtgApp.getInstance().getString(R.string.ltg_property_last_modified_data);
					}
					// Non-content tables request at most 200 elements, while content tables pass
					// null.
					Integer getLimit = null;
					if (!LtgDatabase.contentTables.contains(table)) {
						getLimit = 200;
					}
					String userId = Util.getIdFromUri(User.singleton.get().getIdValue());
					ServerRequest getElements = new ServerRequest.Builder(resourceName, ServerRequest.RequestName.GET_ELEMENTS)
							.setModifiedDate(lastModifiedDate).setFilterByDevice(filterByDevice).setIncludeDeleted(LtgDatabase.contentTables.contains(table))
								.setGetLimit(getLimit).setUserId(userId).build();
					// One failed request discards the results already gathered and stops the loop,
					// so onDownload gets null rather than a partial map.
					if(!getElements.executeSynchronized()) {
						downloadResultsMap = null;
						break;
					}
					Log.d("Ready4", "download " + resourceName + "(" + getElements.getDownloadResults().elements.length() +
							", " + getElements.getDownloadResults().deletedIds.size() + "): " + (System.currentTimeMillis() - startTime));
					downloadResultsMap.put(resourceName, getElements.getDownloadResults());
				}
				return downloadResultsMap;
			}

			@Override
			protected void onPostExecute(Map<String, ServerRequest.DownloadResults> downloadResultsMap) {
				super.onPostExecute(downloadResultsMap);
				if(downloadResultsMap == null) {
					Log.e("Ready4", "failed to download table: " + table);
				}
				serverGetCallback.onDownload(downloadResultsMap);
			}
		}.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);
	}

	/****************
	 *   Update Data   *
	 * ****** *******/
	@Override
	public void updateData(final Map<String, ServerRequest.DownloadResults> downloadResultsMap, final Runnable callback) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				// The map must be non-null, such as a successful downloadData result; a null map
				// fails in this loop.
				for(Map.Entry<String, ServerRequest.DownloadResults> entry : downloadResultsMap.entrySet()) {
					ServerRequest.DownloadResults downloadResults = entry.getValue();
					// Resources with no new and no deleted elements are skipped, so their stored
					// sync date stays unchanged.
					if(downloadResults.elements.length() > 0 || downloadResults.deletedIds.size() > 0) {
						updateLocalTable(downloadResults);
						// The sync date advances only after the rows are written, so the next
						// download asks for changes since this response's date.
						LocalStorage.getInstance().set(LocalStorage.getLastSyncDateKey(entry.getKey()), downloadResults.getDate);
					}
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);
				// Runs after every entry has been applied; the Boolean result is always true.
				callback.run();
			}
		}.executeOnExecutor(Util.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Update a table's data received from the server
	 * @param downloadResults results returned from the server
	 */
	protected void updateLocalTable(ServerRequest.DownloadResults downloadResults) {
		// LtgServerUserLogHandler calls this first and then prunes older rows, while
		// LtgServerSingletonHandler and LtgServerPointsHandler replace it.
		table.addAll(downloadResults.elements);
		table.removeByIds(downloadResults.deletedIds);
	}
}
