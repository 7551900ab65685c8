package com.torrodor.shutter;

import android.os.Bundle;

import com.galnovio.wonderfie.gui.CameraActivity;

/**
 * The first screen after the launcher (DockManager.launch(Main.class), opened by attach): the
 * camera screen, whose dock button leads to the dock connection and whose pictures open in the
 * photo preview, from where the album, the editors and sharing are reached.
 */
public class Main extends CameraActivity {
    @Override
    protected void onPreCreate(Bundle savedInstanceState) {
        super.onPreCreate(savedInstanceState);
        // This writes into the activity's own intent, so later getIntent() reads in this screen
        // also see "Normal".
        if (!getIntent().hasExtra("UseFor")) {
            getIntent().putExtra("UseFor", "Normal");
        }
    }
}
