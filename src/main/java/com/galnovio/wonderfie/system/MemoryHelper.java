package com.galnovio.wonderfie.system;

/** Frees SQLite's spare memory after a table store used the database; see runtime.DatabaseHelper. */
public final class MemoryHelper {
    private MemoryHelper() {
    }

    /**
     * Forwards to DatabaseHelper; tool.MemoryHelper does the same.
     */
    public static int releaseMemory() {
        return com.galnovio.wonderfie.runtime.DatabaseHelper.releaseMemory();
    }
}
