package com.torrodor.stick;

import android.view.View;

/**
 * Starts the version check.
 */
final class Setting$5 implements View.OnClickListener {
    final Setting setting;

    Setting$5(Setting aThis) {
        this.setting = aThis;
    }

    @Override
    public void onClick(View v) {
        Setting.access$1400(setting);
    }
}
