package com.torrodor.viewpager.transforms;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages turn about their vertical axis as they slide, up to 90 degrees when fully off screen.
 */
public class RotateYTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // Pages more than one page width away stay at the full 90 degrees.
        float clamped = Math.max(-1f, Math.min(1f, position));
        // Each page pivots on its edge next to the centre page: the right edge for pages to the
        // left.
        page.setPivotX(clamped < 0 ? page.getWidth() : 0);
        page.setPivotY(page.getHeight() * 0.5f);
        page.setRotationY(90f * clamped);
    }
}
