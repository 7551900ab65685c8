/*
 * Tells whether the running app's package id is in a fixed set; the base activities use the answer
 * to choose between going home and ending the process or just finishing.
 */
package com.torrodor.lib;

import android.app.Activity;

public final class PackageChecker {
    public static boolean isSupportedPackage(Activity activity) {
        // Every entry needs an exact match except one, which also accepts any id that contains it.
        return activity.getPackageName().equals("com.torrodor.integration") ||
                activity.getPackageName().equals("com.torrodor.ufoProj") ||
                activity.getPackageName().equals("com.torrodor.stick") ||
                activity.getPackageName().equals("com.torrodor.MagicWandProj") ||
                activity.getPackageName().equals("com.torrodor.hohem") ||
                activity.getPackageName().contains("com.torrodor.hohem") ||
                activity.getPackageName().equals("com.torrodor.selfie");
    }
}
