package com.torrodor.overlay;

/**
 * What the camera screens hear from their settings popups. Each popup calls only its own
 * methods, so every method does nothing unless the screen overrides it.
 */
public interface MenuCallback {
    // The selfie-stick screen's menu.
    default void onMenuOpened() {
    }

    default void onMenuClosed() {
    }

    default void onFaceTrackingSelected() {
    }

    default void onShutterSoundChanged() {
    }

    default void onPanelDismissed() {
    }

    default void onTimerSelected() {
    }

    default void onFlashSelected() {
    }

    default void onGallerySelected() {
    }

    default void onSettingsSelected() {
    }

    // PopupItemFactory's short popup.
    default void onSoundChanged() {
    }

    /**
     * Not the same method as onCustomSettingClick of the full popup; overriding one does not catch
     * the other.
     */
    default void onCustomSettingsClick() {
    }

    // CameraSettingsBuilder's full popup; onFaceModeChanged is shared with the short popup.
    default void onFaceModeChanged() {
    }

    default void onPhotoQualityChanged() {
    }

    default void onManualModeChanged() {
    }

    default void onExposureChanged() {
    }

    default void onTrackingSpeedChanged() {
    }

    default void onSensitivityChanged() {
    }

    default void onCustomSettingClick() {
    }

    default void onMuteChanged() {
    }

    default void onBluetoothChanged() {
    }
}
