/*
 * Builds Intents for the photo screen and for a gimbal settings screen whose Activity class name
 * is read from config. An unknown class name falls back to Setting.
 */
package com.torrodor.analytics;

import android.content.Context;
import android.content.Intent;

import com.torrodor.camera.CameraParams;
import com.torrodor.integration.Setting;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.util.AppConfig;

public final class IntentFactory {

	public static Intent createPhotoIntent(Context context) {
		return new Intent(context, PhotoActivity.class);
	}

	public static Intent createGimbalSettingIntent(Context context, CameraParams cameraParams) {
		Class<?> cls = null;
		try {
			cls = Class.forName(AppConfig.getInstance().getString("Gw", "gimbalSettingActivityClassName"));
		} catch (ClassNotFoundException e) {
			cls = Setting.class;
		}
		Intent intent = new Intent(context, cls);
		// The extra's key is CameraParams's canonical class name, so the receiving screen must
		// read it with the same key.
		intent.putExtra(CameraParams.class.getCanonicalName(), cameraParams);
		return intent;
	}

}
