/*
 * Checks what application start sets up on the instance Robolectric creates: the WFApp singleton
 * is that instance, the config's gateway domain is read, the image loader is initialised,
 * CrashHandler is the default uncaught-exception handler, and the database holds its six tables.
 */
package com.galnovio.wonderfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.galnovio.wonderfie.runtime.DatabaseHelper;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.CrashHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.sqlite.SQLiteDatabase;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartInitialisesConfigImageLoaderDatabaseAndCrashHandling() {
        WFApp app = (WFApp) RuntimeEnvironment.getApplication();
        assertSame(app, WFApp.getInstance());
        assertEquals("http://127.0.0.1/", AppConfig.getInstance().getString("Domain", "gateway"));
        assertTrue(ImageLoader.getInstance().isInited());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        SQLiteDatabase db = DatabaseHelper.getInstance().getDatabase();
        for (String table : new String[] {"cp_dict", "cp_list_request_mstr", "cp_list_requestd_det",
                "cp_list_cache", "cp_detail_cache", "cp_inform"}) {
            // The table name is the failure message, so a failure names the missing table.
            assertTrue(table, DatabaseHelper.hasTable(db, table));
        }
    }
}
