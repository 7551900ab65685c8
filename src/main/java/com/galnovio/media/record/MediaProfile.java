/*
 * Holds the settings for one recording: name, frame size, frame rate, encoder preset, audio sample
 * rate and channel count. Static helpers match camera preview sizes to a fixed set of resolutions
 * and build one profile per match. Frame rates come from the private "data" preferences under
 * "Rate_<height>", with device-based defaults. getSupportedMediaProfiles also replaces the shared
 * short-recording profile, so getShortMediaProfile returns the built-in default until it has run.
 */
package com.galnovio.media.record;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class MediaProfile {
    /**
     * Shared default for short recordings, 480x320 at 17 fps with preset veryfast;
     * getSupportedMediaProfiles may replace it.
     */
    private static MediaProfile mShortMediaProfile = new MediaProfile("320P", 480, 320, 17, "veryfast", 44100, 2);
    private String name;
    private int width;
    private int height;
    private int rate;
    private String preset;
    private int sampleRate;
    private int channels;

    public MediaProfile(String name, int width, int height, int rate, String preset, int sampleRate, int channels) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.rate = rate;
        this.preset = preset;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * True only for an exact width and height match; a null list gives false.
     */
    private static boolean checkPreview(int i, int i2, List<Camera.Size> list) {
        if (list != null) {
            for (Camera.Size size : list) {
                if (size.width == i && size.height == i2) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String getDefaultPresetByPro(int i) {
        return "ultrafast";
    }

    /**
     * Default is 20 fps, 15 on the two models checked in isSpecialPhone whatever the height, and
     * 18 for 1080 elsewhere: height 1080 on another model gives 18.
     */
    private static int getDefaultRateByPro(int i) {
        int rate = 20;
        if (isSpecialPhone()) {
            rate = 15;
        } else if (i == 1080) {
            rate = 18;
        }
        return rate;
    }

    /**
     * Fixed 640x480 at 20 fps; unlike the supported profiles, it does not read a stored rate.
     */
    public static MediaProfile getLiveMediaProfile(Context context) {
        return new MediaProfile("480P", 640, 480, 20, getPresetByPro(context, 480), 44100, 2);
    }

    public static String getPresetByPro(Context context, int i) {
        return "ultrafast";
    }

    /**
     * Height 720 reads key "Rate_720" and falls back to 20 when that key is unset; setFpsByPro
     * writes the same key.
     */
    public static int getRateByPro(Context context, int i) {
        return context.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("Rate_" + i, getDefaultRateByPro(i));
    }

    public static MediaProfile getShortMediaProfile() {
        return mShortMediaProfile;
    }

    /**
     * Builds the list from smallest to largest and sets the short profile as a side effect. For
     * previews {640x480, 1280x720} it returns [480P, 720P] and the short profile becomes 480P.
     */
    public static List<MediaProfile> getSupportedMediaProfiles(Context context, List<Camera.Size> list) {
        ArrayList arrayList = new ArrayList();
        // At most one of 320P and 240P is added; 240P is added only when 480x320 is absent.
        if (MediaProfile.checkPreview(480, 320, list)) {
            arrayList.add(new MediaProfile("320P", 480, 320, MediaProfile.getRateByPro(context, 320), MediaProfile.getPresetByPro(context, 320), 44100, 2));
        } else if (MediaProfile.checkPreview(320, 240, list)) {
            arrayList.add(new MediaProfile("240P", 320, 240, MediaProfile.getRateByPro(context, 240), MediaProfile.getPresetByPro(context, 240), 44100, 2));
        }
        if (MediaProfile.checkPreview(640, 480, list)) {
            arrayList.add(new MediaProfile("480P", 640, 480, MediaProfile.getRateByPro(context, 480), MediaProfile.getPresetByPro(context, 480), 44100, 2));
        }
        if (MediaProfile.checkPreview(1280, 720, list)) {
            arrayList.add(new MediaProfile("720P", 1280, 720, MediaProfile.getRateByPro(context, 720), MediaProfile.getPresetByPro(context, 720), 44100, 2));
        }
        if (MediaProfile.checkPreview(1920, 1080, list)) {
            arrayList.add(new MediaProfile("1080P", 1920, 1080, MediaProfile.getRateByPro(context, 1080), MediaProfile.getPresetByPro(context, 1080), 44100, 2));
        }
        // A device offering only 720x480 still gets a 480P profile, but sized 640x480.
        if (arrayList.size() == 0 && MediaProfile.checkPreview(720, 480, list)) {
            arrayList.add(new MediaProfile("480P", 640, 480, MediaProfile.getRateByPro(context, 480), MediaProfile.getPresetByPro(context, 480), 44100, 2));
        }
        // The first match in order 480x320, 320x240, 640x480, 720x480 wins; if none matches, the
        // previous short profile stays.
        if (MediaProfile.checkPreview(480, 320, list)) {
            mShortMediaProfile = new MediaProfile("320P", 480, 320, MediaProfile.getRateByPro(context, 320), MediaProfile.getPresetByPro(context, 320), 44100, 2);
        } else if (MediaProfile.checkPreview(320, 240, list)) {
            mShortMediaProfile = new MediaProfile("240P", 320, 240, MediaProfile.getRateByPro(context, 240), MediaProfile.getPresetByPro(context, 240), 44100, 2);
        } else if (MediaProfile.checkPreview(640, 480, list)) {
            mShortMediaProfile = new MediaProfile("480P", 640, 480, MediaProfile.getRateByPro(context, 480), MediaProfile.getPresetByPro(context, 480), 44100, 2);
        } else if (MediaProfile.checkPreview(720, 480, list)) {
            mShortMediaProfile = new MediaProfile("480P", 640, 480, MediaProfile.getRateByPro(context, 480), MediaProfile.getPresetByPro(context, 480), 44100, 2);
        }
        return arrayList;
    }

    private static boolean isSpecialPhone() {
        // Exact, case-sensitive match on Build.MODEL.
        return Build.MODEL.equals("Redmi Note 2") || Build.MODEL.equals("HM NOTE 1LTE");
    }

    /**
     * commit writes synchronously, so a following getRateByPro call sees the new value.
     */
    public static void setFpsByPro(Context context, int i, int i2) {
        context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("Rate_" + i, i2).commit();
    }

    /**
     * Stores under "Preset_<i>" the preset one step faster than str; str must not be null.
     */
    public static void setPresetByProNext(Context context, int i, String str) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Preset_");
        stringBuilder.append(i);
        String stringBuilder2 = stringBuilder.toString();
        // faster becomes veryfast, veryfast becomes superfast, superfast becomes ultrafast; any
        // other value, ultrafast included, is stored unchanged.
        if (str.equals("faster")) {
            str = "veryfast";
        } else if (str.equals("veryfast")) {
            str = "superfast";
        } else if (str.equals("superfast")) {
            str = "ultrafast";
        }
        sharedPreferences.edit().putString(stringBuilder2, str).commit();
    }

    public int getChannels() {
        return this.channels;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Despite its name this sets the height; the class has no other height setter.
     */
    public void getHeight(int height) {
        this.height = height;
    }

    public String getName() {
        return this.name;
    }

    public String getPreset() {
        return this.preset;
    }

    public int getRate() {
        return this.rate;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getWidth() {
        return this.width;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Example output: "Name:480P Width:640 Height:480 Rate:20 Preset:ultrafast SampleRate:44100
     * Channels:2".
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Name:");
        stringBuilder.append(this.name);
        stringBuilder.append(" Width:");
        stringBuilder.append(this.width);
        stringBuilder.append(" Height:");
        stringBuilder.append(this.height);
        stringBuilder.append(" Rate:");
        stringBuilder.append(this.rate);
        stringBuilder.append(" Preset:");
        stringBuilder.append(this.preset);
        stringBuilder.append(" SampleRate:");
        stringBuilder.append(this.sampleRate);
        stringBuilder.append(" Channels:");
        stringBuilder.append(this.channels);
        return stringBuilder.toString();
    }
}
