/*
 * Process-wide static switches that all start false and keep whatever value code last assigns.
 */
package com.torrodor.lib;

public final class FeatureFlags {

    public static boolean isFeatureOne = false;
    public static boolean isFeatureTwo = false;
    public static boolean isFeatureThree = false;
    public static boolean enablePhotoScale = false;
    public static boolean supportBlueHeadset = false;
    public static boolean oppositeGimbal = false;

}
