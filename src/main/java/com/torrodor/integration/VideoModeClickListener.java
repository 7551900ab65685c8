/*
 * Dispatches the video mode buttons by view id. Each button stores its own picBotMode, then starts
 * recording, opens the fast speed chooser, or enters move point mode. Normal video logs whether
 * the camera id is 1 and records at speed 1. After the id branch, the PicBot UI style resets the
 * icons, the camera controller and tracking, and hides the mode buttons.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.analytics.FeatureConfig;
import com.torrodor.ui.R;

/**
 * Video mode buttons: normal, fast and the third mode, each setting picBotMode to 1, 2 or 3.
 */
final class VideoModeClickListener implements View.OnClickListener {
    final Main main;

    VideoModeClickListener(final Main main) {
        this.main = main;
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.c.aX) {
            this.main.picBotMode = 1;
            AnalyticsTracker.getInstance().trackVideo(this.main.deviceManager.getDockConnection(), this.main.cameraView.getCameraId() == 1);
            this.main.startRecording(1);
        } else if (id == R.c.aV) {
            this.main.picBotMode = 2;
            // Without the speed chooser, fast video records at speed 3.
            if (FeatureConfig.getInstance().isPopChooseVideoSpeed()) {
                // With the chooser enabled, no analytics call or recording starts here; both are
                // left to the chooser.
                Main.showFastSpeedChooser(this.main);
            } else {
                AnalyticsTracker.getInstance().trackVideoFast(this.main.deviceManager.getDockConnection(), 3);
                this.main.startRecording(3);
            }
        } else if (id == R.c.aW) {
            this.main.picBotMode = 3;
            // When move point mode is unavailable, clicking fallbackButton hands the action to
            // that button. With no such button, only picBotMode has changed.
            if (this.main.isVideoFastAvailable()) {
                Main.startMovePointMode(this.main);
            } else if (this.main.fallbackButton != null) {
                this.main.fallbackButton.performClick();
            }
        }
        // The PicBot style resets the icons and tracking for every button, including unmatched
        // ids.
        if (Main.uiStyle.equals("PicBot")) {
            this.main.switchPicBotIcons(665);
            this.main.cameraController.reset();
            this.main.stopTracking();
            this.main.hideModeButtons();
        }
    }
}
