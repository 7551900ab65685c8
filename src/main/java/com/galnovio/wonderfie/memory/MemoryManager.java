package com.galnovio.wonderfie.memory;

/** Frees SQLite's spare memory after a table store used the database; see runtime.DatabaseHelper. */
public final class MemoryManager {
    private MemoryManager() {
    }

    /**
     * Returns DatabaseHelper.releaseMemory's result unchanged; the other MemoryHelper and
     * MemoryManager classes do the same.
     */
    public static int releaseMemory() {
        return com.galnovio.wonderfie.runtime.DatabaseHelper.releaseMemory();
    }
}
