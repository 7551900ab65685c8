package com.torrodor.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.member.cache.LiveRequests;
import com.torrodor.gui.BroadcastLiveActivity;
import com.torrodor.ui.R;

import backend.LiveServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The live platforms for a test: the YouTube / Graph stand-in on 8090 (as config.ini names it) and
 * Debian's nginx with its RTMP module on 1935, recording each stream it gets into records.
 */
final class LiveStage implements AutoCloseable {
    final LiveServer server;
    final File records;
    private final File dir;
    private Process nginx;

    /**
     * Turns on broadcast live and Facebook in the member config before any screen reads them.
     */
    LiveStage() throws Exception {
        TestSupport.server();
        Members.config("Gw", "isEnableBroadcastLive", "true");
        Members.config("Facebook", "enable", "true");
        // A temp dir per stage keeps each test's config, logs and recordings apart.
        dir = Files.createTempDirectory("rtmp").toFile();
        records = new File(dir, "rec");
        records.mkdirs();
        File conf = new File(dir, "nginx.conf");
        try (FileWriter w = new FileWriter(conf)) {
            // daemon off and master_process off keep nginx as the started process itself, so
            // destroy() really stops it. The pid and error log go into the temp dir instead of
            // system paths.
            w.write("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\ndaemon off;\nmaster_process off;\n"
                    + "error_log " + dir + "/error.log;\npid " + dir + "/nginx.pid;\nevents {}\n"
                    + "rtmp { server { listen 127.0.0.1:1935; application live { live on; record all; record_path "
                    + records + "; } } }\n");
        }
        // Started before LiveServer. The stream URLs it hands out point at this server's "live"
        // application.
        startRtmp();
        server = new LiveServer(8090, "rtmp://127.0.0.1/live").start();
    }

    /** Starts nginx and waits until it takes connections. */
    void startRtmp() throws Exception {
        // Output is appended to out.log, so a restart keeps what the earlier run wrote.
        nginx = new ProcessBuilder("nginx", "-p", dir.getPath(), "-c", new File(dir, "nginx.conf").getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "out.log"))).start();
        // Up to 50 tries. A refused loopback connect returns at once, so this takes about 50 × 100
        // ms = 5 s at most in that case.
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", 1935), 200);
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
    }

    /** The RTMP server goes away, dropping the streams it takes. */
    void stopRtmp() throws InterruptedException {
        nginx.destroy();
        // Waiting for the exit frees port 1935 before startRtmp binds it again.
        nginx.waitFor();
    }

    /** What nginx recorded of the stream with this name (its FLV file), in bytes. */
    long recorded(String streamName) {
        // File.length is 0 for a file not yet written, so a stream that never arrived reads 0.
        return new File(records, streamName + ".flv").length();
    }

    @Override
    public void close() throws Exception {
        // Stops the platform server, then nginx.
        server.stop();
        stopRtmp();
    }

    /** Clicks the option of the screen's choice panel that reads text. */
    static void choose(DockScreen screen, int text) throws InterruptedException {
        ViewGroup options = (ViewGroup) screen.main.findViewById(R.id.choice_panel_options);
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView option = (TextView) options.getChildAt(i).findViewById(android.R.id.text1);
            if (option.getText().toString().equals(screen.main.getString(text))) {
                option.performClick();
                // Lets the click's work run on the main looper before returning.
                TestSupport.run(100);
                return;
            }
        }
        throw new AssertionError("no choice " + screen.main.getString(text));
    }

    /**
     * On the camera screen: Live, Start (Facebook, the platform chosen first), signed in to Facebook
     * as a user who manages a page, the privacy type tapped (or the page when typeId is 0), the
     * title, Go live. Returns the setup screen's answer, which the camera screen has got.
     */
    Intent goLiveOnFacebook(DockScreen screen, int typeId, String title) throws Exception {
        String token = server.facebookUser("2001", "Ann Lee");
        // The page belongs to the user above; it becomes the only entry of the target list.
        server.facebookPage("2001", "3001", "Ann's Bakery");
        screen.click(R.c.dA);
        choose(screen, R.string.dock_live_start);
        ShadowActivity.IntentForResult setup = shadowOf(screen.main).getNextStartedActivityForResult();
        BroadcastLiveActivity fb = Robolectric.buildActivity(BroadcastLiveActivity.class, setup.intent).setup().get();
        TestSupport.run(300);
        fb.findViewById(R.id.facebook_login).performClick();
        TestSupport.run(500);
        ShadowActivity.IntentForResult login = shadowOf(fb).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Grants publish_video, manage_pages and publish_pages. The sign-in test grants only
        // public_profile and is sent back.
        shadowOf(fb).receiveResult(login.intent, Activity.RESULT_OK,
                LoginActivity.signedIn("2001", "Ann Lee", token,
                        new String[] {"publish_video", "manage_pages", "publish_pages"}));
        // The targets load after sign-in; the form is only used once at least one is listed.
        waitFor(() -> ((ViewGroup) fb.findViewById(R.id.target_list)).getChildCount() > 0);
        assertEquals("Ann Lee", ((TextView) fb.findViewById(R.id.user_name)).getText().toString());
        fb.findViewById(R.id.account_next).performClick();
        TestSupport.run(100);
        View target = typeId != 0 ? fb.findViewById(typeId) : ((ViewGroup) fb.findViewById(R.id.target_list)).getChildAt(0);
        target.performClick();
        ((EditText) fb.findViewById(R.id.live_title)).setText(title);
        fb.findViewById(R.id.go_live).performClick();
        // The setup screen finishes once the live video is created.
        waitFor(fb::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(fb).getResultCode());
        Intent answer = shadowOf(fb).getResultIntent();
        // A Robolectric-built activity's result does not reach the camera screen by itself, so it
        // is handed over here.
        shadowOf(screen.main).receiveResult(setup.intent, Activity.RESULT_OK, answer);
        return answer;
    }

    /** A past broadcast of the signed-in member, recorded as the app publishes one (live/addLive). */
    static void record(String name) throws Exception {
        File picture = File.createTempFile("live", ".jpg");
        // A 16 × 16 bitmap, saved as JPEG at quality 90, is enough for a picture file.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final boolean[] done = {false};
        LiveRequests.addLive(name, 0, 42, "https://www.facebook.com/2001/videos/1", picture.getPath(),
                new LiveRequests.AddListener() {
                    public void onSuccess() {
                        done[0] = true;
                    }

                    // A failure leaves done false, so the wait below fails after its 10 s.
                    public void onFailure() {
                    }
                });
        waitFor(() -> done[0]);
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 100 ms idle time, 10 s in all, stopping as soon as the condition holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            TestSupport.run(100);
        }
        // The condition is read once more after the loop, and the assert fails when it is still
        // false.
        assertNotNull(condition.getAsBoolean() ? "" : null);
    }
}
