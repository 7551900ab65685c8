/*
 * Writes low-quality JPEG thumbnails in advance to the same cache files ImageLoader checks before
 * decoding. Only the images of the album with id 0 from the full album list are processed. preload
 * sizes a square target from the screen width and runs cacheThumbnails on a new thread. For each
 * image, the original is decoded through Universal Image Loader only when neither a cache file nor
 * a file at the image's name exists.
 */
package com.galnovio.wonderfie.photo.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.photo.object.PhotoBase;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 於背景提前讀取照片縮圖並存成本機緩存.
 */
public final class ImagePreloader {

    /**
     * Used only as the loading image in the options; no view is ever shown here.
     */
    private Drawable placeholder;
    private DisplayImageOptions displayOptions;
    private ImageSize targetSize;

    /**
     *
     * @param size 圖片寬或高的大小
     */
    public ImagePreloader(ImageSize size) {
        this.targetSize = size;

        placeholder = new ColorDrawable(Color.parseColor("#f0f0f0"));

        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnLoading(placeholder)
                .resetViewBeforeLoading().bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    /**
     * 計算螢幕寬度以取得適當的SIZE後以背景緒執行
     * 並存入圖片快取
     * @param context
     */
    public static void preload(Context context) {
        // Integer division: a 1080-pixel-wide screen gives a 108 by 108 target.
        final int size = SystemUtils.getScreenWidth(context) / 10;

        // Each call starts its own thread, so repeated calls run concurrently over the same files.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ImagePreloader(new ImageSize(size, size)).cacheThumbnails();
            }
        }).start();
    }

    /**
     * 快取所有**本機裝置**上的照片縮圖
     */
    public final void cacheThumbnails() {
        List<AlbumItem> list = AlbumLoader.getAlbumData(true);

        // An empty album list caches nothing.
        if (list.size() > 0) {
            // get default album list
            AlbumItem defaultAlbum = null;
            for (AlbumItem album : list) {
                // Only the first album with id 0 is used; without one, nothing is cached.
                if (album.getId() == 0) {
                    defaultAlbum = album;
                    break;
                }
            }
            if (defaultAlbum != null) {
                List<ImageItem> images = defaultAlbum.getImages();
                if (images != null) {
                    for (ImageItem image : images) {
                        // 快取設定
                        PhotoBase photo = new PhotoBase();
                        photo.setPath(image.getPath());
                        photo.setName(image.getName());

                        String cacheKey = AlbumLoader.toCacheKey(photo.getPath());
                        File cacheFile = new File(cacheKey);

                        // Images that already have a cache file are skipped, so later runs only
                        // fill in the missing ones.
                        if (!cacheFile.exists()) {
                            // 不存在緩存
                            if (TextUtils.isEmpty(photo.getName()) || !new File(photo.getName()).isFile()) {
                                // 從原始路徑讀取
                                Bitmap bitmap = ImageLoader
                                        .getInstance()
                                        .loadImageSync(FileUtils.toFileUrl(photo.getPath()),
                                                targetSize, displayOptions);
                                if (bitmap != null) {

                                    // 讀取到 bitmap 後, 建立一筆緩存
                                    try {
                                        BitmapUtils.saveAsLowQualityJpeg(bitmap,
                                                cacheKey);
                                    } catch (IOException e) {
                                        // A failed write is logged and the loop moves on to the
                                        // next image.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
