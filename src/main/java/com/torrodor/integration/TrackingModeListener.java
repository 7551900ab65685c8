/*
 * Mode callbacks from the camera layer become calls on the shared Main, and this class keeps no
 * state besides its reference. onModeSwitched and onTrackingModeChanged both end in setCameraMode.
 * They pass false for plain mode switches and true for tracking modes, so the flag tells Main
 * which kind was set. onTrackingModeChanged first opens the tracking panel if it is hidden and
 * records the mode. It then picks a tip or the connect dialog from the face tracking state and the
 * cameraMode argument.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.camare.DetectionManager;
import com.torrodor.camera.CameraCallbacks;
import com.torrodor.ui.R;

/**
 * Routes mode changes from the camera callbacks into Main: switches camera mode, turns on tracking
 * and shows a tip for each mode.
 */
final class TrackingModeListener implements CameraCallbacks.ModeListener {
    /**
     * All reads and writes go through this reference; the listener has no fields of its own.
     */
    final Main main;

    TrackingModeListener(final Main main) {
        this.main = main;
    }

    @Override
    public void showManualModeTip() {
        main.showToastDialog(main.getString(R.string.Manual_Mode), main.getString(R.string.Exit_manual_mode_by_taking_picture), R.drawable.allproj_menu_03_hover_selfie);
    }

    @Override
    public void onModeSwitched(final int mode) {
        // Mode 700 is ignored here; any other mode stops tracking before the camera mode changes.
        if (mode != 700) {
            main.stopTracking();
            // false marks a plain mode switch, as opposed to the true passed for tracking modes in
            // onTrackingModeChanged.
            main.setCameraMode(mode, false);
        }
    }

    @Override
    public void onTrackingModeChanged(final int trackingMode, final int cameraMode) {
        // Mode 600 skips the panel and mode setup below, yet it still reaches the tip switch, even
        // when face tracking is not active.
        if (trackingMode != 600) {
            // 8 is View.GONE, so the tracking menu is opened and marked only the first time, not
            // on every change.
            if (main.overlayPanel.getVisibility() == 8) {
                main.overlayPanel.setVisibility(View.VISIBLE);
                main.showFaceTrackingMenu();
                // The tracking button is selected in the same step that opens the panel, so the
                // two switch on together.
                main.trackingButton.setSelected(true);
                // The tag is set only when the panel is first opened here, so later mode changes
                // leave it as it is.
                main.overlayPanel.setTag("FaceTracking");
            }
            // This runs on every tracking mode change, whether or not the panel was just opened.
            main.setCameraMode(trackingMode, true);
            // Kept so that turning tracking back on later returns to this mode.
            main.lastTrackingMode = trackingMode;
        }

        // With no active tracking, and a mode other than 600, the user is asked to connect instead
        // of being shown a tip.
        if (main.isFaceTrackingActive() || trackingMode == 600) {
            // A cameraMode of -1 shows the plain tip; any other value adds a "(Resume)" prefix to
            // the title.
            if (cameraMode == -1) {
                // Modes other than 501 to 504 and 600 match no case and show no tip, although the
                // panel and camera mode above were still updated.
                switch (trackingMode) {
                    case 501:
                        main.showToastDialog(main.getString(R.string.Single_Mode), main.getString(R.string.Auto_tracking_single_face), R.drawable.gw_face_tracking_single);
                        break;
                    case 502:
                        main.showToastDialog(main.getString(R.string.Couple_Mode), main.getString(R.string.Auto_tracking_couple_face), R.drawable.gw_face_tracking_double);
                        break;
                    case 503:
                        main.showToastDialog(main.getString(R.string.Auto_Mode), main.getString(R.string.Auto_tracking_multiple_face), R.drawable.gw_face_tracking_multi);
                        break;
                    case 504:
                        // The 504 tip is skipped while detection is already running.
                        if (!DetectionManager.getInstance().isRunning()) {
                            // For example, mode 504 with cameraMode -1 and detection running shows
                            // nothing, while the resume branch below would show its tip.
                            main.showToastDialog(main.getString(R.string.Tracking_Mode), main.getString(R.string.Tracking_single_face_only), R.drawable.gw_face_tracking_no_take);
                        }
                        break;
                    case 600:
                        main.showToastDialog(main.getString(R.string.IR_Mode), main.getString(R.string.Auto_tracking_remotes_IR), R.drawable.gw_face_tracking_ir);
                        break;
                }
            } else {
                // Same tips as above, but the title becomes for example "(Resume)Single Mode" and
                // the 504 tip shows even while detection runs.
                switch (trackingMode) {
                    // Each title is the Resume string in brackets followed by the mode title; the
                    // messages and icons match the plain branch.
                    case 501:
                        main.showToastDialog("(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.Single_Mode),
                                main.getString(R.string.Auto_tracking_single_face),
                                R.drawable.gw_face_tracking_single);
                        break;
                    case 502:
                        main.showToastDialog("(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.Couple_Mode),
                                main.getString(R.string.Auto_tracking_couple_face),
                                R.drawable.gw_face_tracking_double);
                        break;
                    case 503:
                        main.showToastDialog("(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.Auto_Mode),
                                main.getString(R.string.Auto_tracking_multiple_face),
                                R.drawable.gw_face_tracking_multi);
                        break;
                    case 504:
                        main.showToastDialog("(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.Tracking_Mode),
                                main.getString(R.string.Tracking_single_face_only),
                                R.drawable.gw_face_tracking_no_take);
                        break;
                    case 600:
                        main.showToastDialog("(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.IR_Mode),
                                main.getString(R.string.Auto_tracking_remotes_IR),
                                R.drawable.gw_face_tracking_ir);
                        break;
                }
            }
        } else {
            // Reached only when tracking is inactive and the mode is not 600; for example,
            // trackingMode 501 with tracking off lands here instead of showing the single face
            // tip.
            main.showConnectDialog();
        }
    }
}
