/*
 * Shows a WebFragment in a minimal BaseActivity subclass and checks it through Robolectric's
 * WebView shadow. Host.show passes the page URL and the bridge class's name as fragment arguments.
 * It commits with commitNow, so the fragment's views exist when show returns. One test serves a
 * page through TestSupport.server() and fetches it over HTTP to confirm it is served. It then
 * checks the loaded URL, the bridge, the progress bar and the scripts run on pause and resume. The
 * other test removes the active network first and expects the offline view.
 */
package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.galnovio.wonderfie.JsInterface;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.view.HvWebView;
import com.galnovio.wonderfiebasic.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page fragment on a page the backend stand-in serves: the page loaded, the JavaScript
 * bridge, the loading bar, the page's pause and resume events, and the no-network view.
 */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {

    /** A screen that shows one WebFragment. */
    public static class Host extends BaseActivity {
        @Override
        protected String getPageName() {
            return null;
        }

        @Override
        protected View createContentView() {
            FrameLayout root = new FrameLayout(this);
            // A container id distinct from android.R.id.content; show adds the fragment into this
            // same id.
            root.setId(android.R.id.content + 1);
            return root;
        }

        @Override
        protected void setupTitleBar() {
        }

        WebFragment show(String url) {
            WebFragment fragment = new WebFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            args.putString("jsInterface", JsInterface.class.getName());
            fragment.setArguments(args);
            // commitNow adds the fragment synchronously, so the caller can look up its views
            // straight away.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content + 1, fragment).commitNow();
            return fragment;
        }
    }

    @Test
    public void loadsTheServedPageWithTheBridgeAndTellsItOfPauses() throws Exception {
        TestSupport.server().putPage("privacy.html", "<html><head><title>Privacy</title></head><body>ok</body></html>");
        String url = "http://127.0.0.1/pages/privacy.html";
        // Confirms the server answers this URL before the fragment is pointed at it.
        assertTrue(fetch(url).contains("<title>Privacy</title>"));

        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        host.show(url);
        HvWebView web = (HvWebView) host.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        // The bridge is registered under the name "JsInterface" and must hold this activity and
        // this WebView.
        JsInterface bridge = (JsInterface) shadow.getJavascriptInterface("JsInterface");
        assertSame(host, bridge.getActivity());
        assertSame(web, bridge.getWebview());

        View progress = host.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The page-finished callback is called directly on the client the fragment installed. The
        // progress bar must then be hidden.
        shadow.getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, progress.getVisibility());

        controller.pause();
        // Pausing evaluates a script that dispatches an 'onPause' event on the document; resuming
        // does the same with 'onResume'.
        assertEquals("document.dispatchEvent(new Event('onPause'));", shadow.getLastEvaluatedJavascript());
        controller.resume();
        assertEquals("document.dispatchEvent(new Event('onResume'));", shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void withoutNetworkShowsTheOfflineView() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both calls are made, so the manager reports neither an active network nor any network at
        // all.
        shadowOf(manager).setActiveNetworkInfo(null);
        shadowOf(manager).clearAllNetworks();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.show("http://127.0.0.1/pages/privacy.html");
        assertEquals(View.VISIBLE, host.findViewById(R.id.no_network).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.webview).getVisibility());
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole body in 4 KB chunks until read returns -1 or 0, then decodes it as
        // UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
