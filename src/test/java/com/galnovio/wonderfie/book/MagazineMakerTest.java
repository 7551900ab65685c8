/*
 * Robolectric tests of the magazine feature from start to end. They cover the template catalogue
 * and shop with download, preview and delete, and the photo picker that opens the maker. They
 * cover the maker's page list with add, reorder, delete and save. They also cover the page
 * designer's photo menu, filters, text widgets and page capture, and editing a page from the
 * reader. Tests drive real views with synthetic touch events and Robolectric shadows of popups,
 * dialogs and started activities, and they wait on conditions through Members.waitFor.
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.book.data.BookStore;
import com.galnovio.wonderfie.book.gui.BookActivity;
import com.galnovio.wonderfie.book.gui.BookTextEditActivity;
import com.galnovio.wonderfie.book.gui.FillInEditFragment;
import com.galnovio.wonderfie.book.gui.FreeCombMagEditActivity;
import com.galnovio.wonderfie.book.gui.FreeCombMagMainActivity;
import com.galnovio.wonderfie.book.gui.MagEditFragment;
import com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.photo.DeviceMedia;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.source.mag.MagazineLoader;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.source.mag.MagazineTemplateDetailActivity;
import com.galnovio.wonderfie.template.data.DownloadedTemplateStore;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfiebook.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

// the page designer fits text by real font metrics, and pages are drawn: native graphics
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MagazineMakerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The bundled magazine "Travel": a cover page with one photo slot, an inside page with two. */
    private static TemplateObject travel() {
        // Index 1, because index 0 is the free-combination entry, which the catalogue lists first
        // and another test uses for blank pages.
        return MagazineLoader.getMagazines().get(1);
    }

    @Test
    public void theCatalogueListsMagazinesDownloadsOneAndDeletesIt() throws Exception {
        TestSupport.server();
        MagazineTemplateActivity catalogue = Robolectric.buildActivity(MagazineTemplateActivity.class).setup().get();
        GridView grid = catalogue.findViewById(com.galnovio.wonderfiesource.R.id.grid_view);
        // mine: free combination and the bundled magazine; a tap picks photos for it
        Members.waitFor("the magazines at hand", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals("Travel", ((TemplateObject) grid.getAdapter().getItem(1)).getName());
        // performItemClick with a null view still runs the grid's item listener for position 1.
        // The intent it starts is read from the application shadow rather than launched.
        grid.performItemClick(null, 1, 0);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(FreeCombMagSelectImageActivity.class.getName(), pick.getComponent().getClassName());
        // The chosen template is carried in the parcelable extra magTemp and is compared here by
        // name.
        assertEquals("Travel", ((TemplateObject) pick.getParcelableExtra("magTemp")).getName());

        // the shop: the server's magazines, each with a download button
        catalogue.findViewById(com.galnovio.wonderfiesource.R.id.tab_shop).performClick();
        // newest first: Party (12), then City (11)
        Members.waitFor("the shop", () -> grid.getAdapter().getCount() == 2
                && "City".equals(((TemplateObject) grid.getAdapter().getItem(1)).getName()));
        // getView builds a new row view for position 1 outside the grid. Clicks on it still reach
        // the listeners the adapter sets, and the test keeps this same row object for the download
        // below.
        View city = grid.getAdapter().getView(1, null, grid);
        Button download = city.findViewById(com.galnovio.wonderfiesource.R.id.btn_download);
        assertEquals("Download", download.getText().toString());
        // its cover opens the preview, which shows the magazine's two pages
        city.findViewById(com.galnovio.wonderfiesource.R.id.iv_cover).performClick();
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(MagazineTemplateDetailActivity.class.getName(), preview.getComponent().getClassName());
        // The preview is built from the captured intent and checked for its two pages, then
        // finished before the download.
        MagazineTemplateDetailActivity detail = Robolectric.buildActivity(MagazineTemplateDetailActivity.class, preview)
                .setup().get();
        GridView pages = detail.findViewById(com.galnovio.wonderfiesource.R.id.grid_view);
        Members.waitFor("the preview", () -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
        detail.finish();

        // downloading fetches the art and stores the magazine with its pages; the button turns to use
        download.performClick();
        // The magazine is read back from the grid, and the wait needs both the store record and
        // the button label to read Use.
        TemplateObject magazine = (TemplateObject) grid.getAdapter().getItem(1);
        Members.waitFor("the download", () -> new DownloadedTemplateStore().isDownloaded(magazine)
                && "Use".equals(download.getText().toString()));
        // MagazineDetailStore keeps the downloaded pages under the magazine's seq, 2 of them, as
        // in the preview.
        assertEquals(2, new com.galnovio.wonderfie.source.mag.MagazineDetailStore().getItems(magazine.getSeq()).size());

        // downloaded: checked and deleted, it is gone from the list and the store
        catalogue.findViewById(com.galnovio.wonderfiesource.R.id.tab_downloaded).performClick();
        Members.waitFor("the downloaded list", () -> grid.getAdapter().getCount() == 1);
        // Tapping the cover in the downloaded tab checks the row that the delete button then acts
        // on.
        grid.getAdapter().getView(0, null, grid).findViewById(com.galnovio.wonderfiesource.R.id.iv_cover).performClick();
        catalogue.findViewById(com.galnovio.wonderfiesource.R.id.btn_delete).performClick();
        Members.waitFor("the deletion", () -> grid.getAdapter().getCount() == 0);
        // The grid emptying shows the list dropped the magazine, and this assert shows
        // DownloadedTemplateStore dropped it too.
        assertFalse(new DownloadedTemplateStore().isDownloaded(magazine));
    }

    @Test
    public void aMagazineDownloadedFromItsPreviewIsReadyFromTheShopsStaleDownloadButtonToo() throws Exception {
        TestSupport.server();
        MagazineTemplateActivity catalogue = Robolectric.buildActivity(MagazineTemplateActivity.class).setup().get();
        GridView grid = catalogue.findViewById(com.galnovio.wonderfiesource.R.id.grid_view);
        catalogue.findViewById(com.galnovio.wonderfiesource.R.id.tab_shop).performClick();
        Members.waitFor("the shop", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2
                && "City".equals(((TemplateObject) grid.getAdapter().getItem(1)).getName()));
        // The row view and its template are captured before the preview downloads, so the shop row
        // seen later is the one still labelled Download.
        View city = grid.getAdapter().getView(1, null, grid);
        TemplateObject magazine = (TemplateObject) grid.getAdapter().getItem(1);
        // the preview's own button downloads it
        city.findViewById(com.galnovio.wonderfiesource.R.id.iv_cover).performClick();
        MagazineTemplateDetailActivity detail = Robolectric.buildActivity(MagazineTemplateDetailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The preview has its own btn_download, whose label changes to Use once the store marks
        // the magazine downloaded.
        Button inPreview = detail.findViewById(com.galnovio.wonderfiesource.R.id.btn_download);
        inPreview.performClick();
        Members.waitFor("the download", () -> new DownloadedTemplateStore().isDownloaded(magazine)
                && "Use".equals(inPreview.getText().toString()));
        detail.finish();

        // back in the shop (not reloaded), the row still offers the download: a tap just makes it ready to use
        Button download = city.findViewById(com.galnovio.wonderfiesource.R.id.btn_download);
        assertEquals("Download", download.getText().toString());
        // A click on an already stored magazine only needs to change the label, which the wait
        // checks without a second store assert.
        download.performClick();
        Members.waitFor("the magazine ready to use", () -> "Use".equals(download.getText().toString()));
    }

    @Test
    public void pickingTwoOrMorePhotosOpensTheMaker() throws Exception {
        DeviceMedia.install();
        for (int i = 0; i < 3; i++) {
            // The three photos are i * 60000 ms apart, one minute each, which gives them a fixed
            // order.
            DeviceMedia.photo(app, "m" + i + ".jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 1) + i * 60000L, Color.RED);
        }
        Intent start = new Intent(app, FreeCombMagSelectImageActivity.class).putExtra("magTemp", travel());
        FreeCombMagSelectImageActivity picker = Robolectric.buildActivity(FreeCombMagSelectImageActivity.class, start)
                .setup().get();
        // Running 300 ms lets the picker start loading before the grid is searched.
        TestSupport.run(300);
        GridView grid = picker.findViewById(com.galnovio.pictureselector.R.id.i);
        // a header row (four cells), then the photos
        Members.waitFor("the photos", () -> grid.getChildCount() >= 7);
        // Position 4 is the first photo, after the four header cells.
        thumbnail(grid, 4).performClick();
        assertEquals("1 selected", Members.text(picker.getWindow().getDecorView(), R.c.bV));
        // one photo is not enough
        picker.findViewById(R.c.aT).findViewById(R.c.p).performClick();
        assertEquals("Pick at least two photos", ShadowToast.getTextOfLatestToast());
        // No activity was started, so the application shadow's queue returns null.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // a tap on a picked photo's thumbnail takes it back
        ViewGroup strip = picker.findViewById(R.c.aS);
        // Tapping the strip's first child takes back the only picked photo, and the count drops to
        // 0.
        strip.getChildAt(0).performClick();
        assertEquals("0 selected", Members.text(picker.getWindow().getDecorView(), R.c.bV));
        thumbnail(grid, 4).performClick();
        thumbnail(grid, 5).performClick();
        // Two picks give two strip thumbnails, enough for the maker to open below.
        assertEquals(2, strip.getChildCount());
        picker.findViewById(R.c.aT).findViewById(R.c.p).performClick();
        Intent maker = shadowOf(app).getNextStartedActivity();
        assertEquals(FreeCombMagMainActivity.class.getName(), maker.getComponent().getClassName());
        // The maker intent carries the picked files as selectedPaths, along with the same
        // template.
        assertEquals(2, maker.getStringArrayListExtra("selectedPaths").size());
        assertEquals("Travel", ((TemplateObject) maker.getParcelableExtra("magTemp")).getName());
    }

    @Test
    public void theMakerBuildsPagesAddsReordersDeletesAndSavesTheAlbum() throws Exception {
        TestSupport.server();
        Books.foreground();
        DeviceMedia.install();
        ArrayList<String> photos = new ArrayList<String>();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // Adding i ms to one base time keeps the three photos in a fixed order.
            photos.add(DeviceMedia.photo(app, "k" + i + ".jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 1) + i, colours[i]));
        }
        Intent start = new Intent(app, FreeCombMagMainActivity.class).putExtra("magTemp", travel())
                .putStringArrayListExtra("selectedPaths", photos);
        // visible() attaches the activity's window so views are measured and laid out, which drag
        // needs to find each cell's position.
        FreeCombMagMainActivity maker = Robolectric.buildActivity(FreeCombMagMainActivity.class, start).setup().visible().get();
        View root = maker.getWindow().getDecorView();
        // the cover takes the first photo, the inside page the other two; the editor opens on page 1
        Members.waitFor("the pages", () -> root.findViewById(R.c.H) != null
                && ((GridView) root.findViewById(R.c.H)).getAdapter() != null);
        GridView pages = root.findViewById(R.c.H);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals("2 pages", Members.text(root, R.c.bG));
        // The page editor is the fragment tagged freecombEdit, the same tag the designer helper
        // looks up.
        Members.waitFor("the page editor", () -> maker.getSupportFragmentManager().findFragmentByTag("freecombEdit") != null);

        // add a page: an inside page with empty slots
        root.findViewById(R.c.Q).performClick();
        Members.waitFor("the new page", () -> pages.getAdapter().getCount() == 3);
        assertEquals("3 pages", Members.text(root, R.c.bG));
        // The first page's item is kept so it can be followed through the move.
        String first = (String) pages.getAdapter().getItem(0);

        // a long press starts editing; dragging the first page onto the last moves it there, a tap
        // on a page deletes it; done realigns the pages
        pages.getOnItemLongClickListener().onItemLongClick(pages, null, 0, 0);
        assertEquals("OK", ((Button) root.findViewById(R.c.r)).getText().toString());
        // 100 ms let the edit mode settle before the touches.
        TestSupport.run(100);
        // drag(0, 2) presses page 0 and lifts on page 2, moving it there. drag(1, 1) goes down and
        // up on the same cell, a tap, which deletes page 1 and leaves 2 of the 3 pages.
        drag(pages, 0, 2);
        assertEquals(first, pages.getAdapter().getItem(2));
        drag(pages, 1, 1);
        assertEquals(2, pages.getAdapter().getCount());
        root.findViewById(R.c.r).performClick();
        // The wait needs both the recounted label and the button back to Save, so edit mode has
        // fully ended.
        Members.waitFor("the reordered pages", () -> "2 pages".equals(Members.text(root, R.c.bG))
                && "Save".equals(((Button) root.findViewById(R.c.r)).getText().toString()));

        // save: name, public flag, then the reader opens on the new album
        root.findViewById(R.c.r).performClick();
        // The save dialog is the latest one shown. Its R.c.A field takes the title and btn_left
        // confirms.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.c.A)).setText("Spring");
        dialog.findViewById(com.galnovio.wonderfiebasic.R.id.btn_left).performClick();
        Members.waitFor("the reader", () -> {
            // peek leaves the intent queued, so getNextStartedActivity below can still read
            // album_seq from it.
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().endsWith("BookActivity");
        });
        // -1 is only the fallback when album_seq is absent.
        int seq = shadowOf(app).getNextStartedActivity().getIntExtra("album_seq", -1);
        MyBook book = new BookStore().getBookBySeq(seq);
        assertEquals("Spring", book.getTitle());
        assertEquals(2, book.getPages().length());
        // The album's thumbPath holds a JSON recipe. Here magTempSeq is -1, and the items object
        // has 2 entries, matching the 2 pages.
        JSONObject config = new JSONObject(book.getThumbPath());
        assertEquals(-1, config.getInt("magTempSeq"));
        assertEquals(2, config.getJSONObject("items").length());
        // The first page's path must point at a file that has been written.
        assertTrue(new java.io.File(book.getPages().getString(0)).exists());
    }

    @Test
    public void theDesignerDrawsTheTemplateAndEditsPhotosTextsAndCapturesThePage() throws Exception {
        TestSupport.server();
        Books.foreground();
        DeviceMedia.install();
        // Three photos for the two-page template: one on the cover and two on the inside page.
        ArrayList<String> photos = photos("d", 3);
        String other = DeviceMedia.photo(app, "d9.jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 2), Color.YELLOW);
        Intent start = new Intent(app, FreeCombMagMainActivity.class).putExtra("magTemp", travel())
                .putStringArrayListExtra("selectedPaths", photos);
        FreeCombMagMainActivity maker = Robolectric.buildActivity(FreeCombMagMainActivity.class, start).setup().visible().get();
        // designer(maker) is null until the editor fragment and its view exist, so it is checked
        // before isInitialized is called.
        Members.waitFor("the designer", () -> designer(maker) != null && designer(maker).isInitialized());
        MagEditFragment designer = designer(maker);
        View page = designer.getView();
        // the cover template: background and front drawn, its text layer fitted into its box
        Members.waitFor("the template", () -> ((ImageView) page.findViewById(R.c.S)).getDrawable() != null
                && ((ViewGroup) page.findViewById(R.c.bs)).getChildCount() > 0);
        // The second template image layer must also have been drawn.
        assertNotNull(((ImageView) page.findViewById(R.c.Z)).getDrawable());
        assertEquals("Travel", layerText((ViewGroup) page.findViewById(R.c.bs)));
        FillInEditFragment editor = (FillInEditFragment) maker.getSupportFragmentManager().findFragmentByTag("freecombEdit");
        // The title counts pages, so the cover of a two-page magazine reads Edit(1/2).
        assertEquals("Edit(1/2)", ((TextView) editor.getView().findViewById(com.galnovio.wonderfiebasic.R.id.title_text))
                .getText().toString());

        // a tap on the photo opens its menu: add text asks for the text, which becomes a free widget
        View photo = slot(page, 0);
        // The slot's tag holds the path of its photo once loaded, as the later tag asserts show.
        // Waiting for it keeps the menu taps from running too early.
        Members.waitFor("the photo", () -> photo.getTag() != null);
        // Entry 4 asks for text. Its result, with extra result set to Hello, goes back through the
        // shadow, gives one widget in R.c.w and shows R.c.bg.
        tapMenu(photo, 4);
        ShadowActivity.IntentForResult text = shadowOf(maker).getNextStartedActivityForResult();
        assertEquals(BookTextEditActivity.class.getName(), text.intent.getComponent().getClassName());
        shadowOf(maker).receiveResult(text.intent, Activity.RESULT_OK, new Intent().putExtra("result", "Hello"));
        MultiTouchView widgets = page.findViewById(R.c.w);
        assertEquals(1, widgets.getWidgetCount());
        assertEquals(View.VISIBLE, page.findViewById(R.c.bg).getVisibility());

        // the portrait cut-out and the synthesis editors get the slot's photo; the cut-out's result replaces it
        tapMenu(photo, 3);
        ShadowActivity.IntentForResult synthesis = shadowOf(maker).getNextStartedActivityForResult();
        assertEquals("com.galnovio.wonderfie.gui.ChangeBackgroundActiviy", synthesis.intent.getComponent().getClassName());
        // Entry 3 is checked only by the class it starts, while entry 1's intent must also carry
        // the slot's photo as filepath.
        tapMenu(photo, 1);
        ShadowActivity.IntentForResult cutOut = shadowOf(maker).getNextStartedActivityForResult();
        assertEquals("com.galnovio.wonderfie.gui.GrabCutActivity", cutOut.intent.getComponent().getClassName());
        assertEquals(photos.get(0), cutOut.intent.getStringExtra("filepath"));
        // The result reuses the request's extras but overrides filepath with the other photo, so
        // the slot's tag becomes that path.
        shadowOf(maker).receiveResult(cutOut.intent, Activity.RESULT_OK,
                new Intent().putExtras(cutOut.intent.getExtras()).putExtra("filepath", other));
        assertEquals(other, photo.getTag());

        // a long press shows the filters; picking one filters the photo
        long t = SystemClock.uptimeMillis();
        // The long press is made by holding the touch: down, 800 ms run, then up at the same
        // point.
        photo.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        TestSupport.run(800);
        photo.onTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(View.VISIBLE, page.findViewById(R.c.aK).getVisibility());
        HListView filters = page.findViewById(R.c.K);
        ((ViewGroup) ((ViewGroup) filters.getChildAt(0)).getChildAt(0)).getChildAt(2).performClick();
        assertEquals(2, ((com.galnovio.wonderfie.book.adapter.EffectAdapter) filters.getAdapter()).getSelectedPosition());

        // next: the page is captured as a picture, which replaces the page's picture in the list
        String before = editor.saveState().getStringArrayList("images").get(0);
        editor.getView().findViewById(com.galnovio.wonderfiebook.R.id.btn_next).performClick();
        Members.waitFor("the next page", () -> ((TextView) editor.getView().findViewById(
                com.galnovio.wonderfiebasic.R.id.title_text)).getText().toString().equals("Edit(2/2)"));
        String after = editor.saveState().getStringArrayList("images").get(0);
        // Next captures the page again: a new non-empty file at a different path, while the old
        // file has been deleted.
        assertFalse(before.equals(after));
        assertTrue(new java.io.File(after).length() > 0);
        assertFalse(new java.io.File(before).exists());
        // The text widget added earlier stays with the cover's FillInPicture in fillInList.
        assertEquals(1, editor.saveState().<com.galnovio.wonderfie.book.object.FillInPicture>getParcelableArrayList("fillInList")
                .get(0).getWidgets().size());

        // the inside page's article layer: a first tap selects it, a second opens its text editor
        Members.waitFor("the inside page", () -> designer(maker).isInitialized()
                && layerText((ViewGroup) designer(maker).getView().findViewById(R.c.bq)) != null);
        ViewGroup articles = designer(maker).getView().findViewById(R.c.bq);
        assertEquals("Our trip", layerText(articles));
        // Two clicks: the first selects the layer and the second starts ArticleEditActivity for a
        // result.
        articles.getChildAt(0).performClick();
        articles.getChildAt(0).performClick();
        ShadowActivity.IntentForResult article = shadowOf(maker).getNextStartedActivityForResult();
        assertEquals(com.galnovio.wonderfie.book.gui.ArticleEditActivity.class.getName(),
                article.intent.getComponent().getClassName());
        shadowOf(maker).receiveResult(article.intent, Activity.RESULT_OK, new Intent().putExtra("result", "Our summer"));
        // The returned text replaces the text of the layer's TextView.
        assertEquals("Our summer", layerText(articles));
    }

    @Test
    public void aPageEditedFromTheReaderReplacesThePageAndItsRecipe() throws Exception {
        TestSupport.server();
        Books.foreground();
        DeviceMedia.install();
        ArrayList<String> photos = photos("r", 2);
        String other = DeviceMedia.photo(app, "r9.jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 2), Color.YELLOW);
        // an album made with the free combination (blank pages, one photo each)
        Intent start = new Intent(app, FreeCombMagMainActivity.class).putExtra("magTemp", MagazineLoader.getMagazines().get(0))
                .putStringArrayListExtra("selectedPaths", photos);
        FreeCombMagMainActivity maker = Robolectric.buildActivity(FreeCombMagMainActivity.class, start).setup().visible().get();
        View root = maker.getWindow().getDecorView();
        Members.waitFor("the pages", () -> root.findViewById(R.c.H) != null
                && ((GridView) root.findViewById(R.c.H)).getAdapter() != null);
        // R.c.r saves, and the dialog is confirmed with btn_left without any title being typed.
        root.findViewById(R.c.r).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiebasic.R.id.btn_left).performClick();
        Members.waitFor("the album", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The saved album's album_seq is what opens the reader below.
        int seq = shadowOf(app).getNextStartedActivity().getIntExtra("album_seq", -1);

        // the reader's menu: edit page opens the page editor on the current page
        BookActivity reader = Robolectric.buildActivity(BookActivity.class,
                new Intent(app, BookActivity.class).putExtra("album_seq", seq)).setup().get();
        // The reader is ready once R.c.h shows. R.c.bC then opens its popup menu, where entry 1
        // starts the page editor.
        Members.waitFor("the reader", () -> reader.findViewById(R.c.h).getVisibility() == View.VISIBLE);
        reader.findViewById(R.c.bC).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        ShadowActivity.IntentForResult edit = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(FreeCombMagEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        FreeCombMagEditActivity editor = Robolectric.buildActivity(FreeCombMagEditActivity.class, edit.intent)
                .setup().visible().get();
        Members.waitFor("the designer", () -> designer(editor) != null && designer(editor).isInitialized());

        // replace the photo with another picked one, then done
        View photo = slot(designer(editor).getView(), 0);
        Members.waitFor("the photo", () -> photo.getTag() != null);
        // Entry 0 starts PhotoSelectActivity, and the filepath in its result becomes the slot's
        // photo.
        tapMenu(photo, 0);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(com.galnovio.wonderfie.photo.gui.PhotoSelectActivity.class.getName(),
                pick.intent.getComponent().getClassName());
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("filepath", other));
        editor.findViewById(1).performClick();
        // The editor finishing is the sign that its result code and intent have been set.
        Members.waitFor("the result", () -> editor.isFinishing());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The config extra holds the page recipe, where items.0.images[0].filepath must be the
        // photo just picked.
        JSONObject config = new JSONObject(result.getStringExtra("config"));
        assertEquals(other, config.getJSONObject("items").getJSONObject("0").getJSONArray("images")
                .getJSONObject(0).getString("filepath"));

        // the reader takes the new page picture and recipe (and hands the album to the upload)
        assertTrue(new java.io.File(result.getStringExtra("filepath")).length() > 0);
        // index 0 names the edited page, and front equals the path of the new page picture.
        assertEquals(0, result.getIntExtra("index", -1));
        assertEquals(result.getStringExtra("filepath"), result.getStringExtra("front"));
        shadowOf(reader).receiveResult(edit.intent, Activity.RESULT_OK, result);
        // Handing the result back must leave the reader running.
        assertFalse(reader.isFinishing());
    }

    @Test
    public void aPhotoReplacedAndFilteredInTheMakerIsKeptWhenThePageIsLeft() throws Exception {
        TestSupport.server();
        Books.foreground();
        DeviceMedia.install();
        String other = DeviceMedia.photo(app, "e9.jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 2), Color.YELLOW);
        FreeCombMagMainActivity maker = Robolectric.buildActivity(FreeCombMagMainActivity.class, new Intent(app, FreeCombMagMainActivity.class)
                .putExtra("magTemp", travel()).putStringArrayListExtra("selectedPaths", photos("e", 3))).setup().visible().get();
        Members.waitFor("the designer", () -> designer(maker) != null && designer(maker).isInitialized());
        View photo = slot(designer(maker).getView(), 0);
        Members.waitFor("the photo", () -> photo.getTag() != null);
        // another photo picked for the cover's slot, then a filter chosen for it
        tapMenu(photo, 0);
        shadowOf(maker).receiveResult(shadowOf(maker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("filepath", other));
        long t = SystemClock.uptimeMillis();
        photo.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        TestSupport.run(800);
        photo.onTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 5, 5, 0));
        HListView filters = designer(maker).getView().findViewById(R.c.K);
        ((ViewGroup) ((ViewGroup) filters.getChildAt(0)).getChildAt(0)).getChildAt(2).performClick();
        // The filter name is the enum name of adapter item 2, the same cell that was clicked.
        String filter = ((com.galnovio.graphlibray.effect.EffectList.FilterType) filters.getAdapter().getItem(2)).name();

        // next, then prev: the cover comes back with the new photo and its filter
        FillInEditFragment editor = (FillInEditFragment) maker.getSupportFragmentManager().findFragmentByTag("freecombEdit");
        editor.getView().findViewById(com.galnovio.wonderfiebook.R.id.btn_next).performClick();
        // saveState's index follows the page shown: 1 after next, 0 after prev.
        Members.waitFor("the next page", () -> editor.saveState().getInt("index") == 1 && designer(maker).isInitialized());
        editor.getView().findViewById(com.galnovio.wonderfiebook.R.id.btn_prev).performClick();
        // The cover is rebuilt from saved state, so the slot's tag coming back as the other photo
        // shows the choice was kept.
        Members.waitFor("the cover with its new photo", () -> editor.saveState().getInt("index") == 0
                && other.equals(slot(designer(maker).getView(), 0).getTag()));
        com.galnovio.wonderfie.book.object.FillInPicture.ImagePos kept = editor.saveState()
                .<com.galnovio.wonderfie.book.object.FillInPicture>getParcelableArrayList("fillInList").get(0).getPosition(0);
        assertEquals(other, kept.getImagePath());
        assertEquals(filter, kept.getName());
    }

    @Test
    public void thePageListShowsAPageEditedInTheDesigner() throws Exception {
        TestSupport.server();
        Books.foreground();
        DeviceMedia.install();
        String other = DeviceMedia.photo(app, "l9.jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 2), Color.YELLOW);
        FreeCombMagMainActivity maker = Robolectric.buildActivity(FreeCombMagMainActivity.class, new Intent(app, FreeCombMagMainActivity.class)
                .putExtra("magTemp", travel()).putStringArrayListExtra("selectedPaths", photos("l", 3))).setup().visible().get();
        View root = maker.getWindow().getDecorView();
        // The drawer holds the page list, and slide() moves its animation on so the open and
        // visible checks read its end state.
        android.support.v4.widget.DrawerLayout drawer = root.findViewById(R.c.O);
        // The wait needs the designer ready, the drawer open, and the cover cell's image drawn.
        Members.waitFor("the page list", () -> designer(maker) != null && designer(maker).isInitialized()
                && slide(drawer).isDrawerOpen(android.view.Gravity.LEFT) && cover(root.findViewById(R.c.H)).getDrawable() != null);
        // a tap on the cover in the list shows it in the designer, where another photo is picked
        GridView pages = root.findViewById(R.c.H);
        // The tap passes the cell view, and the drawer then closes, which is waited for through
        // slide().
        pages.performItemClick(pages.getChildAt(0), 0, 0);
        Members.waitFor("the designer", () -> !slide(drawer).isDrawerVisible(android.view.Gravity.LEFT));
        View photo = slot(designer(maker).getView(), 0);
        Members.waitFor("the photo", () -> photo.getTag() != null);
        tapMenu(photo, 0);
        shadowOf(maker).receiveResult(shadowOf(maker).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("filepath", other));

        // the menu saves the page and opens the list, whose cover cell takes up the new page picture
        FillInEditFragment editor = (FillInEditFragment) maker.getSupportFragmentManager().findFragmentByTag("freecombEdit");
        String before = editor.saveState().getStringArrayList("images").get(0);
        // The cover cell's current Drawable is kept so it can be compared by identity later.
        android.graphics.drawable.Drawable old = cover(pages).getDrawable();
        editor.getView().findViewById(1).performClick();
        Members.waitFor("the page list", () -> slide(drawer).isDrawerOpen(android.view.Gravity.LEFT)
                && !before.equals(editor.saveState().getStringArrayList("images").get(0)));
        // A different Drawable object in the cover cell shows the list redrew it from the new page
        // picture.
        Members.waitFor("the edited page in the list", () -> cover(pages).getDrawable() != null && cover(pages).getDrawable() != old);
    }

    /**
     * The page image of the grid's first child, which is the cover while the grid is at the top.
     */
    private static ImageView cover(GridView pages) {
        return pages.getChildAt(0).findViewById(com.galnovio.wonderfiebook.R.id.iv_page);
    }

    /**
     * count must be at most 3, the length of colours. The photos are red, green and blue in turn,
     * each 1 ms after the one before.
     */
    private ArrayList<String> photos(String prefix, int count) throws java.io.IOException {
        ArrayList<String> photos = new ArrayList<String>();
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < count; i++) {
            photos.add(DeviceMedia.photo(app, prefix + i + ".jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 1) + i, colours[i]));
        }
        return photos;
    }

    /**
     * Returns null while the editor fragment or its view is missing, so waitFor lambdas can call
     * it before the maker is ready. The designer is the editor's child fragment tagged preview.
     */
    private static MagEditFragment designer(android.support.v4.app.FragmentActivity activity) {
        FillInEditFragment editor = (FillInEditFragment) activity.getSupportFragmentManager().findFragmentByTag("freecombEdit");
        return editor == null || editor.getView() == null ? null
                : (MagEditFragment) editor.getChildFragmentManager().findFragmentByTag("preview");
    }

    /** The drawer's slide goes on as each drawn frame would move it; Robolectric draws none. */
    private static android.support.v4.widget.DrawerLayout slide(android.support.v4.widget.DrawerLayout drawer) {
        drawer.computeScroll();
        return drawer;
    }

    /** The photo view of a slot of the page. */
    private static View slot(View page, int index) {
        // Slot containers inside R.c.by carry their index as an Integer tag, and the photo view is
        // the container's first child.
        return ((ViewGroup) ((ViewGroup) page.findViewById(R.c.by)).findViewWithTag(Integer.valueOf(index))).getChildAt(0);
    }

    /** A tap on a photo, then the given entry of the menu it opens. */
    private static void tapMenu(View photo, int entry) throws InterruptedException {
        // A down and an up 50 ms apart at (5, 5) make a tap. The 500 ms run lets the popup menu
        // appear before its entry is clicked, and the 50 ms run lets that click settle.
        long t = SystemClock.uptimeMillis();
        photo.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        photo.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        TestSupport.run(500);
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(entry);
        TestSupport.run(50);
    }

    /**
     * Returns the text of the first TextView child, or null when the layer has none, which the
     * waits rely on.
     */
    private static String layerText(ViewGroup layers) {
        for (int i = 0; i < layers.getChildCount(); i++) {
            if (layers.getChildAt(i) instanceof TextView) {
                return ((TextView) layers.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    private static View thumbnail(GridView grid, int position) {
        // The child index is position minus getFirstVisiblePosition, because the grid holds views
        // only for visible positions. Position 4 with position 0 first visible is child 4.
        ViewGroup cell = (ViewGroup) grid.getChildAt(position - grid.getFirstVisiblePosition());
        return cell.findViewById(com.galnovio.pictureselector.R.id.grid_thumbnail);
    }

    /** A finger down on one cell of the grid and up on another (or the same: a tap). */
    private static void drag(GridView grid, int from, int to) throws InterruptedException {
        View a = grid.getChildAt(from - grid.getFirstVisiblePosition());
        View b = grid.getChildAt(to - grid.getFirstVisiblePosition());
        long now = SystemClock.uptimeMillis();
        // Each touch lands 5 px inside a cell's top-left corner, with down and up 50 ms apart and
        // no move event between them.
        grid.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, a.getLeft() + 5, a.getTop() + 5, 0));
        grid.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, b.getLeft() + 5, b.getTop() + 5, 0));
        TestSupport.run(50);
    }
}
