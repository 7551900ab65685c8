/*
 * Decides whether a Bluetooth dock or remote fits a chosen product name, using fixed name tables.
 * The device overloads read the device name through BleDockManager and pass it on to the string
 * checks. The string checks first require the name to appear in ProductPrefs' supported or remote
 * list, then match product-to-name pairs. The remaining helpers test a controller's or
 * connection's device name against gimbal or FieBot dock name sets.
 */
package com.torrodor.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import com.torrodor.ble.BleController;
import com.torrodor.ble.BleDockManager;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class ProductTypes {

    /**
     * A null device gives false without any name lookup.
     */
    public static boolean isCompatibleDevice(Context context, String product,
                                             BluetoothDevice bluetoothDevice) {
        boolean compatible = false;
        if (bluetoothDevice != null) {
            String deviceName = BleDockManager.getDeviceName(context,
                    bluetoothDevice);
            compatible = isCompatibleProduct(product, deviceName);
        }
        return compatible;
    }

    /**
     * True when the controller's name is in the gimbal dock set. A null controller gives false.
     */
    public static boolean isPicbotDeviceInfo(BleController bleController) {
        if (bleController != null)
            return isGimbalDockName(bleController.getDeviceName());
        else
            return false;
    }

    /**
     * Needs a live connection flagged connected and a non-empty name. Any other state gives false.
     */
    public static boolean isFieBotDock(BleDockManager bleDockManager) {
        boolean isFieBotDock = false;
        if (bleDockManager != null
                && bleDockManager.getDockConnection().connected) {
            String deviceName = bleDockManager.getDockConnection()
                    .getDeviceName();
            if (deviceName != null && deviceName.length() > 0)
                isFieBotDock = deviceName.equals("FieBot-Dock")
                        || deviceName.equals("FieBot-Dock2L")
                        || deviceName.equals("FieBot-Dock2");
        }
        return isFieBotDock;
    }

    /**
     * Needs a non-null product, since equals is called on it, and recognises exactly nine names.
     */
    public static boolean isKnownProduct(String product) {
        return product.equals("Fiebot") || product.equals("Gimbal")
                || product.equals("Gimbal-D1")
                || product.equals("Genie_Ading")
                || product.equals("Genie_QinAiPai")
                || product.equals("Genie_FollowMe") || product.equals("SR04")
                || product.equals("Fiebot2L") || product.equals("Genie_Hv");
    }

    /**
     * The dock name must be non-empty and in the supported list before any pairing is tried. Since
     * && binds tighter than ||, each product is tested only against its own dock names. Besides
     * the Picbot and Genie docks, "GenieRF" also accepts "FieBot-Dock" and "FieBot-Dock2L", so
     * ("GenieRF", "FieBot-Dock") is true even though mapDockToProduct maps that dock to "Fiebot".
     * Likewise "Genie_Hv" accepts "Genie-Dock", "GenieIR-Dock" and "Genie-Dock3". A null product
     * throws once the dock check passes.
     */
    public static boolean isCompatibleProduct(String product, String dockName) {
        boolean compatible = false;
        if (!TextUtils.isEmpty(dockName)
                && ProductPrefs.isSupportedProduct(dockName))
            if (product.equals("Fiebot")
                    && (dockName.equals("FieBot-Dock2L")
                    || dockName.equals("FieBot-Dock") || dockName
                    .equals("FieBot-Dock2"))
                    || product.equals("Fiebot2L")
                    && (dockName.equals("FieBot-Dock2L")
                    || dockName.equals("FieBot-Dock") || dockName
                    .equals("FieBot-Dock2"))
                    || (product.equals("Gimbal") || product
                    .equals("Gimbal_NoRemote"))
                    && (dockName.equalsIgnoreCase("Gimbal-Dock")
                    || dockName.equalsIgnoreCase("AFI")
                    || dockName.equalsIgnoreCase("GIMBAL_22")
                    || dockName.equalsIgnoreCase("Gimbal-Dock2")
                    || dockName.equalsIgnoreCase("SwiftCam-Live")
                    || dockName.equalsIgnoreCase("RK-S8")
                    || dockName.equalsIgnoreCase("SP-G6")
                    || dockName.equalsIgnoreCase("PinChuang")
                    || dockName.equalsIgnoreCase("wewow")
                    || dockName.equalsIgnoreCase("sunfly")
                    || dockName.equalsIgnoreCase("SUNFLY")
                    || dockName.equalsIgnoreCase("AFI-V3") || dockName
                    .equalsIgnoreCase("ZMO-GIMBAL"))
                    || product.equals("Gimbal-D1")
                    && dockName.equals("Gimbal-D1")
                    || product.equals("Genie_Ading")
                    && dockName.equals("Genie-Dock")
                    || product.equals("Genie_QinAiPai")
                    && dockName.equals("Genie-Dock")
                    || product.equals("Genie_FollowMe")
                    && dockName.equals("Genie-Dock")
                    || product.equals("SR04") && dockName.equals("Genie-Dock")
                    || product.equals("GenieIR")
                    && (dockName.equals("GenieIR-Dock") || dockName
                    .equals("Genie-Dock3"))
                    || product.equals("GenieRF")
                    && (dockName.equals("Genie-Dock2")
                    || dockName.equals("X Selfie-Dock")
                    || dockName.equals("Picbot-Dock")
                    || dockName.equals("Picbot-Dock-BLE")
                    || dockName.equals(" Picbot-Dock-BLE")
                    || dockName.equals("FM360-Dock")
                    || dockName.equals("S-photo-S")
                    || dockName.equals("FieBot-Dock2L") || dockName
                    .equals("FieBot-Dock"))
                    || (product.equals("A-Fu") || product
                    .equals("A-Fu"))
                    && (dockName.equals("Genie-AFu2") || dockName
                    .equals("A-Fu"))
                    || product.equals("Selfie-Stick")
                    && (dockName.equals("Stick-Robot")
                    || dockName.equals("WONEW BR17-BLE")
                    || dockName.equals("Wonew BR17-BLE")
                    || dockName.equals("Smart SelfieStick")
                    || dockName.equals("Selfie_Stick_BLE")
                    || dockName.equals("Stick-RobotS") || dockName
                    .equals("i-Smile_BLE"))
                    || product.equals("Stick-Agan")
                    && (dockName.equals("Stick-Robot")
                    || dockName.equals("WONEW BR17-BLE")
                    || dockName.equals("Wonew BR17-BLE")
                    || dockName.equals("Smart SelfieStick")
                    || dockName.equals("Selfie_Stick_BLE")
                    || dockName.equals("Stick-RobotS") || dockName
                    .equals("i-Smile_BLE"))
                    || product.equals("Genie_Hv")
                    && (dockName.equals("Genie-Dock")
                    || dockName.equals("GenieIR-Dock") || dockName
                    .equals("Genie-Dock3")))
                compatible = true;
        return compatible;
    }

    /**
     * Same null-device handling as isCompatibleDevice, but checks the name against the remote
     * table.
     */
    public static boolean isRemoteCompatibleDevice(Context context,
                                             String product, BluetoothDevice bluetoothDevice) {
        boolean compatible = false;
        if (bluetoothDevice != null) {
            String deviceName = BleDockManager.getDeviceName(context,
                    bluetoothDevice);
            compatible = isRemoteCompatible(product, deviceName);
        }
        return compatible;
    }

    /**
     * Needs a non-null controller with a non-null name. Both the plain and the leading-space
     * spelling match.
     */
    public static boolean isPicbotBleDevice(BleController bleController) {
        return bleController.getDeviceName().equals(" Picbot-Dock-BLE")
                || bleController.getDeviceName().equals("Picbot-Dock-BLE");
    }

    /**
     * The first eight names give true and the second group gives false. Any other name, known or
     * not, also gives true: "GenieIR" gives false, while an unlisted name like "Foo" gives true.
     */
    public static boolean isRemoteSupported(String product) {
        return product.equals("Fiebot") || product.equals("Gimbal")
                || product.equals("Gimbal-D1")
                || product.equals("Genie_Ading")
                || product.equals("Genie_QinAiPai")
                || product.equals("Genie_FollowMe") || product.equals("SR04")
                || product.equals("Genie_Hv") ? true : !(product.equals("Fiebot2L") || product.equals("Gimbal_NoRemote")
                || product.equals("GenieIR")
                || product.equals("GenieRF")
                || product.equals("A-Fu")
                || product.equals("A-Fu")
                || product.equals("Selfie-Stick") || product
                .equals("Stick-Agan"));
    }

    /**
     * An empty remote name, or one not in the remote list, gives false. Otherwise the chain runs
     * in order. The true result is kept only by the listed product and remote pairs, every other
     * combination ending false. For example, ("Fiebot", "Genie-Rmt") matches no earlier branch and
     * ends false at the final branch.
     */
    public static boolean isRemoteCompatible(String productType, String remoteName) {
        boolean compatible = true;
        if (!TextUtils.isEmpty(remoteName)
                && ProductPrefs.isRemoteProduct(remoteName)) {
            if (productType.equals("Fiebot")
                    && (remoteName.equals("FieBot-Rmt") || remoteName
                    .equals("FieBot-Rmt2"))) {
                compatible = true;
            } else if (productType.equals("Fiebot2L")
                    && remoteName.equals("")) {
                compatible = true;
            } else if (productType.equals("Gimbal_NoRemote")) {
                compatible = false;
            } else if (((productType.equals("Gimbal") || productType
                    .equals("Gimbal-D1")))
                    && (remoteName.equals("Gimbal-Remote")
                    || remoteName.equals("FieBot-Rmt")
                    || remoteName.equals("Genie-Rmt") || remoteName
                    .equals("FieBot-Rmt2"))) {
                compatible = true;
            } else if (productType.equals("Genie_Ading")
                    && (remoteName.equals("Genie-Rmt"))) {
                compatible = true;
            } else if (productType.equals("Genie_QinAiPai")
                    && (remoteName.equals("Genie-Rmt"))) {
                compatible = true;
            } else if (productType.equals("Genie_FollowMe")
                    && (remoteName.equals("Genie-Rmt"))) {
                compatible = true;
            } else if (productType.equals("SR04")
                    && (remoteName.equals("Genie-Rmt"))) {
                compatible = true;
            } else if (productType.equals("GenieIR")) {
                compatible = false;
            } else if (productType.equals("GenieRF")) {
                compatible = false;
            } else if (productType.equals("A-Fu")
                    || productType.equals("A-Fu")) {
                compatible = false;
            } else if (productType.equals("Selfie-Stick")
                    && (remoteName.equals("Stick-Robot")
                    || remoteName.equals("WONEW BR17-BLE")
                    || remoteName.equals("Wonew BR17-BLE")
                    || remoteName.equals("Smart SelfieStick")
                    || remoteName.equals("Selfie_Stick_BLE")
                    || remoteName.equals("Stick-RobotS") || remoteName
                    .equals("i-Smile_BLE"))) {
                compatible = false;
            } else if (productType.equals("Stick-Agan")
                    && (remoteName.equals("Stick-Robot")
                    || remoteName.equals("WONEW BR17-BLE")
                    || remoteName.equals("Wonew BR17-BLE")
                    || remoteName.equals("Smart SelfieStick")
                    || remoteName.equals("Selfie_Stick_BLE")
                    || remoteName.equals("Stick-RobotS") || remoteName
                    .equals("i-Smile_BLE"))) {
                compatible = false;
            } else if (!productType.equals("Genie_Hv")
                    || !remoteName.equals("Genie-Rmt")) {
                compatible = false;
            }
        } else {
            compatible = false;
        }
        return compatible;
    }

    /**
     * Uses the model set, which unlike isGimbalDockName also includes "Gimbal-D1".
     */
    public static boolean isGimbalDevice(BleController bleController) {
        if (bleController != null)
            return isGimbalModelName(bleController.getDeviceName());
        else
            return false;
    }

    /**
     * Exact, case-sensitive match. A null name gives false because equals is called on the
     * constants.
     */
    public static boolean isFieBotDockName(String deviceName) {
        return "FieBot-Dock".equals(deviceName) ||
                "FieBot-Dock2L".equals(deviceName) ||
                "FieBot-Dock2".equals(deviceName);
    }

    /**
     * Case-insensitive match against thirteen names, so "gimbal-dock" also matches. Null gives
     * false.
     */
    public static boolean isGimbalDockName(String deviceName) {
        return "Gimbal-Dock".equalsIgnoreCase(deviceName)
                || "AFI".equalsIgnoreCase(deviceName)
                || "GIMBAL_22".equalsIgnoreCase(deviceName)
                || "Gimbal-Dock2".equalsIgnoreCase(deviceName)
                || "SwiftCam-Live".equalsIgnoreCase(deviceName)
                || "RK-S8".equalsIgnoreCase(deviceName)
                || "SP-G6".equalsIgnoreCase(deviceName)
                || "PinChuang".equalsIgnoreCase(deviceName)
                || "wewow".equalsIgnoreCase(deviceName)
                || "sunfly".equalsIgnoreCase(deviceName)
                || "SUNFLY".equalsIgnoreCase(deviceName)
                || "AFI-V3".equalsIgnoreCase(deviceName)
                || "ZMO-GIMBAL".equalsIgnoreCase(deviceName);
    }

    /**
     * Same as isGimbalDockName plus "Gimbal-D1", fourteen names in all.
     */
    public static boolean isGimbalModelName(String deviceName) {
        return "Gimbal-Dock".equalsIgnoreCase(deviceName)
                || "AFI".equalsIgnoreCase(deviceName)
                || "GIMBAL_22".equalsIgnoreCase(deviceName)
                || "Gimbal-Dock2".equalsIgnoreCase(deviceName)
                || "Gimbal-D1".equalsIgnoreCase(deviceName)
                || "SwiftCam-Live".equalsIgnoreCase(deviceName)
                || "RK-S8".equalsIgnoreCase(deviceName)
                || "SP-G6".equalsIgnoreCase(deviceName)
                || "PinChuang".equalsIgnoreCase(deviceName)
                || "wewow".equalsIgnoreCase(deviceName)
                || "sunfly".equalsIgnoreCase(deviceName)
                || "SUNFLY".equalsIgnoreCase(deviceName)
                || "AFI-V3".equalsIgnoreCase(deviceName)
                || "ZMO-GIMBAL".equalsIgnoreCase(deviceName);
    }
}
