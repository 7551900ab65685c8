/*
 * Routes every click on the main toolbar by view id, and each click first dismisses the panorama.
 * A few buttons act directly: camera switch with analytics, video stop or mode toggle, settings
 * from two ids, and picture capture with analytics. All other buttons go through a shared reset
 * before their own action. These cover face tracking, flash, manual mode, snapshot, object
 * tracking, the live bar, launching a configured other app, photo scale, hand detection and
 * panorama start. An id that matches no branch still gets the dismiss and the reset.
 */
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
    final Main main;

    ToolbarClickListener(final Main main) {
        this.main = main;
    }

    @Override
    public void onClick(final View view) {
        main.dismissPanorama();
        final int id = view.getId();
        // The trackSwitchCamera flag is true when camera id 1 is active.
        if (id == R.c.aZ) {
            Main.switchCamera(main);
            // The analytics call comes after the switch, so getCameraId reports the camera that is
            // now active.
            AnalyticsTracker.getInstance().trackSwitchCamera(main.deviceManager.getDockConnection(), main.cameraView.getCameraId() == 1);
        } else if (id == R.c.ax) {
            // Video stop and mode toggling share one helper, and this button skips the shared
            // reset below.
            Main.stopVideoOrToggleModes(main);
        } else if (id == R.c.aM) {
            Main.openSettings(main);
        } else if (id == R.c.dC) {
            Main.openSettings(main);
        } else if (id == R.c.ao) {
            // Analytics for the shot follows takePicture and uses the dock connection and the
            // current camera id.
            Main.takePicture(main, 10);
            AnalyticsTracker.getInstance().trackTakePic(main.deviceManager.getDockConnection(), main.cameraView.getCameraId() == 1);
        } else {
            // The buttons from here on share a reset: panel cleared, menus hidden, tracking and
            // detection stopped before the chosen action runs.
            main.overlayPanel.removeAllViews();
            main.hideMenuButtons();
            main.stopTracking();
            DetectionManager.getInstance().stop();
            if (id == R.c.an) {
                Main.toggleFaceTrackingButton(main);
                // If the tracking button is still selected after the toggle, the last tracking
                // mode is restored.
                if (main.trackingButton.isSelected()) {
                    Main.activateTrackingMode(main, main.lastTrackingMode);
                }
                // Analytics runs after the toggle and the optional restore, so it logs the
                // tracking button's final selected state.
                AnalyticsTracker.getInstance().trackFaceTrackingSwitch(main.deviceManager.getDockConnection(), main.trackingButton.isSelected());
            } else if (id == R.c.aB) {
                Main.showFlashPanel(main);
            } else if (id == R.c.bc) {
                Main.toggleManualMode(main);
            } else if (id == R.c.ar) {
                Main.takeSnapshot(main);
            } else if (id == R.c.aP) {
                Main.startObjectTracking(main);
            } else if (id == R.c.dA) {
                Main.showLiveBar(main);
                // The live controller is reset after the helper call.
                main.liveController.reset();
            } else if (id == R.c.aj) {
                // All four values come from the OtherApp section of AppConfig. activity is used
                // only when the app is installed and no scheme is set; appUrl is used only when
                // the app is not installed.
                final String appPackage = AppConfig.getInstance().getString("OtherApp", "AppPackage");
                final String appUrl = AppConfig.getInstance().getString("OtherApp", "AppUrl");
                final String appScheme = AppConfig.getInstance().getString("OtherApp", "AppScheme");
                final String activity = AppConfig.getInstance().getString("OtherApp", "Activity");
                // Nothing happens when no other-app package is configured.
                if (!TextUtils.isEmpty(appPackage)) {
                    final Intent launchIntent = new Intent();
                    if (SystemUtils.isPackageInstalled(main, appPackage)) {
                        // An installed app is opened through its scheme URI if one is set,
                        // otherwise through its package and activity. If it is not installed, the
                        // store URL is opened.
                        if (!TextUtils.isEmpty(appScheme)) {
                            final Uri data = Uri.parse(appScheme);
                            launchIntent.setAction("android.intent.action.VIEW");
                            launchIntent.setData(data);
                        } else {
                            launchIntent.setPackage(appPackage);
                            // setClassName also sets the package, so both calls point the intent
                            // at the same appPackage.
                            launchIntent.setClassName(appPackage, activity);
                        }
                    } else {
                        launchIntent.setAction("android.intent.action.VIEW");
                        launchIntent.setData(Uri.parse(appUrl));
                    }
                    // A failed launch, for example an unresolvable intent, is logged and
                    // swallowed.
                    try {
                        main.startActivity(launchIntent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (id == R.c.aL) {
                // When photo scale is disabled, this button does nothing.
                if (FeatureConfig.getInstance().isEnablePhotoScale()) {
                    // The toggle is flipped first, so the refresh calls that follow run with the
                    // new selected state already in place.
                    main.toggleButton.setSelected(!main.toggleButton.isSelected());
                    main.liveController.refresh();
                    main.refreshInfraredTracking();
                    Main.showViewBriefly(main.infoView);
                }
            } else if (id == R.c.T) {
                Main.startHandDetection(main);
                // Analytics for this button records only the dock connection, with no camera or
                // state value.
                AnalyticsTracker.getInstance().trackBetaOption(main.deviceManager.getDockConnection());
            } else if (id == R.c.U) {
                Main.startPanorama(main);
            }
        }
    }
}
