package com.galnovio.wonderfie.runtime;

import android.database.sqlite.SQLiteDatabase;

/**
 * The app's local database under the name the member caches call it by; the work is done by
 * DatabaseHelper.
 */
public final class DatabaseManager {
    /**
     * Created when the class loads. It holds no state, and every call goes on to DatabaseHelper.
     */
    private static final DatabaseManager instance = new DatabaseManager();

    private DatabaseManager() {
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        // Returns whatever DatabaseHelper gives; this class opens and keeps nothing itself.
        return DatabaseHelper.getInstance().getDatabase();
    }

    public static int releaseMemory() {
        return DatabaseHelper.releaseMemory();
    }
}
