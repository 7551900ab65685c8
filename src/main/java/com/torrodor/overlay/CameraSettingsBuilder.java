/*
 * Assembles the camera settings popup as a list of SubMenuItem dropdowns, SwitchItem toggles and
 * TextItems. Each item has a listener that saves the choice (mostly to Preferences), reports it to
 * AnalyticsTracker and notifies a MenuCallback. Which items appear depends on FeatureConfig flags,
 * an AppConfig string, the chosen product family and the IR dock level, all read when the menus
 * are built. Photo and video quality use either a Front or a plain preference pair, chosen by
 * cameraParams.isEnabled(). The video quality item is kept in a field, so that the face mode and
 * video face tracking listeners can rebuild its options after changing settings that
 * buildQualityItems reads.
 */
package com.torrodor.overlay;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.camera.a.a;
import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.analytics.FeatureConfig;
import com.torrodor.application.DeviceManager;
import com.torrodor.camera.CameraParams;
import com.torrodor.camera.CameraView;
import com.torrodor.ble.BleController;
import com.torrodor.ble.BleDockManager;
import com.torrodor.ble.IspCommands;
import com.torrodor.lib.Preferences;
import com.torrodor.ui.R;
import com.torrodor.util.ProductPrefs;
import com.galnovio.wonderfie.util.AppConfig;
import com.iflytek.facedemo.util.FaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the camera settings popup menu items.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class CameraSettingsBuilder {

    /**
     * Supplies the candidate sizes for both quality lists. Its isEnabled() result decides whether
     * the Front or the plain quality preferences are read and written.
     */
    CameraParams cameraParams;
    /**
     * Its dock level decides whether the IR sensitivity item exists and which level that item
     * starts on. Its connection receives the sensitivity command.
     */
    BleDockManager irDevice;

    public CameraSettingsBuilder(CameraParams cameraParams, BleDockManager irDevice) {
        this.cameraParams = cameraParams;
        this.irDevice = irDevice;
    }

    /**
     * Joins the values returned by a() and b() with a multiplication sign (U+00D7), not the letter
     * x.
     */
    private static String formatResolution(a size) {
        return size.a() + "\u00d7" + size.b();
    }

    /**
     * Returns the video quality options, either labelled with resolutions or with named levels.
     * Option values run from -1 (highest) to 2 (lowest), so that both label styles map to the same
     * stored preference values.
     */
    private List<DropdownOption> buildQualityItems(Context context) {
        List<DropdownOption> items = new ArrayList<>();
        if (FeatureConfig.getInstance().isShowResolution()) {
            // The full list, fetched with both flags false, is used only to find a label for an
            // entry that the filtered list below leaves null.
            List<a> allSizes = cameraParams.getSizes(false, false);
            // The first flag is true when the face-tracking choice feature is off or the user has
            // turned video face tracking on. The second flag is the current face software mode.
            // Changing either of these later is why the list gets rebuilt from the face mode and
            // face tracking listeners.
            List<a> sizes = cameraParams.getSizes(
                    !FeatureConfig.getInstance().isVideoFaceTrackingChoice() ||
                            Preferences.getIsChoiceVideoFaceTracking(context),
                    CameraView.isFaceSoftwareMode(context));
            // One option is produced per entry, including null entries, so the option count always
            // equals the filtered list's size.
            int size = sizes.size();
            for (int i = 0; i < size; i++) {
                int option;
                // With four sizes, indexes 0..3 map to -1, 0, 1, 2. With any other count, indexes
                // 0 and 1 map to 0 and 1 and every later index maps to 2. For example, three sizes
                // give 0, 1, 2, while five sizes give 0, 1, 2, 2, 2.
                if (size == 4)
                    option = i == 0 ? -1 : (i == 1 ? 0 : (i == 2 ? 1 : 2));
                else
                    option = i == 0 ? 0 : (i == 1 ? 1 : 2);
                a cameraSize = sizes.get(i);
                boolean supported;
                // A null entry still gets an option, but it is marked unsupported.
                if (cameraSize == null) {
                    supported = false;
                    // The label comes from the full list at the same index, or from its last entry
                    // when the full list is shorter. For example, null at index 3 with a two-entry
                    // full list takes the label from entry 1.
                    if (i < allSizes.size())
                        cameraSize = allSizes.get(i);
                    else
                        cameraSize = allSizes.get(allSizes.size() - 1);
                } else {
                    supported = true;
                }
                String text = formatResolution(cameraSize);
                items.add(new DropdownOption(option, text, supported));
            }
        } else {
            // With the face-tracking choice feature on but the user's choice off, some levels are
            // offered as disabled. Software face mode disables High and Medium, leaving only Low
            // enabled. Otherwise only High is disabled.
            if (FeatureConfig.getInstance().isVideoFaceTrackingChoice() &&
                    !Preferences.getIsChoiceVideoFaceTracking(context)) {
                if (CameraView.isFaceSoftwareMode(context)) {
                    items.add(new DropdownOption(0, context.getString(R.string.High), false));
                    items.add(new DropdownOption(1, context.getString(R.string.Medium), false));
                    items.add(new DropdownOption(2, context.getString(R.string.Low)));
                } else {
                    items.add(new DropdownOption(0, context.getString(R.string.High), false));
                    items.add(new DropdownOption(1, context.getString(R.string.Medium)));
                    items.add(new DropdownOption(2, context.getString(R.string.Low)));
                }
            } else {
                // Named-label fallback offering all four levels, using the same -1..2 values as
                // the four-size resolution mapping.
                items.add(new DropdownOption(-1, context.getString(R.string.Highest)));
                items.add(new DropdownOption(0, context.getString(R.string.High)));
                items.add(new DropdownOption(1, context.getString(R.string.Medium)));
                items.add(new DropdownOption(2, context.getString(R.string.Low)));
            }
        }
        return items;
    }

    /**
     * Builds the photo quality dropdown from the picture sizes, starting on the Front or plain
     * stored quality according to cameraParams.isEnabled().
     */
    private SubMenuItem buildPhotoQualityMenu(final Activity activity, RelativeLayout container, final MenuCallback callback) {
        // The same isEnabled() test is repeated in the listener, so reads and writes always go to
        // the same preference of the pair.
        int quality = cameraParams.isEnabled() ?
                Preferences.getPictureQualityFront(activity) :
                Preferences.getPictureQuality(activity);

        List<DropdownOption> options = new ArrayList<>();
        // Unlike video quality, every picture size is treated as supported and none are
        // null-checked.
        List<a> sizes = cameraParams.getPictureSizes();
        int size = sizes.size();
        for (int i = 0; i < size; i++) {
            // Values are 0, 1, then 2 for every later index, so lists longer than three produce
            // several options with value 2.
            int option = i == 0 ? 0 : (i == 1 ? 1 : 2);
            if (FeatureConfig.getInstance().isShowResolution()) {
                String text = formatResolution(sizes.get(i));
                options.add(new DropdownOption(option, text));
            } else {
                // Without resolution labels, the value picks High, Medium or Low, so repeated
                // value-2 entries all read Low.
                if (option == 0)
                    options.add(new DropdownOption(option, activity.getString(R.string.High)));
                else if (option == 1)
                    options.add(new DropdownOption(option, activity.getString(R.string.Medium)));
                else
                    options.add(new DropdownOption(option, activity.getString(R.string.Low)));
            }
        }

        SubMenuItem item = new SubMenuItem(activity, activity.getString(R.string.Photo_Quality), options, quality, container);
        // A write happens only when the choice differs from the stored value, so reselecting the
        // current option saves nothing, sends no analytics and fires no callback.
        item.setSelectListener(new SubMenuItem.SelectListener() {
            public boolean canSelect(int which) {
                // Compares against the Front preference when isEnabled() is true and the plain one
                // otherwise. Only one side of the OR can apply.
                if ((cameraParams.isEnabled() && Preferences.getPictureQualityFront(activity) != which) ||
                        (!cameraParams.isEnabled() && Preferences.getPictureQuality(activity) != which)) {
                    if (cameraParams.isEnabled())
                        Preferences.setPictureQualityFront(activity, which);
                    else
                        Preferences.setPictureQuality(activity, which);
                    // Analytics receives the dock from DeviceManager.attachDock together with the
                    // new value.
                    AnalyticsTracker.getInstance().trackPicQuality(DeviceManager.getInstance().attachDock(activity), which);
                    if (callback != null) callback.onPhotoQualityChanged();
                }
                // Returning true accepts the selection whether or not it changed anything.
                return true;
            }
        });
        return item;
    }

    /**
     * Assigned in buildMenus before any item that reads it is added. The listeners read this field
     * when they run, so after buildMenus is called again they update the newest video quality
     * item.
     */
    SubMenuItem videoQualityMenu;

    /**
     * Build all menu items and return them as a list.
     *
     * @param activity  the Activity context
     * @param container the RelativeLayout container for menus
     * @param callback  callback for menu item actions
     * @return list of popup menu items
     */
    public List<PopupItem> buildMenus(final Activity activity, RelativeLayout container, final MenuCallback callback) {
        // Items are appended in a fixed order. Conditional items are simply left out, which shifts
        // the positions of the items after them.
        List<PopupItem> menus = new ArrayList<>();
        menus.add(buildPhotoQualityMenu(activity, container, callback));

        // Video Quality menu
        int videoQuality = cameraParams.isEnabled() ?
                Preferences.getVideoQualityFront(activity) :
                Preferences.getVideoQuality(activity);
        // Options come from buildQualityItems, and the initial value is the Front or plain video
        // quality chosen by isEnabled().
        videoQualityMenu = new SubMenuItem(activity, activity.getString(R.string.Video_Quality), buildQualityItems(activity), videoQuality, container);
        // Same rule as photo quality: save and send analytics only on a real change, then accept.
        // No callback is fired for video quality.
        videoQualityMenu.setSelectListener(new SubMenuItem.SelectListener() {
            public boolean canSelect(int which) {
                if ((cameraParams.isEnabled() && Preferences.getVideoQualityFront(activity) != which) ||
                        (!cameraParams.isEnabled() && Preferences.getVideoQuality(activity) != which)) {
                    if (cameraParams.isEnabled())
                        Preferences.setVideoQualityFront(activity, which);
                    else
                        Preferences.setVideoQuality(activity, which);
                    AnalyticsTracker.getInstance().trackVideoQuality(DeviceManager.getInstance().attachDock(activity), which);
                }
                return true;
            }
        });
        menus.add(videoQualityMenu);

        // Manual Mode
        if (FeatureConfig.getInstance().isManualEnable() && FeatureConfig.getInstance().isManualSetting()) {
            // Added only when both manual flags are on. Since exposure below needs
            // isManualEnable() to be false, the manual switch and the exposure dropdown never
            // appear together.
            manualModeItem = new SwitchItem(activity, activity.getString(R.string.gw_manual),
                    ManualModeHelper.isEnabled(activity),
                    new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ManualModeHelper.setEnabled(activity, isChecked);
                            callback.onManualModeChanged();
                        }
                    });
            menus.add(manualModeItem);
        }

        // Face Mode
        if (FeatureConfig.getInstance().isFaceModeChoice()) {
            // Value 0 stands for hardware face mode and 1 for software, matching the two options
            // below.
            int value = CameraView.isFaceSoftwareMode(activity) ? 1 : 0;
            List<DropdownOption> faceModeOptions = new ArrayList<>();
            faceModeOptions.add(new DropdownOption(0, activity.getString(R.string.gw_face_mode_hardware)));
            faceModeOptions.add(new DropdownOption(1, activity.getString(R.string.gw_face_mode_software)));
            SubMenuItem item = new SubMenuItem(activity, activity.getString(R.string.gw_face_mode), faceModeOptions, value, container);
            item.setSelectListener(new SubMenuItem.SelectListener() {
                public boolean canSelect(int which) {
                    boolean isFaceSw = which == 1;
                    // Choosing software while FaceUtil.isEnable is false shows a toast and returns
                    // false. This is the only listener here that refuses a selection.
                    if (!FaceUtil.isEnable && isFaceSw) {
                        Toast.makeText(activity, R.string.FR_notSupport_sw, Toast.LENGTH_SHORT).show();
                        return false;
                    } else {
                        // Reselecting the current mode does nothing but accept the selection. A
                        // real change saves the mode, applies it and then notifies the callback.
                        if (isFaceSw != CameraView.isFaceSoftwareMode(activity)) {
                            CameraView.setFaceSoftwareMode(activity, isFaceSw);
                            CameraView.applyFaceSoftwareMode(activity, isFaceSw);
                            if (callback != null) callback.onFaceModeChanged();
                            // Update video quality options
                            int newValue = cameraParams.isEnabled() ?
                                    Preferences.getVideoQualityFront(activity) :
                                    Preferences.getVideoQuality(activity);
                            // The face mode feeds both the size filter and the disabled-level
                            // rules in buildQualityItems, so the video quality options are rebuilt
                            // with the current stored quality as the selection.
                            videoQualityMenu.updateOptions(buildQualityItems(activity), newValue);
                            // Closes the video quality dropdown so it is not left showing the old
                            // options.
                            videoQualityMenu.dismissDropdown();
                        }
                        return true;
                    }
                }
            });
            menus.add(item);
        }

        // Video Face Tracking
        if (FeatureConfig.getInstance().isVideoFaceTrackingChoice()) {
            // The switch reads and writes the same preference that buildQualityItems checks.
            menus.add(new SwitchItem(activity, activity.getString(R.string.gw_video_face_tracking),
                    Preferences.getIsChoiceVideoFaceTracking(activity),
                    new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Preferences.setIsChoiceVideoFaceTracking(activity, isChecked);
                            int newValue = cameraParams.isEnabled() ?
                                    Preferences.getVideoQualityFront(activity) :
                                    Preferences.getVideoQuality(activity);
                            // Rebuilds the video quality options on every toggle, because that
                            // preference changes both the size filter and which named levels are
                            // disabled.
                            videoQualityMenu.updateOptions(buildQualityItems(activity), newValue);
                            videoQualityMenu.dismissDropdown();
                        }
                    }));
        }

        // Exposure
        if (!FeatureConfig.getInstance().isManualEnable()) {
            // Exposure values -2 to 2 are used both as the option values and in the EV labels.
            List<DropdownOption> exposureOptions = new ArrayList<>();
            exposureOptions.add(new DropdownOption(-2, "EV -2"));
            exposureOptions.add(new DropdownOption(-1, "EV -1"));
            exposureOptions.add(new DropdownOption(0, "EV 0"));
            exposureOptions.add(new DropdownOption(1, "EV 1"));
            exposureOptions.add(new DropdownOption(2, "EV 2"));
            SubMenuItem item = new SubMenuItem(activity, activity.getString(R.string.ExposureValue),
                    exposureOptions, Preferences.getExposureValue(activity), container);
            item.setSelectListener(new SubMenuItem.SelectListener() {
                public boolean canSelect(int which) {
                    // Saves only a changed value, then reports it and fires the exposure callback.
                    if (Preferences.getExposureValue(activity) != which) {
                        Preferences.setExposureValue(activity, which);
                        AnalyticsTracker.getInstance().trackExposure(DeviceManager.getInstance().attachDock(activity), which);
                        if (callback != null) callback.onExposureChanged();
                    }
                    return true;
                }
            });
            menus.add(item);
        }

        // Tracking Speed
        if (FeatureConfig.getInstance().isTrackingSpeedCustom()
                && "true".equals(AppConfig.getInstance().getString("Gw", "isPopSettingTrackingSpeedCustom"))) {
            // The AppConfig value must be exactly the string "true". Calling equals on the literal
            // also lets a null value count as false.
            List<DropdownOption> trackingOptions = new ArrayList<>();
            trackingOptions.add(new DropdownOption(0, activity.getString(R.string.gw_tracking_speed_high)));
            trackingOptions.add(new DropdownOption(1, activity.getString(R.string.gw_tracking_speed_medium)));
            trackingOptions.add(new DropdownOption(2, activity.getString(R.string.gw_tracking_speed_low)));
            SubMenuItem item = new SubMenuItem(activity, activity.getString(R.string.gw_tracking_speed),
                    trackingOptions, Preferences.getTrackingSpeed(activity), container);
            item.setSelectListener(new SubMenuItem.SelectListener() {
                public boolean canSelect(int which) {
                    // Values 0..2 are saved as-is, with no analytics call.
                    if (Preferences.getTrackingSpeed(activity) != which) {
                        Preferences.setTrackingSpeed(activity, which);
                        if (callback != null) callback.onTrackingSpeedChanged();
                    }
                    return true;
                }
            });
            menus.add(item);
        }

        // Remote Countdown
        List<DropdownOption> countdownSecs = new ArrayList<>();
        // Always present. Values 0..5 are the seconds shown in the labels, with 0 labelled
        // Immediately.
        countdownSecs.add(new DropdownOption(0, activity.getString(R.string.Immediately)));
        countdownSecs.add(new DropdownOption(1, "1 " + activity.getString(R.string.Second)));
        countdownSecs.add(new DropdownOption(2, "2 " + activity.getString(R.string.Second)));
        countdownSecs.add(new DropdownOption(3, "3 " + activity.getString(R.string.Second)));
        countdownSecs.add(new DropdownOption(4, "4 " + activity.getString(R.string.Second)));
        countdownSecs.add(new DropdownOption(5, "5 " + activity.getString(R.string.Second)));
        // The current remote countdown preference is the initial value, and the listener compares
        // against the same preference.
        SubMenuItem countdownRemoteItem = new SubMenuItem(activity, activity.getString(R.string.Camera_Countdown_Speed_Remote),
                countdownSecs, Preferences.getCountDownSecRemote(activity), container);
        countdownRemoteItem.setSelectListener(new SubMenuItem.SelectListener() {
            public boolean canSelect(int which) {
                if (Preferences.getCountDownSecRemote(activity) != which) {
                    Preferences.setCountDownSecRemote(activity, which);
                    AnalyticsTracker.getInstance().trackRemoteCountdown(DeviceManager.getInstance().attachDock(activity), which);
                }
                return true;
            }
        });
        menus.add(countdownRemoteItem);

        // Face Countdown
        List<DropdownOption> faceCountdownSecs = new ArrayList<>();
        // Values are 2, 3 and 5 rather than positions 0..2, and both the initial value and the
        // listener's comparison use the face countdown preference.
        faceCountdownSecs.add(new DropdownOption(2, activity.getString(R.string.Fast)));
        faceCountdownSecs.add(new DropdownOption(3, activity.getString(R.string.Normal)));
        faceCountdownSecs.add(new DropdownOption(5, activity.getString(R.string.Slow)));
        SubMenuItem countdownFaceItem = new SubMenuItem(activity, activity.getString(R.string.Camera_Countdown_Speed),
                faceCountdownSecs, Preferences.getCountDownSecFace(activity), container);
        countdownFaceItem.setSelectListener(new SubMenuItem.SelectListener() {
            public boolean canSelect(int which) {
                if (Preferences.getCountDownSecFace(activity) != which) {
                    Preferences.setCountDownSecFace(activity, which);
                    AnalyticsTracker.getInstance().trackFaceCountdown(DeviceManager.getInstance().attachDock(activity), which);
                }
                return true;
            }
        });
        menus.add(countdownFaceItem);

        // Video Tracking Sensitivity
        if (!ProductPrefs.isChosenGimbalFamily(activity)) {
            // Left out when ProductPrefs reports the chosen gimbal family.
            List<DropdownOption> sensitivityOptions = new ArrayList<>();
            // Values 1..5, where 1 is the most sensitive; only that label carries the extra text.
            sensitivityOptions.add(new DropdownOption(1, "1(" + activity.getString(R.string.gw_most_sensitive) + ")"));
            sensitivityOptions.add(new DropdownOption(2, "2"));
            sensitivityOptions.add(new DropdownOption(3, "3"));
            sensitivityOptions.add(new DropdownOption(4, "4"));
            sensitivityOptions.add(new DropdownOption(5, "5"));
            SubMenuItem item = new SubMenuItem(activity, activity.getString(R.string.gw_video_tracking_sensitivity),
                    sensitivityOptions, Preferences.getVideoTrackingSensitivity(activity), container);
            item.setSelectListener(new SubMenuItem.SelectListener() {
                public boolean canSelect(int which) {
                    if (Preferences.getVideoTrackingSensitivity(activity) != which) {
                        Preferences.setVideoTrackingSensitivity(activity, which);
                        AnalyticsTracker.getInstance().trackVideoTrackingSensitivity(DeviceManager.getInstance().attachDock(activity), which);
                        if (callback != null) callback.onSensitivityChanged();
                    }
                    return true;
                }
            });
            menus.add(item);
        }

        // IR Sensitivity
        if (irDevice.getDockLevel() > 0) {
            // Shown only for a dock level above 0, which also means the initial value is always at
            // least 1.
            List<DropdownOption> irSensitivityOptions = new ArrayList<>();
            irSensitivityOptions.add(new DropdownOption(1, "1(" + activity.getString(R.string.gw_most_sensitive) + ")"));
            irSensitivityOptions.add(new DropdownOption(2, "2"));
            irSensitivityOptions.add(new DropdownOption(3, "3"));
            irSensitivityOptions.add(new DropdownOption(4, "4"));
            irSensitivityOptions.add(new DropdownOption(5, "5"));
            // Starts on the dock's current level rather than on a stored preference.
            SubMenuItem item = new SubMenuItem(activity, activity.getString(R.string.gw_ir_sensitivity),
                    irSensitivityOptions, irDevice.getDockLevel(), container);
            item.setSelectListener(new SubMenuItem.SelectListener() {
                public boolean canSelect(int which) {
                    // Nothing is stored locally; each selection is compared against getDockLevel()
                    // as it is at that moment.
                    if (irDevice.getDockLevel() != which) {
                        BleController dockConnection = irDevice.getDockConnection();
                        // Byte 5 of the shared command carries the sensitivity level
                        byte[] command = IspCommands.cmd44_1;
                        // Writes into the IspCommands.cmd44_1 array itself, so the level stays in
                        // that array after the write.
                        command[5] = (byte) which;
                        dockConnection.writeCommand(command);
                        AnalyticsTracker.getInstance().trackIrSensitivity(DeviceManager.getInstance().attachDock(activity), which);
                    }
                    return true;
                }
            });
            menus.add(item);
        }

        // Face Tracking Custom Settings
        if (FeatureConfig.getInstance().isFiebotFaceTrackingCustom()) {
            // The value text is empty; clicking the item only forwards to the callback.
            TextItem textItem = new TextItem(activity, activity.getString(R.string.gw_facetracking_custom_setting), "");
            textItem.setClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (callback != null) callback.onCustomSettingClick();
                }
            });
            menus.add(textItem);
        }

        // Mute Shutter Sound
        menus.add(new SwitchItem(activity, activity.getString(R.string.Mute_Sound),
                Preferences.getShutterSound(activity),
                new CompoundButton.OnCheckedChangeListener() {
                    // The switch state is read from and written to the ShutterSound preference,
                    // then reported and passed to the mute callback.
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Preferences.setShutterSound(activity, isChecked);
                        AnalyticsTracker.getInstance().trackShutter(DeviceManager.getInstance().attachDock(activity), isChecked);
                        callback.onMuteChanged();
                    }
                }));

        // Bluetooth Headset
        if (FeatureConfig.getInstance().isSupportBlueHeadset()) {
            menus.add(new SwitchItem(activity, activity.getString(R.string.Support_BluetoothHeadset),
                    Preferences.getBluetoothHeadset(activity),
                    new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Saves the switch state, reports it with the attached dock, then
                            // notifies the callback.
                            Preferences.setBluetoothHeadset(activity, isChecked);
                            AnalyticsTracker.getInstance().trackBluetoothHeadset(
                                    DeviceManager.getInstance().attachDock(activity), isChecked);
                            callback.onBluetoothChanged();
                        }
                    }));
        }

        // Bottom spacer
        menus.add(new TextItem(activity, "", ""));

        // The last item is always the empty TextItem spacer, after every conditional item.
        return menus;
    }

    /**
     * Set only when both manual flags are on. Otherwise it keeps its earlier value, which is null
     * if no call has ever built the switch.
     */
    private SwitchItem manualModeItem;
}
