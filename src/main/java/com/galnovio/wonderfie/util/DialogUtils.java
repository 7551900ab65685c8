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
}
