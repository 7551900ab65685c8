/*
 * Exercises the tag manager, the tag picker and the album message list against the test backend,
 * for a signed-in member with synced albums. The tag test builds on its own steps: it adds a tag
 * from the last row, renames and fills it, checks the picker's marking and result, then deletes
 * the tag with its albums and checks the server. The message test puts a like and a comment on the
 * server and pushes an album message. It then checks that opening the list clears the unread flag
 * and shows both reactions. Dialogs are driven through ShadowDialog's latest dialog and confirmed
 * with its left button.
 */
package com.galnovio.wonderfie.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.book.data.BookMsgStore;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.data.BookTagStore;
import com.galnovio.wonderfie.book.gui.BookMsgListActivity;
import com.galnovio.wonderfie.book.gui.BookTagActivity;
import com.galnovio.wonderfie.book.gui.BookTagSelectActivity;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfiebook.R;

import backend.BackendServer;
import standin.StandInWallpaper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWallpaper.class)
public class BookTagsAndMessagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a new row view for the position and returns its name text, which reads as the tag
     * name with a count in brackets, for example "Holidays(0)".
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_name)).getText().toString();
    }

    /**
     * Confirms whichever dialog opened most recently by clicking its left button.
     */
    private static void ok() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
    }

    @Test
    public void theTagScreensListMakeFillDeleteAndPickTags() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String userid = "tags" + System.nanoTime() + "@example.org";
        String me = Members.register(userid, "pw", "Ann");
        String trip = server.putAlbum(me, "Trip", "", Books.pages(1));
        server.putAlbum(me, "Home", "", Books.pages(1));
        Members.signIn(userid, "pw");
        Members.waitFor("the synced albums", () -> new BookStore().getMyBooks() != null && new BookStore().getMyBooks().size() == 2);

        // the tag manager: all albums (2 synced + the sample) first; a new tag from the last row
        BookTagActivity tags = Robolectric.buildActivity(BookTagActivity.class,
                new Intent(app, BookTagActivity.class).putExtra("tag_seq", -1)).setup().get();
        ListView list = tags.findViewById(R.id.lv_tags);
        // With no tags yet there are two rows: the all-albums row and the last row that makes a
        // tag.
        Members.waitFor("the tags", () -> list.getAdapter().getCount() == 2);
        // The all-albums count is 3: the two synced albums plus the sample.
        assertTrue(row(list, 0).endsWith("(3)"));
        list.performItemClick(null, 1, 0);
        ((EditText) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_content)).getChildAt(0)).setText("Holidays");
        ok();
        // The new tag goes in before the last row, so it becomes row 1 and the count rises to 3.
        Members.waitFor("the new tag", () -> list.getAdapter().getCount() == 3 && row(list, 1).equals("Holidays(0)"));

        // its edit button renames it and puts "Trip" in it
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_edit).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_tag_name)).setText("Summer");
        ListView books = ShadowDialog.getLatestDialog().findViewById(R.id.lv_tag_books);
        // Rows hold titles as strings; Trip is checked and every other row unchecked.
        for (int i = 0; i < books.getCount(); i++) {
            books.setItemChecked(i, "Trip".equals(books.getItemAtPosition(i)));
        }
        ok();
        Members.waitFor("the filled tag", () -> row(list, 1).equals("Summer(1)"));

        // the picker lists the tags only, marks the given one and hands the choice back
        int summer = new BookTagStore().getTags().get(0).getPosition();
        BookTagSelectActivity picker = Robolectric.buildActivity(BookTagSelectActivity.class,
                new Intent(app, BookTagSelectActivity.class).putExtra("tag_seq", summer)).setup().get();
        ListView choices = picker.findViewById(R.id.lv_tags);
        Members.waitFor("the choices", () -> choices.getAdapter().getCount() == 2);
        // Row 0 shows as selected because its tag's sequence was passed in.
        assertEquals(View.VISIBLE, choices.getAdapter().getView(0, null, choices).findViewById(R.id.iv_selected).getVisibility());
        choices.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(picker).getResultCode());
        assertEquals("Summer", org.robolectric.Shadows.shadowOf(picker).getResultIntent().getStringExtra("name"));

        // deleting the tag with its albums deletes "Trip" on the server too
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_delete).performClick();
        ((CheckBox) ((android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_content)).getChildAt(0)).setChecked(true);
        ok();
        // Back to two rows, one album left on the server, and Trip gone from BookStore.
        Members.waitFor("the tag and its album gone", () -> list.getAdapter().getCount() == 2
                && server.albumsOf(me).length() == 1 && new BookStore().getBookByNbr(trip) == null);
        // choosing a tag hands it to the shelf
        list.performItemClick(null, 0, 0);
        // A missing extra would read as the default 0, so -1 shows that row 0 handed back the
        // tag_seq it carries.
        assertEquals(-1, org.robolectric.Shadows.shadowOf(tags).getResultIntent().getIntExtra("tag_seq", 0));
    }

    @Test
    public void theMessageListShowsLikesAndCommentsAndMarksThemRead() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String userid = "msgs" + System.nanoTime() + "@example.org";
        String me = Members.register(userid, "pw", "Ann");
        // Element 1 of the pair is the member reference that the server calls take.
        String bob = Members.member("Bob")[1];
        String nbr = server.putAlbum(me, "Trip", "", Books.pages(1));
        Members.signIn(userid, "pw");
        Members.waitFor("the synced album", () -> new BookStore().getBookByNbr(nbr) != null);
        // A null text records a like and "Lovely" records a comment. The list shows the comment,
        // made second, at row 0 and the like at row 1.
        server.albumReaction(bob, nbr, null);
        server.albumReaction(bob, nbr, "Lovely");
        new BookTrigger().receiveMessage(new JSONObject().put("T", "wfAlbum").put("alert", "Bob commented"));
        assertTrue(BookMsgStore.hasUnread());

        BookMsgListActivity messages = Robolectric.buildActivity(BookMsgListActivity.class).setup().get();
        // Checked straight after setup: opening the list clears the unread flag that the pushed
        // message set.
        assertFalse(BookMsgStore.hasUnread());
        ListView list = messages.findViewById(R.id.lv_msgs);
        Members.waitFor("the messages", () -> list.getAdapter().getCount() == 2);
        View comment = list.getAdapter().getView(0, null, list);
        assertEquals("commented on", ((TextView) comment.findViewById(R.id.tv_action)).getText().toString());
        assertEquals("Lovely", ((TextView) comment.findViewById(R.id.tv_comment)).getText().toString());
        assertEquals("Trip", ((TextView) comment.findViewById(R.id.tv_book_title)).getText().toString());
        View like = list.getAdapter().getView(1, null, list);
        assertEquals("liked", ((TextView) like.findViewById(R.id.tv_action)).getText().toString());
    }
}
