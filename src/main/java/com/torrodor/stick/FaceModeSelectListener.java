/*
 * Called when a face mode is chosen on SettingDetail. Mode 1 turns on software face detection and
 * software face mode; any other value turns both off. The result is true when the choice is
 * refused. That happens only when FaceUtil.isEnable is false and mode 1 was picked, after a short
 * toast.
 */
package com.torrodor.stick;

import android.widget.Toast;

import com.torrodor.camera.CameraView;
import com.torrodor.ui.R;
import com.iflytek.facedemo.util.FaceUtil;

/**
 * Applies the face mode choice, or rejects software mode when the face library is disabled.
 */
final class FaceModeSelectListener implements SettingDetail.ModeSelectListener {
    final SettingDetail settingDetail;

    FaceModeSelectListener(SettingDetail aThis) {
        this.settingDetail = aThis;
    }

    @Override
    public boolean onModeSelected(int mode) {
        // Starts as rejected and is cleared only after both settings are written.
        boolean rejected = true;

        if (!FaceUtil.isEnable && mode == 1) {
            Toast.makeText(settingDetail, R.string.FR_notSupport_sw, Toast.LENGTH_SHORT).show();
        } else {
            // Detection and mode are written together so they stay in step.
            CameraView.setSoftwareFaceDetection(settingDetail, mode == 1);
            CameraView.setSoftwareFaceMode(settingDetail, mode == 1 ? true : false);
            rejected = false;
        }

        return rejected;
    }
}
