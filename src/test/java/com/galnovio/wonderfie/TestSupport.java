package com.galnovio.wonderfie;

import com.galnovio.wonderfie.runtime.DatabaseHelper;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application and files folder but keeps static fields, so the
 * app's open database would still be the previous test's.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Drops the open database handle, so the next use opens this test's local.db. */
    public static void resetDatabase() throws Exception {
        Field field = DatabaseHelper.class.getDeclaredField("database");
        field.setAccessible(true);
        field.set(DatabaseHelper.getInstance(), null);
    }
}
