package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.loader.NativeLibLoader;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;
import com.galnovio.wonderfie.member.live.BroadcastLiveRecordActivity;
import com.torrodor.ui.R;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInCamera;
import standin.StandInWallpaper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class, StandInWallpaper.class})
public class LiveCameraTest {

    // The nanoTime suffix gives each call a new address, so registering does not meet an earlier
    // member. Signing in makes this member the owner of the broadcast LiveStage.record publishes.
    // That single past broadcast is why the live list later reaches two and the records list holds
    // one.
    private static void signedInMemberWithOneBroadcast() throws Exception {
        String email = "liv" + System.nanoTime() + "@example.org";
        Members.register(email, "pw", "Liv");
        Members.signIn(email, "pw");
        LiveStage.record("Yesterday");
    }

    /**
     * J-MAIN-14: live on the camera screen: it connects, the viewers' comments come one at a time,
     * a snapshot is taken, the stream stops and the broadcast is published with the snapshot; the
     * live list (polled) then holds it.
     */
    @Test
    public void aLiveShowsCommentsOneByOneTakesASnapshotStopsAndIsPublished() throws Exception {
        NativeLibLoader.loadLibrary("opencv_java3");
        try (LiveStage live = new LiveStage()) {
            signedInMemberWithOneBroadcast();
            DockScreen screen = new DockScreen();
            Main main = screen.main;
            // Both lists are read later as the views change (contains, size, exact contents), so
            // each collects the texts its view shows, in order.
            List<String> status = DockScreen.texts(main.liveStatusText);
            List<String> comments = DockScreen.texts((TextView) main.findViewById(R.id.dock_live_message));
            live.goLiveOnFacebook(screen, R.id.type_public, "Evening bake");
            LiveStage.waitFor(() -> main.liveAction.isStreaming() && main.cameraView.recording);
            LiveStage.waitFor(() -> status.contains(main.getString(R.string.gw_live_connecting)));
            assertEquals(View.VISIBLE, main.liveBar.getVisibility());
            JSONObject video = live.server.fbVideos.values().iterator().next();
            assertEquals("EVERYONE", video.getString("privacy"));

            // Both comments are posted at once; waiting for a size of one and then two shows they
            // reach the screen one at a time and in posting order.
            live.server.comment(video.getString("id"), "Hello");
            live.server.comment(video.getString("id"), "Nice dock");
            LiveStage.waitFor(() -> comments.size() == 1);
            assertEquals(List.of("Hello"), comments);
            LiveStage.waitFor(() -> comments.size() == 2);
            assertEquals(List.of("Hello", "Nice dock"), comments);

            // Counting before the click means one new matching file in the external cache (a name
            // starting "345" and ending ".jpg") is the snapshot.
            int before = snapshots(main).length;
            screen.click(R.id.live_snapshot);
            LiveStage.waitFor(() -> snapshots(main).length == before + 1);
            screen.click(R.id.live_stop);
            assertFalse(main.cameraView.recording);

            // Publishing hides the live bar and ends the server's video (VOD). It also adds the
            // broadcast to the live list beside the one from signedInMemberWithOneBroadcast, so
            // the count goes from one to two with the new broadcast in row 0. The member server's
            // first myLiveList record must carry the video's permalink and a .jpg image.
            screen.click(R.id.live_publish);
            LiveStage.waitFor(() -> main.liveBar.getVisibility() == View.GONE);
            assertEquals("VOD", video.getString("status"));
            LiveStage.waitFor(() -> main.liveAdapter.getCount() == 2);
            View row = main.liveAdapter.getView(0, null, (ListView) main.findViewById(R.id.dock_live_list));
            assertEquals("Evening bake", ((TextView) row.findViewById(R.id.live_item_title)).getText().toString());
            JSONObject record = Members.call(MemberManager.getInstance().getLoginInfo(), "live", "myLiveList", "_page", "0",
                    "_pageSize", "10", "_lastTick", "0").getJSONArray("Data").getJSONObject(0);
            assertEquals(video.getString("permalink_url"), record.getString("liveUrl"));
            assertTrue(record.getString("Image").endsWith(".jpg"));
        }
    }

    /**
     * J-MAIN-14, reconnect: a first connect keeps reading connecting; the RTMP server goes away
     * mid-broadcast, the screen reads reconnecting, and once the server is back the stream is
     * pushed to it again and the screen reads connected.
     */
    @Test
    public void aDroppedStreamIsPushedAgainOnceTheServerIsBack() throws Exception {
        NativeLibLoader.loadLibrary("opencv_java3");
        try (LiveStage live = new LiveStage()) {
            DockScreen screen = new DockScreen();
            Main main = screen.main;
            List<String> status = DockScreen.texts(main.liveStatusText);
            live.goLiveOnFacebook(screen, R.id.type_public, "Windy day");
            JSONObject video = live.server.fbVideos.values().iterator().next();
            // The stream key is stream_url without the RTMP prefix; nginx records it as key.flv,
            // so more than 20000 recorded bytes means the preview really reached the server.
            String key = video.getString("stream_url").substring("rtmp://127.0.0.1/live/".length());
            LiveStage.waitFor(() -> live.recorded(key) > 20000);
            LiveStage.waitFor(() -> main.liveReconnecting);
            // After the wait, the status list must hold exactly two connecting texts and nothing
            // else, e.g. no connected text yet.
            assertEquals(List.of(main.getString(R.string.gw_live_connecting), main.getString(R.string.gw_live_connecting)),
                    status);

            // With nginx stopped the stream drops, yet the camera keeps recording while the screen
            // reads reconnecting.
            live.stopRtmp();
            LiveStage.waitFor(() -> status.contains(main.getString(R.string.gw_live_reconnecting)));
            assertTrue(main.cameraView.recording);
            // Clearing the status list and deleting the old FLV make the next two waits count only
            // what happens after nginx restarts.
            status.clear();
            new File(live.records, key + ".flv").delete();
            live.startRtmp();
            LiveStage.waitFor(() -> status.contains(main.getString(R.string.gw_live_connected)));
            LiveStage.waitFor(() -> live.recorded(key) > 20000);
            assertEquals(View.VISIBLE, main.liveBar.getVisibility());
            assertTrue(main.liveAction.isStreaming());
            screen.click(R.id.live_stop);
            assertFalse(main.cameraView.recording);
        }
    }

    // File.listFiles returns null when the directory cannot be listed; the empty array keeps the
    // length comparisons working.
    private static File[] snapshots(Main main) {
        File[] files = main.getExternalCacheDir().listFiles((dir, name) -> name.startsWith("345") && name.endsWith(".jpg"));
        return files == null ? new File[0] : files;
    }

    /** Switching the platform while live ends the broadcast first; delete throws it away. */
    @Test
    public void switchingPlatformEndsTheBroadcastAndDeleteThrowsItAway() throws Exception {
        NativeLibLoader.loadLibrary("opencv_java3");
        try (LiveStage live = new LiveStage()) {
            DockScreen screen = new DockScreen();
            Main main = screen.main;
            // A typeId of 0 taps the first entry of the target list, the page "3001" that
            // goLiveOnFacebook registers, so the video's owner is the page.
            live.goLiveOnFacebook(screen, 0, "On the page");
            LiveStage.waitFor(() -> main.liveAction.isStreaming() && main.cameraView.recording);
            JSONObject video = live.server.fbVideos.values().iterator().next();
            assertEquals("3001", video.getString("owner"));

            // Choosing YouTube mid-broadcast stops the stream and ends the Facebook video, and
            // platform 1 is then the selected one.
            screen.click(R.id.live_platform_youtube);
            LiveStage.waitFor(() -> !main.liveAction.isStreaming());
            assertEquals("VOD", video.getString("status"));
            assertTrue(main.findViewById(R.id.live_platform_youtube).isSelected());
            assertEquals(1, main.liveAction.getPlatform());
            screen.click(R.id.live_stop);

            screen.click(R.id.live_delete);
            LiveStage.waitFor(() -> live.server.fbVideos.isEmpty());
        }
    }

    /** Past broadcasts: from the live menu of the camera screen and from the member's profile. */
    @Test
    public void pastBroadcastsOpenFromTheLiveMenuAndTheProfile() throws Exception {
        try (LiveStage live = new LiveStage()) {
            signedInMemberWithOneBroadcast();
            DockScreen screen = new DockScreen();
            // The live menu's records option starts BroadcastLiveRecordActivity. Robolectric only
            // records that intent, so the test builds the activity from it to check the one past
            // broadcast, whose item text begins with its name and two spaces.
            screen.click(R.c.dA);
            LiveStage.choose(screen, R.string.dock_live_records);
            android.content.Intent opened = shadowOf(screen.main).getNextStartedActivity();
            assertEquals(BroadcastLiveRecordActivity.class.getName(), opened.getComponent().getClassName());
            BroadcastLiveRecordActivity records = Robolectric.buildActivity(BroadcastLiveRecordActivity.class, opened)
                    .setup().get();
            ListView list = (ListView) records.findViewById(com.galnovio.wonderfiemember.R.id.member_live_list);
            LiveStage.waitFor(() -> list.getAdapter().getCount() == 1);
            assertTrue(((String) list.getAdapter().getItem(0)).startsWith("Yesterday  "));

            // The profile's live-record row must open the same records activity.
            MemberProfileActivity profile = Robolectric.buildActivity(MemberProfileActivity.class).setup().get();
            profile.findViewById(com.galnovio.wonderfiemember.R.id.layout_live_record).performClick();
            assertEquals(BroadcastLiveRecordActivity.class.getName(),
                    shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
