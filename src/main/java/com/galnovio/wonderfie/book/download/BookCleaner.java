package com.galnovio.wonderfie.book.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.MessageHandler;

import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;

/**
 * Clears albums' local leftovers off the main thread: the attachment files of one deleted book,
 * or, after a logout, the uploads in progress and the explore page cache. Uploads are handed to
 * BookUploadManager.
 */
public final class BookCleaner {
    private static BookCleaner instance;
    /**
     * Bound to the main looper, so the outcome is posted to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BookCleaner() {
    }

    /**
     * synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized BookCleaner getInstance() {
        if (instance == null) {
            instance = new BookCleaner();
        }
        return instance;
    }

    public void upload(MyBook book, MessageHandler callback) {
        BookUploadManager.getInstance().upload(book, callback);
    }

    public void cancelUpload(MyBook book) {
        BookUploadManager.getInstance().cancelUpload(book);
    }

    /** Deletes the attachment files the book names; its pages and cover go with BookStore.deleteBook. */
    public void clean(MyBook book) {
        // Each call starts its own thread; two cleans are not ordered against each other.
        new Thread(new CleanTask(book)).start();
    }

    /** After a logout: stops the uploads and empties the explore page cache. */
    public void clean() {
        // Uploads are reset before the file clean starts.
        BookUploadManager.getInstance().reset();
        new Thread(new CleanTask(null)).start();
    }

    final class CleanTask implements Runnable {
        private final MyBook book;

        CleanTask(MyBook book) {
            this.book = book;
        }

        @Override
        public void run() {
            int removed = 0;
            if (book != null) {
                JSONObject attaches = book.getAttaches();
                if (attaches != null) {
                    Iterator<String> keys = attaches.keys();
                    while (keys.hasNext()) {
                        // Only each value's file name is used, taken inside the attach folder, so
                        // only regular files directly in that folder are deleted.
                        File file = new File(FileUtils.getAttachDir(), new File(attaches.optString(keys.next())).getName());
                        if (file.isFile() && file.delete()) {
                            removed++;
                        }
                    }
                }
            } else {
                // listFiles() gives null when the folder is missing or unreadable; subfolders are
                // left alone.
                File[] files = new File(FileUtils.getExploreDir()).listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && file.delete()) {
                            removed++;
                        }
                    }
                }
            }
            Result result = new Result();
            Message message = Message.obtain();
            message.arg1 = removed;
            // The deleted-file count travels in arg1 to the main thread.
            mainHandler.post(new CleanTaskRunnable(this, 0, result, message));
        }

        void onCleaned(Result result, Message message) {
            Log.verbose(BookCleaner.class, "cleaned files: " + message.arg1);
        }
    }
}
