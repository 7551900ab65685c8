package com.galnovio.wonderfie.member.social.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.SystemUtils;

import java.io.File;
import java.io.IOException;

/**
 * Shares a photo on Facebook through the Facebook app: the picture is written to the cache folder
 * and sent to the app.
 */
public final class FacebookSession {
    private static final String FACEBOOK = "com.facebook.katana";
    private final Activity activity;

    public FacebookSession(Activity activity, Bundle savedState) {
        this.activity = activity;
    }

    /** Returns false when there is no picture, no Facebook app or the file cannot be written. */
    public boolean sharePhoto(Bitmap photo) {
        if (photo == null || !SystemUtils.isPackageInstalled(activity, FACEBOOK)) {
            return false;
        }
        // The file name never changes, so each share overwrites the previous picture in the cache
        // folder.
        File file = new File(FileUtils.getCacheDir2(), "facebook_share.jpg");
        try {
            // JPEG quality 90 on the 0 to 100 scale.
            BitmapUtils.saveAsJpeg(photo, file.getPath(), 90);
        } catch (IOException e) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // Limits the intent to the Facebook app, so no other app receives the picture.
        intent.setPackage(FACEBOOK);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        activity.startActivity(intent);
        return true;
    }
}
