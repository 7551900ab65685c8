package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * GridView with header and footer rows across all columns: the app's name for
 * in.srain.cube.views.GridViewWithHeaderAndFooter.
 */
public class GridViewWithHeaderAndFooter extends in.srain.cube.views.GridViewWithHeaderAndFooter {

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument form, so removing it breaks use of the view in XML
     * layouts.
     */
    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
