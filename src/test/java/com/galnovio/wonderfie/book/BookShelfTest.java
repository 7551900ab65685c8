/*
 * Drives the album shelf screen end to end against the test backend in one scenario whose steps
 * build on each other. A member with two albums on the server is registered but not signed in, and
 * the shelf opens. The test then signs in, pushes an album message, and uses long-press selection
 * to share, select all, add to a tag and delete. Each step waits on the grid's adapter or on
 * server state through Members.waitFor, because syncing and server calls finish asynchronously.
 * The two helpers find albums by title, so the test does not depend on the order in which synced
 * albums reach the grid.
 */
package com.galnovio.wonderfie.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.book.data.BookTagStore;
import com.galnovio.wonderfie.book.gui.BookListMainActivity;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfiebook.R;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookShelfTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Scans the adapter in position order and returns the first MyBook whose title equals name, or
     * null. Items that are not a MyBook, including a null cell, fail the instanceof check and are
     * skipped.
     */
    private static MyBook bookNamed(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MyBook && name.equals(((MyBook) item).getTitle())) {
                return (MyBook) item;
            }
        }
        return null;
    }

    /**
     * Same scan as bookNamed, but it returns the adapter position, or -1 when no album has that
     * title. The position is what the long-press listener takes.
     */
    private static int positionOf(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MyBook && name.equals(((MyBook) item).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void theShelfAsksForLoginSyncsShowsTheTipAndActsOnTheSelection() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        // The nanoTime suffix gives each run a new member id, so albums that earlier runs left on
        // the shared test server never reach this member's shelf.
        String userid = "shelf" + System.nanoTime() + "@example.org";
        String me = Members.register(userid, "pw", "Ann");
        server.putAlbum(me, "Trip", "", Books.pages(2));
        server.putAlbum(me, "Home", "", Books.pages(1));

        // the album browser's "My book" starts the shelf by this name
        Intent start = new Intent().setClassName(app, "com.galnovio.wonderfie.book.gui.BookListMainActivity");
        BookListMainActivity activity = Robolectric.buildActivity(BookListMainActivity.class, start).setup().get();
        // Lets the activity's startup work run for 300 ms before the first visibility check.
        TestSupport.run(300);
        GridView grid = activity.findViewById(R.c.I);
        // logged out: the login prompt, the app's sample album and the new-album cell
        assertEquals(View.VISIBLE, activity.findViewById(R.c.aQ).getVisibility());
        // Before sign-in the grid holds exactly two items: a MyBook with id -1 at position 0 and a
        // null item at position 1. Neither Trip nor Home is there yet.
        Members.waitFor("the sample album", () -> grid.getAdapter().getCount() == 2
                && ((MyBook) grid.getAdapter().getItem(0)).getId() == -1 && grid.getAdapter().getItem(1) == null);
        activity.findViewById(R.c.n).performClick();
        assertEquals("com.galnovio.wonderfie.member.gui.MemberLoginActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // logging in hides the prompt and brings the member's albums from the server
        Members.signIn(userid, "pw");
        // Waits by title rather than by count, because the id -1 album and the trailing null cell
        // stay in the grid beside the synced albums.
        Members.waitFor("the synced albums", () -> bookNamed(grid, "Trip") != null && bookNamed(grid, "Home") != null);
        assertEquals(View.GONE, activity.findViewById(R.c.aQ).getVisibility());

        // an album message pushed to the app shows the tip, which opens the message list
        new BookTrigger().receiveMessage(new JSONObject().put("T", "wfAlbum").put("alert", "Bob liked Trip"));
        Members.waitFor("the tip", () -> activity.findViewById(R.c.bx).getVisibility() == View.VISIBLE);
        activity.findViewById(R.c.bx).performClick();
        assertEquals("com.galnovio.wonderfie.book.gui.BookMsgListActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a long press starts the selection bar; share private reaches the server
        int trip = positionOf(grid, "Trip");
        // The listener is called directly, with a null view and an id of 0; only the position
        // carries meaning here.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, trip, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.c.j).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.c.bx).getVisibility());
        // One album was long-pressed, so the title bar counts one.
        assertEquals("1 selected", ((TextView) activity.findViewById(R.id.title_bar_text)).getText().toString());
        activity.findViewById(R.c.q).performClick();
        // getJSONObject and getBoolean throw the checked JSONException, which the lambda cannot
        // throw, so it is wrapped in an unchecked exception.
        Members.waitFor("the album private", () -> {
            try {
                return !server.albumsOf(me).getJSONObject(0).getBoolean("public");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.c.j).getVisibility());

        // select all takes in the sample album too, which blocks sharing but not delete
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, trip, 0);
        activity.findViewById(100).performClick();
        assertFalse(activity.findViewById(R.c.t).isEnabled());
        assertTrue(activity.findViewById(R.c.l).isEnabled());
        // Back leaves selection without acting on the selected albums, so the next block starts
        // from an unselected shelf.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.c.j).getVisibility());

        // add to tag: the tag picker's choice moves the album to that tag, which the shelf then shows
        int tag = new BookTagStore().addTag("Holidays", 1000L);
        // The position is looked up again rather than reusing trip, so it matches the grid as it
        // stands after the earlier share and select-all steps.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, positionOf(grid, "Trip"), 0);
        activity.findViewById(R.c.m).performClick();
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals("com.galnovio.wonderfie.book.gui.BookTagSelectActivity", picker.getComponent().getClassName());
        // Delivers the picker's result to the shelf by hand, with the same name and tag_seq extras
        // the picker returns in BookTagsAndMessagesTest.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("name", "Holidays").putExtra("tag_seq", tag));
        // The shelf now shows only the tag. Trip must be present, Home absent, and the title must
        // read the tag's name.
        Members.waitFor("the tag's shelf", () -> "Holidays".equals(
                ((TextView) activity.findViewById(R.id.title_text)).getText().toString())
                && grid.getAdapter().getCount() > 0 && bookNamed(grid, "Trip") != null && bookNamed(grid, "Home") == null);

        // delete, confirmed, removes the album on the server too
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, positionOf(grid, "Trip"), 0);
        activity.findViewById(R.c.l).performClick();
        Members.waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        // Checks both sides: Trip is gone from the grid, and the server holds one album for the
        // member.
        Members.waitFor("the album gone", () -> bookNamed(grid, "Trip") == null && server.albumsOf(me).length() == 1);
    }
}
