package com.galnovio.wonderfie.db;

import com.galnovio.wonderfie.runtime.DatabaseHelper;

/** Frees SQLite's spare memory after a table store set itself up; see DatabaseHelper. */
public final class DbManager {
    private DbManager() {
    }

    /**
     * Returns whatever DatabaseHelper.releaseMemory returns.
     */
    public static int releaseMemory() {
        return DatabaseHelper.releaseMemory();
    }
}
