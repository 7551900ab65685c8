package com.torrodor.application;

import android.app.Application;
import android.support.annotation.RequiresApi;
import android.view.WindowManager;

import com.torrodor.ble.BleController;

@RequiresApi(api = 18)
public class FiebotApp extends Application {

private BleController mBluetoothLeService = new BleController();
private BleController mBleControllerDock = new BleController();
   private WindowManager.LayoutParams params = new WindowManager.LayoutParams();

}
