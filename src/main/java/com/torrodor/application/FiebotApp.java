/*
 * Application subclass for API 18 and up that holds two BleController instances and a default
 * WindowManager.LayoutParams in private fields, created along with the application object.
 */
package com.torrodor.application;

import android.app.Application;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.WindowManager;

import com.torrodor.ble.BleController;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class FiebotApp extends Application {

private BleController mBluetoothLeService = new BleController();
private BleController mBleControllerDock = new BleController();
   private WindowManager.LayoutParams params = new WindowManager.LayoutParams();

}
