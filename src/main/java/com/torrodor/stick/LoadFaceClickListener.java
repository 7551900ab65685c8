/*
 * Main.onActivityResult matches this result under REQUEST_SETTING and hides the camera controls,
 * which opens the face target editor.
 */
package com.torrodor.stick;

import android.view.View;

/**
 * Custom face loading ends this screen with result code 100 for the caller to act on.
 */
final class LoadFaceClickListener implements View.OnClickListener {
    final Setting setting;

    LoadFaceClickListener(Setting aThis) {
        this.setting = aThis;
    }

    @Override
    public void onClick(View v) {
        setting.setResult(100);
        setting.finish();
    }
}
