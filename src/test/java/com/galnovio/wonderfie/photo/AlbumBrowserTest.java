/*
 * Fills the media store with 32 dated photos in two albums and checks the picker screen's album
 * browser: the grid groups photos by day, the date list scrolls to a day and the album panel
 * filters by album. The column switch and the chosen album are kept in the "data" preferences, and
 * a two-photo selection is deleted from both disk and store. Grid counts include one header row
 * per day, and each day is padded to whole rows.
 */
package com.galnovio.wonderfie.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;
import com.galnovio.wonderfie.photo.object.AlbumItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlbumBrowserTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theBrowserShowsDatedAlbumsJumpsSwitchesAndDeletesTheSelection() throws Exception {
        DeviceMedia.install();
        // album "Trip" (bucket 1): 16 photos on 10 May and 8 on 11 May 2023; album "Home" (2): 8 on 14 May
        String[] trip11 = new String[8];
        // Photos are one minute apart, so within a day the newest-first order is fixed, e.g. b7
        // comes before b6.
        for (int i = 0; i < 16; i++) {
            DeviceMedia.photo(app, "a" + i + ".jpg", 1, "Trip", DeviceMedia.noon(2023, 5, 10) + i * 60000L, Color.RED);
        }
        for (int i = 0; i < 8; i++) {
            trip11[i] = DeviceMedia.photo(app, "b" + i + ".jpg", 1, "Trip", DeviceMedia.noon(2023, 5, 11) + i * 60000L,
                    Color.GREEN);
            DeviceMedia.photo(app, "c" + i + ".jpg", 2, "Home", DeviceMedia.noon(2023, 5, 14) + i * 60000L, Color.BLUE);
        }
        // the album browser's list (PhotoListFragment), here in the picker screen that hands a
        // photo on to the portrait cut-out
        Intent start = new Intent(app, PhotoSelectActivity.class)
                .putExtra("TargetActivity", "com.galnovio.wonderfie.gui.GrabCutActivity");
        PhotoSelectActivity activity = Robolectric.buildActivity(PhotoSelectActivity.class, start).setup().get();
        TestSupport.run(300);

        // all photos, newest day first, one header row and two rows of four photos per day
        GridView grid = activity.findViewById(R.id.i);
        ListView albums = activity.findViewById(R.id.z);
        assertEquals("All photos", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        // Three rows: the all-photos entry, then the two albums.
        assertEquals(3, albums.getAdapter().getCount());
        assertEquals(32, ((AlbumItem) albums.getAdapter().getItem(0)).getImages().size());
        // At four columns each header takes 4 cells: 14 May gives 4+8, 11 May 4+8 and 10 May 4+16,
        // so 44 cells in all.
        assertEquals(2 * (4 + 8) + 4 + 16, grid.getAdapter().getCount());
        assertEquals("May 14, 2023", text(grid.getChildAt(0), R.id.header_date));
        assertEquals("8 photos", text(grid.getChildAt(0), R.id.header_count));

        // the date list jumps to the header of 10 May
        activity.findViewById(1).performClick();
        ExpandableListView dates = activity.findViewById(R.id.h);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.x).getVisibility());
        assertEquals(3, dates.getExpandableListAdapter().getChildrenCount(0));
        // Flat position 3 is the third date under the expanded first group, 10 May, whose header
        // follows the 24 cells of the two newer days.
        dates.performItemClick(null, 3, 0);
        TestSupport.run(100);
        assertEquals(2 * (4 + 8), grid.getFirstVisiblePosition());

        // the album panel opens the album "Trip"
        activity.findViewById(R.id.side_layout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.t).getVisibility());
        // The test does not fix the order of the albums after the all-photos entry, so Trip's
        // position is looked up.
        int trip = ((AlbumItem) albums.getAdapter().getItem(1)).getName2().equals("Trip") ? 1 : 2;
        albums.performItemClick(null, trip, 0);
        TestSupport.run(300);
        assertEquals("Trip", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        // Only Trip's two days remain: 12 cells for 11 May and 20 for 10 May.
        assertEquals(4 + 8 + 4 + 16, grid.getAdapter().getCount());
        // The stored id is Trip's bucket id, 1.
        assertEquals(1, app.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("album_last_selected_id", -1));

        // the column switch goes from 4 to 6 columns and is remembered
        activity.findViewById(0).performClick();
        TestSupport.run(100);
        assertEquals(6, grid.getNumColumns());
        // At six columns a header takes 6 cells and each day rounds up to whole rows: 8 photos
        // fill 12 cells and 16 photos fill 18, so 42 in all.
        assertEquals(6 + 12 + 6 + 18, grid.getAdapter().getCount());
        assertEquals(6, app.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("photolist_display_cols", 0));

        // long press selects a photo, a tap adds another, delete removes both files and rows
        grid.setSelection(0);
        TestSupport.run(100);
        // Cells 0 to 5 are the 11 May header, so cells 6 and 7 are that day's two newest photos,
        // trip11[7] and trip11[6].
        thumbnail(grid, 6).performLongClick();
        thumbnail(grid, 7).performClick();
        assertEquals("2 selected", ((TextView) activity.findViewById(R.id.title_bar_text)).getText().toString());
        activity.findViewById(101).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        TestSupport.run(300);
        for (String gone : new String[] {trip11[7], trip11[6]}) {
            assertFalse(new File(gone).exists());
            assertEquals(0, DeviceMedia.rows(app, gone));
        }
        // After the delete, selection ends and the selection title bar is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.title_bar_layout).getVisibility());
        // The all-photos entry drops from 32 to 30 and Trip from 24 to 22.
        assertEquals(30, ((AlbumItem) albums.getAdapter().getItem(0)).getImages().size());
        assertEquals("Trip(22)", text(albums.getAdapter().getView(trip, null, albums), R.id.album_title));

        // "My book" opens the bookshelf
        activity.findViewById(2).performClick();
        assertEquals("com.galnovio.wonderfie.book.gui.BookListMainActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The picture of the grid cell at the position, among the cells on screen. */
    private static View thumbnail(GridView grid, int position) {
        // getChildAt counts only the views on screen, so the first visible position is subtracted;
        // a position that is off screen yields null.
        ViewGroup cell = (ViewGroup) grid.getChildAt(position - grid.getFirstVisiblePosition());
        return cell.findViewById(R.id.grid_thumbnail);
    }
}
