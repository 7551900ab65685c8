/*
 * Stores the chosen product name in the "ALLProj" shared preferences and classifies product and
 * dock names into families. mapDockToProduct turns a scanned dock name into a product name, but
 * only after isSupportedProduct finds it in the supported list. The supported and remote lists can
 * be set from outside. When they are null or empty, they are lazily filled from the BleDockManager
 * name arrays on first use.
 */
package com.torrodor.util;

import android.content.Context;

import com.torrodor.ble.BleDockManager;

import java.util.Arrays;
import java.util.List;

public final class ProductPrefs {
    private static boolean initialized;
    private static List<String> supportedProducts;
    private static List<String> remoteProducts;

    static {
        initialized = false;
    }

    /**
     * Returns the empty string when nothing has been saved, which matches no family check.
     */
    public static String getChoiceProduct(Context context) {
        return context.getSharedPreferences("ALLProj", Context.MODE_PRIVATE).getString("ChoiceProduct", "");
    }

    /**
     * commit writes synchronously on the calling thread before returning.
     */
    public static void saveChoiceProduct(Context context, String product) {
        context.getSharedPreferences("ALLProj", Context.MODE_PRIVATE).edit().putString("ChoiceProduct", product).commit();
    }

    /**
     * A null or empty list is replaced with the BleDockManager defaults on the next
     * isSupportedProduct call.
     */
    public static void setSupportedProducts(List<String> products) {
        supportedProducts = products;
    }

    public static boolean isGimbalFamily(String product) {
        return "Gimbal".equals(product) ||
                "Gimbal-D1".equals(product) ||
                "Gimbal_NoRemote".equals(product);
    }

    public static void setRemoteProducts(List<String> products) {
        remoteProducts = products;
    }

    /**
     * Unlike isGimbalFamily, this leaves out "Gimbal-D1".
     */
    public static boolean isChosenGimbal(Context context) {
        String product = getChoiceProduct(context);
        return "Gimbal".equals(product) ||
                "Gimbal_NoRemote".equals(product);
    }

    public static boolean isGimbalD1(String product) {
        return "Gimbal-D1".equals(product);
    }

    public static boolean isChosenGimbalFamily(Context context) {
        return isGimbalFamily(getChoiceProduct(context));
    }

    public static boolean isFiebotFamily(String product) {
        return "Fiebot".equals(product) || "Fiebot2L".equals(product);
    }

    public static boolean isChosenFiebot(Context context) {
        return isFiebotFamily(getChoiceProduct(context));
    }

    public static boolean isSelfieStickFamily(String product) {
        return "Selfie-Stick".equals(product) || "Stick-Agan".equals(product);
    }

    /**
     * Returns null when the name is not in the supported list or matches no branch. For example,
     * "FieBot-Dock2" maps to "Fiebot2L" and "Picbot-Dock" maps to "GenieRF". Gimbal names are
     * compared ignoring case and all others exactly. Because the supported-list check uses exact
     * contains, a differently cased gimbal name only reaches its branch if the list holds that
     * exact spelling.
     */
    public static String mapDockToProduct(String dockName) {
        String product = null;
        if (isSupportedProduct(dockName)) {
            if ("FieBot-Dock".equals(dockName)) {
                product = "Fiebot";
            } else if ("Gimbal-Dock".equalsIgnoreCase(dockName)
                    || "AFI".equalsIgnoreCase(dockName)
                    || "GIMBAL_22".equalsIgnoreCase(dockName)
                    || "Gimbal-Dock2".equalsIgnoreCase(dockName)
                    || "SwiftCam-Live".equalsIgnoreCase(dockName)
                    || "RK-S8".equalsIgnoreCase(dockName)
                    || "SP-G6".equalsIgnoreCase(dockName)
                    || "PinChuang".equalsIgnoreCase(dockName)
                    || "wewow".equalsIgnoreCase(dockName)
                    || "sunfly".equalsIgnoreCase(dockName)
                    || "SUNFLY".equalsIgnoreCase(dockName)
                    || "AFI-V3".equalsIgnoreCase(dockName)
                    || "ZMO-GIMBAL".equalsIgnoreCase(dockName)) {
                product = "Gimbal";
            } else if ("Genie-Dock".equals(dockName)) {
                product = "Genie_Ading";
            } else if ("GenieIR-Dock".equals(dockName) ||
                    "Genie-Dock3".equals(dockName)) {
                product = "GenieIR";
            } else if ("Genie-AFu2".equals(dockName) ||
                    "A-Fu".equals(dockName)) {
                product = "A-Fu";
            } else if ("Stick-Robot".equals(dockName) ||
                    "WONEW BR17-BLE".equals(dockName) ||
                    "Wonew BR17-BLE".equals(dockName) ||
                    "Smart SelfieStick".equals(dockName) ||
                    "Selfie_Stick_BLE".equals(dockName) ||
                    "Stick-RobotS".equals(dockName) ||
                    "i-Smile_BLE".equals(dockName)) {
                product = "Selfie-Stick";
            } else if ("Genie-Dock2".equals(dockName) ||
                    "X Selfie-Dock".equals(dockName) ||
                    "Picbot-Dock".equals(dockName) ||
                    "Picbot-Dock-BLE".equals(dockName) ||
                    " Picbot-Dock-BLE".equals(dockName) ||
                    "FM360-Dock".equals(dockName) ||
                    "S-photo-S".equals(dockName)) {
                product = "GenieRF";
            } else if ("FieBot-Dock2L".equals(dockName) ||
                    "FieBot-Dock2".equals(dockName)) {
                product = "Fiebot2L";
            } else if ("Gimbal-D1".equals(dockName)) {
                product = "Gimbal-D1";
            }
        }
        return product;
    }

    /** The name the dock picker uses for mapDockToProduct: a scanned device's name to its model. */
    public static String getDeviceModel(String deviceName) { return mapDockToProduct(deviceName); }

    public static boolean isChosenSelfieStick(Context context) {
        return isSelfieStickFamily(getChoiceProduct(context));
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array, so the fallback cannot be added
     * to. A null dockName simply is not found.
     */
    public static boolean isSupportedProduct(String dockName) {
        if (supportedProducts == null
                || supportedProducts.size() == 0) {
            supportedProducts = Arrays.asList(BleDockManager.DOCK_NAMES);
        }
        return supportedProducts.contains(dockName);
    }

    /**
     * Same lazy fallback as isSupportedProduct, using the remote name array.
     */
    public static boolean isRemoteProduct(String name) {
        if (remoteProducts == null ||
                remoteProducts.size() == 0) {
            remoteProducts = Arrays.asList(BleDockManager.REMOTE_NAMES);
        }
        return remoteProducts.contains(name);
    }
}
