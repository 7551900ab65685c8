/*
 * Broadcast receiver for the book widget. onUpdate binds each widget instance's collection view to
 * AppWidgetService_book and wires the item template and the next, prior, main, empty-view and
 * settings controls to PendingIntents that broadcast custom actions back to this class. onReceive
 * dispatches those actions to start an activity or flip the album view, and on APPWIDGET_UPDATE it
 * asks every instance's collection to reload, which runs the factory's onDataSetChanged.
 * sendRefreshBroadcast is how a settings change starts that reload.
 */
package com.galnovio.wonderfie.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.gui.BookActivity;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfiebook.R;

public class AppWidgetProvider_book extends AppWidgetProvider {
    /**
     * Custom actions set by buildPendingIntent and matched only in onReceive; the two must stay
     * equal.
     */
    private static final String UPDATE_ALBUM_ITEMCLICK = "com.galnovio.album.itemclick";
    private static final String UPDATE_ALBUM_SHOWNEXT = "com.galnovio.album.shownext";
    private static final String UPDATE_ALBUM_SHOWPRIOR = "com.galnovio.album.showprior";
    private static final String UPDATE_GOTO_MAIN = "com.galnovio.album.gotomain";
    private static final String UPDATE_SETTING = "com.heimavistat.album.settings"; 
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.verbose(getClass(), "onReceive:" + action);
		if (action.equals(UPDATE_ALBUM_ITEMCLICK)) {
			// The extras merge the factory's fill-in values (album_seq, position) with the
			// template's widget id; NEW_TASK is required because the start comes from the
			// application context, not an activity.
			Intent i = new Intent(WFApp.a(), BookActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtras(intent.getExtras());;
			WFApp.a().startActivity(i);
		} else if (action.equals(UPDATE_ALBUM_SHOWNEXT)) {
			// A fresh RemoteViews carrying only showNext is merged by partiallyUpdateAppWidget, so
			// the adapter and click intents set in onUpdate survive; it applies to every instance
			// of this provider, not just the one clicked.
			RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.appwidget_book);
			  rv.showNext(R.id.appwidget_album_view);
			  AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AppWidgetProvider_book.class)),rv);
		    
		} else if (action.equals(UPDATE_ALBUM_SHOWPRIOR)) {
			RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.appwidget_book);
			  rv.showPrevious(R.id.appwidget_album_view);
			  AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AppWidgetProvider_book.class)),rv);
		} else if (action.equals(UPDATE_GOTO_MAIN)) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setClassName(WFApp.a(), "com.galnovio.wonderfie.gui.MainActivity");
			WFApp.a().startActivity(i);
		} else if(action.equals(UPDATE_SETTING)){
			Intent i = new Intent(WFApp.a(), AppWidgetSettingActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			WFApp.a().startActivity(i);
		} else if (action.equals(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
		    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		    int ids[] = mgr.getAppWidgetIds(new ComponentName(context, AppWidgetProvider_book.class));
		    mgr.notifyAppWidgetViewDataChanged(ids, R.id.appwidget_album_view);
		}
		// The base class still handles the standard widget actions, calling onUpdate, onDeleted
		// and the others.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.verbose(getClass(), "appwidget update");
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			
			Intent appWidgetService = new Intent(context, AppWidgetService_book.class);
			appWidgetService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Using the intent's own URI as its data makes intents for different widget ids
			// unequal under Intent.filterEquals, so each id gets its own adapter binding instead
			// of sharing one.
			appWidgetService.setData(Uri.parse(appWidgetService.toUri(Intent.URI_INTENT_SCHEME)));
	        // Set up the RemoteViews object to use a RemoteViews adapter. 
	        // This adapter connects
	        // to a RemoteViewsService  through the specified intent.
	        // This is how you populate the data.
	        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.appwidget_book);
	        rv.setRemoteAdapter(appWidgetId, R.id.appwidget_album_view, appWidgetService);
	        rv.setEmptyView(R.id.appwidget_album_view, R.id.appwidget_empty_view);
	        
	        // This section makes it possible for items to have individualized
	        // behavior.
	        // It does this by setting up a pending intent template. Individuals
	        // items
	        // can fill in details for this template to trigger a specific action
	        // on item click.
	        PendingIntent clickPendingIntentTemplate = buildPendingIntent(context, appWidgetId, appWidgetService, UPDATE_ALBUM_ITEMCLICK);
	        rv.setPendingIntentTemplate(R.id.appwidget_album_view, clickPendingIntentTemplate);
		       
	        //click custom view intent
	        PendingIntent nextViewPendingIntent = buildPendingIntent(context, appWidgetId, appWidgetService, UPDATE_ALBUM_SHOWNEXT);
	        rv.setOnClickPendingIntent(R.id.appwidget_next, nextViewPendingIntent); 
	        
	        PendingIntent priorViewPendingIntent = buildPendingIntent(context, appWidgetId, appWidgetService, UPDATE_ALBUM_SHOWPRIOR);
	        rv.setOnClickPendingIntent(R.id.appwidget_prior, priorViewPendingIntent); 
	        
	        PendingIntent mainViewPendingIntent = buildPendingIntent(context, appWidgetId, appWidgetService, UPDATE_GOTO_MAIN);
	        rv.setOnClickPendingIntent(R.id.appwidget_main, mainViewPendingIntent); 
	       
	        rv.setOnClickPendingIntent(R.id.appwidget_empty_view, mainViewPendingIntent); 
	        
	        PendingIntent clockViewPendingIntent = buildPendingIntent(context, appWidgetId, appWidgetService, UPDATE_SETTING);
	        rv.setOnClickPendingIntent(R.id.appwidget_settings, clockViewPendingIntent); 
	        
	        // This replaces the instance's whole view, unlike the partial updates in onReceive.
	        appWidgetManager.updateAppWidget(appWidgetId, rv);
	        Log.verbose(getClass(), "update appwidget");
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * The action tells the buttons apart and the data URI, built from the service intent that
	 * carries the widget id, tells widget instances apart; with request code 0 and no flags, an
	 * existing matching PendingIntent is reused as is.
	 */
	private static PendingIntent buildPendingIntent(Context context, int appWidgetId, Intent service, String action){
	    Intent intent = new Intent(context, AppWidgetProvider_book.class);
	    intent.setAction(action);
	    intent.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    intent.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
	    return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
	
	/**
	 * Sends an implicit APPWIDGET_UPDATE with no widget ids; onReceive turns it into a
	 * data-changed notice for all instances.
	 */
	public static void sendRefreshBroadcast() { 
	    Log.verbose(AppWidgetProvider_book.class, "appwidget refresh");
	    Intent intent = new Intent(); 
	    intent.setAction("android.appwidget.action.APPWIDGET_UPDATE"); 
	    WFApp.a().sendBroadcast(intent); 
	    } 
}
