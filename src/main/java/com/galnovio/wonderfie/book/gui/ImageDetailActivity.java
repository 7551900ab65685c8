/*
 * Shows the image at the `path` extra full screen in a zoomable `PhotoView` on black, built in
 * code instead of inflated from a layout. When the `a()` callback of the `d` instance built around
 * that view fires, the activity finishes, using `R.a.m` as its exit animation.
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.View;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfiebook.R;

import uk.co.senab.photoview.PhotoView;

public class ImageDetailActivity extends BaseActivity {

    private PhotoView photoView;
    private uk.co.senab.photoview.d photoViewAttacher;

    @Override
    protected final void onAfterContent(Bundle bundle) {
        super.onAfterContent(bundle);

        // `photoView` is assigned in `createContentView`, so that must run before this line.
        photoViewAttacher = new uk.co.senab.photoview.d(photoView);
        photoViewAttacher.a(new uk.co.senab.photoview.d.f() {
            @Override
            public void a() {
                finish();
            }
        });

        String path = getIntent().getStringExtra("path");
        ImageHelper imageHelper = new ImageHelper();
        imageHelper.displayImage(path, photoView);

    }

    @Override
    protected final View createContentView() {
        photoView = new PhotoView(this);
        photoView.setBackgroundColor(0xff000000);
        return photoView;
    }

    @Override
    protected final String getPageName() {
        return null;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.a.m);
    }
}
