package com.galnovio.wonderfie.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/** Loads list images (URLs cached as files in cacheDir) into views; the work is done by ImageHelper. */
public final class ImageLoader {
    private final ImageHelper helper;

    /**
     * One helper per loader, so its cache folder, placeholder and mode stay fixed for the loader's
     * life.
     */
    public ImageLoader(String cacheDir, Drawable placeholder, byte mode) {
        helper = new ImageHelper(cacheDir, placeholder, mode);
    }

    public void loadImage(String url, ImageView view, MessageHandler onFinish, MessageHandler onError) {
        helper.displayWithCallbacks(url, view, onFinish, onError);
    }
}
