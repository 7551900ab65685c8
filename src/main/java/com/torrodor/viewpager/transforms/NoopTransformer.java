package com.torrodor.viewpager.transforms;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages slide in the pager's own way, with no extra effect.
 */
public class NoopTransformer implements ViewPager.PageTransformer {

    /**
     * Leaves every page untouched, so only the pager's slide shows.
     */
    @Override
    public void transformPage(View page, float position) {
    }
}
