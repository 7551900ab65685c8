/*
 * Receives TickSync results: a sync with more data pending, deleted entries, and each parsed
 * response.
 */
package com.galnovio.wonderfie.callback;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SyncCallback {
	void onSynced(Map<String, String> paramMap);

	void onDeleted(JSONArray deletedList);

	void onSyncedWithData(Map<String, String> paramMap, JSONObject json);
}
