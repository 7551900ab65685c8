package com.galnovio.wonderfie.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens other apps from a screen.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /** Opens the URL in the browser. */
    public static void openUrl(Activity activity, String url) {
        // Throws ActivityNotFoundException when no app handles the URL.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the file in an app that shows the given type, e.g. a video player for "video/*". */
    public static void openMedia(Activity activity, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new java.io.File(path)), mimeType);
        activity.startActivity(intent);
    }

    /** Opens the gallery to pick a photo; the answer arrives as request 500. */
    public static void pickFromAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 500);
    }

    /** Opens the crop screen on src, writing a 300 x 300 square to dst; the answer arrives as request 503. */
    public static void cropPhoto(Activity activity, Uri src, Uri dst) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(src, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        // The crop is written to dst rather than returned in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, dst);
        activity.startActivityForResult(intent, 503);
    }

    /** Opens the camera writing to a new file in the external cache; the answer arrives as request 501. */
    public static Uri openCamera(android.support.v4.app.Fragment fragment) {
        java.io.File file = new java.io.File(fragment.getActivity().getExternalCacheDir(),
                "camera_" + System.currentTimeMillis() + ".jpg");
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri);
        // Started from the fragment, so the answer reaches the fragment's onActivityResult.
        fragment.startActivityForResult(intent, 501);
        return uri;
    }
}
