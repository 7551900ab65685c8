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
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the file in an app that shows the given type, e.g. a video player for "video/*". */
    public static void openMedia(Activity activity, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new java.io.File(path)), mimeType);
        activity.startActivity(intent);
    }
}
