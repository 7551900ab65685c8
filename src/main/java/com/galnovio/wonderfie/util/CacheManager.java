package com.galnovio.wonderfie.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;

/**
 * The app's disk cache file: a JSON object whose entries each carry an "expire" time (ms since
 * 1970; 0 never expires). The launcher opens it and purges the expired entries at each start.
 */
public final class CacheManager {
    private static CacheManager instance;

    private String path;
    private JSONObject entries = new JSONObject();

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /** Reads the cache file at path; a missing or unreadable file is an empty cache. */
    public synchronized void open(String path) {
        this.path = path;
        // Reset first, so a failed read leaves an empty cache rather than the previous file's
        // entries.
        entries = new JSONObject();
        if (new File(path).exists()) {
            try {
                entries = new JSONObject(FileUtils.readTextFile(path));
            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** Drops the entries past their expire time and writes the file back. */
    public synchronized void purge() {
        // Before open there is no file to write, so nothing happens.
        if (path == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Iterator<String> keys = entries.keys(); keys.hasNext();) {
            JSONObject entry = entries.optJSONObject(keys.next());
            // An entry that is not an object, or that has no expire time, is kept forever.
            long expire = entry == null ? 0 : entry.optLong("expire", 0);
            if (expire != 0 && expire < now) {
                // Removing through the key iterator drops the entry from the object.
                keys.remove();
            }
        }
        // The whole file is rewritten even when nothing expired.
        FileUtils.writeTextFile(path, entries.toString());
    }
}
