/*
 * Click handler on the Setting screen's face mode row that opens SettingDetail with a Type extra
 * and no transition animation.
 */
package com.torrodor.stick;

import android.content.Intent;
import android.view.View;

/**
 * Opens SettingDetail for the face mode list.
 */
final class FaceModeRowClickListener implements View.OnClickListener {
    final Setting setting;

    FaceModeRowClickListener(Setting aThis) {
        this.setting = aThis;
    }

    @Override
    public void onClick(View v) {
        Intent detailIntent = new Intent(setting, SettingDetail.class);
        // REORDER_TO_FRONT brings an existing SettingDetail to the front instead of stacking a
        // second one.
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Type 7 is the value SettingDetail checks to build the face mode list.
        detailIntent.putExtra("Type", 7);
        setting.startActivity(detailIntent);
        // Zero animations make the switch between screens instant.
        setting.overridePendingTransition(0, 0);
    }
}
