/*
 * Checks that usage entries logged through AppLogger stay in the local LogRecord store while no
 * backend server is running, and that once one is up they are sent oldest first and the store
 * empties.
 */
package com.galnovio.wonderfie.applog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import backend.BackendServer;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.member.Members;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsageLogTest {

    @Test
    public void entriesAreStoredUntilTheBackendTakesThem() throws Exception {
        // no backend yet: the entry stays in the local log
        AppLogger.getInstance().uploadLog("tpl", "dl", "T12", "");
        // loadAll gives null while nothing is stored, so polling for a non-null list waits for the
        // first entry to be written.
        Members.waitFor("the stored entry", () -> new LogRecord().loadAll() != null);
        assertEquals("T12", new LogRecord().loadAll().get(0).getNbr());

        BackendServer server = TestSupport.server();
        AppLogger.getInstance().uploadLog("album", "view", "A7", "shelf");
        // This upload also flushes the stored entry, which is why the server ends with two entries
        // and the earlier tpl one comes first.
        Members.waitFor("the upload", () -> new LogRecord().loadAll() == null);
        assertEquals(2, server.usageLog.size());
        JSONObject first = server.usageLog.get(0);
        assertEquals("tpl", first.getString("cg"));
        assertEquals("dl", first.getString("op"));
        JSONObject second = server.usageLog.get(1);
        assertEquals("view", second.getString("op"));
        assertEquals("shelf", second.getString("ref"));
        assertEquals(6, second.getString("chk").length());
        assertNull(new LogRecord().loadAll());
    }
}
