/*
 * Click handler on the Setting screen that passes its owning screen to Setting's static version
 * check.
 */
package com.torrodor.stick;

import android.view.View;

/**
 * Starts the version check.
 */
final class CheckVersionClickListener implements View.OnClickListener {
    final Setting setting;

    CheckVersionClickListener(Setting aThis) {
        this.setting = aThis;
    }

    @Override
    public void onClick(View v) {
        Setting.startVersionCheck(setting);
    }
}
