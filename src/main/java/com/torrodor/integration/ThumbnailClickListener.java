/*
 * Sets the preview size on a click, choosing 408 or 240 from Main.uiStyle and the FeatureConfig
 * display mode.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.analytics.FeatureConfig;

final class ThumbnailClickListener implements View.OnClickListener {
    final Main main;
    
    ThumbnailClickListener(final Main main) {
        this.main = main;
    }
    
    @Override
    public final void onClick(final View view) {
        if (!Main.uiStyle.equals("PicBot")) {
            FeatureConfig.getInstance();
            if (FeatureConfig.getDisplayMode() != 1) {
                Main.setPreviewSize(this.main, 240);
                // The early return keeps the 408 call below from overriding 240.
                return;
            }
        }
        // PicBot style always gets 408; other styles get 408 only when the display mode is 1 and
        // 240 otherwise.
        Main.setPreviewSize(this.main, 408);
    }
}
