/*
 * Obtains a device salt from the API gateway and caches it in the private "data"
 * SharedPreferences. The lazily created singleton loads the stored salt when it is constructed.
 * getToken either returns that salt or runs a two-step exchange: it requests a token, then
 * registers the device with that token and a checksum, and saves the salt the server returns.
 */
package com.galnovio.wonderfie.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.log.Log;

import java.net.URI;

import org.json.JSONObject;

public final class TokenStore {
	private static TokenStore instance;

	private String salt;

	private TokenStore() {
		SharedPreferences preferences = WFApp.getInstance()
				.getSharedPreferences("data", Context.MODE_PRIVATE);
		salt = preferences.getString("salt", "");
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static TokenStore getInstance() {
		if (instance == null) {
			instance = new TokenStore();
		}
		return instance;
	}

	public final synchronized String getToken(String apnToken) {
		// Contacts the server when an APN token is given or no salt is cached yet. Otherwise it
		// returns the cached salt without any network access.
		if (!TextUtils.isEmpty(apnToken) || TextUtils.isEmpty(salt)) {
			Log.debug(getClass(), "registerDevice:" + apnToken);
			String url = ApiRequest.getInstance().getGatewayUrl();
			try {
				HttpRequest http = new HttpRequest(new URI(url));

				JSONObject json = new JSONObject();
				String token = "";
				JSONObject respJson = null;
				http.addParam("op", "token");
				http.doPost();
				// If the request fails, json stays empty and token stays "", so the method skips
				// registration and returns an empty string.
				if (!http.isFailed()) {
					json = new JSONObject(http.getResponseString());
				}
				if (json.has("token")) {
					token = json.getString("token");
				}
				if (!TextUtils.isEmpty(token)) {// register device
					// The checksum is the first six hex characters of the MD5 of the device id, a
					// fixed string and the server token.
					String hexChk = CommonUtils.md5Hex((SystemUtils.getDeviceId() + "YOUR_CHECKSUM_SALT"
							+ token).getBytes());
					String chk = hexChk.substring(0, 6);
					http.addParam("op", "register");
					http.addParam("devCode", SystemUtils.getDeviceId());
					int devType = WFApp.getInstance().getDevType();
					http.addParam("devType", devType + "");
					http.addParam("token", token);
					http.addParam("chk", chk);
					http.addParam("apnToken", apnToken);
					http.doPost();
					if (!http.isFailed()) {
						respJson = new JSONObject(http.getResponseString());
					}
					// A failed register call returns an empty string. A response without a salt
					// also falls through to the empty return below.
					if (respJson == null) {
						return "";
					}
					if (respJson.has("salt")) {
						salt = respJson.getString("salt");
						SharedPreferences preferences = WFApp
								.getInstance()
								.getSharedPreferences("data",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("salt", salt);
						editor.commit();
						return salt;
					}
				}
			} catch (Exception e) {
				// Any exception, such as a bad URI or malformed JSON, is printed and ends in an
				// empty string.
				e.printStackTrace();
			}
			return "";
		} else {
			return salt;
		}
	}

	/**
	 * getSalt is an alias for getToken.
	 */
	public final String getSalt(String apnToken) { return getToken(apnToken); }
}
