/*
 * Robolectric tests of an album's comment features against the test backend. The first test covers
 * the reader's bottom bar with owner, like and comment counts, the comment preview, and the
 * emoji-capable comment box. It also covers the full comment list with paging. The second test
 * covers opening the list offline. Each test registers a member with a nanoTime-unique id, seeds
 * the server, signs in, and waits on polled conditions through Members.waitFor instead of fixed
 * pauses.
 */
package com.galnovio.wonderfie.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.gui.BookActivity;
import com.galnovio.wonderfie.book.gui.BookCommentActivity;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfiebook.R;

import backend.BackendServer;
import standin.StandInWallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWallpaper.class)
public class BookCommentsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single code point above the Basic Multilingual Plane, built with Character.toChars, so the
     * String holds two chars, a surrogate pair.
     */
    private static final String SMILE = new String(Character.toChars(0x1f604));

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Counts the ImageSpans across the whole text. A plain String with no spans gives 0, which is
     * how the asserts tell an emoji drawn as an image from plain characters.
     */
    private static int emojiImages(CharSequence text) {
        return text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length : 0;
    }

    @Test
    public void theBottomBarShowsOwnerCountsAndCommentsLikesAndSendsWithEmoji() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String userid = "bar" + System.nanoTime() + "@example.org";
        String me = Members.register(userid, "pw", "Ann");
        String bob = Members.member("Bob")[1];
        String nbr = server.putAlbum(me, "Trip", "", Books.pages(1));
        // The reaction with null text is a like and the 24 with text are comments, which matches
        // the counts 1 and 24 awaited below. Only the 24th comment ends with the emoji.
        server.albumReaction(bob, nbr, null);
        for (int i = 1; i <= 24; i++) {
            server.albumReaction(bob, nbr, "comment " + i + (i == 24 ? " " + SMILE : ""));
        }
        Members.signIn(userid, "pw");
        // The reader is opened with the album's local id, so it can only be built after the sync
        // has stored the album.
        Members.waitFor("the synced album", () -> new BookStore().getBookByNbr(nbr) != null);
        BookActivity reader = Robolectric.buildActivity(BookActivity.class,
                new Intent(app, BookActivity.class).putExtra("album_seq", new BookStore().getBookByNbr(nbr).getId())).setup().get();
        Members.waitFor("the counts", () -> "1".equals(text(reader, R.id.tv_like_count)) && "24".equals(text(reader, R.id.tv_comment_count)));

        // the owner (the member herself, so no follow button) and the two newest comments, emoji as images
        assertEquals("Ann", text(reader, R.id.tv_user_name));
        assertEquals(View.GONE, reader.findViewById(R.id.tv_follow).getVisibility());
        ListView preview = reader.findViewById(R.id.lv_comments);
        Members.waitFor("the comment preview", () -> preview.getAdapter() != null && preview.getAdapter().getCount() == 2);
        TextView newest = (TextView) preview.getAdapter().getView(0, null, preview).findViewById(R.id.msg_title);
        assertTrue(newest.getText().toString().startsWith("comment 24"));
        // its digits stay text: the one image is the smile
        assertEquals(1, emojiImages(newest.getText()));

        // like
        reader.findViewById(R.id.iv_like).performClick();
        // The other member's like plus this member's make 2.
        Members.waitFor("the like", () -> "2".equals(text(reader, R.id.tv_like_count)));

        // the emoji panel puts an emoji in the comment box, shown as an image; send
        reader.findViewById(R.id.iv_emoji_switch).performClick();
        FrameLayout panel = reader.findViewById(R.id.fl_emoji_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        EditText box = reader.findViewById(R.id.et_comment);
        box.setText("Nice 23 ");
        // The cursor is moved to the end so the emoji clicks append after the typed text, which
        // the exact-string assert below expects.
        box.setSelection(box.length());
        // The grid is reached by position, as the first child of the panel's first child, so a
        // change to that layout breaks this lookup.
        android.widget.GridView emojis = (android.widget.GridView) ((ViewGroup) panel.getChildAt(0)).getChildAt(0);
        int smile = -1;
        int keycap = -1;
        // Both positions are found by the adapter's item names, so the test does not depend on the
        // order of the panel.
        for (int i = 0; i < emojis.getAdapter().getCount(); i++) {
            if ("emoji_1f604".equals(emojis.getAdapter().getItem(i))) {
                smile = i;
            }
            if ("emoji_0031".equals(emojis.getAdapter().getItem(i))) {
                keycap = i;
            }
        }
        emojis.performItemClick(null, smile, 0);
        // the keycap one is "1" followed by U+20E3; the typed digits stay text
        emojis.performItemClick(null, keycap, 0);
        assertEquals("Nice 23 " + SMILE + "1\u20e3", box.getText().toString());
        // Two image spans, one for each inserted emoji.
        assertEquals(2, emojiImages(box.getText()));
        reader.findViewById(R.id.btn_send).performClick();
        // The send is complete when the count reaches 24 + 1 = 25 and the box has been cleared.
        Members.waitFor("the sent comment", () -> "25".equals(text(reader, R.id.tv_comment_count)) && box.length() == 0);

        // the comment entry opens the full list, which pages to the older comments
        reader.findViewById(R.id.ll_comment_entry).performClick();
        Intent all = shadowOf(app).getNextStartedActivity();
        assertEquals(BookCommentActivity.class.getName(), all.getComponent().getClassName());
        BookCommentActivity comments = Robolectric.buildActivity(BookCommentActivity.class, all).setup().get();
        ListView list = comments.findViewById(R.c.bc);
        // one header row above the comments
        Members.waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 20);
        // The last row is selected and 100 ms are run before the drag on the refresh view begins.
        list.setSelection(list.getAdapter().getCount() - 1);
        TestSupport.run(100);
        View refresh = comments.findViewById(R.c.bn);
        long t = SystemClock.uptimeMillis();
        // A down at y 400, a move to y 100 and an up there form a 300 px upward drag, dispatched
        // straight to the refresh view as synthetic touch events.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
        // The first page held 20 of the 25 comments, and the drag brings in the other 5.
        Members.waitFor("the older comments", () -> list.getAdapter().getCount() == 1 + 25);
    }

    @Test
    public void theListCountsUpByOneForEachCommentSentWhenItOpenedOffline() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String userid = "offline" + System.nanoTime() + "@example.org";
        Members.register(userid, "pw", "Ann");
        String nbr = server.putAlbum(Members.member("Bob")[1], "Trip", "", Books.pages(1));
        Members.signIn(userid, "pw");
        // the list opens offline, so the album's count is not known; the network comes back
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        BookCommentActivity comments = Robolectric.buildActivity(BookCommentActivity.class,
                new Intent(app, BookCommentActivity.class).putExtra("albumNbr", nbr)).setup().get();
        // Running 500 ms lets the list's opening load happen while the network is still down.
        TestSupport.run(500);
        shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        EditText input = comments.findViewById(R.c.z);
        for (String comment : new String[] {"Lovely", "Again"}) {
            input.setText(comment);
            comments.findViewById(R.c.s).performClick();
            // Each send waits for the box to clear before the next one is typed, so the two posts
            // never overlap.
            Members.waitFor("the sent comment", () -> input.length() == 0);
        }
        ListView list = comments.findViewById(R.c.bc);
        // Row 0's second child holds the count. It reads 2 because the list, opened without the
        // album's count, counts up from zero by one for each comment sent.
        assertEquals("2", ((TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1)).getText().toString());
    }
}
