/*
 * Builds the rows of a camera settings popup in a fixed order: an optional face-mode dropdown, a
 * shutter-sound switch that is always added, and an optional custom face-tracking row.
 * FeatureConfig flags decide which of the optional rows appear, and they are read once, when the
 * list is built. Each row's handler writes its setting and then notifies the given MenuCallback,
 * which may be null. The face-mode dropdown opens as an overlay inside hostLayout.
 */
package com.torrodor.overlay;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.analytics.FeatureConfig;
import com.torrodor.application.DeviceManager;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.lib.Preferences;
import com.torrodor.ui.R;
import com.iflytek.facedemo.util.FaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * PopupItemFactory
 */
public final class PopupItemFactory {
    private CameraParams cameraParams;

    public PopupItemFactory(CameraParams params) {
        this.cameraParams = params;
    }

    /**
     * Returns a new list on each call. The activity supplies the strings and preferences, and
     * hostLayout must be the ancestor that will hold the SubMenuItem dropdown.
     */
    public final List<PopupItem> buildItems(final Activity activity, final RelativeLayout hostLayout,
                                            final MenuCallback callback) {
        List<PopupItem> items = new ArrayList<>();

        // Face mode
        if (FeatureConfig.getInstance().isFaceModeChoice()) {
            // Maps the stored mode onto the option ids below: 1 is software and 0 is hardware. The
            // ids must match so that SubMenuItem can find the label to preselect.
            int value = CameraView.isSoftwareFaceMode(activity) ? 1 : 0;

            List<DropdownOption> options = new ArrayList<>();
            options.add(new DropdownOption(0, activity.getString(R.string.gw_face_mode_hardware)));
            options.add(new DropdownOption(1, activity.getString(R.string.gw_face_mode_software)));

            SubMenuItem item = new SubMenuItem(activity, activity.getString(R.string.gw_face_mode), options, value, hostLayout);
            item.setSelectListener(new SubMenuItem.SelectListener() {
                @Override
                public final boolean canSelect(int value) {
                    boolean success = false;
                    boolean useSoftware = (value == 1);
                    if (!FaceUtil.isEnable && useSoftware) {
                        Toast.makeText(activity, R.string.FR_notSupport_sw, Toast.LENGTH_SHORT).show();
                    } else {
                        // Picking the mode that is already active returns true without saving,
                        // applying or notifying again.
                        if (useSoftware != CameraView.isSoftwareFaceMode(activity)) {
                            // The choice is stored first and then applied to the camera, and the
                            // callback runs only after both.
                            CameraView.setSoftwareFaceMode(activity, useSoftware);
                            CameraView.applySoftwareFaceMode(activity, useSoftware);

                            if (callback != null) {
                                callback.onFaceModeChanged();
                            }
                        }

                        success = true;
                    }

                    return success;
                }
            });

            items.add(item);
        }

        // Sound
        items.add(new SwitchItem(activity, activity.getString(R.string.Mute_Sound),
                Preferences.getShutterSound(activity), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch state is written to the shutter sound preference as it is.
                Preferences.setShutterSound(activity, isChecked);

                // 统计
                AnalyticsTracker.getInstance().trackShutter(DeviceManager.getInstance().attachDock(activity), isChecked);

                // The callback may be null, as in the other handlers.
                if (callback != null) {
                    callback.onSoundChanged();
                }
            }
        }));

        // Custom facetracking
        if (FeatureConfig.getInstance().isStickFaceTrackingCustom()) {
            // The subtitle is empty, so the row shows only its title.
            TextItem item = new TextItem(activity, activity.getString(R.string.gw_facetracking_custom_setting), "");
            item.setClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (callback != null) {
                        callback.onCustomSettingsClick();
                    }
                }
            });

            items.add(item);
        }

        return items;
    }
}
