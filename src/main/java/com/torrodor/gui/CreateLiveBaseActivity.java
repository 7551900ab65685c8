package com.torrodor.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torrodor.camera.CameraParams;
import com.torrodor.ui.R;

/**
 * Base of the "create live" pages: the camera preview fills the screen (helper, released before
 * the page closes so the camera screen can open the camera) and the page's panels go into
 * container on top of it; refreshPanels() shows the panel of the current step. closePage() leaves
 * without a broadcast.
 */
public abstract class CreateLiveBaseActivity extends Activity {
    protected ViewGroup container;
    protected Handler handler;
    protected CameraView helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page stays in portrait whatever the device's orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.create_live_base);
        handler = new Handler();
        CameraParams params = getIntent().getParcelableExtra(CameraParams.class.getCanonicalName());
        // Missing camera params count as not enabled.
        helper = new CameraView(this, params != null && params.isEnabled());
        ((ViewGroup) findViewById(R.id.create_live_preview)).addView(helper);
        container = (ViewGroup) findViewById(R.id.create_live_container);
        // Runs after container is set, because the panels go into it.
        refreshPanels();
    }

    protected abstract void refreshPanels();

    /** The account to stream as is signed in. */
    protected void onAccountReady() {
    }

    public void closePage() {
        // The camera is released before finish, so the camera screen can open it.
        helper.release();
        setResult(RESULT_CANCELED);
        finish();
        // Called after finish, so the page closes with no animation.
        overridePendingTransition(0, 0);
    }

    /** A toast shown for about ms milliseconds. */
    public void showToast(String text, int ms) {
        // A toast has only two lengths: over 2000 ms uses LENGTH_LONG, anything else uses
        // LENGTH_SHORT.
        Toast.makeText(this, text, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * onOk and onCancel run on their button's click, so both must be non-null.
     */
    public void showConfirmDialog(String message, String ok, final Runnable onOk, String cancel, final Runnable onCancel) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(ok, (dialog, which) -> onOk.run())
                .setNegativeButton(cancel, (dialog, which) -> onCancel.run()).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
