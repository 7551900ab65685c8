/*
 * Exercises three full-screen viewers built by Robolectric from intents. The article reader links
 * a web address in its text and closes on a tap. The article editor pairs over a WebSocket with a
 * page on a computer, so that text typed there replaces its own. The image viewer zooms on a
 * double tap and closes on a single one. Both article screens receive a LayerExtraArticle parsed
 * from JSON and keyed by that class's canonical name. The WebSocket test starts the backend first,
 * and the editor's status text then shows the text input service was found.
 */
package com.galnovio.wonderfie.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.book.gui.ArticleDetailActivity;
import com.galnovio.wonderfie.book.gui.ArticleEditActivity;
import com.galnovio.wonderfie.book.gui.ArticleTextInputActivity;
import com.galnovio.wonderfie.book.gui.ImageDetailActivity;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class ArticleAndImageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent withArticle(Intent intent, String json) {
        // The key is the class's canonical name, so any rename of LayerExtraArticle moves the key
        // with it.
        return intent.putExtra(LayerExtraArticle.class.getCanonicalName(), LayerExtraArticle.fromJson(json));
    }

    @Test
    public void theArticleOpensItsLinksAndATapClosesIt() throws Exception {
        String json = new JSONObject().put("text", "See www.example.org today").put("align", "left").toString();
        ArticleDetailActivity article = Robolectric.buildActivity(ArticleDetailActivity.class,
                withArticle(new Intent(app, ArticleDetailActivity.class), json)).setup().get();
        TextView text = article.findViewById(R.c.bK);
        assertEquals("See www.example.org today", text.getText().toString());
        // Auto-linking the bare web address must produce exactly one clickable span.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        Intent browser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // An address written without a scheme is opened with http added in front.
        assertEquals("http://www.example.org", browser.getDataString());
        // A plain click on the text view, away from the link's onClick, finishes the reader.
        text.performClick();
        assertTrue(article.isFinishing());
    }

    /** The computer's side of the remote text input: the page that shows the code and types. */
    private static final class Page extends WebSocketClient {
        /**
         * Every JSON message from the server lands here in arrival order. The test polls with
         * timeouts because messages arrive on the client's own thread.
         */
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

        Page(String address) {
            super(URI.create("ws://" + address));
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // The page announces itself with op open once the handshake completes, and the pairing
            // code is expected as the first reply.
            send("{\"op\":\"open\"}");
        }

        @Override
        public void onMessage(String message) {
            try {
                received.add(new JSONObject(message));
            } catch (Exception e) {
                // A message that is not JSON is rethrown unchecked, because onMessage cannot throw
                // a checked exception.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    @Test
    public void theArticleEditorTakesTextTypedOnAComputerOverTheWebSocket() throws Exception {
        TestSupport.server();
        String json = new JSONObject().put("text", "Hello").put("align", "center").toString();
        ArticleEditActivity editor = Robolectric.buildActivity(ArticleEditActivity.class,
                withArticle(new Intent(app, ArticleEditActivity.class), json)).setup().get();
        EditText input = editor.findViewById(android.R.id.input);
        assertEquals("Hello", input.getText().toString());
        // the text input service is found, so remote typing can start
        String start = app.getString(R.string.wf_article_text_input_start);
        // The status text switches to the start prompt once the service is found, so this polls
        // for that switch.
        Members.waitFor("remote input offered", () -> start.equals(Members.text(editor.getWindow().getDecorView(), R.c.bY)));
        // The address the editor found is kept in shared preferences, and the page below connects
        // to that same host and port.
        assertEquals("127.0.0.1:8087", app.getSharedPreferences("AlbumTextInput", 0).getString("TextWebSocket", ""));

        // the computer opens the page, which shows a code
        Page page = new Page("127.0.0.1:8087");
        assertTrue(page.connectBlocking());
        // If no message arrives within five seconds, poll gives null and the test fails here.
        String code = page.received.poll(5, TimeUnit.SECONDS).getString("Code");

        // the member types the code in the pairing screen
        editor.findViewById(R.c.aZ).performClick();
        // The click starts the pairing screen for a result, and that pending start is captured
        // here.
        ShadowActivity.IntentForResult pairing = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ArticleTextInputActivity.class.getName(), pairing.intent.getComponent().getClassName());
        ArticleTextInputActivity codeScreen = Robolectric.buildActivity(ArticleTextInputActivity.class, pairing.intent).setup().get();
        // The pairing screen shows a local http address for the computer to open.
        assertTrue(Members.text(codeScreen.getWindow().getDecorView(), R.id.tv_text_input_url).contains("http://127.0.0.1/"));
        ((EditText) codeScreen.findViewById(R.id.et_text_input_code)).setText(code);
        codeScreen.findViewById(R.id.btn_text_input_ok).performClick();
        ShadowActivity codeShadow = shadowOf(codeScreen);
        assertEquals(Activity.RESULT_OK, codeShadow.getResultCode());
        // Replaying the pairing screen's OK result and intent into the editor is what completes
        // pairing with the typed code.
        shadowOf(editor).receiveResult(pairing.intent, Activity.RESULT_OK, codeShadow.getResultIntent());

        // paired: the page gets the editor's text, the editor shows it is typing remotely
        JSONObject paired = page.received.poll(10, TimeUnit.SECONDS);
        // Text travels Base64-encoded in the Text field. The MIME decoder is used because it skips
        // line breaks inside the encoded text.
        assertEquals("Hello", new String(Base64.getMimeDecoder().decode(paired.getString("Text")), StandardCharsets.UTF_8));
        String typing = app.getString(R.string.wf_article_text_input_ing);
        Members.waitFor("typing remotely", () -> typing.equals(Members.text(editor.getWindow().getDecorView(), R.c.bY)));

        // what is typed on the computer replaces the text; done hands it back
        page.send(new JSONObject().put("op", "text").put("Text",
                Base64.getEncoder().encodeToString("From the computer".getBytes(StandardCharsets.UTF_8))).toString());
        Members.waitFor("the typed text", () -> "From the computer".equals(input.getText().toString()));
        editor.findViewById(R.c.au).performClick();
        // The click ends editing and leaves the final text under the result extra of the editor's
        // result.
        assertEquals("From the computer", shadowOf(editor).getResultIntent().getStringExtra("result"));
        // Closing blocks until the socket has shut, so it does not outlive the test.
        page.closeBlocking();
    }

    @Test
    public void theImageViewerZoomsAndATapClosesIt() throws Exception {
        File png = new File(app.getCacheDir(), "hotspot.png");
        // A one-colour PNG in the cache directory is the picture, passed to the viewer through the
        // path extra.
        Files.write(png.toPath(), Books.png(0x3366cc));
        ImageDetailActivity viewer = Robolectric.buildActivity(ImageDetailActivity.class,
                new Intent(app, ImageDetailActivity.class).putExtra("path", png.getPath())).setup().get();
        PhotoView shown = findPhotoView(viewer.getWindow().getDecorView());
        // The picture is loaded after setup, so this waits until the view has a drawable.
        Members.waitFor("the picture", () -> shown.getDrawable() != null);
        // a double tap zooms in
        tap(shown, 0);
        // Two taps 120 ms apart count as a double tap and should zoom past 1.5 times.
        tap(shown, 120);
        TestSupport.run(100);
        assertTrue(shown.getScale() > 1.5f);
        // a single tap closes the viewer
        tap(shown, 0);
        // The longer run lets the double-tap wait pass, so this lone tap is taken as a single tap.
        TestSupport.run(500);
        assertTrue(viewer.isFinishing());
    }

    /**
     * Depth-first search for the first PhotoView at or below the given view; returns null if there
     * is none.
     */
    private static PhotoView findPhotoView(android.view.View view) {
        if (view instanceof PhotoView) {
            return (PhotoView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                PhotoView found = findPhotoView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void tap(android.view.View view, long delay) {
        // Event times are shifted by delay so that successive calls reach the gesture handling
        // spaced apart. Each tap is a down and an up 50 ms later at the view's centre.
        long t = SystemClock.uptimeMillis() + delay;
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
