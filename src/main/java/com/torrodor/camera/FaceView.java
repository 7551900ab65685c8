package com.torrodor.camera;

import com.galnovio.wonderfie.WFApp;

/**
 * Settings of the face overlay, set from the app's config at start-up.
 */
public final class FaceView {
    /** Where the face overlay reads its settings; set by FeatureConfig.init. */
    public static WFApp wfApp;

    private FaceView() {
    }
}
