package com.galnovio.wonderfie.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads URLs into files under a cache folder, each named by the MD5 of its URL. Downloads run
 * one at a time off the main thread; the callbacks run on the main thread with the URL in
 * Message.obj.
 */
public final class DownloadCache {
    private final String cacheDir;
    /**
     * A single thread, so downloads run one at a time in the order asked.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public DownloadCache(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public final String buildCachePath(String url) {
        // The same URL always maps to the same file.
        return FileUtils.hashedPath(cacheDir, url);
    }

    public final void loadUrl(String url, MessageHandler onFinish, MessageHandler onError) {
        // Fetches even when the file already exists.
        download(url, buildCachePath(url), onFinish, onError);
    }

    public final synchronized void download(final String url, final String path, final MessageHandler onFinish,
            final MessageHandler onError) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A failure goes to onError; either handler may be null, and then nothing is told.
                boolean ok = FileUtils.downloadFile(url, path);
                deliver(ok ? onFinish : onError, url);
            }
        });
    }

    /** Drops the downloads still waiting; the one running finishes. */
    public final synchronized void cancelAll() {
        // A fresh executor, so later downloads still run. A download of the old one still delivers
        // its callback.
        executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The value lands in message.obj; both callers pass the URL.
     */
    private static void deliver(final MessageHandler handler, final String path) {
        if (handler == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.obj = path;
                handler.handleMessage(message);
            }
        });
    }
}
