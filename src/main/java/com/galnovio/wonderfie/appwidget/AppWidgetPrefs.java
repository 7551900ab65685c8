/*
 * Static accessors for the widget settings kept in the app's private "data" SharedPreferences. The
 * mode defaults to 2, the all-books case, and the album and tag seqs default to -1, which the
 * factory treats as unset. The factory reads these on each data refresh, and the settings activity
 * writes them; it writes the tag seq key directly.
 */
package com.galnovio.wonderfie.appwidget;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;

public final class AppWidgetPrefs {

	public static int getMode() {
		SharedPreferences spre = WFApp.a().getSharedPreferences("data",
				Context.MODE_PRIVATE);
		return spre.getInt("appwidget_mode", 2);
	}

	public static void setMode(int mode) {
		SharedPreferences sp = WFApp.a().getSharedPreferences("data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("appwidget_mode", mode);
		// commit writes synchronously, so the value is stored before the settings activity sends
		// its refresh broadcast.
		editor.commit();
	}

	public static int getAlbumSeq() {
		SharedPreferences spre = WFApp.a().getSharedPreferences("data",
				Context.MODE_PRIVATE);
		return spre.getInt("appwidget_album_seq", -1);
	}

	public static void setAlbumSeq(int currentAlbumSeq) {
		SharedPreferences sp = WFApp.a().getSharedPreferences("data",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("appwidget_album_seq", currentAlbumSeq);
		editor.commit();
	}

	public static int getTagSeq() {
		SharedPreferences spre = WFApp.a().getSharedPreferences("data",
				Context.MODE_PRIVATE);
		return spre.getInt("appwidget_tag_seq", -1);
	}
}
