/*
 * Handles clicks from the settings screen's shutter sound switch only; clicks from any other view
 * pass through with no effect.
 */
package com.torrodor.stick;

import android.view.View;
import android.widget.ImageView;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.application.DeviceManager;
import com.torrodor.lib.Preferences;
import com.torrodor.ui.R;

/**
 * Toggles the shutter sound, updates its image, saves it and reports it to analytics.
 */
final class ShutterSoundClickListener implements View.OnClickListener {
    final Setting setting;

    ShutterSoundClickListener(Setting aThis) {
        this.setting = aThis;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.shutter_sound_switch) {
            // The order is flip the field, redraw, then save, so the image and the preference
            // always get the same new value.
            setting.switchOn = !setting.switchOn;
            // The clicked view is handed to setSwitchImage, so it must be an ImageView or the cast
            // throws.
            Setting.setSwitchImage(setting.switchOn, (ImageView) v);
            Preferences.setShutterSound(setting, setting.switchOn);

            AnalyticsTracker.getInstance();
            DeviceManager dm = DeviceManager.getInstance();
            // Analytics gets the device that DeviceManager.attachDock returns for this settings
            // screen, together with the switch value just saved.
            AnalyticsTracker.trackShutter(dm.attachDock(setting), setting.switchOn);
        }
    }
}
