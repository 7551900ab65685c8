package com.torrodor.integration;

import android.view.View;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.analytics.FeatureConfig;
import com.torrodor.ui.R;

/**
 * Video mode buttons: normal, fast and the third mode, each setting picBotMode to 1, 2 or 3.
 */
final class VideoModeClickListener implements View.OnClickListener {
    final Main this$0;

    VideoModeClickListener(final Main this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(final View view) {
        final int id = view.getId();
        if (id == R.c.aX) {
            this.this$0.picBotMode = 1;
            AnalyticsTracker.getInstance().trackVideo(this.this$0.deviceManager.getDockConnection(), this.this$0.cameraView.getCameraId() == 1);
            this.this$0.startRecording(1);
        } else if (id == R.c.aV) {
            this.this$0.picBotMode = 2;
            // Without the speed chooser, fast video records at speed 3.
            if (FeatureConfig.getInstance().isPopChooseVideoSpeed()) {
                Main.showFastSpeedChooser(this.this$0);
            } else {
                AnalyticsTracker.getInstance().trackVideoFast(this.this$0.deviceManager.getDockConnection(), 3);
                this.this$0.startRecording(3);
            }
        } else if (id == R.c.aW) {
            this.this$0.picBotMode = 3;
            if (this.this$0.isVideoFastAvailable()) {
                Main.startMovePointMode(this.this$0);
            } else if (this.this$0.fallbackButton != null) {
                this.this$0.fallbackButton.performClick();
            }
        }
        // The PicBot style resets the icons and tracking for every button, including unmatched
        // ids.
        if (Main.uiStyle.equals("PicBot")) {
            this.this$0.switchPicBotIcons(665);
            this.this$0.cameraController.reset();
            this.this$0.stopTracking();
            this.this$0.hideModeButtons();
        }
    }
}
