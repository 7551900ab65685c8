/*
 * Drives the whole YouTube live path through Robolectric. A dock screen picks the platform and
 * starts live, the setup page it launches for a result is built by hand, a Google sign-in result
 * is fed in, and the broadcast form is filled and confirmed. The broadcast and stream held by the
 * stage's server are then checked, and the setup result is handed back to the camera screen. The
 * test then waits for streaming, pushed data and a polled viewer comment before stopping.
 */
package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.loader.NativeLibLoader;
import com.galnovio.wonderfie.member.MemberManager;
import com.google.android.gms.plus.Plus;
import com.torrodor.gui.CreateYtLiveActivity;
import com.torrodor.live.LiveActionYt;
import com.torrodor.ui.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInCamera;
import standin.StandInWallpaper;

/**
 * Runs on Robolectric with the camera and wallpaper shadows listed below, so the screens can start
 * their preview without a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.class, StandInCamera.Jpeg.class, StandInWallpaper.class})
public class LiveYoutubeTest {

    /** The panel (sign-in, account or form) of the setup page that holds this view. */
    private static View panel(Activity page, int id) {
        View v = page.findViewById(id);
        // Walks up until the parent is the create-live container, so the result is the container's
        // direct child that holds the view. An id not on the page fails at once on null, and a
        // view outside the container makes the walk reach a non-View parent and throw.
        while (((View) v.getParent()).getId() != R.id.create_live_container) {
            v = (View) v.getParent();
        }
        return v;
    }

    /**
     * J-TOR-22: YouTube chosen, signed in with Google (which also makes the member), an unlisted
     * broadcast created and bound to its stream, and the preview pushed to the stream's address.
     */
    @Test
    public void aYoutubeBroadcastIsCreatedBoundAndFedFromTheCameraScreen() throws Exception {
        // Loads OpenCV's native library before the screen is built, so it is in place before
        // anything the screen starts.
        NativeLibLoader.loadLibrary("opencv_java3");
        // Try-with-resources closes the stage, and with it its server, even when an assertion
        // fails partway.
        try (LiveStage live = new LiveStage()) {
            DockScreen screen = new DockScreen();
            Main main = screen.main;
            screen.click(R.id.live_platform_youtube);
            screen.click(R.c.dA);
            LiveStage.choose(screen, R.string.dock_live_start);
            // Robolectric records the setup page rather than launching it, so its intent is taken
            // here. That intent is used to build the page directly and is reused at the result
            // step, where the camera screen must match the reply to its own request.
            ShadowActivity.IntentForResult setup = shadowOf(main).getNextStartedActivityForResult();
            CreateYtLiveActivity yt = Robolectric.buildActivity(CreateYtLiveActivity.class, setup.intent).setup().get();

            yt.findViewById(android.R.id.button1).performClick();
            // The sign-in page is also only recorded, so its reply is handed straight back as a
            // successful result carrying the signed-in account.
            ShadowActivity.IntentForResult signIn = shadowOf(yt).getNextStartedActivityForResult();
            shadowOf(yt).receiveResult(signIn.intent, Activity.RESULT_OK,
                    Plus.signedIn("g-77", "Bo Chen", "bo@example.com", "", "", "http://127.0.0.1/files/bo.png"));
            // Sign-in is handled asynchronously, so the test polls until the view exists and is on
            // screen rather than checking at once.
            LiveStage.waitFor(() -> yt.findViewById(R.c.aK) != null && yt.findViewById(R.c.aK).isShown());
            // The member login follows from the Google sign-in alone; the test performs no
            // separate member step.
            assertTrue(MemberManager.getInstance().isLoggedIn());
            View account = panel(yt, R.c.aK);
            assertEquals("Bo Chen", ((TextView) account.findViewById(android.R.id.text1)).getText().toString());
            account.findViewById(android.R.id.button1).performClick();

            View form = panel(yt, R.c.bQ);
            ((EditText) form.findViewById(android.R.id.edit)).setText("Dock tour");
            form.findViewById(R.c.bQ).performClick();
            assertTrue(form.findViewById(R.c.ab).isSelected());
            form.findViewById(android.R.id.button1).performClick();
            // Waits for the page to finish so the result intent it set is in place before it is
            // read.
            LiveStage.waitFor(yt::isFinishing);
            Intent answer = shadowOf(yt).getResultIntent();
            // The chosen live action travels in the result under its class's canonical name.
            assertTrue(answer.getSerializableExtra(LiveActionYt.class.getCanonicalName()) instanceof LiveActionYt);

            // Takes the first entry of each map, which relies on this run creating exactly one
            // broadcast and one stream.
            JSONObject broadcast = live.server.ytBroadcasts.values().iterator().next();
            JSONObject stream = live.server.ytStreams.values().iterator().next();
            assertEquals("Dock tour", broadcast.getJSONObject("snippet").getString("title"));
            assertEquals("unlisted", broadcast.getJSONObject("status").getString("privacyStatus"));
            // The broadcast's bound stream id must equal the stream's own id, which shows the two
            // were bound.
            assertEquals(stream.getString("id"), broadcast.getJSONObject("contentDetails").getString("boundStreamId"));
            assertEquals("rtmp", stream.getJSONObject("cdn").getString("ingestionType"));

            // Back on the camera screen: the broadcast goes live and gets the stream at its push URL.
            shadowOf(main).receiveResult(setup.intent, Activity.RESULT_OK, answer);
            LiveStage.waitFor(() -> main.liveAction.isStreaming() && main.cameraView.recording);
            assertEquals("live", broadcast.getJSONObject("status").getString("lifeCycleStatus"));
            String name = stream.getJSONObject("cdn").getJSONObject("ingestionInfo").getString("streamName");
            // Waits until the stage has recorded more than 20000 under the stream's name, showing
            // that preview data reached the push address.
            LiveStage.waitFor(() -> live.recorded(name) > 20000);
            assertTrue(main.findViewById(R.id.live_platform_youtube).isSelected());
            // A viewer's comment shows once the live list's poll (every 15 s) comes round.
            live.server.comment(broadcast.getJSONObject("snippet").getString("liveChatId"), "Hi from Porto");
            // Advancing the main looper clock by 15 seconds lets the poll run without a real wait.
            // The text is still polled afterwards because the fetch may finish later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            TextView message = (TextView) main.findViewById(R.id.dock_live_message);
            LiveStage.waitFor(() -> "Hi from Porto".equals(message.getText().toString()));
            // Stops the live before the stage is closed at the end of the try block.
            screen.click(R.id.live_stop);
        }
    }
}
