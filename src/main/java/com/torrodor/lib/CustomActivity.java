/*
 * Base for full-screen, screen-on activities that react to the home key and screen-off by checking
 * whether they are in front: in front they leave through exitApp, otherwise they only release the
 * dock and remote through releaseResources. onResume and onPause keep isForeground current, and
 * onCreate records device info, calls the subclass's initViews, then registers the receivers and
 * call listener that onDestroy removes. saveBrightnessSettings and restoreBrightnessSettings form
 * a pair over the shared preferences: the first stores the user's brightness and then forces 255
 * in manual mode, the second puts the stored state back, and exitApp calls it for every package.
 */
package com.torrodor.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import com.torrodor.application.DeviceManager;
import com.torrodor.camera.BrightnessHelper;
import com.torrodor.device2.DeviceInfo;

public abstract class CustomActivity extends Activity {
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // A paused instance only releases devices and never sends the user home; before
                // the first onResume the flag is still false, so that case takes this path too.
                if (CustomActivity.this.isForeground) {
                    CustomActivity.this.exitApp();
                } else {
                    CustomActivity.this.releaseResources();
                }
            }
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
            }
        }
    };
    /**
     * Starts false; onResume sets it true and onPause false, each before calling super, and the
     * receivers, registered without a handler, read it on the same main thread.
     */
    private boolean isForeground = false;
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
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
                    // Same foreground split as the screen-off receiver, applied to a home press.
                    if (CustomActivity.this.isForeground) {
                        CustomActivity.this.exitApp();
                    } else {
                        CustomActivity.this.releaseResources();
                    }
                }
            }
        }
    };

    protected abstract void initViews();

    /**
     * Hook that exitApp runs just before brightness is restored, and only for supported package
     * ids; the default does nothing.
     */
    protected void onBeforeExit() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            int orientation = getResources().getConfiguration().orientation;
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DeviceInfo.writeDeviceInfo(this);

        initViews();

        IntentFilter closeDialogFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeKeyReceiver, closeDialogFilter);

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenReceiver, screenFilter);

        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        boolean flag = true;
        // Only the camera and back keys are consumed; volume keys pass through
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                flag = false;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                flag = false;
                break;
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                flag = false;
                break;
        }
        return flag;
    }

    @Override
    protected void onPause() {
        this.isForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        this.isForeground = true;
        super.onResume();
    }

    protected final void saveBrightnessSettings() {
        // The level and auto mode are saved before anything is forced, so the stored pair is the
        // state the user had; for example level 120 with auto on is saved as 120 and true, then
        // the screen goes to 255 and auto is stopped.
        DeviceAddresses.savePreference(this, "TorroDor", "Lightness", Integer.valueOf(BrightnessHelper.getBrightness(this)));
        DeviceAddresses.savePreference(this, "TorroDor", "AutoBrightness", Boolean.valueOf(BrightnessHelper.isAutoBrightness(this)));
        // Each forcing step runs only when needed: a level already at 255 or a mode already manual
        // is left alone.
        if (BrightnessHelper.getBrightness(this) < 255) {
            BrightnessHelper.setBrightness(this, 255);
        }
        if (BrightnessHelper.isAutoBrightness(this)) {
            BrightnessHelper.stopAutoBrightness(this);
        }
    }

    protected final void restoreBrightnessSettings() {
        SharedPreferences prefs = getSharedPreferences("TorroDor", MODE_PRIVATE);
        // With nothing saved the defaults apply: level 255 and auto brightness turned on; the
        // level is set before the auto mode is chosen.
        BrightnessHelper.setBrightness(this, prefs.getInt("Lightness", 255));
        if (prefs.getBoolean("AutoBrightness", true)) {
            BrightnessHelper.startAutoBrightness(this);
        } else {
            BrightnessHelper.stopAutoBrightness(this);
        }
    }

    protected final void releaseResources() {
        // Only device resources are released here; the activity stays open, unlike in exitApp.
        DeviceManager.getInstance().attachDock(this).release();
        DeviceManager.getInstance().attachRemote(this).release();
    }

    public final void exitApp() {
        // PackageChecker is asked twice: first to decide whether onBeforeExit runs, then to choose
        // between going home with a process exit and a plain finish; the brightness restore
        // between the two runs for every package.
        if (PackageChecker.isSupportedPackage(this)) {
            onBeforeExit();
        }
        restoreBrightnessSettings();
        if (PackageChecker.isSupportedPackage(this)) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            // The process ends right after finish, so onDestroy may not get to run.
            System.exit(0);
        } else {
            finish();
        }
    }

    protected final boolean isInForeground() {
        return this.isForeground;
    }
}
