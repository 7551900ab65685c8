/*
 * Opens another member's album in the explore detail screen against the test backend and checks
 * what a viewer can do with it. Bob's album carries an article layer, and the test waits for the
 * pages. It then taps the first page's centre to open the article, files an abuse report through
 * the menu, opens and dismisses the share sheet, and likes the album. The second test renders the
 * first page view into a bitmap until its centre pixel has page 1's colour. NATIVE graphics mode
 * is set on the class, so drawing produces real pixels.
 */
package com.galnovio.wonderfie.book;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.book.gui.ArticleDetailActivity;
import com.galnovio.wonderfie.book.gui.BookAbuseActivity;
import com.galnovio.wonderfie.book.gui.BookExploreDetailActivity;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.view.bookview.BookView;
import com.galnovio.wonderfiebook.R;

import backend.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import standin.StandInWallpaper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWallpaper.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreDetailTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends a down and an up at one point, 100 ms apart and sharing one downTime, straight to the
     * view, so its touch handling sees a tap with no movement.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theDetailShowsTheAlbumOpensHotSpotsReportsSharesAndLikes() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String userid = "viewer" + System.nanoTime() + "@example.org";
        Members.register(userid, "pw", "Ann");
        String bob = Members.member("Bob")[1];
        String article = new JSONObject().put("text", "Read me").toString();
        // One article layer, 640 by 960 from the origin, under the key "0", with the article JSON
        // as its Extra.
        String layers = new JSONObject().put("0", new JSONArray().put(new JSONObject().put("type", "article")
                .put("w", 640).put("h", 960).put("t", 0).put("l", 0).put("Extra", article))).toString();
        String nbr = server.putAlbum(bob, "Bob's trip", layers, Books.pages(2));
        Members.signIn(userid, "pw");

        BookExploreDetailActivity detail = Robolectric.buildActivity(BookExploreDetailActivity.class,
                new Intent(app, BookExploreDetailActivity.class).putExtra("magNbr", nbr)).setup().get();
        Members.waitFor("the album", () -> detail.findViewById(R.c.aP).getVisibility() == View.GONE);
        assertEquals("Bob's trip", Members.text(detail.getWindow().getDecorView(), R.c.bE));
        Members.waitFor("Bob in the bottom bar", () -> "Bob".equals(Members.text(detail.getWindow().getDecorView(), R.id.tv_user_name)));

        // the article hot spot opens the article
        BookView book = detail.findViewById(R.c.h);
        Members.waitFor("the pages", () -> book.getChildCount() > 0 && book.getChildAt(0).getWidth() > 0);
        View page = book.getChildAt(0);
        // Taps the centre of the first page view, which the test expects to open the article.
        tap(page, page.getWidth() / 2f, page.getHeight() / 2f);
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), opened.getComponent().getClassName());

        // report abuse: the menu's one entry opens the report, which reaches the server
        detail.findViewById(R.c.bC).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        Intent report = shadowOf(detail).getNextStartedActivity();
        assertEquals(BookAbuseActivity.class.getName(), report.getComponent().getClassName());
        // Robolectric only records started activities, so the report activity is built by hand
        // from the recorded intent.
        BookAbuseActivity abuse = Robolectric.buildActivity(BookAbuseActivity.class, report).setup().get();
        ((EditText) abuse.findViewById(R.id.et_abuse_reason)).setText("Not mine");
        abuse.findViewById(R.id.btn_abuse_send).performClick();
        // The report screen finishing is the signal that sending is done.
        Members.waitFor("the report sent", abuse::isFinishing);
        assertEquals(app.getString(R.string.wf_book_abuse_sent), ShadowToast.getTextOfLatestToast());
        String[] last = server.abuseReports().get(server.abuseReports().size() - 1);
        // Each report is a string array; elements 0 and 2 are compared as album number and reason.
        assertEquals(nbr + "/Not mine", last[0] + "/" + last[2]);

        // share opens the share sheet
        detail.findViewById(R.c.bD).performClick();
        Members.waitFor("the share sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // the bottom bar likes the album
        detail.findViewById(R.id.iv_like).performClick();
        Members.waitFor("the like", () -> "1".equals(Members.text(detail.getWindow().getDecorView(), R.id.tv_like_count)));
    }

    @Test
    public void theFirstPageIsDrawnOnceItHasComeDown() throws Exception {
        Books.foreground();
        // No member signs in here; the album is opened as a viewer who is logged out.
        String nbr = TestSupport.server().putAlbum(Members.member("Bob")[1], "Bob's day", "", Books.pages(2));
        BookExploreDetailActivity detail = Robolectric.buildActivity(BookExploreDetailActivity.class,
                new Intent(app, BookExploreDetailActivity.class).putExtra("magNbr", nbr)).setup().get();
        BookView book = detail.findViewById(R.c.h);
        Members.waitFor("the pages", () -> book.getChildCount() > 0 && book.getChildAt(0).getWidth() > 0);
        View curl = book.getChildAt(0);
        // Same size as the page view, so drawing covers the whole bitmap.
        Bitmap shown = Bitmap.createBitmap(curl.getWidth(), curl.getHeight(), Bitmap.Config.ARGB_8888);
        Members.waitFor("page 1 drawn", () -> {
            curl.draw(new Canvas(shown));
            // page 1's colour (give or take its scaling), not the grey "loading" page
            return (shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) & 0xF0F0F0) == 0x203040;
        });
    }
}
