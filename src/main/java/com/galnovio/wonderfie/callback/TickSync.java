/*
 * Pulls incremental updates from a server in both directions and keeps its position in the private
 * "listTick" preferences under keys prefixed by tickPrefix. "_max" holds the newest tick seen,
 * "_min" the oldest, and "_isNext" whether more data is pending. setTickPrefix must be called
 * before any other method, or the keys start with "null". Each pull posts the stored tick as
 * "Tick", passes the parsed response to the SyncCallback, then stores the new bounds with
 * commit(), which finishes writing before the method returns.
 */
package com.galnovio.wonderfie.callback;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.util.CommonUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TickSync {
	private SharedPreferences prefs;
	private String serverUrl;
	private String tickPrefix;
	private SyncCallback callback;

	public TickSync(String serverUrl, SyncCallback callback) {
		this.serverUrl = serverUrl;
		this.callback = callback;
		prefs = WFApp.getInstance().getSharedPreferences("listTick", Context.MODE_PRIVATE);
	}

	/**
	 * Returns true for any response that did not fail and parses as JSON, even one without
	 * "TickMax"; in that case no callback fires and no tick is stored. Returns false when the
	 * request fails or the body is not valid JSON.
	 */
	public final boolean pullNewer(String apiUrl, Map<String, String> params) {
		try {
			ApiRequest request = new ApiRequest(serverUrl, apiUrl);
			if (params != null && params.size() > 0) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					request.addParam(entry.getKey(), entry.getValue());
				}
			}
			int maxValue = prefs.getInt(tickPrefix + "_max", 0);
			// Sends Tick 0 when no "_max" entry has been stored.
			request.addParam("Tick", String.valueOf((long) maxValue));
			request.doPost();
			if (!request.isFailed()) {
				JSONObject retJson = new JSONObject(request.getResponseString());
				if (retJson.has("TickMax")) {
					int tickMax = CommonUtils.optInt(retJson, "TickMax", -1);
					boolean isNext = CommonUtils.optInt(retJson, "IsNext", 0) == 1;
					int tickMin = CommonUtils.optInt(retJson, "TickMin", -1);
					// IsNext 1 fires onSynced and skips deletion reporting; IsNext 0 leaves the
					// stored "_isNext" flag as it was.
					if (isNext) {
						if (callback != null) {
							callback.onSynced(params);
						}
						saveIsNext(true);
					} else {
						try {
							// getJSONArray throws when "Deleted" is absent, and the empty catch
							// turns that into no deletion callback.
							JSONArray deleted = retJson.getJSONArray("Deleted");
							if (deleted != null && deleted.length() > 0 && callback != null) {
								callback.onDeleted(deleted);
							}
						} catch (Exception ignored) {
						}
					}

					if (callback != null) {
						callback.onSyncedWithData(params, retJson);
					}

					// -1 is the default for a missing TickMax, so such a response keeps the
					// previous maximum. For example, TickMax 120 stores 120, and the next
					// pullNewer sends Tick 120.
					if (tickMax != -1) {
						prefs.edit().putInt(tickPrefix + "_max", tickMax).commit();
					}
					saveMin(tickMin);
				}

				return true;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return false;
	}

	/**
	 * Unlike pullNewer, reports deletions and stores IsNext, true or false, after every response
	 * that did not fail.
	 */
	public final boolean pullOlder(String apiUrl, Map<String, String> params) {
		try {
			ApiRequest request = new ApiRequest(serverUrl, apiUrl);
			if (params != null && params.size() > 0) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					request.addParam(entry.getKey(), entry.getValue());
				}
			}
			// Pages backwards from the stored minimum, or from 0 if none has been saved.
			int minValue = prefs.getInt(tickPrefix + "_min", 0);
			request.addParam("Tick", String.valueOf((long) minValue));
			request.doPost();
			if (!request.isFailed()) {
				JSONObject retJson = new JSONObject(request.getResponseString());
				boolean isNext = CommonUtils.optInt(retJson, "IsNext", 0) == 1;
				int tickMin = CommonUtils.optInt(retJson, "TickMin", -1);
				try {
					JSONArray deleted = retJson.getJSONArray("Deleted");
					if (deleted != null && deleted.length() > 0 && callback != null) {
						callback.onDeleted(deleted);
					}
				} catch (Exception ignored) {
				}

				if (callback != null) {
					callback.onSyncedWithData(params, retJson);
				}

				saveMin(tickMin);
				saveIsNext(isNext);
				return true;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return false;
	}

	public final boolean isNext() {
		return prefs.getBoolean(tickPrefix + "_isNext", false);
	}

	/**
	 * Removes all three keys for the current prefix, so the next pullNewer and pullOlder both send
	 * Tick 0.
	 */
	public final void clearTicks() {
		prefs
				.edit()
				.remove(tickPrefix + "_min")
				.remove(tickPrefix + "_max")
				.remove(tickPrefix + "_isNext")
				.commit();
	}

	public final void setTickPrefix(String tickPrefix) {
		this.tickPrefix = tickPrefix;
	}

	/**
	 * -1 means TickMin was absent, so the stored minimum is kept.
	 */
	private void saveMin(int tickValue) {
		if (tickValue != -1) {
			prefs.edit().putInt(tickPrefix + "_min", tickValue).commit();
		}
	}

	private void saveIsNext(boolean isNext) {
		prefs.edit().putBoolean(tickPrefix + "_isNext", isNext).commit();
	}
}
