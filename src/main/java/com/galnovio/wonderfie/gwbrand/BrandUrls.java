/*
 * Holds three brand URLs and picks one from the device's default locale.
 */
package com.galnovio.wonderfie.gwbrand;

import com.galnovio.wonderfie.log.Log;

import java.util.Locale;

public final class BrandUrls {
	public String simplifiedUrl;
	public String traditionalUrl;
	public String defaultUrl;

	public final String getLocalizedUrl() {
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage().toLowerCase();
		String country = locale.getCountry().toLowerCase();
		Log.info(getClass(), "lang:" + lang + " country:" + country);
		// Chinese with country cn or sg gets the simplified URL; any other Chinese locale, such as
		// zh_TW or zh with no country, gets the traditional URL.
		if ("zh".equals(lang)) {
			if ("cn".equals(country) || "sg".equals(country)) {
				return simplifiedUrl;
			} else {
				return traditionalUrl;
			}
		}
		return defaultUrl;
	}
}
