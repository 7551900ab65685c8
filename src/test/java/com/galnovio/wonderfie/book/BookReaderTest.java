/*
 * Runs the album reader against the backend server. A member registers, a three-page album with an
 * article layer is put on the server, and signing in syncs it into the local BookStore. The reader
 * is opened only once every page file is on disk. Swipes and taps are dispatched as raw touch
 * events, and results are read from the n/m page label, started intents, toasts, popup menus,
 * dialogs and the server's album data. A second test installs the Weibo package and config key,
 * then replays a signed-in result and expects a share intent.
 */
package com.galnovio.wonderfie.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.data.HomeBgBookTable;
import com.galnovio.wonderfie.book.gui.BookActivity;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.runtime.Settings;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.view.bookview.BookView;
import com.galnovio.wonderfie.view.curl.CurlView;
import com.galnovio.wonderfie.view.filpview.FlipView;
import com.galnovio.wonderfiebook.R;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.SsoHandler;

import backend.BackendServer;
import standin.StandInWallpaper;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWallpaper.class)
public class BookReaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The page label ("2/3") under the pages. */
    private static String label(View view) {
        // Depth-first search for the first text view whose whole text is digits, a slash and
        // digits, such as 2/3; returns null if there is none.
        if (view instanceof TextView && ((TextView) view).getText().toString().matches("\\d+/\\d+")) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = label(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touch(View view, float fromX, float toX) {
        // A swipe from fromX to toX at mid-height: a down, moves through the midpoint and to toX,
        // then an up, 150 ms in all. Equal x values give a tap with no moves.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        if (fromX != toX) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private BookActivity open(int seq) throws InterruptedException {
        // the background download that sign-in starts has the pages first: a reader opened while it
        // runs may fetch the same page beside it
        Members.waitFor("the pages on disk", () -> {
            // Each page URL maps to a hashed file name under the album directory, and every one of
            // those files must exist.
            org.json.JSONArray urls = new BookStore().getBookBySeq(seq).getPages();
            for (int i = 0; i < urls.length(); i++) {
                if (!new File(FileUtils.hashedPath(BookStore.getBookDir(0), urls.optString(i))).isFile()) {
                    return false;
                }
            }
            return true;
        });
        TestSupport.run(100);
        BookActivity reader = Robolectric.buildActivity(BookActivity.class,
                new Intent(app, BookActivity.class).putExtra("album_seq", seq)).setup().get();
        // The page view becomes visible only once the reader has loaded, so this waits for that.
        Members.waitFor("the pages", () -> reader.findViewById(R.c.h).getVisibility() == View.VISIBLE);
        return reader;
    }

    @Test
    public void theReaderCurlsAndFlipsPagesOpensHotSpotsAndRunsItsMenu() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        // The nanoTime suffix keeps each run's member id distinct.
        String userid = "reader" + System.nanoTime() + "@example.org";
        String me = Members.register(userid, "pw", "Ann");
        String article = new JSONObject().put("text", "Hello article").toString();
        // Layers are keyed by page index as a string. Page 0 gets one article layer, a 640 by 960
        // box at top 0 and left 0, whose Extra holds the article JSON.
        String layers = new JSONObject().put("0", new org.json.JSONArray().put(new JSONObject().put("type", "article")
                .put("w", 640).put("h", 960).put("t", 0).put("l", 0).put("Extra", article))).toString();
        String nbr = server.putAlbum(me, "Trip", layers, Books.pages(3));
        Members.signIn(userid, "pw");
        Members.waitFor("the synced album", () -> new BookStore().getBookByNbr(nbr) != null);
        // The album's server number is mapped to the local id the reader is opened with.
        int seq = new BookStore().getBookByNbr(nbr).getId();

        // the pages are downloaded first, then shown on the page curl
        BookActivity reader = open(seq);
        BookView bookView = reader.findViewById(R.c.h);
        CurlView curl = (CurlView) bookView.getChildAt(0);
        assertEquals("1/3", label(bookView));
        // A swipe from near the right edge to x 10 turns forward.
        touch(curl, curl.getWidth() - 10, 10);
        Members.waitFor("the second page", () -> "2/3".equals(label(bookView)));
        Members.waitFor("the menu hidden", () -> reader.findViewById(R.c.aA).getVisibility() == View.GONE);
        // A touch without movement at x 100 brings back what the page turn hid.
        touch(curl, 100, 100);
        assertEquals(View.VISIBLE, reader.findViewById(R.c.aA).getVisibility());
        touch(curl, 10, curl.getWidth() - 10);
        Members.waitFor("the first page", () -> "1/3".equals(label(bookView)));
        touch(curl, 10, curl.getWidth() - 10);
        // A further backward swipe on the first page cannot turn, so a toast is shown instead.
        assertEquals("This is the first page", ShadowToast.getTextOfLatestToast());
        // the article hot spot of page 1 opens the article
        touch(curl, curl.getWidth() / 2f, curl.getWidth() / 2f);
        Intent articleScreen = shadowOf(app).getNextStartedActivity();
        assertEquals("com.galnovio.wonderfie.book.gui.ArticleDetailActivity", articleScreen.getComponent().getClassName());

        // menu: title and sharing go to the server
        reader.findViewById(R.c.bC).performClick();
        // Menu item 0 opens a dialog, where a new name is typed and the check box is cleared
        // before the left button sends it.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.c.A)).setText("Summer");
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.c.v)).setChecked(false);
        ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiebasic.R.id.btn_left).performClick();
        // Polls the server's copy of the member's first album until both the name and the public
        // flag have changed.
        Members.waitFor("the new title", () -> "Summer".equals(server.albumsOf(me).optJSONObject(0).optString("name"))
                && !server.albumsOf(me).optJSONObject(0).optBoolean("public"));
        Members.waitFor("the new title shown", () -> "Summer".equals(Members.text(reader.getWindow().getDecorView(), R.c.bE)));
        // home background, then the pages saved to the gallery
        reader.findViewById(R.c.bC).performClick();
        // Item 2 records this album as the home background, and item 3 writes each of the three
        // pages to the image directory as a PNG.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(2);
        assertEquals(seq, new HomeBgBookTable().getBook(seq).getId());
        reader.findViewById(R.c.bC).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(3);
        Members.waitFor("the saved pages", () -> {
            File[] saved = new File(FileUtils.getImageDir()).listFiles((d, n) -> n.endsWith(".png"));
            return saved != null && saved.length == 3;
        });
        // share opens the share sheet for the synced album
        reader.findViewById(R.c.bD).performClick();
        // The share sheet is taken to be the latest dialog, shown and not a MessageDialog, so a
        // message box cannot pass for it.
        Members.waitFor("the share sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof com.galnovio.wonderfie.dialog.MessageDialog));

        // with the flip view chosen in the settings, a swipe flips to the next page
        Settings.getPreferences().edit().putInt("album_view_type", 1).commit();
        BookActivity flipReader = open(seq);
        BookView flipBook = flipReader.findViewById(R.c.h);
        assertTrue(flipBook.getChildAt(0) instanceof FlipView);
        View flip = flipBook.getChildAt(0);
        touch(flip, flip.getWidth() - 10, 10);
        assertEquals("2/3", label(flipBook));
    }

    @Test
    public void anAlbumGoesToWeiboOnceWeiboSignsIn() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String userid = "weibo" + System.nanoTime() + "@example.org";
        // With empty layers the album is a single page with no hot spots.
        String nbr = server.putAlbum(Members.register(userid, "pw", "Ann"), "Trip", "", Books.pages(1));
        Members.signIn(userid, "pw");
        Members.waitFor("the synced album", () -> new BookStore().getBookByNbr(nbr) != null);
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = WeiboShareSDK.WEIBO_PACKAGE;
        weibo.applicationInfo = new ApplicationInfo();
        weibo.applicationInfo.packageName = WeiboShareSDK.WEIBO_PACKAGE;
        // A package record under the SDK's Weibo package name makes the package manager report
        // Weibo as installed.
        shadowOf(app.getPackageManager()).installPackage(weibo);
        // The app key set here is undone by resetConfig in finally, so it does not carry into
        // other tests.
        Members.memberConfig("sinaAppKey", "weibo-key");
        try {
            BookActivity reader = open(new BookStore().getBookByNbr(nbr).getId());
            reader.findViewById(R.c.bD).performClick();
            Members.waitFor("the share sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && !(ShadowDialog.getLatestDialog() instanceof com.galnovio.wonderfie.dialog.MessageDialog));
            ListView targets = (ListView) ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiemember.R.c.ah);
            for (int i = 0; i < targets.getAdapter().getCount(); i++) {
                // Share targets are maps whose type entry names the service, and only the sina row
                // is clicked.
                if ("sina".equals(((Map<?, ?>) targets.getAdapter().getItem(i)).get("type"))) {
                    targets.performItemClick(null, i, 0);
                }
            }
            Intent signOn = shadowOf(reader).getNextStartedActivityForResult().intent;
            // Choosing Weibo starts sign-on for a result and also a plain activity start. That
            // start is drained here, so the share intent is the next one read.
            shadowOf(reader).getNextStartedActivity();
            // SsoHandler.signedIn builds the result for a signed-in account, and it is fed back as
            // RESULT_OK so sharing can go on.
            shadowOf(reader).receiveResult(signOn, Activity.RESULT_OK, SsoHandler.signedIn("w1", "Wei", "f", ""));
            assertEquals(WeiboShareSDK.ACTION_SHARE, shadowOf(reader).getNextStartedActivity().getAction());
        } finally {
            Members.resetConfig();
        }
    }
}
