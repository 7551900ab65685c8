package com.galnovio.wonderfie.gwbrand;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.galnovio.wonderfie.gui.BaseActivity;

/**
 * The dock button's way out when the app has no dock screen of its own: the brand's web page,
 * whose address the backend gives (BrandUrlLoader), in the language of the phone.
 */
public final class BrandLauncher {
	private static BrandLauncher instance;

	private volatile BrandUrls urls;

	public static synchronized BrandLauncher getInstance() {
		if (instance == null) {
			instance = new BrandLauncher();
		}
		return instance;
	}

	/**
	 * Asks the backend for the brand addresses (the last good ones if it can't be reached); a
	 * network call, so not on the UI thread.
	 */
	public void reloadUrls() {
		urls = BrandUrlLoader.loadUrls();
	}

	/**
	 * Opens the brand page for the phone's language in the browser. Nothing happens before the
	 * addresses are known.
	 */
	public void openApp(BaseActivity activity) {
		BrandUrls known = urls;
		if (known == null) {
			return;
		}
		String url = known.getLocalizedUrl();
		if (TextUtils.isEmpty(url)) {
			return;
		}
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
