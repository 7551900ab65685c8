/*
 * Base FragmentActivity that forces full screen, keeps the screen on and sets brightness to 255 in
 * manual mode on creation, and leaves the app on screen-off, a home press or a ringing call. Each
 * of those three events calls exitToHome, which first restores the saved brightness and auto mode
 * and then either goes home and ends the process or only finishes. onCreate saves the user's
 * brightness on a fresh start only, then forces the new values on every creation; onDestroy
 * removes the receivers and the listener.
 */
package com.torrodor.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;
import com.torrodor.camera.BrightnessHelper;

public abstract class CustomFragmentActivity extends FragmentActivity {
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                CustomFragmentActivity.this.exitToHome();
            }
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
            }
        }
    };
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Unlike BaseDeviceActivity, a ringing call here leaves the app instead of only being
            // logged.
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    CustomFragmentActivity.this.exitToHome();
                    break;
            }
        }
    };
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        final String reasonKey = "reason";
        final String homeKeyValue = "homekey";

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                if (reason != null && reason.equals(homeKeyValue)) {
                    CustomFragmentActivity.this.exitToHome();
                }
            }
        }
    };

    protected final void exitToHome() {
        PackageChecker.isSupportedPackage(this);
        // Restore uses the same keys and defaults as CustomActivity.restoreBrightnessSettings:
        // level 255 and auto on when nothing was saved.
        SharedPreferences prefs = getSharedPreferences("TorroDor", MODE_PRIVATE);
        BrightnessHelper.setBrightness(this, prefs.getInt("Lightness", 255));
        if (prefs.getBoolean("AutoBrightness", true)) {
            BrightnessHelper.startAutoBrightness(this);
        } else {
            BrightnessHelper.stopAutoBrightness(this);
        }
        if (PackageChecker.isSupportedPackage(this)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // setFlags replaces any flags on the intent with NEW_TASK alone; CLEAR_TOP, which the
            // other base classes add, is not set here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            // The process ends right after finish, so nothing later in the lifecycle can be relied
            // on to run.
            System.exit(0);
        } else {
            finish();
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before any content view is set on this window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //FLAG_KEEP_SCREEN_ON
        IntentFilter closeDialogFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, closeDialogFilter);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenFilter);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Saved only on a fresh start, so a recreated activity keeps the user's values instead of
        // the already forced full brightness.
        if (savedInstanceState == null) {
            DeviceAddresses.savePreference(this, "TorroDor", "Lightness", Integer.valueOf(BrightnessHelper.getBrightness(this)));
            DeviceAddresses.savePreference(this, "TorroDor", "AutoBrightness", Boolean.valueOf(BrightnessHelper.isAutoBrightness(this)));
        }
        // Forcing follows the save on every creation, recreations included, and is skipped where
        // the level is already 255 or auto is already off; a saved level of 80 is raised to 255
        // here and set back to 80 by exitToHome.
        if (BrightnessHelper.getBrightness(this) < 255) {
            BrightnessHelper.setBrightness(this, 255);
        }
        if (BrightnessHelper.isAutoBrightness(this)) {
            BrightnessHelper.stopAutoBrightness(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null checks keep a second onDestroy from unregistering again; the telephony listener
        // is stopped as well.
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (homeKeyReceiver != null) {
            unregisterReceiver(homeKeyReceiver);
            homeKeyReceiver = null;
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }
}
