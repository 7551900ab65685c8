/*
 * Each method opens the same private preferences file and either reads one key with a default or
 * writes one key. Reads are not cached here: every call goes back to SharedPreferences, which
 * keeps the loaded file in memory. Writes use commit, which saves synchronously on the calling
 * thread, or apply, which updates memory at once and saves in the background; either way a
 * following getter sees the new value. The public static default fields feed several getters, so
 * reassigning one changes what an unset key returns from then on. Several one-line methods only
 * delegate to another getter or setter under a second name.
 */
package com.torrodor.lib;

import android.content.Context;

/**
 * Typed access to the shared "TorroDor" preferences file that the base activities also use for
 * brightness.
 */
public final class Preferences {
    /**
     * Default for Tracking_Speed when unset; getTrackingSpeed reads this field at call time, so
     * assigning it later changes the result on any install that never saved a speed.
     */
    public static int defaultTrackingSpeed = 1;
    /**
     * Default for the remote countdown only; getCountDownSecFace uses its own literal 2, so
     * changing this field leaves an unset face countdown at 2.
     */
    public static int defaultRemoteCountdown = 2;
    /**
     * Read by getVideoTrackingSensitivity when its key is unset.
     */
    public static int defaultVideoSensitivity = 1;
    public static boolean defaultFlagOne = false;
    /**
     * Read by getShutterSound while Shutter_Sound is unset; once a value is stored, this field no
     * longer matters.
     */
    public static boolean defaultShutterSound = false;
    public static boolean defaultFlagTwo = false;
    /**
     * Read by getIsChoiceVideoFaceTracking and its alias isVideoFaceTracking when the key is
     * unset.
     */
    public static boolean defaultFaceTracking = false;

    public static boolean getBluetoothHeadset(Context context) {
        // Defaults to true, so a fresh install reports true before anything is stored.
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("BluetoothHeadset", true);
    }
    public static void setBluetoothHeadset(Context context, boolean useBluetoothHeadset) {
        // commit writes before returning, so on the main thread it blocks until the file is saved.
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("BluetoothHeadset", useBluetoothHeadset).commit();
    }
    /** The names the dock settings use for getBluetoothHeadset and setBluetoothHeadset. */
    public static boolean isBluetoothHeadsetEnabled(Context context) { return getBluetoothHeadset(context); }
    /**
     * Delegates, so it writes with commit like setBluetoothHeadset.
     */
    public static void setBluetoothHeadsetEnabled(Context context, boolean enabled) { setBluetoothHeadset(context, enabled); }
    public static int getPictureQuality(Context context) {
        // Back and front qualities live under separate keys, both defaulting to 0, so setting one
        // never changes the other.
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Picture_Quality", 0);
    }
    public static void setPictureQuality(Context context, int pictureQuality) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("Picture_Quality", pictureQuality).commit();
    }
    public static int getVideoQuality(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Video_Quality", 0);
    }
    public static void setVideoQuality(Context context, int videoQuality) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("Video_Quality", videoQuality).commit();
    }
    public static int getPictureQualityFront(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Picture_Quality_Front", 0);
    }
    /** The dock settings' name for getPictureQualityFront (the quality kept while the params are enabled). */
    public static int getPictureQualityWhenEnabled(Context context) { return getPictureQualityFront(context); }
    public static void setPictureQualityFront(Context context, int pictureQualityFront) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("Picture_Quality_Front", pictureQualityFront).commit();
    }
    public static int getVideoQualityFront(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Video_Quality_Front", 0);
    }
    /** The dock settings' name for getVideoQualityFront. */
    public static int getVideoQualityWhenEnabled(Context context) { return getVideoQualityFront(context); }
    public static void setVideoQualityFront(Context context, int videoQualityFront) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("Video_Quality_Front", videoQualityFront).commit();
    }
    public static boolean getShutterSound(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("Shutter_Sound", defaultShutterSound);
    }
    public static void setShutterSound(Context context, boolean shutterSound) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("Shutter_Sound", shutterSound).commit();
    }
    /**
     * Setter and getter share the ExposureValue key, which getExposureCompensation also reads.
     */
    public static void setExposureValue(Context context, int value) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("ExposureValue", value).commit();
    }
    public static int getExposureValue(Context context) {
        // getInt throws ClassCastException if this key was ever stored as another type, rather
        // than returning 0; the same holds for every typed getter here.
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("ExposureValue", 0);
    }
    /** The dock settings' name for getExposureValue. */
    public static int getExposureCompensation(Context context) { return getExposureValue(context); }
    public static int getTrackingSpeed(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Tracking_Speed", defaultTrackingSpeed);
    }
    public static void setTrackingSpeed(Context context, int speed) {
        // Tracking speed and its custom flag use apply, so memory updates at once while the disk
        // write happens after this returns.
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("Tracking_Speed", speed).apply();
    }
    public static boolean getTrackingSpeedCustom(Context context) {
        // Defaults to false whether or not a speed was ever stored.
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("Tracking_Speed_Custom", false);
    }
    public static void setTrackingSpeedCustom(Context context, boolean isCustom) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("Tracking_Speed_Custom", isCustom).apply();
    }
    /**
     * Only getter here whose default comes from the caller: with nothing stored,
     * getTimerSecNew(ctx, 3) returns 3 and getTimerSecNew(ctx, 0) returns 0.
     */
    public static int getTimerSecNew(Context context, int defaultValue) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("TimerSecNew", defaultValue);
    }
    public static void setTimerSecNew(Context context, int timerSec) {
        // Saved with commit and stored exactly as given, with no range check.
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("TimerSecNew", timerSec).commit();
    }
    public static int getCountDownSecRemote(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Count_Down_Sec_Remote", defaultRemoteCountdown);
    }
    /** The dock settings' name for getCountDownSecRemote. */
    public static int getRemoteDelay(Context context) { return getCountDownSecRemote(context); }
    public static void setCountDownSecRemote(Context context, int countDownSec) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("Count_Down_Sec_Remote", countDownSec).commit();
    }
    /**
     * Falls back to defaultVideoSensitivity and is saved with apply, unlike the face and remote
     * countdowns, which use commit.
     */
    public static int getVideoTrackingSensitivity(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("VideoTrackingSensitivity", defaultVideoSensitivity);
    }
    public static void setVideoTrackingSensitivity(Context context, int sensitivity) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("VideoTrackingSensitivity", sensitivity).apply();
    }
    public static int getCountDownSecFace(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("Count_Down_Sec_Face", 2);
    }
    /** The dock settings' name for getCountDownSecFace (the delay before a face shot). */
    public static int getEyeOpenDelay(Context context) { return getCountDownSecFace(context); }
    public static void setCountDownSecFace(Context context, int countDownSec) {
        // Writes the key that both getCountDownSecFace and getEyeOpenDelay read.
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("Count_Down_Sec_Face", countDownSec).commit();
    }
    public static boolean getIsChoiceVideoFaceTracking(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("IsChoiceVideoFaceTracking", defaultFaceTracking);
    }
    public static void setIsChoiceVideoFaceTracking(Context context, boolean isChoiceVideoFaceTracking) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("IsChoiceVideoFaceTracking", isChoiceVideoFaceTracking).commit();
    }
    /** The dock settings' names for getIsChoiceVideoFaceTracking and setIsChoiceVideoFaceTracking. */
    public static boolean isVideoFaceTracking(Context context) { return getIsChoiceVideoFaceTracking(context); }
    public static void setVideoFaceTracking(Context context, boolean enabled) { setIsChoiceVideoFaceTracking(context, enabled); }
    public static boolean getIsChoiceVideoObjectTracking(Context context) {
        // Defaults to a literal false, independent of defaultFaceTracking.
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("IsChoiceVideoObjectTracking", false);
    }
    public static int getPicSizeWidth(Context context) {
        // Width and height are separate keys read separately, defaulting to 320 and 240, so a
        // caller needs both getters to get the pair.
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("PicSize_Width", 320);
    }
    public static int getPicSizeHeight(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("PicSize_Height", 240);
    }
    public static int getPicPreviewSizeWidth(Context context) {
        // Preview width and height are saved independently; if only the width were ever set to 4,
        // the pair read back would be 4 and 9, since the height keeps its default.
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("PicPreviewSize_Width", 16);
    }
    public static void setPicPreviewSizeWidth(Context context, int width) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("PicPreviewSize_Width", width).apply();
    }
    public static int getPicPreviewSizeHeight(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getInt("PicPreviewSize_Height", 9);
    }
    public static void setPicPreviewSizeHeight(Context context, int height) {
        // Height is stored alone; pair it with setPicPreviewSizeWidth to keep both in step.
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("PicPreviewSize_Height", height).apply();
    }
    public static float getFaceTrackingFrameSizeRatio(Context context) {
        // Defaults to 0.2 when unset and is stored with putFloat, so it must be read back as a
        // float.
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Frame_Size_Ratio", 0.2f);
    }
    /** The dock settings' name for getFaceTrackingFrameSizeRatio. */
    public static float getFrameSizeRatio(Context context) { return getFaceTrackingFrameSizeRatio(context); }
    public static void setFaceTrackingFrameSizeRatio(Context context, float ratio) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Frame_Size_Ratio", ratio).apply();
    }

    public static float getFaceTrackingMidpointHX(Context context) {
        // Eight midpoint floats follow, four plain and four Stick, each group with H and V pairs;
        // every X defaults to 0, the H Y to -0.1 and the V Y to -0.2.
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_H_X", 0.0f);
    }

    public static void setFaceTrackingMidpointHX(Context context, float ratio) {
        // Each setter writes only its own key with apply, so updating a whole midpoint means
        // calling the X and Y setters separately.
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_H_X", ratio).apply();
    }

    public static float getFaceTrackingMidpointHY(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_H_Y", -0.1f);
    }

    public static void setFaceTrackingMidpointHY(Context context, float ratio) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_H_Y", ratio).apply();
    }

    public static float getFaceTrackingMidpointVX(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_V_X", 0.0f);
    }

    public static void setFaceTrackingMidpointVX(Context context, float ratio) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_V_X", ratio).apply();
    }

    public static float getFaceTrackingMidpointVY(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_V_Y", -0.2f);
    }

    public static void setFaceTrackingMidpointVY(Context context, float ratio) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_V_Y", ratio).apply();
    }

    /**
     * Stick values share defaults with the plain ones but not keys, so saving a plain midpoint
     * leaves the Stick midpoint unchanged and the other way round.
     */
    public static float getFaceTrackingMidpointStickHX(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_Stick_H_X", 0.0f);
    }

    public static void setFaceTrackingMidpointStickHX(Context context, float ratio) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_Stick_H_X", ratio).apply();
    }

    public static float getFaceTrackingMidpointStickHY(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_Stick_H_Y", -0.1f);
    }

    public static void setFaceTrackingMidpointStickHY(Context context, float ratio) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_Stick_H_Y", ratio).apply();
    }

    public static float getFaceTrackingMidpointStickVX(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_Stick_V_X", 0.0f);
    }

    public static void setFaceTrackingMidpointStickVX(Context context, float ratio) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_Stick_V_X", ratio).apply();
    }

    public static float getFaceTrackingMidpointStickVY(Context context) {
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getFloat("FaceTracking_Midpoint_Stick_V_Y", -0.2f);
    }

    public static void setFaceTrackingMidpointStickVY(Context context, float ratio) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putFloat("FaceTracking_Midpoint_Stick_V_Y", ratio).apply();
    }

    /** The camera screen's framing grid; off until turned on. */
    public static boolean isGridEnabled(Context context) {
        // Written with commit, unlike the face tracking floats above, which use apply.
        return context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).getBoolean("Grid", false);
    }
    public static void setGridEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("Grid", enabled).commit();
    }
}
