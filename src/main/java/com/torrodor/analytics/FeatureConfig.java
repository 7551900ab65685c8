/*
 * Reads app feature settings from AppConfig's "Gw" module and turns the string values into
 * booleans, numbers and lists, with fixed defaults where a value is empty or will not parse. Most
 * accessors are static and read the setting again on every call. init copies a set of these values
 * into Preferences, FeatureFlags and FaceView. The single instance, created lazily by
 * InstanceHolder, only caches the live type list.
 */
package com.torrodor.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.torrodor.camera.FaceView;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.FeatureFlags;
import com.torrodor.lib.Preferences;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class FeatureConfig {
	private List<String> liveTypes;

	private FeatureConfig() {
	}

	public static boolean isRemoteVideoPrepare() {
		// Case-sensitive: only the exact string "true" counts, while the accessors below that use
		// equalsIgnoreCase also accept "TRUE" or "True". Any other value, empty included, gives
		// false.
		return "true".equals(getConfig("Gw", "isRemoteVideoPrepare"));
	}

	public static boolean isNoVideoAreaRotation() {
		return "true".equals(getConfig("Gw", "isNoVideoAreaRotation"));
	}

	public static boolean isSupportBlueHeadset() {
		return "true".equals(getConfig("Gw", "isSupportBlueHeadset"));
	}

	public static boolean isNotShowZoomSeekBar() {
		return "true".equals(getConfig("Gw", "isNotShowZoomSeekBar"));
	}

	public static boolean isEnablePhotoScale() {
		return "true".equals(getConfig("Gw", "isEnablePhotoScale"));
	}

	public static boolean isEnableBroadcastLive() {
		return "true".equals(getConfig("Gw", "isEnableBroadcastLive"));
	}

	public static boolean isBetaOptionOpen() {
		return "true".equals(getConfig("Gw", "isBetaOptionOpen"));
	}

	public static boolean isPopChooseVideoSpeed() {
		return "true".equals(getConfig("Gw", "isPopChooseVideoSpeed"));
	}

	public static boolean isOppositeGimbal() {
		return "true".equals(getConfig("Gw", "isOppositeGimbal"));
	}

	private static float getFaceTrackingFrameSizeRatio() {
		float ration = 0.2f;
		try {
			// The default 0.2 is kept when the value does not parse as a float.
			ration = Float.parseFloat(getConfig("Gw", "faceTrackingFrameSizeRatio"));
		} catch (NumberFormatException e) {
		}
		return ration;
	}

	public static FeatureConfig getInstance() {
		return InstanceHolder.instance;
	}

	private static String getConfig(String module, String key) {
		return AppConfig.getInstance().getString(module, key);
	}

	/**
	 * Copies config values into Preferences and FeatureFlags, so anything later read from those
	 * reflects the config as it stood when init ran.
	 */
	public static void init(Context context) {
		Preferences.setTrackingSpeedCustom(context, isTrackingSpeedCustom());
		// getDefTrackingSpeed checks the speed against the configured list, so the stored default
		// is always one of that list's entries.
		Preferences.defaultTrackingSpeed = getInstance().getDefTrackingSpeed();
		Preferences.setFaceTrackingFrameSizeRatio(context, getFaceTrackingFrameSizeRatio());
		String defRemoteTimerSec = getConfig("Gw", "defRemoteTimerSec");
		// An empty value falls back to 2; any other value is parsed directly and must be a whole
		// number.
		Preferences.defaultRemoteCountdown = !TextUtils.isEmpty(defRemoteTimerSec) ? Integer.parseInt(
				defRemoteTimerSec) : 2;
		FeatureFlags.enablePhotoScale = isEnablePhotoScale();
		FeatureFlags.supportBlueHeadset = isSupportBlueHeadset();
		FeatureFlags.oppositeGimbal = isOppositeGimbal();
		int[] picPreviewSize = null;
		String picPreviewRatio = getConfig("Gw", "PicPreviewRatio");
		// Example: "16:9" splits into two parts and stores width 16 and height 9. A value without
		// exactly one colon, such as "4:3:1", leaves the stored size unchanged.
		String[] arrays = picPreviewRatio.split(":");
		if (arrays.length == 2) {
			picPreviewSize = new int[] {
				Integer.valueOf(arrays[0]), Integer.valueOf(arrays[1])
			};
		}
		if (null != picPreviewSize) {
			Preferences.setPicPreviewSizeWidth(context, picPreviewSize[0]);
			Preferences.setPicPreviewSizeHeight(context, picPreviewSize[1]);
		}
		FaceView.wfApp = WFApp.getInstance().getFaceViewSetting();
	}

	public static boolean isMoveFastDock(String name) {
		String domains = getConfig("Gw", "supportMoveFastDocks");
		// Exact match against comma-separated names with no trimming, so "A, B" matches "A" and "
		// B" but not "B".
		List<String> list = Arrays.asList(domains.split(","));
		return list.contains(name);
	}

	/**
	 * start via software
	 */
	public static boolean isStartSWFaceTrackingAuto() {
		return "true".equalsIgnoreCase(getConfig("Gw", "isStartSWFaceTrackingAuto"));
	}

	public static boolean isSettingPop() {
		return "true".equalsIgnoreCase(getConfig("Gw", "isSettingPop"));
	}

	public static boolean isConnectPop() {
		return "true".equalsIgnoreCase(getConfig("Gw", "isConnectPop"));
	}

	public static boolean isFaceModeChoice() {
		return "true".equalsIgnoreCase(getConfig("Gw", "isFaceModeChoice"));
	}

	public static boolean isVideoFaceTrackingChoice() {
		// This maker and model always get false, whatever the config says.
		if (DeviceInfo.manufacturer.equalsIgnoreCase("Asus") && (DeviceInfo.model.equalsIgnoreCase("ASUS_Z00AD"))) {
			return false;
		}
		return "true".equalsIgnoreCase(getConfig("Gw", "isVideoFaceTrackingChoice"));
	}

	public static boolean isFiebotFaceTrackingCustom() {
		return "true".equalsIgnoreCase(getConfig("Gw", "isFiebotFaceTrackingCustom"));
	}

	public static boolean isStickFaceTrackingCustom() {
		return "true".equalsIgnoreCase(getConfig("Gw", "isStickFaceTrackingCustom"));
	}

	public static boolean isNewPanorama() {
		return "true".equalsIgnoreCase(getConfig("Gw", "isNewPanorama"));
	}

	public static boolean isSettingCheckVersion() {
		return "true".equals(getConfig("Gw", "isSettingCheckVersion"));
	}

	public static boolean isIncreaseScreenBrightness() {
		return "true".equals(getConfig("Gw", "isIncreaseScreenBrightness"));
	}

	public static boolean isShowResolution() {
		return "true".equals(getConfig("Gw", "isShowResolution"));
	}

	public static ArrayList<Integer> getStickTimerSec() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		try {
			String config = getConfig("Gw", "stickTimerSec");
			// Expects a JSON array of integers such as "[3,5,10]"; malformed JSON or an empty
			// array gives the default 0, 1, 2.
			JSONArray array = new JSONArray(config);
			int length = array.length();
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					list.add(array.getInt(i));
				}
			}
		} catch (JSONException e) {
		}

		if (list.size() == 0) {
			list.add(0);
			list.add(1);
			list.add(2);
		}
		return list;
	}

	/**
	 * How the camera screen is laid out; 1 shows the large thumbnail. Empty or unparsable gives 0.
	 */
	public static int getDisplayMode() {
		int mode = 0;
		try {
			mode = Integer.parseInt(getConfig("Gw", "displayMode"));
		} catch (NumberFormatException e) {
		}
		return mode;
	}

	public static int getFiebotVideoFastType() {
		// 1 is the default when the value does not parse.
		int type = 1;
		try {
			String config = getConfig("Gw", "fiebotVideoFastType");
			type = Integer.parseInt(config);
		} catch (NumberFormatException e) {
		}
		return type;
	}

	public static boolean isVideoFaceTrackingAuto() {
		return "true".equals(getConfig("Gw", "isVideoFaceTrackingAuto"));
	}

	public static boolean isManualEnable() {
		return "true".equals(getConfig("Gw", "isManualEnable"));
	}

	public static boolean isManualSetting() {
		return "true".equals(getConfig("Gw", "isManualSetting"));
	}

	public static boolean isTrackingSpeedCustom() {
		return "true".equals(getConfig("Gw", "isTrackingSpeedCustom"));
	}

	public static boolean isConnectRemote() {
		return "true".equals(getConfig("Gw", "isConnectRemote"));
	}

	public static boolean isObjectTrackingEnable() {
		return "true".equals(getConfig("Gw", "isObjectTrackingEnable"));
	}

	public static int getStickStartRotationCorrection() {
		int correction = 0;
		try {
			String config = getConfig("Gw", "stickStartRotationCorrection");
			correction = Integer.parseInt(config);
		} catch (NumberFormatException e) {
		}
		return correction;
	}

	public static int getDefTrackingSpeed() {
		// Example: with trackingSpeedList "[2,4]" and defTrackingSpeed "1", 1 is not in the list,
		// so the first entry, 2, is returned. With no usable list, the default list 0, 1, 2
		// contains 1, so 1 is returned.
		int def = 1;
		try {
			String trackingSpeedList = getConfig("Gw", "defTrackingSpeed");
			def = Integer.parseInt(trackingSpeedList);
		} catch (NumberFormatException e) {
		}
		ArrayList<Integer> trackingSpeedList2 = getTrackingSpeedList();
		if (!trackingSpeedList2.contains(def)) {
			// get(0) always finds an entry, because getTrackingSpeedList fills in 0, 1, 2 when its
			// list would be empty.
			return trackingSpeedList2.get(0);
		}
		return def;
	}

	public static ArrayList<Integer> getTrackingSpeedList() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		String config = getConfig("Gw", "trackingSpeedList");
		try {
			JSONArray array = new JSONArray(config);
			int length = array.length();
			for (int i = 0; i < length; i++) {
				list.add(array.getInt(i));
			}

		} catch (JSONException e) {
		}
		if (list.size() == 0) {
			list.add(0);
			list.add(1);
			list.add(2);
		}
		return list;
	}

	public static boolean isDoubleModeFrameOff() {
		return "true".equals(getConfig("Gw", "isDoubleModeFrameOff"));
	}

	public static int getStopVideoMode() {
		String config = getConfig("Gw", "stopVideoMode");
		// Empty gives 0; otherwise the value must be an integer string.
		return TextUtils.isEmpty(config) ? 0 : Integer.parseInt(config);
	}

	public static int getRemoteCaptureMode() {
		String config = getConfig("Gw", "remoteCaptureMode");
		// Same rule as getStopVideoMode: empty gives 0, anything else must parse as an integer.
		return TextUtils.isEmpty(config) ? 0 : Integer.parseInt(config);
	}

	/**
	 * Read once and cached on the singleton, so this instance does not see later config changes.
	 * Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
	 */
	public final List<String> getLiveTypes() {
		if (liveTypes == null) {
			liveTypes = Arrays.asList(getConfig("Gw", "liveTypes").split(","));
		}
		return liveTypes;
	}

	static final class InstanceHolder {
		/**
		 * Holder class: the instance is created when getInstance first touches this class, and
		 * class initialization runs only once, even with concurrent callers.
		 */
		static FeatureConfig instance = new FeatureConfig();
	}

}
