package com.torrodor.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore.Images;

/**
 * After a scan completes, reads the first row of the external images table; the values read are
 * not used further.
 */
final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    final Context context;

    MediaScanListener(Context context) {
        this.context = context;
    }

    public final void onScanCompleted(String path, Uri uri) {
        ContentResolver cr = context.getContentResolver();
        // The query has no selection, so the first row is any image, not necessarily the scanned
        // path.
        Cursor cur = cr.query(Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{Images.Media.DATA, Images.Media.DISPLAY_NAME, Images.Media.MIME_TYPE, Images.Media.SIZE},
                /* no selection, selection arguments or sort order */
                null, null, null);
        if (cur == null)
            return;
        // An empty result returns early, skipping the close call below.
        if (!cur.moveToPosition(0)) // Go to the first row.
            return;

        int colNum = cur.getColumnCount(); // Total columns.
        int rowNum = cur.getCount(); // Total rows.

        new StringBuilder("colNum:").append(colNum).append(",rowNum:").append(rowNum);
        // Get the data of MediaStore.Images.Media.DATA column.
        String path_value = cur.getString(cur
                .getColumnIndex(Images.Media.DATA));
        // Get the data of MediaStore.Images.Media.DISPLAY_NAME column.
        String name_value = cur.getString(cur
                .getColumnIndex(Images.Media.DISPLAY_NAME));
        // Get the data of MediaStore.Images.Media.MIME_TYPE column.
        String mimeType_value = cur.getString(cur
                .getColumnIndex(Images.Media.MIME_TYPE));
        // Get the data of MediaStore.Images.Media.SIZE column.
        String size_value = cur.getString(cur
                .getColumnIndex(Images.Media.SIZE));
        if (cur != null) {
            cur.close(); //  must to close the cursor.
        }
    }
}
