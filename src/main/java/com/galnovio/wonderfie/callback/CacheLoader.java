/*
 * Wraps the cache package's CacheLoader with static helpers keyed by an API URL and a sync key.
 * Each helper builds a "cache" ApiRequest carrying the sync key as the "plugin" parameter, hands
 * it to a list or detail cache loader, and runs one operation on it. While a load runs, the
 * request is registered as a cleanable on the given activity and removed afterwards; a null
 * activity skips both steps. loadCache and loadCacheWithParams return null when the request URI is
 * invalid or the result is not usable.
 */
package com.galnovio.wonderfie.callback;

import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.log.Log;

import java.net.URISyntaxException;
import java.util.Map;

/**
 * The cache package class with the same simple name is always written fully qualified here so the
 * two do not clash.
 */
public class CacheLoader {
	public static CacheResult loadCache(BaseActivity activity, String apiUrl, String syncKey) {
		try {
			// List loads always pass true for exportCache.
			HttpRequest request = buildRequest(apiUrl, syncKey, true);
			if (activity != null) {
				activity.addCleanable(request);
			}
			com.galnovio.wonderfie.cache.CacheLoader loader  = com.galnovio.wonderfie.cache.CacheLoader.newListCache(request, syncKey, apiUrl);
			CacheResult result = loader.execute();
			if (activity != null) {
				activity.removeCleanable(request);
			}
			// A result that is present but not usable is dropped, so callers see either null or a
			// usable result.
			if (result != null && result.isUsable()) {
				return result;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static CacheResult loadCacheWithParams(
			BaseActivity activity,
			boolean isReload,
			String apiUrl,
			String syncKey,
			Map<String, String> params) {
		try {
			// isReload becomes the request's exportCache flag. params must not be null, because
			// its entries are iterated without a check.
			HttpRequest request = buildRequest(apiUrl, syncKey, isReload);
			for (Map.Entry<String, String> entry : params.entrySet()) {
				request.addParam(entry.getKey(), entry.getValue());
			}

			if (activity != null) {
				activity.addCleanable(request);
			}
			// Uses a detail cache, where loadCache uses the list cache.
			com.galnovio.wonderfie.cache.CacheLoader loader  = com.galnovio.wonderfie.cache.CacheLoader.newDetailCache(request, syncKey, apiUrl);
			CacheResult result = loader.execute();
			if (activity != null) {
				activity.removeCleanable(request);
			}
			if (result != null && result.isUsable()) {
				return result;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * All helpers here build their requests through this method, so every request targets the
	 * "cache" endpoint with plugin set to the sync key.
	 */
	public static HttpRequest buildRequest(String apiUrl, String syncKey, boolean exportCache) throws URISyntaxException {
		HttpRequest request = new ApiRequest("cache", apiUrl, false, exportCache);
		request.addParam("plugin", syncKey);
		return request;
	}

	public static void clearCache(String syncKey, String apiUrl) {
		try {
			HttpRequest request = buildRequest(apiUrl, syncKey, true);
			com.galnovio.wonderfie.cache.CacheLoader cacheLoader = com.galnovio.wonderfie.cache.CacheLoader.newListCache(request, syncKey, apiUrl);
			// startIncremental runs before resetTick; any exception from either is printed and
			// swallowed.
			cacheLoader.startIncremental();
			cacheLoader.resetTick();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void removeCache(String syncKey, String apiUrl) {
		try {
			HttpRequest request = buildRequest(apiUrl, syncKey, true);
			com.galnovio.wonderfie.cache.CacheLoader cacheLoader = com.galnovio.wonderfie.cache.CacheLoader.newListCache(request, syncKey, apiUrl);
			cacheLoader.setCacheEntry(syncKey, apiUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isCacheReady(BaseActivity activity, String apiUrl, String syncKey) {
		try {
			HttpRequest request = buildRequest(apiUrl, syncKey, true);
			if (activity != null) {
				activity.addCleanable(request);
			}
			com.galnovio.wonderfie.cache.CacheLoader cacheLoader = com.galnovio.wonderfie.cache.CacheLoader.newListCache(request, syncKey, apiUrl);
			// Calls load() here, where the other loads call execute(); the request is deregistered
			// only after the status has been logged.
			CacheResult result = cacheLoader.load();
			Log.verbose(CacheLoader.class, "stat:" + result.getStatus());
			if (activity != null) {
				activity.removeCleanable(request);
			}
			// Counts as ready when incremental loading has finished, even if the result itself is
			// not usable.
			return result.getStatus() == CacheResult.Status.incrementFinish || result.isUsable();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void refreshCache(String syncKey, String apiUrl) {
		// Uses a fresh cache loader with no request attached.
		new com.galnovio.wonderfie.cache.CacheLoader().setSessionEntry(syncKey, apiUrl);
	}
}
