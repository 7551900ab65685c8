/*
 * Shutter controller callbacks drive Main's face tracking UI. onReady shows the manual mode hint.
 * onState with a mode other than 700 stops stick tracking and applies the mode with false.
 * onCommand opens the face menu if it is gone, selects the face button, applies the mode with true
 * and shows a hint. onState and onCommand both go through Main.applyFaceMode and differ only in
 * that flag.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.camera.ShutterController;
import com.torrodor.ui.R;

/**
 * Reacts to shutter controller events by updating hints, the face menu and tracking state on the
 * owning Main.
 */
final class FaceModeListener implements ShutterController.ShutterListener {
    final Main main;

    FaceModeListener(Main aThis) {
        this.main = aThis;
    }

    @Override
    public final void onReady() {
        // Shown when the controller is ready; the hint says manual mode ends once a picture is
        // taken.
        main.showHint(main.getString(R.string.Manual_Mode), main.getString(R.string.Exit_manual_mode_by_taking_picture), R.drawable.allproj_menu_03_hover_selfie);
    }

    @Override
    public final void onState(int faceMode) {
        // 700 is handled separately from all other face modes; it only acts when the camera view's
        // listener flag is set.
        if (faceMode == 700) {
            if (main.cameraView.listener) {
                Main.hideManualModeHint(main);
            }
        } else {
            // Any other mode stops stick tracking and reports the mode as inactive (false) before
            // the face button is updated.
            main.stopStickTracking();
            // Tracking is stopped before the mode is applied, so the mode is applied with tracking
            // already off.
            Main.applyFaceMode(main, faceMode, false);
            // The face button keeps its selected state while the face menu panel is showing, so it
            // is only cleared when the panel is absent or hidden.
            if (main.faceMenuPanel != null && main.faceMenuPanel.getVisibility() == View.VISIBLE) {

            } else {
                // Example: with the panel GONE or INVISIBLE the button is deselected; with it
                // VISIBLE the button stays selected.
                main.faceButton.setSelected(false);
            }
        }
    }

    @Override
    public final void onCommand(int faceMode, int result) {
        // The menu is opened and tagged only if it is fully GONE, so a repeated command does not
        // reopen it or overwrite its tag.
        if (main.faceMenuPanel.getVisibility() == View.GONE) {
            // The timed show is started before the menu itself is shown, and the tag is set last.
            main.showFaceMenuTimed();
            main.showFaceMenu();
            main.faceMenuPanel.setTag("FaceTracking");
        }
        // The button is selected on every command, even when the menu was already open.
        main.faceButton.setSelected(true);
        // true is the opposite of the false passed from onState.
        Main.applyFaceMode(main, faceMode, true);

        // 0xFFFFFFFF is -1 as an int; that result gives the plain mode hint, and any other result
        // prefixes the title with "(Resume)".
        if (result == 0xFFFFFFFF) {
            // Modes outside 501 to 504 show no hint, but the menu, button and mode state above are
            // still updated.
            switch (faceMode) {
                // Only 501 to 504 have hints here; unlike the integration mode listener, there is
                // no case for 600.
                case 501: {
                    main.showHint(main.getString(R.string.Single_Mode), main.getString(R.string.Auto_tracking_single_face), R.drawable.gw_face_tracking_single);
                }
                break;
                case 502:
                    main.showHint(main.getString(R.string.Couple_Mode), main.getString(R.string.Auto_tracking_couple_face), R.drawable.gw_face_tracking_double);
                    break;
                case 503:
                    main.showHint(main.getString(R.string.Auto_Mode), main.getString(R.string.Auto_tracking_multiple_face), R.drawable.gw_face_tracking_multi);
                    break;
                case 504:
                    main.showHint(main.getString(R.string.Tracking_Mode), main.getString(R.string.Tracking_single_face_only), R.drawable.gw_face_tracking_no_take);
                    break;
            }
        } else {
            // Same four modes as the plain branch; only the title changes.
            switch (faceMode) {
                case 501: {
                    // Example: for 501 the title is the Resume string in brackets followed by the
                    // Single_Mode string, as in (Resume)Single Mode.
                    main.showHint("(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.Single_Mode), main.getString(R.string.Auto_tracking_single_face), R.drawable.gw_face_tracking_single);
                }
                break;
                case 502:
                    main.showHint("(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.Couple_Mode), main.getString(R.string.Auto_tracking_couple_face), R.drawable.gw_face_tracking_double);
                    break;
                case 503:
                    main.showHint("(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.Auto_Mode), main.getString(R.string.Auto_tracking_multiple_face), R.drawable.gw_face_tracking_multi);
                    break;
                case 504:
                    main.showHint("(" + main.getString(R.string.Resume) + ")" + main.getString(R.string.Tracking_Mode), main.getString(R.string.Tracking_single_face_only), R.drawable.gw_face_tracking_no_take);
                    break;
            }
        }
    }
}
