/*
 * Drives the photo browser and the gallery activities under Robolectric, over photos and a video
 * that DeviceMedia puts on the simulated device. Taps, menu clicks and button clicks are sent to
 * real views. The activities they start are read back from the shadow application, and the views'
 * state is checked after letting the main thread run. Two pieces of static state carry over
 * between tests: the AppConfig "disableLoginForPaiDuoLa" property and the AlbumLoader cache.
 * loginBack sets both back after every test.
 */
package com.galnovio.wonderfie.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.photo.gui.PhotoGalleryActivity;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.util.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void loginBack() {
        // Shares are only expected to go to the system chooser while this property is "true".
        // Clearing the album cache makes the next test list only its own media.
        AppConfig.getInstance().getSection("Member").setProperty("disableLoginForPaiDuoLa", "false");
        AlbumLoader.clearCache();
    }

    @Test
    public void thePagerZoomsTogglesItsBarsSharesPlaysAndDeletes() throws Exception {
        DeviceMedia.install();
        // One item per day, each at noon, and each photo a solid colour. Newest first, the "all"
        // album is therefore video, p2, p1, p0.
        String first = DeviceMedia.photo(app, "p0.jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 1), Color.RED);
        String second = DeviceMedia.photo(app, "p1.jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 2), Color.GREEN);
        DeviceMedia.photo(app, "p2.jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 3), Color.BLUE);
        String video = DeviceMedia.video(app, "v.mp4", 1, "Camera", DeviceMedia.noon(2023, 3, 4), 65000);

        // a tap in the album browser opens the gallery on that photo of the "all" album; one day
        // each, newest first (video, p2, p1, p0), so p1 is the first cell of the third day
        PhotoActivity browser = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        // Lets the asynchronous album load run before the grid's children are read.
        TestSupport.run(300);
        GridView grid = browser.findViewById(R.id.i);
        // Child 20 (2 * 8 + 4) of the laid-out grid must be p1's thumbnail. The intent it starts
        // is checked to carry p1's path.
        grid.getChildAt(2 * 8 + 4).findViewById(R.id.grid_thumbnail).performClick();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(second, start.getStringExtra("filepath"));
        // The gallery is built from the exact intent the browser started, so it receives the same
        // extras.
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, start).setup().get();
        TestSupport.run(300);
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Four pages (video, p2, p1, p0), with the tapped p1 at position 2.
        assertEquals(2, pager.getCurrentItem());
        View topBar = gallery.findViewById(R.id.layout_top_bar);
        assertEquals(View.VISIBLE, topBar.getVisibility());

        // a tap hides both bars and another brings them back; a double tap zooms in
        PhotoView photo = (PhotoView) pager.findViewWithTag(2);
        tap(photo, 0);
        // Runs 400 ms, long enough for a lone tap to count as a single tap rather than the first
        // half of a double tap.
        TestSupport.run(400);
        assertEquals(View.GONE, topBar.getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.layout_bottom_bar).getVisibility());
        tap(photo, 0);
        TestSupport.run(400);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        tap(photo, 0);
        // Two taps 100 ms apart form a double tap, which must zoom the photo to a scale of 1.75.
        tap(photo, 100);
        assertEquals(1.75f, photo.getScale(), 0.01f);

        // share hands the photo to the system chooser when the build has no member login
        AppConfig.getInstance().getSection("Member").setProperty("disableLoginForPaiDuoLa", "true");
        gallery.findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(second)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // the filter editor opens on the photo shown
        gallery.findViewById(R.id.btn_filter_edit).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals("com.galnovio.wonderfie.gui.EditActivity", edit.getComponent().getClassName());
        assertEquals(second, edit.getStringExtra("filepath"));

        // "more" > delete removes the photo shown; the pager moves on to the next one
        gallery.findViewById(R.id.btn_more).performClick();
        // The "more" button opens a popup whose list has delete as its first item.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        TestSupport.run(300);
        assertFalse(new File(second).exists());
        assertEquals(3, pager.getAdapter().getCount());
        // After the delete there are three pages, and the position stays at 2, which now holds p0.
        // The edit intent that follows proves which photo is shown.
        assertEquals(2, pager.getCurrentItem());
        gallery.findViewById(R.id.btn_filter_edit).performClick();
        assertEquals(first, shadowOf(app).getNextStartedActivity().getStringExtra("filepath"));

        // the video page plays the video in a player app
        pager.setCurrentItem(0, false);
        TestSupport.run(100);
        ViewGroup page = (ViewGroup) pager.findViewWithTag(0).getParent();
        page.getChildAt(1).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(new File(video)), play.getData());
        assertEquals("video/*", play.getType());
        // The bottom bar must stay hidden on the video page.
        assertEquals(View.GONE, gallery.findViewById(R.id.layout_bottom_bar).getVisibility());
    }

    @Test
    public void aPhotoDeletedInTheGalleryIsGoneFromTheAlbumsOpenedAfterwards() throws Exception {
        DeviceMedia.install();
        String first = DeviceMedia.photo(app, "p0.jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 1), Color.RED);
        DeviceMedia.photo(app, "p1.jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 2), Color.GREEN);
        DeviceMedia.photo(app, "p2.jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 3), Color.BLUE);
        // the launcher loads the album lists at start, and they stay cached
        AlbumLoader.reload();

        // the gallery, opened on the oldest photo of the "all" album, deletes it
        Intent start = new Intent(app, PhotoGalleryActivity.class).putExtra("filepath", first).putExtra("album_id", 0);
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class, start).setup().get();
        TestSupport.run(300);
        gallery.findViewById(R.id.btn_more).performClick();
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        TestSupport.run(300);
        assertFalse(new File(first).exists());

        // the album browser opened afterwards lists the two photos left
        PhotoActivity browser = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        TestSupport.run(300);
        ListView albums = browser.findViewById(R.id.z);
        // Album 0 in the browser's list must hold only the two photos left. This shows the
        // deletion reached the album lists cached by reload.
        assertEquals(2, ((AlbumItem) albums.getAdapter().getItem(0)).getImages().size());
    }

    /** A finger down and up at the middle of the view, the given time from now. */
    private static void tap(View view, long after) {
        // Both events use the same future time base and the view's centre, with the up event
        // coming 30 ms after the down event.
        long time = SystemClock.uptimeMillis() + after;
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x, y, 0));
    }
}
