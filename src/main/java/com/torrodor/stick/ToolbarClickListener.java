/*
 * Routes clicks from the camera toolbar buttons to Main's static actions by view id. Ids that
 * match no branch have no effect. Only the camera switch also reports to analytics, and only the
 * toolbar toggle changes a view itself.
 */
package com.torrodor.stick;

import android.view.View;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.ui.R;

/**
 * A single click handler shared by the toolbar buttons, dispatching on view id.
 */
final class ToolbarClickListener implements View.OnClickListener {
    final Main main;

    ToolbarClickListener(Main aThis) {
        this.main = aThis;
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        // frontCamera is assigned only in the camera-switch branch.
        boolean frontCamera;
        if (id == R.id.shutter_button) {
            Main.pressShutter(main);
        } else if (id == R.id.switch_camera_button) {
            // The switch runs first, so the camera index read below is the new camera; index 1 is
            // reported as the front camera.
            Main.switchToOtherCamera(main);

            AnalyticsTracker.getInstance();
            frontCamera = main.cameraView.getCameraIndex() == 1;
            // The new index is compared with 1 only, so 0 or any other index is reported as false.
            AnalyticsTracker.trackSwitchCamera(main.stickDevice, frontCamera);
        } else if (id == R.id.timer_button) {
            Main.nextTimer(main);
        } else if (id == R.id.mode_button) {
            // The mode button goes through toggleModeIfIdle, while the swipe gestures call
            // toggleMode after their own recording check.
            Main.toggleModeIfIdle(main);
        } else if (id == R.id.flash_button) {
            Main.nextFlashMode(main);
        } else if (id == R.id.gallery_button) {
            Main.openGallery(main);
        } else if (id == R.id.toolbar_toggle) {
            // The toggle flips the toolbar between VISIBLE and GONE, and does nothing when there
            // is no toolbar container.
            if (main.toolbarContainer != null) {
                if (main.toolbarContainer.getVisibility() == View.VISIBLE) {
                    main.toolbarContainer.setVisibility(View.GONE);
                } else {
                    main.toolbarContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
