/*
 * Service that the widget's collection adapter binds to; it records an analytics event when
 * created and returns a new AlbumRemoteViewsFactory for each request.
 */
package com.galnovio.wonderfie.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.runtime.Analytics;
import com.galnovio.wonderfiebook.R;

public class AppWidgetService_book extends RemoteViewsService {
	@Override
	public void onCreate() {
		super.onCreate();
		Analytics.getInstance().trackEvent(WFApp.a().getString(R.string.ga_bookbasic_appwidget),
                WFApp.a().getString(R.string.ga_add), "");
	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		getApplicationContext();
		// The factory ignores the intent, so every widget instance shows the same data from shared
		// preferences.
		return new AlbumRemoteViewsFactory();
	}

}
