/*
 * Base for full-screen activities that keep the screen on and leave the app when home is pressed
 * or the screen turns off. onCreate sets up the window, lets the subclass build its views through
 * initViews, then registers a home-key receiver, a screen receiver and a call-state listener,
 * which onDestroy removes. exitToHome either sends the user to the launcher and ends the process
 * or only finishes, depending on PackageChecker. onCreate is final, so subclasses hook in only
 * through initViews.
 */
package com.torrodor.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public abstract class BaseDeviceActivity extends Activity {
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        final String reasonKey = "reason";
        final String homeKeyValue = "homekey";

        @Override
        public final void onReceive(Context context, Intent intent) {
            // This broadcast is sent for several reasons; only an exact home-key reason extra
            // leads to an exit, and a missing extra gives null, which the check skips.
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                if (reason != null && reason.equals(homeKeyValue)) {
                    BaseDeviceActivity.this.exitToHome();
                }
            }
        }
    };
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Screen off exits and screen on is only logged; one intent carries a single action,
            // so at most one of the two ifs matches.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                BaseDeviceActivity.this.logEvent();
                BaseDeviceActivity.this.exitToHome();
            }
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                BaseDeviceActivity.this.logEvent();
            }
        }
    };
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                // Only a ringing call is logged; idle and off-hook states fall through with no
                // action.
                case TelephonyManager.CALL_STATE_RINGING:
                    BaseDeviceActivity.this.logEvent();
                    break;
            }
        }
    };

    protected final void exitToHome() {
        if (PackageChecker.isSupportedPackage(this)) {
            logEvent();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            // System.exit ends the process right after finish, so onDestroy may not get to run.
            System.exit(0);
        } else {
            finish();
        }
    }

    public final void logEvent() {
        getClass().getSimpleName();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before any content view is set, which is why window
        // setup comes ahead of initViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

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
        // Each receiver field is nulled once unregistered, so a repeated onDestroy skips it rather
        // than unregistering twice, which would throw IllegalArgumentException.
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
        // super.onKeyDown sees every key first, but its result is ignored; this method returns
        // true for camera, both volume keys and back, and false for any other key.
        super.onKeyDown(keyCode, event);
        logEvent();
        boolean flag = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
                logEvent();
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                logEvent();
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                logEvent();
                break;
            case KeyEvent.KEYCODE_BACK:
                logEvent();
                break;
            default:
                flag = false;
                break;
        }
        return flag;
    }

    protected abstract void initViews();
}
