/*
 * Drives the home-screen album widget from start to finish. Albums are written to disk with one
 * solid colour per page and stored, the widget is created, and its flipper is bound to the
 * collection service. Each item the flipper shows is identified by the colour at its centre. The
 * settings screen is reached through the widget's settings button, and each picker's result is
 * replayed into it. This lets the test choose all albums, one album and one tag in turn, checking
 * the set of colours shown and the intent a tap starts.
 */
package com.galnovio.wonderfie.book;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterViewFlipper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.appwidget.AppWidgetProvider_book;
import com.galnovio.wonderfie.appwidget.AppWidgetService_book;
import com.galnovio.wonderfie.appwidget.AppWidgetSettingActivity;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.data.BookTagStore;
import com.galnovio.wonderfie.book.gui.BookSingleSelectActivity;
import com.galnovio.wonderfie.book.gui.BookTagSelectActivity;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInWidgetHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StandInWidgetHost.class)
public class AlbumWidgetTest {
    /**
     * Robolectric's application, used to build intents and to read which activities were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** An album made on the phone, one page per colour (pure ones: the widget decodes pages as RGB 565). */
    private static int make(String title, int... colours) throws Exception {
        // Pages go in a folder named after the title under the album directory, and the first page
        // doubles as the cover given to insertBook.
        File dir = new File(FileUtils.getAlbumDir(), title);
        dir.mkdirs();
        List<String> pages = new ArrayList<String>();
        for (int i = 0; i < colours.length; i++) {
            File f = new File(dir, "p" + i + ".png");
            Files.write(f.toPath(), Books.png(colours[i]));
            pages.add(f.getPath());
        }
        // The returned number is what getBookBySeq and the album_seq extra of an opened album are
        // matched against.
        return new BookStore().insertBook(title, pages.get(0), pages, "{\"magTempSeq\":-1}", "", -1, 0, true);
    }

    private static int colour(View item) {
        Bitmap b = ((BitmapDrawable) ((ImageView) item.findViewById(R.id.appwidget_item_image)).getDrawable()).getBitmap();
        // Masking off the alpha byte lets the result compare with the values given to make: a page
        // written as 0xFF0000 reads back as 0xFFFF0000, and 0xFFFF0000 & 0xFFFFFF is 0xFF0000.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xFFFFFF;
    }

    private static HashSet<Integer> shown(AdapterViewFlipper flipper) {
        HashSet<Integer> colours = new HashSet<Integer>();
        // Every adapter item is built, not only the displayed one, so the set does not depend on
        // which item the flipper is on. Equal colours collapse, so each album needs a colour of
        // its own for the check to be exact.
        for (int i = 0; i < flipper.getAdapter().getCount(); i++) {
            colours.add(colour(flipper.getAdapter().getView(i, null, flipper)));
        }
        return colours;
    }

    /** The widget's settings button opens the settings screen. */
    private Activity settings(View widget) throws Exception {
        widget.findViewById(R.id.appwidget_settings).performClick();
        // Runs pending work so the activity start caused by the click is recorded before it is
        // read.
        TestSupport.run(100);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppWidgetSettingActivity.class.getName(), started.getComponent().getClassName());
        // The settings screen is built from the very intent the widget fired, so it gets whatever
        // extras the widget put in it.
        return Robolectric.buildActivity(AppWidgetSettingActivity.class, started).setup().get();
    }

    /** The picker the settings screen started, its row with this text tapped, its answer handed back. */
    private void pick(Activity settings, Class<? extends Activity> picker, String text) throws Exception {
        // Only the latest start that expects a result is taken, so this must follow the
        // settings-screen click that opened the picker.
        Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), started.getComponent().getClassName());
        Activity p = Robolectric.buildActivity(picker, started).setup().get();
        // The tag picker and the album picker keep their rows in different list views.
        ListView list = p.findViewById(picker == BookTagSelectActivity.class ? R.id.lv_tags : R.id.lv_books);
        // The list may fill after setup, so this waits for at least one row.
        Members.waitFor("the choices", () -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row is either a bare TextView or a layout holding a name field. Prefix matching
            // lets a row's text carry more after the name.
            TextView name = row instanceof TextView ? (TextView) row : (TextView) row.findViewById(R.id.tv_name);
            if (name.getText().toString().startsWith(text)) {
                // Every matching row is clicked. If several match, the result read below is
                // whatever the picker holds after the last click.
                list.performItemClick(row, i, i);
            }
        }
        // The picker's result code and intent are delivered to the settings screen as its activity
        // result, and the widget is checked only after this.
        shadowOf(settings).receiveResult(started, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        TestSupport.run(100);
    }

    @Test
    public void theWidgetShowsOneAlbumOneTagOrAllAsSetAndOpensTheTappedAlbum() throws Exception {
        Books.foreground();
        TestSupport.server();
        // Trip has three pages (red, green, blue), while Home and Pets have one page each. Only
        // Home and Pets get the Holidays tag, so each mode shows a different set of colours.
        int trip = make("Trip", 0xFF0000, 0x00FF00, 0x0000FF);
        int home = make("Home", 0xFFFF00);
        int pets = make("Pets", 0x00FFFF);
        BookStore store = new BookStore();
        int holidays = new BookTagStore().addTag("Holidays", 1000L);
        new BookTagStore().setTagBooks(holidays, Arrays.asList(store.getBookBySeq(home), store.getBookBySeq(pets)));

        // placed on the home screen: the covers of all albums
        StandInWidgetHost host = (StandInWidgetHost) shadowOf(AppWidgetManager.getInstance(app));
        // The widget is created from its provider and layout, then the flipper is bound to the
        // collection service. The flipper is read only after binding.
        int id = host.createWidget(AppWidgetProvider_book.class, R.layout.appwidget_book);
        View widget = host.getViewFor(id);
        host.bindCollection(id, R.id.appwidget_album_view, AppWidgetService_book.class, new Intent(app, AppWidgetService_book.class));
        AdapterViewFlipper flipper = widget.findViewById(R.id.appwidget_album_view);
        // In all-albums mode each album shows its first page, so Trip adds red only, not green or
        // blue.
        assertEquals(new HashSet<Integer>(Arrays.asList(0xFF0000, 0xFFFF00, 0x00FFFF)), shown(flipper));
        assertEquals(View.GONE, widget.findViewById(R.id.appwidget_empty_view).getVisibility());

        // the main button opens the app
        widget.findViewById(R.id.appwidget_main).performClick();
        TestSupport.run(100);
        // The main button's intent resolves to an activity alias, so its target activity is
        // compared rather than the alias component.
        assertEquals("com.galnovio.gwhome.MainActivity", app.getPackageManager()
                .resolveActivity(shadowOf(app).getNextStartedActivity(), 0).activityInfo.targetActivity);

        // one album: its pages, turned with next and prior; a tap opens it at that page
        Activity s = settings(widget);
        // The settings screen marks the current mode, and all albums is the mode a new widget
        // starts in.
        assertEquals(View.VISIBLE, s.findViewById(R.id.setting_all_checked).getVisibility());
        s.findViewById(R.id.setting_select_album).performClick();
        pick(s, BookSingleSelectActivity.class, "Trip");
        // One-album mode lists all three pages of Trip, starting at the first.
        assertEquals(3, flipper.getAdapter().getCount());
        assertEquals(0xFF0000, colour(flipper.getCurrentView()));
        // Next, next, prior moves from page 0 to 2 and back to 1, so green (index 1) should be
        // showing.
        widget.findViewById(R.id.appwidget_next).performClick();
        widget.findViewById(R.id.appwidget_next).performClick();
        widget.findViewById(R.id.appwidget_prior).performClick();
        TestSupport.run(100);
        assertEquals(0x00FF00, colour(flipper.getCurrentView()));
        flipper.performItemClick(flipper.getCurrentView(), flipper.getDisplayedChild(), 1);
        TestSupport.run(100);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.galnovio.wonderfie.book.gui.BookActivity", open.getComponent().getClassName());
        assertEquals(trip, open.getIntExtra("album_seq", 0));
        // The reader opens at the page the flipper showed, index 1.
        assertEquals(1, open.getIntExtra("position", -1));

        // one tag: the covers of its albums; a tap opens that album
        s = settings(widget);
        // The mark now sits on the single-album mode chosen above.
        assertEquals(View.VISIBLE, s.findViewById(R.id.setting_album_checked).getVisibility());
        s.findViewById(R.id.setting_select_tag).performClick();
        pick(s, BookTagSelectActivity.class, "Holidays");
        assertEquals(new HashSet<Integer>(Arrays.asList(0xFFFF00, 0x00FFFF)), shown(flipper));
        // The flipper may start on either tagged album, so the expected album is read from the
        // colour shown: yellow is Home and cyan is Pets.
        int tapped = colour(flipper.getCurrentView()) == 0xFFFF00 ? home : pets;
        flipper.performItemClick(flipper.getCurrentView(), flipper.getDisplayedChild(), 0);
        TestSupport.run(100);
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(tapped, open.getIntExtra("album_seq", 0));
        // In tag mode a tap opens the tapped album at its first page, position 0.
        assertEquals(0, open.getIntExtra("position", -1));

        // all albums again
        s = settings(widget);
        // The mark now sits on the tag mode chosen above.
        assertEquals(View.VISIBLE, s.findViewById(R.id.setting_tag_checked).getVisibility());
        s.findViewById(R.id.setting_all_albums).performClick();
        TestSupport.run(100);
        // Back in all-albums mode, the adapter again holds one item per album.
        assertEquals(3, flipper.getAdapter().getCount());
    }
}
