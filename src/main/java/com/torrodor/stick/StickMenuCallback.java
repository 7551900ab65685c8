/*
 * Reacts to overlay menu events for Main. The face tracking, shutter sound and panel dismissal
 * handlers each change Main directly. The empty handlers leave open, close, timer, flash, gallery
 * and settings events with no effect here.
 */
package com.torrodor.stick;

import com.torrodor.camera.CameraView;
import com.torrodor.lib.Preferences;
import com.torrodor.overlay.MenuCallback;
import com.iflytek.facedemo.util.FaceUtil;

/**
 * Menu callback for Main; only face tracking, shutter sound and panel dismissal do any work.
 */
final class StickMenuCallback implements MenuCallback {
    final Main main;

    StickMenuCallback(Main aThis) {
        this.main = aThis;
    }

    @Override
    public final void onMenuOpened() {
    }

    @Override
    public final void onMenuClosed() {
    }

    @Override
    public final void onFaceTrackingSelected() {
        // The face surface is used only when the face library is enabled and software detection is
        // chosen; otherwise the other tracking path runs.
        if (FaceUtil.isEnable && CameraView.isSoftwareFaceDetection(main)) {
            main.showFaceSurface();
        } else {
            Main.useCameraFaceDetection(main);
        }
    }

    @Override
    public final void onShutterSoundChanged() {
        // The stored preference is read again instead of toggled locally, so the field always
        // matches the saved value.
        main.soundMuted = Preferences.getShutterSound(main);
        // soundButton may be absent. In that case only soundMuted is updated, and the button takes
        // the value the next time it is set.
        if (main.soundButton != null) {
            // The button is selected when sound is not muted.
            main.soundButton.setSelected(!main.soundMuted);
        }
    }

    @Override
    public final void onPanelDismissed() {
        // The overlay is reset before the controls are hidden.
        main.faceOverlayController.reset();

        main.hideControls();
    }

    @Override
    public final void onTimerSelected() {
    }

    @Override
    public final void onFlashSelected() {
    }

    @Override
    public final void onGallerySelected() {
    }

    @Override
    public final void onSettingsSelected() {
    }
}
