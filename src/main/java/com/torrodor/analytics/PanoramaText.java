/*
 * Picks a label for a panorama type: 10 gives 180, 40 gives 180 centered and 20 gives 360. Any
 * other type, or an empty string resource, gives the generic Panorama label.
 */
package com.torrodor.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.torrodor.ui.R;

public final class PanoramaText {

	public static String getPanoramaLabel(Context context, int panoramaType) {
		String mPanoramaLabel = null;
		if (panoramaType == 10) {
			mPanoramaLabel = context.getString(R.string.gw_panorama_180);
		} else if (panoramaType == 40) {
			mPanoramaLabel = context.getString(R.string.gw_panorama_180_center);
		} else if (panoramaType == 20) {
			mPanoramaLabel = context.getString(R.string.gw_panorama_360);
		}
		return TextUtils.isEmpty(mPanoramaLabel) ? context.getString(R.string.Panorama) : mPanoramaLabel;
	}

}
