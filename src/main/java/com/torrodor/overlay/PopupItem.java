package com.torrodor.overlay;

import android.view.View;
import android.view.ViewGroup;

/**
 * One row in the popup panel. createView runs on every render, so it must return a new view each
 * time.
 */
public interface PopupItem {
    /**
     * @param parent 父视图
     * @return 获取视图
     */
    View createView(ViewGroup parent);

    /**
     * Release
     */
    void release();
}
