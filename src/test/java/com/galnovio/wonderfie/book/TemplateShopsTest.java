/*
 * Drives the app's template shops end to end under Robolectric against the local test backend: the
 * star list web page and its detail screen, the scene shop, the font list inside the page
 * designer, and the magazine template catalogue. Each test starts the backend with
 * TestSupport.server(), builds a screen with Robolectric, then polls with Members.waitFor until
 * asynchronous loads, downloads or list refreshes show up in views, adapters, started intents or
 * files on disk. Screens chain through intents: a test reads the intent a screen started from the
 * shadow application and builds the next screen from it. The designer helper at the end reaches a
 * fragment nested inside a tagged fragment.
 */
package com.galnovio.wonderfie.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.gui.FillInEditFragment;
import com.galnovio.wonderfie.book.gui.FreeCombMagMainActivity;
import com.galnovio.wonderfie.book.gui.MagEditFragment;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.photo.DeviceMedia;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.mag.MagazineLoader;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.source.scene.SceneShopActivity;
import com.galnovio.wonderfie.source.star.StarDetailActivity;
import com.galnovio.wonderfie.source.star.StarJs;
import com.galnovio.wonderfie.source.star.StarListActivity;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfiebook.R;

import backend.BackendServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// the page designer fits text by real font metrics: native graphics
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class TemplateShopsTest {
    /**
     * The application's shadow records every activity the screens start, and the tests take those
     * intents from it in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theStarListOpensAStarWhosePortraitIsUsed() throws Exception {
        Books.foreground();
        BackendServer server = TestSupport.server();
        // The one star, Ada, gives the list page a link for the gotoDetail pattern below to find.
        server.putStars("Ada");
        // the portrait tab's star entry opens this list, a page on the server
        StarListActivity list = Robolectric.buildActivity(StarListActivity.class).setup().get();
        WebView web = list.findViewById(com.galnovio.wonderfiebasic.R.id.webview);
        // The web view loads its page asynchronously, so the test waits until the shadow has
        // recorded a URL rather than reading it right after setup.
        Members.waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://127.0.0.1/pages/star/list.html", url);
        // a star's link hands its detail to the app
        String page;
        // The page is fetched from the test server directly, because the shadow WebView records
        // the URL but runs no page; the \A delimiter makes Scanner return the whole stream as one
        // token.
        try (InputStream in = new URL(url).openStream()) {
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // The lazy group captures the first call's quoted argument with its quotes; for
        // gotoDetail("abc") group 1 is "abc" with the quote marks.
        Matcher link = Pattern.compile("gotoDetail\\((\".*?\")\\)").matcher(page);
        assertTrue(link.find());
        StarJs js = (StarJs) shadowOf(web).getJavascriptInterface("JsInterface");
        // The captured literal becomes the value of a JSON object so org.json unescapes it as the
        // page's JavaScript would, and the plain string is then passed to the interface the page
        // calls.
        js.gotoDetail(new org.json.JSONObject("{\"d\":" + link.group(1) + "}").getString("d"));
        TestSupport.run(100);
        // getNextStartedActivity removes the intent from the shadow's queue, so later checks see
        // only later starts.
        Intent detailStart = shadowOf(app).getNextStartedActivity();
        assertEquals(StarDetailActivity.class.getName(), detailStart.getComponent().getClassName());

        // the detail shows the large picture; use saves the cut-out as a portrait and previews it
        StarDetailActivity detail = Robolectric.buildActivity(StarDetailActivity.class, detailStart).setup().get();
        // The loading view turning GONE is taken as the sign that the large picture has arrived,
        // and the use action is sent only after it.
        Members.waitFor("the picture", () -> detail.findViewById(com.galnovio.wonderfiesource.R.id.loading)
                .getVisibility() == View.GONE);
        // The menu item is built from the action's id alone and passed straight to
        // onOptionsItemSelected, which is how the screen sees a tap on its use action.
        detail.onOptionsItemSelected(new RoboMenuItem(com.galnovio.wonderfiesource.R.id.action_use));
        // peekNextStartedActivity looks without removing, so the wait can poll many times and the
        // intent is still there for the next line to take; the name is matched by suffix only.
        Members.waitFor("the preview", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().endsWith("PhotoPreviewActivity");
        });
        String portrait = shadowOf(app).getNextStartedActivity().getStringExtra("filepath");
        // A nonempty file at the path handed to the preview shows the cut-out was really written.
        assertTrue(new File(portrait).length() > 0);
    }

    // named to run before the test above, which puts stars on the server
    @Test
    public void theStarListLoadsWithNoStarsOnTheServer() throws Exception {
        // Only the server is started and no stars are put, so the list page must still load and
        // show its heading.
        TestSupport.server();
        StarListActivity list = Robolectric.buildActivity(StarListActivity.class).setup().get();
        WebView web = list.findViewById(com.galnovio.wonderfiebasic.R.id.webview);
        Members.waitFor("the page", () -> shadowOf(web).getLastLoadedUrl() != null);
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>Stars</h1>"));
        }
    }

    @Test
    public void theSceneShopDownloadsASceneAndReturnsItWhenUsed() throws Exception {
        TestSupport.server();
        // visible() attaches the window so the grid lays out and its cells can be clicked.
        SceneShopActivity shop = Robolectric.buildActivity(SceneShopActivity.class).setup().visible().get();
        com.galnovio.wonderfie.view.GridViewWithHeaderAndFooter grid = shop.findViewById(
                com.galnovio.wonderfiesource.R.id.grid_view);
        // The scene adapter is read through getOriginalAdapter rather than the grid's own adapter;
        // the wait ends once it holds the two scenes the server has.
        Members.waitFor("the scenes", () -> grid.getOriginalAdapter() != null && grid.getOriginalAdapter().getCount() == 2);
        android.widget.ListAdapter scenes = grid.getOriginalAdapter();
        // A cell is made straight from the adapter for position 0; its button and thumbnail are
        // the views the test taps and watches.
        View cell = scenes.getView(0, null, grid);
        Button button = cell.findViewById(com.galnovio.wonderfiesource.R.id.btn_download);
        assertEquals("Download", button.getText().toString());
        // a tap on the picture downloads the scene's pictures; then its button uses it
        cell.findViewById(com.galnovio.wonderfiesource.R.id.iv_thumb).performClick();
        // The button's text turning to Use marks the download's end; the loop then requires every
        // image the scene lists to exist at its hashed path under the scene's download base.
        Members.waitFor("the download", () -> "Use".equals(button.getText().toString()));
        Scene scene = (Scene) scenes.getItem(0);
        for (String image : scene.getDownloadImages()) {
            assertTrue(new File(com.galnovio.wonderfie.util.FileUtils.hashedPath(scene.dlBasePath(), image)).exists());
        }
        button.performClick();
        assertTrue(shop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        // The returned scene is matched to the one shown by its sequence number.
        assertEquals(scene.getSeq(), ((Scene) shadowOf(shop).getResultIntent().getParcelableExtra("selectedBg")).getSeq());
    }

    @Test
    public void theFontListDownloadsAFontForTheTextBeingEdited() throws Exception {
        TestSupport.server();
        Books.foreground();
        // Two photos in the device media, with times one apart, become the selected pictures the
        // magazine template is filled with.
        DeviceMedia.install();
        ArrayList<String> photos = new ArrayList<String>();
        photos.add(DeviceMedia.photo(app, "f0.jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 1), Color.RED));
        photos.add(DeviceMedia.photo(app, "f1.jpg", 1, "Camera", DeviceMedia.noon(2023, 3, 1) + 1, Color.BLUE));
        Intent start = new Intent(app, FreeCombMagMainActivity.class).putExtra("magTemp", MagazineLoader.getMagazines().get(0))
                .putStringArrayListExtra("selectedPaths", photos);
        FreeCombMagMainActivity maker = Robolectric.buildActivity(FreeCombMagMainActivity.class, start).setup().visible().get();
        // The designer fragment only exists some time after setup, so the wait polls the helper
        // below until it returns the fragment and it reports itself initialized.
        Members.waitFor("the designer", () -> designer(maker) != null && designer(maker).isInitialized());
        View page = designer(maker).getView();
        // The photo view is the first child of the child tagged 0 inside a container on the page;
        // its tag being set is taken as the sign that the picture has been placed.
        View photo = ((ViewGroup) ((ViewGroup) page.findViewById(R.c.by)).findViewWithTag(Integer.valueOf(0))).getChildAt(0);
        Members.waitFor("the photo", () -> photo.getTag() != null);
        // add a text: its editor shows the fonts, the server's ones with a download button
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a single tap; the popup list it
        // opens is then read through ShadowListPopupWindow.
        photo.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        photo.onTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        TestSupport.run(500);
        // The popup item is chosen by its index, 4, so the test depends on the popup's order; the
        // input screen it starts is answered at once with the text Hi.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(4);
        ShadowActivity.IntentForResult text = shadowOf(maker).getNextStartedActivityForResult();
        shadowOf(maker).receiveResult(text.intent, Activity.RESULT_OK, new Intent().putExtra("result", "Hi"));
        page.findViewById(R.c.ar).performClick();
        HListView fonts = page.findViewById(R.c.G);
        // The wait expects three fonts in the list; the loop keeps the last one named Bold and its
        // adapter position.
        Members.waitFor("the fonts", () -> fonts.getAdapter() != null && fonts.getAdapter().getCount() == 3);
        Font bold = null;
        int position = 0;
        for (int i = 0; i < fonts.getAdapter().getCount(); i++) {
            if ("Bold".equals(((Font) fonts.getAdapter().getItem(i)).getName())) {
                bold = (Font) fonts.getAdapter().getItem(i);
                position = i;
            }
        }
        assertNotNull(bold);
        // The Bold row is reached through two levels of containers inside the horizontal list at
        // the adapter position, which holds only while all three rows are laid out as children in
        // adapter order.
        View row = ((ViewGroup) ((ViewGroup) fonts.getChildAt(0)).getChildAt(0)).getChildAt(position);
        row.findViewById(com.galnovio.wonderfiesource.R.id.apply_button).performClick();
        // once downloaded the font is chosen for the text
        MultiTouchView widgets = page.findViewById(R.c.w);
        // getFinalPath is where the downloaded font ends up; the wait ends when the first text
        // widget uses that path, and a size above 10000 bytes rules out an empty or cut-short
        // file.
        String fontFile = bold.getFinalPath();
        Members.waitFor("the font", () -> fontFile.equals(((PinchTextWidget) widgets.getWidgets().get(0)).getFontPath()));
        assertTrue(new File(fontFile).length() > 10000);
    }

    @Test
    public void aChangedTemplateListIsFetchedAgainAfterTheServerSaysSo() throws Exception {
        BackendServer server = TestSupport.server();
        MagazineTemplateActivity catalogue = Robolectric.buildActivity(MagazineTemplateActivity.class).setup().get();
        GridView grid = catalogue.findViewById(com.galnovio.wonderfiesource.R.id.grid_view);
        catalogue.findViewById(com.galnovio.wonderfiesource.R.id.tab_shop).performClick();
        // The shop tab starts with the two magazines the server holds.
        Members.waitFor("the shop", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // the server adds a magazine and tells its clients; the app's start runs the informs
        Map<Integer, JSONArray> rows = new LinkedHashMap<Integer, JSONArray>();
        // Each row holds its seq in the first and sixth places and the name MagN in the third, so
        // seq 13 becomes Mag13.
        for (int seq = 11; seq <= 13; seq++) {
            rows.put(seq, new JSONArray().put(seq).put(1).put("Mag" + seq).put("0").put("").put(seq).put(1).put(0));
        }
        server.putPluginRows("wftpl", "magList", rows);
        // After the app cache is cleared, the wait polls the local template table until it holds
        // three magazines.
        WFApp.getInstance().clearCache();
        Members.waitFor("the inform", () -> new com.galnovio.wonderfie.template.data.TemplateQuery("magList", "wftpl", 4)
                .queryTemplates("MagSeq").size() == 3);
        // Switching to the local tab and back makes the shop show its list again, which must now
        // hold three magazines with Mag13, the highest seq, first.
        catalogue.findViewById(com.galnovio.wonderfiesource.R.id.tab_local).performClick();
        catalogue.findViewById(com.galnovio.wonderfiesource.R.id.tab_shop).performClick();
        Members.waitFor("the new list", () -> grid.getAdapter().getCount() == 3
                && "Mag13".equals(((TemplateObject) grid.getAdapter().getItem(0)).getName()));
    }

    @Test
    public void theShownDownloadButtonReachesUseThoughTheGridMadeAnotherViewOfItsMagazine() throws Exception {
        TestSupport.server();
        MagazineTemplateActivity catalogue = Robolectric.buildActivity(MagazineTemplateActivity.class).setup().visible().get();
        GridView grid = catalogue.findViewById(com.galnovio.wonderfiesource.R.id.grid_view);
        catalogue.findViewById(com.galnovio.wonderfiesource.R.id.tab_shop).performClick();
        // The wait needs both the download adapter and two laid-out children, so the button taken
        // from child 1 is one really shown in the grid.
        Members.waitFor("the shop", () -> grid.getAdapter() instanceof com.galnovio.wonderfie.source.mag.MagazineDownloadAdapter
                && grid.getChildCount() == 2);
        Button shown = grid.getChildAt(1).findViewById(com.galnovio.wonderfiesource.R.id.btn_download);
        shown.performClick();
        // while it downloads the adapter makes a view of the magazine that is never shown, as a
        // grid does to measure itself
        grid.getAdapter().getView(1, null, grid);
        // The test passes only if the download's end reaches the shown button, not just the later
        // view that getView made for the same magazine.
        Members.waitFor("the shown button", () -> "Use".equals(shown.getText().toString()));
    }

    /**
     * Returns the preview fragment nested in the fragment tagged freecombEdit, or null while that
     * editor is missing or has no view yet, so the waits can poll it before the fragments exist.
     */
    private static MagEditFragment designer(android.support.v4.app.FragmentActivity activity) {
        FillInEditFragment editor = (FillInEditFragment) activity.getSupportFragmentManager().findFragmentByTag("freecombEdit");
        return editor == null || editor.getView() == null ? null
                : (MagEditFragment) editor.getChildFragmentManager().findFragmentByTag("preview");
    }
}
