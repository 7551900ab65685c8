/*
 * Puts the given path into a Bundle under the "filepath" key, wraps it in an ActivityRequest, and
 * asks the calling activity to launch ChangeBackgroundActiviy by that class name.
 */
package com.galnovio.wonderfie.util;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.ActivityRequest;

public final class BackgroundLauncher {
	
	public static void launchChangeBackground(BaseActivity context, String path) {
		Bundle bs = new Bundle();
		bs.putString("filepath", path);
		ActivityRequest request = new ActivityRequest();
		request.setBundle(bs);
		
		context.launchActivityByName(request, "com.galnovio.wonderfie.gui.ChangeBackgroundActiviy");
	}
	
}
