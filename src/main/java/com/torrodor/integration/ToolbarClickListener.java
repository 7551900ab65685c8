package com.torrodor.integration;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.analytics.FeatureConfig;
import com.torrodor.camare.DetectionManager;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.SystemUtils;

/**
 * One click handler for the main toolbar. Panorama is dismissed first for every button.
 */
final class ToolbarClickListener implements View.OnClickListener {
    final Main this$0;

    ToolbarClickListener(final Main this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onClick(final View view) {
        this$0.dismissPanorama();
        final int id = view.getId();
        // The trackSwitchCamera flag is true when camera id 1 is active.
        if (id == R.c.aZ) {
            Main.switchCamera(this$0);
            AnalyticsTracker.getInstance().trackSwitchCamera(this$0.deviceManager.getDockConnection(), this$0.cameraView.getCameraId() == 1);
        } else if (id == R.c.ax) {
            Main.stopVideoOrToggleModes(this$0);
        } else if (id == R.c.aM) {
            Main.openSettings(this$0);
        } else if (id == R.c.dC) {
            Main.openSettings(this$0);
        } else if (id == R.c.ao) {
            Main.takePicture(this$0, 10);
            AnalyticsTracker.getInstance().trackTakePic(this$0.deviceManager.getDockConnection(), this$0.cameraView.getCameraId() == 1);
        } else {
            // The buttons from here on share a reset: panel cleared, menus hidden, tracking and
            // detection stopped before the chosen action runs.
            this$0.overlayPanel.removeAllViews();
            this$0.hideMenuButtons();
            this$0.stopTracking();
            DetectionManager.getInstance().stop();
            if (id == R.c.an) {
                Main.toggleFaceTrackingButton(this$0);
                // If the tracking button is still selected after the toggle, the last tracking
                // mode is restored.
                if (this$0.trackingButton.isSelected()) {
                    Main.activateTrackingMode(this$0, this$0.lastTrackingMode);
                }
                AnalyticsTracker.getInstance().trackFaceTrackingSwitch(this$0.deviceManager.getDockConnection(), this$0.trackingButton.isSelected());
            } else if (id == R.c.aB) {
                Main.showFlashPanel(this$0);
            } else if (id == R.c.bc) {
                Main.toggleManualMode(this$0);
            } else if (id == R.c.ar) {
                Main.takeSnapshot(this$0);
            } else if (id == R.c.aP) {
                Main.startObjectTracking(this$0);
            } else if (id == R.c.dA) {
                Main.showLiveBar(this$0);
                // The live controller is reset after the helper call.
                this$0.liveController.reset();
            } else if (id == R.c.aj) {
                final String appPackage = AppConfig.getInstance().getString("OtherApp", "AppPackage");
                final String appUrl = AppConfig.getInstance().getString("OtherApp", "AppUrl");
                final String appScheme = AppConfig.getInstance().getString("OtherApp", "AppScheme");
                final String activity = AppConfig.getInstance().getString("OtherApp", "Activity");
                // Nothing happens when no other-app package is configured.
                if (!TextUtils.isEmpty(appPackage)) {
                    final Intent launchIntent = new Intent();
                    if (SystemUtils.isPackageInstalled(this$0, appPackage)) {
                        // An installed app is opened through its scheme URI if one is set,
                        // otherwise through its package and activity. If it is not installed, the
                        // store URL is opened.
                        if (!TextUtils.isEmpty(appScheme)) {
                            final Uri data = Uri.parse(appScheme);
                            launchIntent.setAction("android.intent.action.VIEW");
                            launchIntent.setData(data);
                        } else {
                            launchIntent.setPackage(appPackage);
                            launchIntent.setClassName(appPackage, activity);
                        }
                    } else {
                        launchIntent.setAction("android.intent.action.VIEW");
                        launchIntent.setData(Uri.parse(appUrl));
                    }
                    // A failed launch, for example an unresolvable intent, is logged and
                    // swallowed.
                    try {
                        this$0.startActivity(launchIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (id == R.c.aL) {
                // When photo scale is disabled, this button does nothing.
                if (FeatureConfig.getInstance().isEnablePhotoScale()) {
                    this$0.toggleButton.setSelected(!this$0.toggleButton.isSelected());
                    this$0.liveController.refresh();
                    this$0.refreshInfraredTracking();
                    Main.showViewBriefly(this$0.infoView);
                }
            } else if (id == R.c.T) {
                Main.startHandDetection(this$0);
                AnalyticsTracker.getInstance().trackBetaOption(this$0.deviceManager.getDockConnection());
            } else if (id == R.c.U) {
                Main.startPanorama(this$0);
            }
        }
    }
}
