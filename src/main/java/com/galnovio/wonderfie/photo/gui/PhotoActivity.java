/*
 * Hosts a PhotoListFragment tagged "images" that shows images and videos. When the activity is
 * recreated, it reattaches the existing fragment instead of adding a second one. Picking an image
 * opens PhotoGalleryActivity with the file path and the fragment's current album id, and Back
 * first closes the fragment's title bar.
 */
package com.galnovio.wonderfie.photo.gui;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.ActivityRequest;

public class PhotoActivity extends BaseActivity {

    protected PhotoListFragment photoFragment;
    
    @Override
    protected final int getLayoutId() {
        return R.d.b;
    }
    
    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {
        // On recreation the fragment manager has already restored the fragment, so it is looked up
        // by tag rather than replaced.
        if (savedInstanceState == null) {
            photoFragment = new PhotoListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.c.u, photoFragment, "images")
                    .commit();
        } else {
            photoFragment = (PhotoListFragment) getSupportFragmentManager().findFragmentByTag(
                    "images");
        }

        photoFragment.setHasVideo(true);
        photoFragment.setPickListener(new PhotoListFragment.OnImagePickListener() {
            @Override
            public void onImagePicked(Bitmap bitmap, String filepath) {
                // Reuses the activity's own extras, so any incoming values are forwarded along
                // with filepath and album_id.
                Bundle b = getIntent().getExtras();
                if (b == null) {
                    b = new Bundle();
                }
                b.putString("filepath", filepath);
                b.putInt("album_id", photoFragment.getAlbumId());

                ActivityRequest request = new ActivityRequest();

                request.setBundle(b);
                launchActivity(request, PhotoGalleryActivity.class);
            }
        });
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_photo);
    }
    
    @Override
    public void onBackPressed() {
        // Back is consumed by hiding an active title bar; only otherwise does the activity finish.
        if (photoFragment != null && photoFragment.isTitleBarActive()) {
            photoFragment.hideTitleBar();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            photoFragment = null;
        }
    }
}
