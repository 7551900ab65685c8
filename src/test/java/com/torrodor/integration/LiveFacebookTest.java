package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.facebook.LoginActivity;
import com.galnovio.loader.NativeLibLoader;
import com.galnovio.wonderfie.TestSupport;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.live.LiveActionFb;
import com.torrodor.ui.R;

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
public class LiveFacebookTest {

    /** J-TOR-21: sign in, friends only, go live; the camera screen streams and shows the live bar. */
    @Test
    public void aFacebookLiveIsSetUpAndStreamedFromTheCameraScreen() throws Exception {
        NativeLibLoader.loadLibrary("opencv_java3");
        try (LiveStage live = new LiveStage()) {
            DockScreen screen = new DockScreen();
            Main main = screen.main;
            live.goLiveOnFacebook(screen, R.id.type_protected, "Morning bake");
            LiveStage.waitFor(() -> main.liveAction.isStreaming() && main.cameraView.recording);
            // Facebook was the chosen platform, so the live action is the Facebook one;
            // type_protected is expected to reach the server as ALL_FRIENDS.
            assertTrue(main.liveAction instanceof LiveActionFb);
            JSONObject video = live.server.fbVideos.values().iterator().next();
            assertEquals("Morning bake", video.getString("title"));
            assertEquals("ALL_FRIENDS", video.getString("privacy"));
            assertEquals("LIVE", video.getString("status"));
            assertEquals(View.VISIBLE, main.liveBar.getVisibility());
            assertTrue(main.findViewById(R.id.live_platform_facebook).isSelected());
            // The preview goes to the RTMP server under the live video's stream key.
            String key = video.getString("stream_url").substring("rtmp://127.0.0.1/live/".length());
            LiveStage.waitFor(() -> live.recorded(key) > 20000);
            screen.click(R.id.live_stop);
            // The camera's recording flag is checked after half a second of idling. The server's
            // VOD status may come later, so it is polled.
            TestSupport.run(500);
            assertTrue(!main.cameraView.recording);
            // Stop ends the live video on Facebook.
            LiveStage.waitFor(() -> "VOD".equals(video.optString("status")));
        }
    }

    /** A sign-in that grants no live rights brings the sign-in panel back, and the app goes on. */
    @Test
    public void aFacebookSignInWithoutLiveRightsShowsTheSignInAgain() throws Exception {
        try (LiveStage live = new LiveStage()) {
            DockScreen screen = new DockScreen();
            // This user has no page and, below, grants only public_profile, so none of the live
            // rights that goLiveOnFacebook grants.
            String token = live.server.facebookUser("2001", "Ann Lee");
            screen.click(R.c.dA);
            LiveStage.choose(screen, R.string.dock_live_start);
            // Robolectric does not launch the setup screen; it is built from the intent the camera
            // screen started for a result.
            Intent setup = shadowOf(screen.main).getNextStartedActivityForResult().intent;
            BroadcastLiveActivity fb = Robolectric.buildActivity(BroadcastLiveActivity.class, setup).setup().get();
            TestSupport.run(300);
            // Ten times: the profile picture's thread that each sign-in starts runs beside the reset.
            for (int i = 0; i < 10; i++) {
                fb.findViewById(R.id.facebook_login).performClick();
                TestSupport.run(100);
                // Each round answers the sign-in request with a successful result that still lacks
                // live rights.
                shadowOf(fb).receiveResult(shadowOf(fb).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                        LoginActivity.signedIn("2001", "Ann Lee", token, new String[] {"public_profile"}));
                TestSupport.run(100);
            }
            assertTrue(fb.findViewById(R.id.facebook_login).isShown());
            assertFalse(fb.findViewById(R.id.user_name).isShown());
        }
    }
}
