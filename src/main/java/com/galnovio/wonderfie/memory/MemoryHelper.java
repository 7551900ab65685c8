package com.galnovio.wonderfie.memory;

import com.galnovio.wonderfie.runtime.DatabaseHelper;

/** Frees SQLite's spare memory after a table store set itself up; see DatabaseHelper. */
public final class MemoryHelper {
    private MemoryHelper() {
    }

    /**
     * Returns DatabaseHelper.releaseMemory's result unchanged; the other MemoryHelper and
     * MemoryManager classes do the same.
     */
    public static int releaseMemory() {
        return DatabaseHelper.releaseMemory();
    }
}
