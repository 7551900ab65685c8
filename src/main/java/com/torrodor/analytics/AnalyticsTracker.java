/*
 * Reports user actions on the camera, dock and remote screens as analytics events with a category,
 * an action, an optional label and sometimes a numeric value. Every public track method maps its
 * arguments to string resource ids or text and ends in sendEvent or sendEventWithValue. Those two
 * resolve the strings through WFApp and hand them to Analytics.getInstance(). The category always
 * comes from resolveCategory, so it depends on the BleController passed in, or on DeviceManager's
 * stored dock address when that is null. The class keeps no state of its own.
 */
package com.torrodor.analytics;

import android.text.TextUtils;

import com.torrodor.application.DeviceManager;
import com.torrodor.ble.BleController;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.runtime.Analytics;

/**
 * 用于 Analytics 上报
 */

public final class AnalyticsTracker {

    /**
     * Private, so the only instance is the one InstanceHolder builds; every tracking method is
     * static, so callers never need that instance.
     */
    private AnalyticsTracker() {
    }

    /**
     * The JVM initializes InstanceHolder, and so creates the instance, on the first call here, and
     * class initialization runs once even across threads.
     */
    public static AnalyticsTracker getInstance() {
        return InstanceHolder.instance;
    }

    private static final class InstanceHolder {
        static AnalyticsTracker instance = new AnalyticsTracker();
    }

    /**
     * The action arrives as a string resource id and is turned into text here. The label passes
     * through as given, so null gives an event with no label, as the album and panorama methods
     * send.
     */
    private static void sendEvent(final BleController controller, final int actionId, final String label) {
        Analytics.getInstance().trackEvent(
                resolveCategory(controller),
                WFApp.getInstance().getString(actionId),
                label);
    }

    /**
     * Works like sendEvent but adds a numeric value: a duration for the video-length methods, or
     * the raw argument for the live-stream close methods.
     */
    private static void sendEventWithValue(final BleController controller, final int actionId, final String label, final long value) {
        Analytics.getInstance().trackEventWithValue(
                resolveCategory(controller),
                WFApp.getInstance().getString(actionId),
                label,
                value);
    }

    /**
     * Resolves the label resource too, so both action and label go out as localized text.
     */
    private static void sendLabeledEvent(final BleController controller, final int actionId, final int labelId) {
        sendEvent(controller, actionId, WFApp.getInstance().getString(labelId));
    }

    // 分类: 已连接设备名; 未连接为默认分类; 无设备时用记录的设备地址
    private static String resolveCategory(final BleController controller) {

        String category;

        // With a controller its connected flag alone decides: connected sends the device name, and
        // disconnected sends the no-dock category even if a dock address is stored.
        if (controller != null) {
            if (controller.connected) {
                category = controller.getDeviceName();
            } else {
                category = WFApp.getInstance().getString(R.string.ga_gw_category_no_dock);
            }
        } else {
            // Every live-stream method passes a null controller and lands here. TextUtils.isEmpty
            // is true for null and for "", so either falls back to the no-dock category.
            category = DeviceManager.getInstance().getDockAddress();
            if (TextUtils.isEmpty(category)) {
                category = WFApp.getInstance().getString(R.string.ga_gw_category_no_dock);
            }
        }

        return category;
    }

    /**
     * isFront picks the front label when true and the back label when false; the boolean methods
     * below all send their first label for true.
     */
    public static void trackTakePic(final BleController controller, final boolean isFront) {
        sendLabeledEvent(controller, R.string.ga_gw_action_take_pic,
                isFront ? R.string.ga_gw_label_take_pic_front : R.string.ga_gw_label_take_pic_back);
    }

    public static void trackVideo(final BleController controller, final boolean isFront) {
        sendLabeledEvent(controller, R.string.ga_gw_action_video,
                isFront ? R.string.ga_gw_label_video_front : R.string.ga_gw_label_video_back);
    }

    /**
     * Shared by the short-press arrow methods: mode 0 is left, 1 up, 2 right and 3 down.
     */
    private static void sendArrowClickMode(final BleController controller, final int mode) {

        int labelId = 0;

        switch (mode) {
            case 0:
                labelId = R.string.ga_gw_label_remote_arrow_click_left;
                break;
            case 1:
                labelId = R.string.ga_gw_label_remote_arrow_click_up;
                break;
            case 2:
                labelId = R.string.ga_gw_label_remote_arrow_click_right;
                break;
            case 3:
                labelId = R.string.ga_gw_label_remote_arrow_click_down;
                break;
            default:
                labelId = 0;
                break;
        }
        // labelId 0 marks "no match", since generated resource ids are positive; a mode such as 4
        // or -1 keeps it at 0 and sends nothing.
        if (labelId > 0) {
            sendLabeledEvent(controller, R.string.ga_gw_action_remote_arrow_click, labelId);
        }
    }

    /** The public name the selfie-stick screen uses for sendArrowClickMode. */
    public static void trackArrowClickMode(final BleController controller, final int mode) { sendArrowClickMode(controller, mode); }

    /**
     * Fixed mode 0 reports a left click; the up, right and down methods below pass 1, 2 and 3.
     */
    public static void trackRemoteArrowClickLeft(final BleController controller) {
        sendArrowClickMode(controller, 0);
    }

    public static void trackRemoteArrowClickUp(final BleController controller) {
        sendArrowClickMode(controller, 1);
    }


    public static void trackRemoteArrowClickRight(final BleController controller) {
        sendArrowClickMode(controller, 2);
    }

    public static void trackRemoteArrowClickDown(final BleController controller) {
        sendArrowClickMode(controller, 3);
    }

    /**
     * Here isFront chooses the IR on label when true and the off label when false.
     */
    public static void trackRemoteIr(final BleController controller, final boolean isFront) {
        sendLabeledEvent(controller, R.string.ga_gw_action_remote_ir,
                isFront ? R.string.ga_gw_label_remote_ir_on : R.string.ga_gw_label_remote_ir_off);
    }

    public static void trackRemoteTakePic(final BleController controller, final boolean isFront) {
        sendLabeledEvent(controller, R.string.ga_gw_action_remote_take_pic,
                isFront ? R.string.ga_gw_label_remote_take_pic_front : R.string.ga_gw_label_remote_take_pic_back);
    }

    /** A picture from the stick's button; facing 1 is the front camera (trackRemoteTakePic). */
    public static void trackTakePicFast(final BleController controller, final int facing) { trackRemoteTakePic(controller, facing == 1); }

    public static void trackRemoteVideo(final BleController controller, final boolean isFront) {
        sendLabeledEvent(controller, R.string.ga_gw_action_remote_video,
                isFront ? R.string.ga_gw_label_remote_video_front : R.string.ga_gw_label_remote_video_back);
    }



    public static void trackRemoteSwitchCamera(final BleController controller, final boolean isFront) {
        sendLabeledEvent(controller, R.string.ga_gw_action_remote_switch_camera,
                isFront ? R.string.ga_gw_label_remote_switch_camera_front : R.string.ga_gw_label_remote_switch_camera_back);
    }

    /**
     * isFront true sends the face-tracking on label, false the off label.
     */
    public static void trackRemoteFaceTracking(final BleController controller, final boolean isFront) {
        sendLabeledEvent(controller, R.string.ga_gw_action_remote_face_tracking,
                isFront ? R.string.ga_gw_label_remote_face_tracking_on : R.string.ga_gw_label_remote_face_tracking_off);
    }

    public static void trackFaceTrackingSwitch(final BleController controller, final boolean isFront) {
        sendLabeledEvent(controller, R.string.ga_gw_action_switch_face_tracking,
                isFront ? R.string.ga_gw_label_switch_face_tracking_on : R.string.ga_gw_label_switch_face_tracking_off);
    }

    /** The name the dock camera screen's tracking toggles use for trackFaceTrackingSwitch. */
    public static void trackToggle(final BleController controller, final boolean isOn) { trackFaceTrackingSwitch(controller, isOn); }

    /**
     * isFront true sends zoom in and false sends zoom out; the long-press method below uses the
     * same rule under its own action.
     */
    public static void trackRemoteZoomClick(final BleController controller, final boolean isFront) {
        sendLabeledEvent(controller, R.string.ga_gw_action_remote_zoom_click,
                isFront ? R.string.ga_gw_label_remote_zoom_click_in : R.string.ga_gw_label_remote_zoom_click_out);
    }

    public static void trackRemoteZoomLongClick(final BleController controller, final boolean isFront) {
        sendLabeledEvent(controller, R.string.ga_gw_action_remote_zoom_long_click,
                isFront ? R.string.ga_gw_label_remote_zoom_long_click_in : R.string.ga_gw_label_remote_zoom_long_click_out);
    }

    public static void trackRemoteArrowLongClickLeft(final BleController controller) {
        sendArrowLongClickMode(controller, 0);
    }

    /**
     * Same mapping and guard as sendArrowClickMode, but under the long-click action; any mode
     * outside 0..3 sends nothing.
     */
    private static void sendArrowLongClickMode(final BleController controller, final int mode) {
        int labelId = 0;
        switch (mode) {
            case 0:
                labelId = R.string.ga_gw_label_remote_arrow_long_click_left;
                break;
            case 1:
                labelId = R.string.ga_gw_label_remote_arrow_long_click_up;
                break;
            case 2:
                labelId = R.string.ga_gw_label_remote_arrow_long_click_right;
                break;
            case 3:
                labelId = R.string.ga_gw_label_remote_arrow_long_click_down;
                break;
            default:
                labelId = 0;
                break;
        }
        if (labelId > 0) {
            sendLabeledEvent(controller, R.string.ga_gw_action_remote_arrow_long_click, labelId);
        }
    }

    public static void trackRemoteArrowLongClickUp(final BleController controller) {
        sendArrowLongClickMode(controller, 1);
    }

    public static void trackRemoteArrowLongClickRight(final BleController controller) {
        sendArrowLongClickMode(controller, 2);
    }

    public static void trackRemoteArrowLongClickDown(final BleController controller) {
        sendArrowLongClickMode(controller, 3);
    }

    /**
     * The three remote panorama actions send no label, so the action alone identifies them.
     */
    public static void trackRemoteSwitchPanorama360(final BleController controller) { sendEvent(controller, R.string.ga_gw_action_remote_panorama_360, null);}

    public static void trackRemoteSwitchPanorama180(final BleController controller) { sendEvent(controller, R.string.ga_gw_action_remote_panorama_180, null);}

    public static void trackRemoteSwitchPanorama180Center(final BleController controller) { sendEvent(controller, R.string.ga_gw_action_remote_panorama_180_center, null);}


    public static void trackFaceTrackingSingle(final BleController controller) {
        sendFaceTrackingMode(controller, 0);
    }

    public static void trackFaceTrackingDouble(final BleController controller) {
        sendFaceTrackingMode(controller, 1);
    }

    public static void trackFaceTrackingMulti(final BleController controller) {
        sendFaceTrackingMode(controller, 2);
    }

    public static void trackFaceTrackingMove(final BleController controller) {
        sendFaceTrackingMode(controller, 3);
    }

    /**
     * Mode 0 is single, 1 double, 2 multi and 3 move; other values are dropped by the guard below.
     */
    private static void sendFaceTrackingMode(final BleController controller, final int mode) {
        int labelId = 0;
        switch (mode) {
            case 0:
                labelId = R.string.ga_gw_label_face_tracking_single;
                break;
            case 1:
                labelId = R.string.ga_gw_label_face_tracking_double;
                break;
            case 2:
                labelId = R.string.ga_gw_label_face_tracking_multi;
                break;
            case 3:
                labelId = R.string.ga_gw_label_face_tracking_move;
                break;
            default:
                labelId = 0;
                break;
        }
        if (labelId > 0) {
            sendLabeledEvent(controller, R.string.ga_gw_action_face_tracking_mode, labelId);
        }
    }

    public static void trackShutter(final BleController controller, final boolean isOn) {
        sendLabeledEvent(controller, R.string.ga_gw_action_shutter,
                isOn ? R.string.ga_gw_label_shutter_on : R.string.ga_gw_label_shutter_off);
    }


    public static void trackTakePicAutoSingle(final BleController controller) {
        sendTakePicAutoMode(controller, 0);
    }

    public static void trackTakePicAutoDouble(final BleController controller) {
        sendTakePicAutoMode(controller, 1);
    }

    public static void trackTakePicAutoMulti(final BleController controller) {
        sendTakePicAutoMode(controller, 2);
    }

    /**
     * Only modes 0 to 2 exist here (single, double, multi), so mode 3 falls to the default and
     * nothing is sent.
     */
    private static void sendTakePicAutoMode(final BleController controller, final int mode) {
        int labelId = 0;
        switch (mode) {
            case 0:
                labelId = R.string.ga_gw_label_take_pic_auto_single;
                break;
            case 1:
                labelId = R.string.ga_gw_label_take_pic_auto_double;
                break;
            case 2:
                labelId = R.string.ga_gw_label_take_pic_auto_multi;
                break;
            default:
                labelId = 0;
                break;
        }
        if (labelId > 0) {
            sendLabeledEvent(controller, R.string.ga_gw_action_take_pic_auto, labelId);
        }
    }

    public static void trackAlbum(final BleController controller) {
        sendEvent(controller, R.string.ga_gw_action_album, null);
    }

    /**
     * Flash modes map out of order: 1 is auto, 2 on and 3 off; 0 and any other value send nothing.
     */
    public static void trackFlashMode(final BleController controller, final int mode) {
        int labelId = 0;
        if (mode == 2) {
            labelId = R.string.ga_gw_label_flash_on;
        } else if (mode == 3) {
            labelId = R.string.ga_gw_label_flash_off;
        } else if (mode == 1) {
            labelId = R.string.ga_gw_label_flash_auto;
        }
        if (labelId > 0) {
            sendLabeledEvent(controller, R.string.ga_gw_action_flash, labelId);
        }
    }


    /**
     * Quality 0 is high, 1 medium and 2 low, and anything else is not reported; trackVideoQuality
     * uses the same numbering.
     */
    public static void trackPicQuality(final BleController controller, final int quality) {
        int labelId = 0;
        switch (quality) {
            case 0:
                labelId = R.string.ga_gw_label_pic_quality_high;
                break;
            case 1:
                labelId = R.string.ga_gw_label_pic_quality_medium;
                break;
            case 2:
                labelId = R.string.ga_gw_label_pic_quality_low;
                break;
            default:
                labelId = 0;
                break;
        }
        if (labelId > 0) {
            sendLabeledEvent(controller, R.string.ga_gw_action_pic_quality, labelId);
        }
    }

    public static void trackVideoQuality(final BleController controller, final int quality) {
        int labelId = 0;
        switch (quality) {
            case 0:
                labelId = R.string.ga_gw_label_video_quality_high;
                break;
            case 1:
                labelId = R.string.ga_gw_label_video_quality_medium;
                break;
            case 2:
                labelId = R.string.ga_gw_label_video_quality_low;
                break;
            default:
                labelId = 0;
                break;
        }
        if (labelId > 0) {
            sendLabeledEvent(controller, R.string.ga_gw_action_video_quality, labelId);
        }
    }

    /**
     * The label is a format string filled with time through getString(id, args), and time also
     * goes out as the value. For example, time 10 gives a label built from 10 and the value 10.
     */
    public static void trackVideoFast(final BleController controller, final int time) {
        sendEventWithValue(controller, R.string.ga_gw_action_video_fast,
                WFApp.getInstance().getString(R.string.ga_gw_label_video_fast, time), time);
    }

    /**
     * The label only says front or back; the duration travels as the event value.
     */
    public static void trackVideoSave(final BleController controller, final boolean isFront, final int time) {
        sendEventWithValue(controller, R.string.ga_gw_action_video_save,
                WFApp.getInstance().getString(isFront ? R.string.ga_gw_label_video_save_front : R.string.ga_gw_label_video_save_back), time);
    }

    /**
     * The two numbers go to different fields: fastValue is formatted into the label and saveValue
     * becomes the value. For example, (2, 30) sends a label built from 2 and the value 30.
     */
    public static void trackVideoFastSave(final BleController controller, final int fastValue, final int saveValue) {
        sendEventWithValue(controller, R.string.ga_gw_action_video_fast_save,
                WFApp.getInstance().getString(R.string.ga_gw_label_video_fast_save, fastValue), saveValue);
    }

    public static void trackVideoFaceTracking(final BleController controller, final boolean isOn) {
        sendLabeledEvent(controller, R.string.ga_gw_action_switch_video_face_tracking,
                isOn ? R.string.ga_gw_label_switch_video_face_tracking_on : R.string.ga_gw_label_switch_video_face_tracking_off);
    }

    /**
     * The sensitivity becomes the label as a decimal string, for example 3 gives "3", and no value
     * is attached; trackIrSensitivity and trackExposure work the same way.
     */
    public static void trackVideoTrackingSensitivity(final BleController controller, final int sensitivity) {
        sendEvent(controller, R.string.ga_gw_action_video_tracking_sens, String.valueOf(sensitivity));
    }

    public static void trackIrSensitivity(final BleController controller, final int sensitivity) {
        sendEvent(controller, R.string.ga_gw_action_ir_sens, String.valueOf(sensitivity));
    }

    /**
     * Countdown seconds are formatted into the label rather than sent as a value; the face and
     * stick countdowns below follow the same form under their own actions.
     */
    public static void trackRemoteCountdown(final BleController controller, final int time) {
        sendEvent(controller, R.string.ga_gw_action_remote_countdown,
                WFApp.getInstance().getString(R.string.ga_gw_label_remote_countdown, time));

    }

    public static void trackFaceCountdown(final BleController controller, final int time) {
        sendEvent(controller, R.string.ga_gw_action_face_countdown,
                WFApp.getInstance().getString(R.string.ga_gw_label_face_countdown, time));
    }

    public static void trackStickCountdown(final BleController controller, final int time) {
        sendEvent(controller, R.string.ga_gw_action_stick_countdown,
                WFApp.getInstance().getString(R.string.ga_gw_label_stick_countdown, time));
    }


    public static void trackExposure(final BleController controller, final int value){
        sendEvent(controller, R.string.ga_gw_action_exposure, String.valueOf(value));
    }

    /**
     * The on-screen panorama actions also send no label, like their remote counterparts above.
     */
    public static void trackPanorama360(final BleController controller) {
        sendEvent(controller, R.string.ga_gw_action_panorama_360, null);
    }

    public static void trackPanorama180(final BleController controller) {
        sendEvent(controller, R.string.ga_gw_action_panorama_180, null);
    }

    public static void trackPanorama180Center(final BleController controller) {
        sendEvent(controller, R.string.ga_gw_action_panorama_180_center, null);
    }

    public static void trackBluetoothHeadset(final BleController controller, final boolean isOn) {
        // The label is a fixed on/off literal rather than a resource, so it is not localized;
        // trackGesture uses the same pair, and trackObjectTrack always sends the "on" literal.
        sendEvent(controller, R.string.ga_gw_action_switch_bluetoothHeadset, isOn ? "开启" : "关闭");
    }

    public static void trackGesture(final BleController controller, final boolean isOn) {
        sendEvent(controller, R.string.ga_gw_action_gesture, isOn ? "开启" : "关闭");
    }

    public static void trackSwitchCamera(final BleController controller, final boolean isFront) {

        sendLabeledEvent(controller, R.string.ga_gw_action_switch_camera,
                isFront ? R.string.ga_gw_label_switch_camera_front : R.string.ga_gw_label_switch_camera_back);
    }

    public static void trackBetaOption(final BleController controller) {
        sendEvent(controller, R.string.ga_gw_label_betaOption, null);
    }

    public static void trackObjectTrack(final BleController controller) {
        sendEvent(controller, R.string.ga_gw_action_objectTrack, "开启");
    }

    /**
     * With no controller, the category comes from the stored dock address or the no-dock default.
     * The int argument is resolved as a string resource id for the label, so it must be one.
     */
    public static void trackFacebookLiveOpen(final int action) {
        sendLabeledEvent(null, R.string.ga_live_fb_action_open, action);
    }

    /**
     * Close events carry no label; the argument goes out as the event value.
     */
    public static void trackFacebookLiveClose(final long action) {
        sendEventWithValue(null, R.string.ga_live_fb_action_close, null, action);
    }

    /**
     * Publish and delete events carry only the action, with no label.
     */
    public static void trackFacebookPublish() {
        sendEvent(null, R.string.ga_live_fb_action_publish, null);
    }

    public static void trackFacebookDelete() {
        sendEvent(null, R.string.ga_live_fb_action_delete, null);
    }

    /**
     * Works the same as the other live-stream open method, but under its own action id.
     */
    public static void trackYoutubeLiveOpen(final int action) {
        sendLabeledEvent(null, R.string.ga_live_yt_action_open, action);
    }

    public static void trackYoutubeLiveClose(final long action) {
        sendEventWithValue(null, R.string.ga_live_yt_action_close, null, action);
    }

    public static void trackYoutubePublish() {
        sendEvent(null, R.string.ga_live_yt_action_publish, null);
    }

    public static void trackYoutubeDelete() {
        sendEvent(null, R.string.ga_live_yt_action_delete, null);
    }


}
