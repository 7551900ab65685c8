package com.galnovio.wonderfie.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * A pager adapter over plain views, in the way of a list adapter: each page comes from getView,
 * and a page the pager drops is kept and handed back to getView as convertView for a later page.
 */
public abstract class BasePagerAdapter extends PagerAdapter {
    /**
     * Pages dropped by destroyItem, handed out again by instantiateItem in the order they were
     * dropped.
     */
    private final LinkedList<View> recycled = new LinkedList<View>();

    public abstract View getView(int position, View convertView, ViewGroup parent);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // poll() gives null when nothing is pooled, so getView must then build a new view.
        View view = getView(position, recycled.poll(), container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        recycled.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity is enough.
        return view == object;
    }
}
