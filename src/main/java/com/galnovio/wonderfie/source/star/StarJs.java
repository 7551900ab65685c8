/*
 * Exposes gotoDetail to JavaScript in the star list page and opens StarDetailActivity with the
 * JSON string that the page passes. WebView calls interface methods off the UI thread, so the
 * launch is posted to the top activity's UI thread. When there is no top activity, the call does
 * nothing.
 */
package com.galnovio.wonderfie.source.star;

import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.galnovio.wonderfie.JsInterface;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.runtime.ActivityStack;

public class StarJs extends JsInterface {

	@JavascriptInterface
	public void gotoDetail(final String stardetail) {
		final Bundle bundle = new Bundle();
		bundle.putString("stardetail", stardetail);

		final BaseActivity activity = ActivityStack.getInstance().getTopActivity();
		if (null != activity) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ActivityRequest request = new ActivityRequest();
					request.setBundle(bundle);
					activity.launchActivity(request, StarDetailActivity.class);
				}
			});
		}
	}

}
