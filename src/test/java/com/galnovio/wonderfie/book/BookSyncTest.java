/*
 * Checks the background sync between the phone's album store and the test backend. New local
 * albums go up, the member's server albums and their pages come down, and tags are pulled once and
 * pushed back when changed. Each test registers a member under a fresh id and waits on BookStore,
 * BookTagStore or the server through Members.waitFor, since the workers run asynchronously. The
 * upload test also sets the member's storage on the server to bring about the full-storage and
 * expired-plan outcomes. It then checks that no further album/add call follows.
 */
package com.galnovio.wonderfie.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.data.BookTagStore;
import com.galnovio.wonderfie.book.gui.BookListMainActivity;
import com.galnovio.wonderfie.book.gui.BookTagActivity;
import com.galnovio.wonderfie.book.object.BookFile;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfiebook.R;

import backend.BackendServer;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookSyncTest {

    /**
     * Registers a member under a nanoTime-suffixed id and signs in. It returns the member
     * reference that the server helpers take.
     */
    private static String signedIn(String name) throws Exception {
        String userid = name + System.nanoTime() + "@example.org";
        String me = Members.register(userid, "pw", name);
        Members.signIn(userid, "pw");
        return me;
    }

    /** A new album made on the phone (as the maker saves one): its pages in a folder of its own. */
    private static int make(String title) throws Exception {
        // The folder is named after the title, so two albums made with the same title would write
        // into one folder.
        File dir = new File(FileUtils.getAlbumDir(), title);
        List<String> pages = Books.pageFiles(dir, 2);
        // The first page doubles as the cover. The returned value is the local sequence that
        // isBookSynced and getBookBySeq take.
        return new BookStore().insertBook(title, pages.get(0), pages, "{\"magTempSeq\":-1}", "", -1, 0, true);
    }

    @Test
    public void theUploadWorkerSendsNewAlbumsAndStopsWhenStorageIsFullOrExpired() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String me = signedIn("up");
        // The shelf is opened before any album is made and stays open while the workers run.
        Robolectric.buildActivity(BookListMainActivity.class).setup();

        // album/add asks for both pages, which go up; album/stat then finishes the album
        int seq = make("Made");
        Members.waitFor("the uploaded album", () -> new BookStore().isBookSynced(seq));
        JSONObject album = server.albumsOf(me).getJSONObject(0);
        assertEquals("Made", album.getString("name"));
        assertEquals(2, album.getJSONArray("pages").length());
        // Once sync completes, the server's album number is stored on the local record, tying the
        // two together.
        assertEquals(album.getString("nbr"), new BookStore().getBookBySeq(seq).getAlbumNbr());

        // storage full (998): a toast, and the worker stops, so later albums wait
        server.setStorage(me, 0, 0, "2099-12-31");
        int full = make("Big");
        Members.waitFor("the full-storage toast", () -> "Your album storage is full".equals(ShadowToast.getTextOfLatestToast()));
        // The hit count is taken after the toast, so any later album/add attempt would raise it.
        int adds = server.hitCount("album/add");
        make("Later");
        // 1500 ms gives the worker time to try Later if it had kept running; an unchanged count
        // shows it made no further album/add call.
        TestSupport.run(1500);
        assertEquals(adds, server.hitCount("album/add"));
        assertTrue(!new BookStore().isBookSynced(full));

        // an expired plan (997) when the uploads start again (as after a payment)
        server.setStorage(me, 1, 0, "2000-01-01");
        new BookTrigger().paymentSuccess();
        Members.waitFor("the expired toast", () -> "Your storage plan has expired".equals(ShadowToast.getTextOfLatestToast()));
        // Only the first album ever reached the server; neither Big nor Later was added.
        assertEquals(1, server.albumsOf(me).length());
    }

    @Test
    public void theDownloadWorkerFetchesTheSyncedAlbumsPages() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String userid = "down" + System.nanoTime() + "@example.org";
        String me = Members.register(userid, "pw", "Dan");
        // Three pages go up; nbr names the album both on the server and in BookStore.
        String nbr = server.putAlbum(me, "Trip", "", Books.pages(3));
        // the member logs in with the shelf open; the pages come down in the background
        Robolectric.buildActivity(BookListMainActivity.class).setup();
        Members.signIn(userid, "pw");
        Members.waitFor("the downloaded album", () -> {
            MyBook book = new BookStore().getBookByNbr(nbr);
            return book != null && book.isDownloaded();
        });
        JSONArray urls = new BookStore().getBookByNbr(nbr).getPages();
        for (int i = 0; i < urls.length(); i++) {
            // Each page URL maps to a file under book dir 0 through hashedPath. Index i is
            // compared with the generated page p(i+1).png, so index 0 must match p1.png's byte
            // length.
            File page = new File(FileUtils.hashedPath(BookStore.getBookDir(0), urls.getString(i)));
            assertTrue(page.isFile());
            assertEquals(Books.pages(3).get("p" + (i + 1) + ".png").length, page.length());
        }
    }

    /** Runs first in its class, so the workers start cold, as at the app's first login. */
    @Test
    public void theSyncedAlbumsPagesComeDownPromptlyAfterLogin() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String userid = "soon" + System.nanoTime() + "@example.org";
        String me = Members.register(userid, "pw", "Sue");
        String nbr = server.putAlbum(me, "Trip", "", Books.pages(3));
        // an album made while logged out goes up, the synced one's pages come down
        int seq = make("Made");
        Members.signIn(userid, "pw");
        Members.waitFor("the uploaded album and the downloaded pages", () -> {
            MyBook book = new BookStore().getBookByNbr(nbr);
            // While book is null the loop does not run, and the final return gives false. One wait
            // therefore covers the downloaded files and the upload together.
            for (int i = 0; book != null && i < book.getPages().length(); i++) {
                if (!new File(FileUtils.hashedPath(BookStore.getBookDir(0), book.getPages().optString(i))).isFile()) {
                    return false;
                }
            }
            return book != null && new BookStore().isBookSynced(seq);
        });
    }

    @Test
    public void tagsComeFromTheServerOnceAndChangesGoBack() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        String userid = "cfg" + System.nanoTime() + "@example.org";
        String me = Members.register(userid, "pw", "Cy");
        String nbr = server.putAlbum(me, "Trip", "", Books.pages(1));
        // the member's other phone saved a tag "Beach" holding the album
        JSONArray config = new JSONArray().put(new JSONObject().put("name", "Beach").put("time", 5000L)
                .put("albums", new JSONArray().put(new JSONObject().put("nbr", nbr).put("byIndex", 1))));
        server.putAlbumConfig(me, config.toString());
        Members.signIn(userid, "pw");
        Members.waitFor("the synced album", () -> new BookStore().getBookByNbr(nbr) != null);

        // the tag screen pulls the tags once
        Robolectric.buildActivity(BookTagActivity.class).setup();
        Members.waitFor("the pulled tag", () -> {
            List<BookFile> local = new BookTagStore().getTags();
            // The tag's name is read through getUrl and its album count through getCount, so the
            // pulled tag must hold the one album.
            return local.size() == 1 && "Beach".equals(local.get(0).getUrl()) && local.get(0).getCount() == 1;
        });
        // a rename there is pushed to the server
        BookTagActivity tags = Robolectric.buildActivity(BookTagActivity.class).setup().get();
        ListView list = tags.findViewById(R.id.lv_tags);
        // With one tag the list has three rows, and Beach is row 1, the row whose edit button is
        // clicked next.
        Members.waitFor("the tags", () -> list.getAdapter().getCount() == 3);
        list.getAdapter().getView(1, null, list).findViewById(R.id.iv_edit).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_tag_name)).setText("Sea");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        // Waits until the pushed config holds both the new name and the album number, showing the
        // rename kept the tag's album.
        Members.waitFor("the pushed tags", () -> server.albumConfigOf(me).contains("\"Sea\"")
                && server.albumConfigOf(me).contains(nbr));
        JSONObject pushed = new JSONArray(server.albumConfigOf(me)).getJSONObject(0);
        // The time is still 5000, so pushing the rename keeps the pulled tag's time.
        assertEquals(5000L, pushed.getLong("time"));
        assertEquals(nbr, pushed.getJSONArray("albums").getJSONObject(0).getString("nbr"));
    }
}
