/*
 * Fetches the brand web page URLs from the "brand"/"gwappUrl" API and stores them in the
 * "brandGwAppUrl" preferences. loadUrls blocks on the request and then answers from the
 * preferences, so a failed request still returns the last stored URLs.
 */
package com.galnovio.wonderfie.gwbrand;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.util.CommonUtils;

import org.json.JSONObject;

public final class BrandUrlLoader {
	private static SharedPreferences prefs() {
		return WFApp.getInstance().getSharedPreferences("brandGwAppUrl", Context.MODE_PRIVATE);
	}

	public static BrandUrls loadUrls() {
		try {
			ApiRequest request = new ApiRequest("brand", "gwappUrl", false);
			request.doPost();
			if (!request.isFailed()) {
				JSONObject json = new JSONObject(request.getResponseString());
				// Only RetCode 1 overwrites the stored URLs.
				if (CommonUtils.optInt(json, "RetCode", 0) == 1) {
					String simplifiedUrl = CommonUtils.optString(json, "url_s", null);
					String traditionalUrl = CommonUtils.optString(json, "url_t", null);
					// Defaults to an empty string, so every successful fetch writes url_def, and
					// the key marks that URLs were stored at least once.
					String defaultUrl = CommonUtils.optString(json, "url_def", "");
					// apply() updates the in-memory preferences at once, so the read below already
					// sees these values.
					prefs()
							.edit()
							.putString("url_s", simplifiedUrl)
							.putString("url_t", traditionalUrl)
							.putString("url_def", defaultUrl)
							.apply();
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		SharedPreferences pref = prefs();
		// Returns null only when no fetch has ever succeeded.
		if (pref.contains("url_def")) {
			BrandUrls brandUrls = new BrandUrls();
			brandUrls.simplifiedUrl = pref.getString("url_s", null);
			brandUrls.traditionalUrl = pref.getString("url_t", null);
			brandUrls.defaultUrl = pref.getString("url_def", null);
			return brandUrls;
		} else {
			return null;
		}
	}
}
