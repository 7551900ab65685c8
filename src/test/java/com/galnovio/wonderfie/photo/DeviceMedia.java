package com.galnovio.wonderfie.photo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import com.galnovio.wonderfie.util.FileUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

/**
 * The device's media store as the photo screens read it: a provider for the "media" authority
 * whose rows the test puts there, over real picture files in the app's image folder. Tables are
 * named after the URI path: images/media, video/media, images/thumbnails, video/thumbnails.
 */
public final class DeviceMedia extends ContentProvider {
    /**
     * In memory, made in onCreate; it lives only as long as this provider instance.
     */
    private SQLiteDatabase db;

    /** Registers an empty media store for this test. */
    public static void install() {
        // Each call registers a new provider, and with it a new empty database.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    /** Noon of the given day in the default time zone, in milliseconds. */
    public static long noon(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time's fields and milliseconds, so the same day always gives
        // the same value; month is 1-based here, Calendar's is 0-based.
        calendar.clear();
        calendar.set(year, month - 1, day, 12, 0, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Writes a JPEG picture (a coloured rectangle with a white circle) taken at the given time into
     * the app's image folder and adds it to the store in the given album (bucket).
     */
    public static String photo(android.content.Context context, String name, int bucketId, String bucket, long time,
            int color) throws IOException {
        // The circle at (24, 16) with radius 10 leaves the corners in the fill colour, which the
        // picker test reads at pixel (2, 2).
        Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawCircle(24, 16, 10, paint);
        File file = new File(FileUtils.getImageDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The file time and the row both carry the time; date_modified is in whole seconds, e.g.
        // 90,061,500 ms gives 90,061.
        file.setLastModified(time);
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("bucket_id", bucketId);
        row.put("bucket_display_name", bucket);
        row.put("date_modified", time / 1000);
        row.put("mime_type", "image/jpeg");
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file.getPath();
    }

    /** Adds a video file of the given length (ms) to the store. */
    public static String video(android.content.Context context, String name, int bucketId, String bucket, long time,
            long duration) throws IOException {
        File file = new File(FileUtils.getVideoDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        file.setLastModified(time);
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("bucket_id", bucketId);
        row.put("bucket_display_name", bucket);
        row.put("date_modified", time / 1000);
        row.put("duration", duration);
        row.put("mime_type", "video/mp4");
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        return file.getPath();
    }

    /** The store's content URI of the picture at the path. */
    public static Uri uri(android.content.Context context, String path) {
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, "_data=?", new String[] {path}, null)) {
            // The path must already be in the store.
            cursor.moveToFirst();
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
        }
    }

    /** Number of pictures in the store at the path. */
    public static int rows(android.content.Context context, String path) {
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                "_data=?", new String[] {path}, null)) {
            return cursor.getCount();
        }
    }

    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.get(1) + "_" + path.get(2);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String media : new String[] {"images_media", "video_media"}) {
            // Both media tables share one schema; duration is filled only for videos.
            db.execSQL("CREATE TABLE " + media + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " bucket_id INTEGER, bucket_display_name TEXT, date_modified INTEGER, duration INTEGER,"
                    + " mime_type TEXT)");
        }
        // The thumbnail tables start empty, so reading them finds no rows.
        db.execSQL("CREATE TABLE images_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id INTEGER, _data TEXT)");
        db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id INTEGER, _data TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // More than three segments means the last one is a row id, and the caller's selection is
        // not used.
        if (uri.getPathSegments().size() > 3) {
            // one row by its id: content://media/external/images/media/<id>
            return db.query(table(uri), projection, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row's URI carries the id that insert returned.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Unlike query, delete and update go by the selection alone, whatever the URI ends in.
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }
}
