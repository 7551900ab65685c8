/*
 * All state lives in the singleton. tasks maps keys to Tasks in enqueue order, and running is the
 * one Task on its own thread; both change only under the manager's lock. enqueue adds a task or
 * joins an existing one, and next starts the oldest task when none is running. Each Task removes
 * itself when it ends and calls next, so the queue drains in order. While a Task runs, its
 * progress lives in the Task; after a cancel it lives in preferences. getProgress reads whichever
 * applies.
 */
package com.galnovio.wonderfie.template.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Queued, resumable downloader of template files. One download runs at a time; the rest wait in
 * order. Each file of a template goes to FileUtils.hashedPath(baseDir, url). A cancelled download
 * keeps its progress in the "template_status" preferences under its key, so it resumes from there.
 */
public final class TemplateCacheManager {

    /** What to fetch: file names or image URLs, with the declared total size. */
    public static class TemplateDownloadRequest {
        public long size;
        public List<String> files;
        public long fileSize;
        public List<String> images;

        /** Every URL of the request, files first. */
        public List<String> getUrls() {
            List<String> urls = new ArrayList<String>();
            // Null lists are skipped and duplicate URLs are kept.
            if (files != null) urls.addAll(files);
            if (images != null) urls.addAll(images);
            return urls;
        }
    }

    /**
     * Told of one download's course, on the main thread: onProgress as files arrive, then onStart
     * once every file is in place (the template can be stored as downloaded) followed by
     * onProgress(100); or onFailure. getDownloadState supplies what to fetch, on the worker. Every
     * callback of a download hears its progress and end; onStart and getDownloadState go to the
     * newest only.
     */
    public interface DownloadCallback {
        void onStart();
        void onProgress(int progress);
        void onFailure();
        TemplateDownloadRequest getDownloadState();
    }

    private static TemplateCacheManager instance;

    /**
     * Made lazily, under the class lock.
     */
    public static synchronized TemplateCacheManager getInstance() {
        if (instance == null) {
            instance = new TemplateCacheManager();
        }
        return instance;
    }

    private final class Task implements Runnable {
        final String name;
        final String key;
        final String baseDir;
        // every button bound to the download while it runs: the adapter may have made some only to
        // measure, so the one shown is not always the last
        final List<DownloadCallback> callbacks = new CopyOnWriteArrayList<DownloadCallback>();
        /**
         * Written on the worker thread and read by getProgress and cancelDownload on other
         * threads.
         */
        volatile int progress;
        /**
         * Checked before each file, so the file already downloading finishes before the loop
         * stops.
         */
        volatile boolean cancelled;

        Task(String name, String key, DownloadCallback callback, String baseDir, int progress) {
            this.name = name;
            this.key = key;
            this.callbacks.add(callback);
            this.baseDir = baseDir;
            // The starting value, taken from saved progress, keeps a resumed download from showing
            // less than before (see the Math.max below).
            this.progress = progress;
        }

        @Override
        public void run() {
            // The newest callback supplies what to fetch, and it is called on the worker thread.
            TemplateDownloadRequest request = callbacks.get(callbacks.size() - 1).getDownloadState();
            List<String> urls = request != null ? request.getUrls() : new ArrayList<String>();
            // A null request or one with no URLs ends as a failure.
            boolean ok = !urls.isEmpty();
            int done = 0;
            for (String url : urls) {
                if (cancelled) break;
                // A blank URL counts as done, with no fetch and no progress message.
                if (url == null || url.length() == 0) { done++; continue; }
                String path = FileUtils.hashedPath(baseDir, url);
                // A file already at its hashed path counts as done without a fetch; this is what
                // makes a resume cheap. The first failed fetch stops the rest.
                if (!new File(path).exists() && !FileUtils.downloadFile(url, path)) {
                    ok = false;
                    break;
                }
                done++;
                // Stays at 99 or below until the end; 100 is sent only on success. With 3 URLs and
                // a saved 40: after one file max(40,33) = 40, then 66, then 99.
                final int value = Math.max(progress, done * 99 / urls.size());
                progress = value;
                post(new Runnable() {
                    public void run() {
                        for (DownloadCallback callback : callbacks) callback.onProgress(value);
                    }
                });
            }
            final boolean success = ok && !cancelled;
            synchronized (TemplateCacheManager.this) {
                // Removes the entry only if it still maps to this Task. After a cancel and a new
                // enqueue under the same key, the newer Task must stay.
                if (tasks.get(key) == this) tasks.remove(key);
                if (running == this) running = null;
            }
            // A cancelled Task keeps the progress cancelDownload saved and tells no callback
            // anything.
            if (cancelled) {
                next();
                return;
            }
            // On success or failure the saved progress is dropped. A retry after a failure starts
            // from 0, but files already on disk are skipped.
            prefs().edit().remove(key).apply();
            post(new Runnable() {
                public void run() {
                    if (success) {
                        // Only the newest callback gets onStart, and it gets it before the 100.
                        callbacks.get(callbacks.size() - 1).onStart();
                    }
                    for (DownloadCallback callback : callbacks) {
                        if (success) callback.onProgress(100); else callback.onFailure();
                    }
                }
            });
            next();
        }
    }

    /**
     * The insertion order is what makes next start the oldest waiting task.
     */
    private final Map<String, Task> tasks = new LinkedHashMap<String, Task>();
    private Task running;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static SharedPreferences prefs() {
        return WFApp.getInstance().getSharedPreferences("template_status", Context.MODE_PRIVATE);
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    private synchronized void next() {
        if (running != null) return;
        // The loop only takes the first value. An empty map leaves running null.
        for (Task task : tasks.values()) {
            running = task;
            new Thread(task, "template-" + task.key).start();
            return;
        }
    }

    public synchronized void enqueue(String name, String key, DownloadCallback callback, String baseDir, int progress) {
        // A second enqueue for the same key only adds its callback; its name, baseDir and progress
        // are not used.
        if (tasks.containsKey(key)) {
            tasks.get(key).callbacks.add(callback);
            return;
        }
        tasks.put(key, new Task(name, key, callback, baseDir, progress));
        next();
    }

    public synchronized void registerCallback(String key, DownloadCallback callback) {
        Task task = tasks.get(key);
        // With no task for the key the callback is dropped.
        if (task != null) task.callbacks.add(callback);
    }

    public synchronized boolean isDownloading(String key) {
        return tasks.containsKey(key);
    }

    public synchronized boolean isQueued(String key) {
        Task task = tasks.get(key);
        // Queued means waiting, not the task that is running now.
        return task != null && task != running;
    }

    public synchronized int getProgress(String key) {
        Task task = tasks.get(key);
        // The saved progress is a float and is cut down to an int here.
        return task != null ? task.progress : (int) getPendingProgress(key);
    }

    /** Progress kept for a paused download, or 0. */
    public float getPendingProgress(String key) {
        return prefs().getFloat(key, 0);
    }

    public synchronized int getDownloadingCount() {
        return tasks.size();
    }

    /** Stops the download and keeps its progress so it can resume. */
    public synchronized void cancelDownload(String key) {
        Task task = tasks.remove(key);
        if (task != null) {
            task.cancelled = true;
            // Saves progress at once, while the worker may still be finishing its current file.
            // Clearing running lets next start another task while the cancelled thread winds down.
            prefs().edit().putFloat(key, task.progress).apply();
            if (task == running) running = null;
            next();
        }
    }

    /** Pauses every download, keeping each one's progress. */
    public synchronized void pause() {
        // Works on a copy of the keys because cancelDownload removes entries from the map.
        for (String key : new ArrayList<String>(tasks.keySet())) {
            cancelDownload(key);
        }
    }

    /** Drops every download, and forgets any registered callbacks. */
    public synchronized void clear() {
        // Removing every Task also drops the callbacks each one held. Each task's progress stays
        // saved in preferences.
        pause();
    }
}
