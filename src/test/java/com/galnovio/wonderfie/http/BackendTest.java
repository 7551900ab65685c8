/*
 * Tests the app's HTTP client against a local BackendServer from TestSupport. Requests either go
 * through the call helper, which fails the test on any error reply, or straight through
 * ApiClient.parseResponse when an error is the expected result. Server knobs such as tickPageSize,
 * cacheExpireSeconds and latestVersionCode are fields on the shared server object; each test that
 * changes one sets it back at the end. User ids get a System.nanoTime suffix, so registrations
 * from different tests and runs never clash.
 */
package com.galnovio.wonderfie.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import backend.BackendServer;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.CacheLoader;
import com.galnovio.wonderfie.callback.SyncCallback;
import com.galnovio.wonderfie.callback.TickSync;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.BaseActivityTest.ProbeActivity;
import com.galnovio.wonderfie.gwbrand.BrandUrlLoader;
import com.galnovio.wonderfie.gwbrand.BrandUrls;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.runtime.SyncManager;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfiebasic.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh handle is taken before every test, but its hit counters are read as deltas, so
        // earlier traffic does not affect the counts.
        server = TestSupport.server();
    }

    /**
     * params are read as key, value pairs, so an odd count throws at params[i + 1]. An error reply
     * fails the assertion, with the server's message as its text. Otherwise the data is returned,
     * cast to a JSONObject.
     */
    private static JSONObject call(String fun, String op, String... params) throws Exception {
        ApiRequest request = new ApiRequest(fun, op);
        for (int i = 0; i < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        Result result = ApiClient.parseResponse(request);
        assertFalse(result.getMessage(), result.hasError());
        return (JSONObject) result.getData();
    }

    private static String register(String userid) throws Exception {
        // Returns the whole registration reply as a string. Callers either pass it to setLoginInfo
        // or parse it for "meminfo".UserNbr and "logininfo".
        return call("mem", "register", "userid", userid, "passwd", "pw", "name", userid).toString();
    }

    @Test
    public void aNewDeviceFindsTheGatewayRegistersAndSendsSignedRequests() throws Exception {
        int gateways = server.hitCount("/gateway");
        int registrations = server.hitCount("/register");
        // loadUrls must reach the gateway and the register endpoint exactly once each. It must
        // also save the gateway it found under "gateway" in the "data" preferences.
        BrandUrls urls = BrandUrlLoader.loadUrls();
        assertEquals(gateways + 1, server.hitCount("/gateway"));
        assertEquals(registrations + 1, server.hitCount("/register"));
        assertEquals("http://127.0.0.1/", WFApp.getInstance().getSharedPreferences("data", 0).getString("gateway", ""));
        assertEquals(server.brandUrlDefault, urls.defaultUrl);
        assertEquals(server.brandUrlTraditional, urls.traditionalUrl);
    }

    @Test
    public void anErrorReplyCarriesItsMessageAndAKickOutLogsTheUserOutWithADialog() throws Exception {
        // Builds a started activity. It also supplies the resources for the expected kick-out
        // text.
        ProbeActivity activity = Robolectric.buildActivity(ProbeActivity.class).setup().get();
        String userid = "kick" + System.nanoTime();
        MemberManager.getInstance().setLoginInfo(MemberManager.typeSystem, register(userid));
        MemberManager.getInstance().login();

        // Uses a user number that does not exist, so the reply must be an error that carries the
        // server's own message.
        Result missing = ApiClient.parseResponse(withParam(new ApiRequest("follow", "addFollow"), "UserNbr", "nobody"));
        assertTrue(missing.hasError());
        assertEquals("No such user", missing.getMessage());

        // Logs the same user in a second time, outside MemberManager. The next request made with
        // the manager's session must then come back kicked out, which logs the member out and
        // shows a MessageDialog.
        call("mem", "login", "userid", userid, "passwd", "pw");
        Result kicked = ApiClient.parseResponse(withParam(new ApiRequest("follow", "addFollow"), "UserNbr", "U1"));
        assertTrue(kicked.isKickedOut());
        assertFalse(MemberManager.getInstance().isLoggedIn());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MessageDialog);
        assertEquals(activity.getString(R.string.wf_member_kickout_msg),
                ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
    }

    @Test
    public void aMemberNamedWithAnAccentGetsTheNameBackIntact() throws Exception {
        String userid = "zoe" + System.nanoTime();
        MemberManager.getInstance().setLoginInfo(MemberManager.typeSystem,
                call("mem", "register", "userid", userid, "passwd", "pw", "name", "Zoë").toString());
        assertEquals("Zoë", MemberManager.getInstance().getMemberInfoValue("name"));
    }

    /**
     * Adds one parameter and returns the same request, so a request can be built inline inside
     * parseResponse.
     */
    private static ApiRequest withParam(ApiRequest request, String key, String value) {
        request.addParam(key, value);
        return request;
    }

    /** Collects the rows a TickSync hands over, newest first. */
    static final class Rows implements SyncCallback {
        /**
         * FollowSeq values in the order they arrived. A full reload empties the list; later pages
         * are appended to the end.
         */
        final List<Integer> seqs = new ArrayList<Integer>();
        /**
         * Sequence numbers the sync reported as deleted. They are only recorded and never removed
         * from seqs.
         */
        final List<Integer> deleted = new ArrayList<Integer>();
        int resets;

        @Override
        public void onSynced(Map<String, String> paramMap) {
            // Counts full reloads. The tick test expects exactly one, from the first pull.
            resets++;
            seqs.clear();
        }

        @Override
        public void onDeleted(JSONArray deletedList) {
            for (int i = 0; i < deletedList.length(); i++) {
                deleted.add(deletedList.optInt(i));
            }
        }

        @Override
        public void onSyncedWithData(Map<String, String> paramMap, JSONObject json) {
            // Assumes every data reply has a "Rows" array; without one, rows is null and the loop
            // throws.
            JSONArray rows = json.optJSONArray("Rows");
            for (int i = 0; i < rows.length(); i++) {
                seqs.add(rows.optJSONObject(i).optInt("FollowSeq"));
            }
        }
    }

    @Test
    public void tickListsPageNewerAndOlderRowsAndReportDeletions() throws Exception {
        // With two rows per page, three follows need one newer page and one older page.
        server.tickPageSize = 2;
        String star = new JSONObject(register("star" + System.nanoTime())).getJSONObject("meminfo").getString("UserNbr");
        List<Integer> follows = new ArrayList<Integer>();
        List<String> fans = new ArrayList<String>();
        // Registers four fans, but only the first three follow now. The fourth is kept back to
        // make a follow that is newer than the first pull.
        for (int i = 0; i < 4; i++) {
            String fan = new JSONObject(register("fan" + i + System.nanoTime())).getString("logininfo");
            fans.add(fan);
            if (i < 3) {
                follows.add(call("follow", "addFollow", "UserNbr", star, "logininfo", fan).getInt("FollowSeq"));
            }
        }
        Rows rows = new Rows();
        TickSync sync = new TickSync("follow", rows);
        // The prefix includes the star's user number, which is new on every run.
        sync.setTickPrefix("followers_" + star);
        Map<String, String> params = new HashMap<String, String>();
        params.put("UserNbr", star);

        // First pull: one reset, then the two newest follows (seqs [f2, f1]), and isNext reports
        // that older rows remain.
        assertTrue(sync.pullNewer("followerNewList", params));
        assertEquals(1, rows.resets);
        assertEquals(List.of(follows.get(2), follows.get(1)), rows.seqs);
        assertTrue(sync.isNext());
        // The older page appends f0; isNext then turns false because nothing older is left.
        assertTrue(sync.pullOlder("followerOldList", params));
        assertEquals(List.of(follows.get(2), follows.get(1), follows.get(0)), rows.seqs);
        assertFalse(sync.isNext());

        int newest = call("follow", "addFollow", "UserNbr", star, "logininfo", fans.get(3)).getInt("FollowSeq");
        // Between pulls, one new follow is added and f0 is deleted. The next newer pull must
        // append the new follow at index 3, after [f2, f1, f0], report f0 as deleted, and not
        // reset.
        call("follow", "delFollow", "FollowSeq", String.valueOf(follows.get(0)), "logininfo", fans.get(0));
        assertTrue(sync.pullNewer("followerNewList", params));
        assertEquals(newest, (int) rows.seqs.get(3));
        assertEquals(List.of(follows.get(0)), rows.deleted);
        assertEquals(1, rows.resets);
        server.tickPageSize = 20;
    }

    @Test
    public void aPluginListIsFetchedStoredAndServedFromTheCacheUntilItExpires() throws Exception {
        // A three-second expiry lets the test see the cache expire within one sleep.
        server.cacheExpireSeconds = 3;
        int fetches = server.hitCount("cache/getStorageItems");
        CacheResult first = CacheLoader.loadCache(null, "getStorageItems", "wonderfie");
        assertEquals(CacheResult.Status.requestSuccess, first.getStatus());
        // The first load hits the endpoint twice; the refresh after expiry adds only one more hit
        // (fetches + 3).
        assertEquals(fetches + 2, server.hitCount("cache/getStorageItems"));
        assertTrue(first.moveToNext());
        // The list has exactly two items, and the first is read both as a map and as an int
        // column.
        assertEquals("S50", first.toMap().get("ItemCode"));
        assertEquals(50, first.getIntValue("GB"));
        assertTrue(first.moveToNext());
        assertFalse(first.moveToNext());

        CacheResult cached = CacheLoader.loadCache(null, "getStorageItems", "wonderfie");
        assertEquals(CacheResult.Status.useCache, cached.getStatus());
        assertEquals(fetches + 2, server.hitCount("cache/getStorageItems"));

        // Sleeps 3.1 s, just past the 3 s expiry, so the next load must fetch again instead of
        // using the cache.
        Thread.sleep(3100);
        CacheResult refreshed = CacheLoader.loadCache(null, "getStorageItems", "wonderfie");
        assertEquals(CacheResult.Status.requestSuccess, refreshed.getStatus());
        assertEquals(fetches + 3, server.hitCount("cache/getStorageItems"));
        // Sets the expiry back to an hour, so the cache stays valid in later tests.
        server.cacheExpireSeconds = 3600;
    }

    @Test
    public void anUploadAndAPlainDownloadArriveIntact() throws Exception {
        byte[] bytes = new byte[50000];
        // Seed 7 makes the 50000 bytes the same on every run.
        new Random(7).nextBytes(bytes);
        File page = new File(WFApp.getInstance().getCacheDir(), "page1.jpg");
        Files.write(page.toPath(), bytes);
        UploadRequest upload = new UploadRequest("album", "upload");
        upload.addParam("nbr", "A1");
        // The file is sent under the form field "Upload" with album number A1. The server then
        // serves it at albums/A1/page1.jpg, which the download reads back and compares byte for
        // byte.
        upload.addFile(page.getPath(), "Upload");
        Result result = upload.execute();
        assertFalse(result.getMessage(), result.hasError());

        String copy = new File(WFApp.getInstance().getCacheDir(), "copy.jpg").getPath();
        assertTrue(FileUtils.downloadFile(server.fileUrl("albums/A1", "page1.jpg"), copy));
        assertArrayEquals(bytes, Files.readAllBytes(new File(copy).toPath()));
    }

    @Test
    public void theVersionCheckReadsWhetherANewerVersionIsOffered() throws Exception {
        ProbeActivity activity = Robolectric.buildActivity(ProbeActivity.class).setup().get();
        // At the server's default latestVersionCode of 1, no update is offered, and the message is
        // the "latest version" string.
        assertFalse(SyncManager.getInstance().fetchVersionInfo(activity));
        assertEquals(activity.getString(R.string.wf_version_latest), SyncManager.getInstance().getMessage());

        server.latestVersionCode = 5;
        try {
            assertTrue(SyncManager.getInstance().fetchVersionInfo(activity));
            SyncManager.getInstance().showUpdateDialog();
            MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
            assertEquals("Version 5", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
            assertEquals(android.view.View.VISIBLE, dialog.findViewById(R.id.btn_right).getVisibility());
        } finally {
            // Restored in finally, so a failed assertion still leaves the next test at version 1.
            server.latestVersionCode = 1;
        }
    }
}
