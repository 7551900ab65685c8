package com.torrodor.application;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.torrodor.ble.BleController;

/**
 * Manager for devices.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class DeviceManager {

    static DeviceManager instance;

    /**
     * Dock controller.
     */
    private BleController dockController = new BleController();

    /**
     * Remote controller.
     */
    private BleController remoteController = new BleController();

    /**
     * get DeviceManager
     * @return DeviceManager object
     */
    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /**
     * get the object of dock controller.
     * @param activity the current Activity
     * @return the object of dock controller
     */
    public final BleController attachDock(Activity activity) {
        this.dockController.setActivity(activity);
        return this.dockController;
    }

    /**
     * get the object of remote controller.
     * @param activity the current Activity
     * @return the object of remote controller
     */
    public final BleController attachRemote(Activity activity) {
        this.remoteController.setActivity(activity);
        return this.remoteController;
    }

    /**
     * get the stored name of the dock while it is connected.
     * @return the dock's stored name, or null when not connected
     */
    public final String getDockAddress() {
        if (this.dockController != null) {
            if (this.dockController.connected) {
                return dockController.getDeviceName();
            }
        }
        return null;
    }
}
