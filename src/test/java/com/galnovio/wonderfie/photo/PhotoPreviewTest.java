package com.galnovio.wonderfie.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.util.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * AppConfig is a process-wide singleton, so the login switch set during the test would
     * otherwise carry into later tests; this restores it to "false" after each one.
     */
    @After
    public void loginBack() {
        AppConfig.getInstance().getSection("Member").setProperty("disableLoginForPaiDuoLa", "false");
    }

    @Test
    public void thePreviewOpensTheEditorsSharesAndDeletesItsPhoto() throws Exception {
        DeviceMedia.install();
        String path = DeviceMedia.photo(app, "shot.jpg", 1, "Camera", DeviceMedia.noon(2023, 6, 1), Color.MAGENTA);
        Intent start = new Intent(app, PhotoPreviewActivity.class).putExtra("filepath", path);
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, start).setup().get();
        // Lets the screen's image load run on the looper before the preview drawable is checked.
        TestSupport.run(300);
        assertNotNull(((ImageView) preview.findViewById(R.id.iv_preview)).getDrawable());

        // portrait cut-out, filters and the magazine editor each open on the photo
        assertEquals("ChangeBackground", opened(preview, R.id.btn_portrait, "com.galnovio.wonderfie.gui.GrabCutActivity")
                .getStringExtra("UseFor"));
        assertEquals(path, opened(preview, R.id.btn_filter, "com.galnovio.wonderfie.gui.EditActivity")
                .getStringExtra("filepath"));
        assertEquals(path, opened(preview, R.id.btn_magazine, "com.galnovio.wonderfie.source.mag.MagazineTemplateActivity")
                .getStringExtra("defPath"));

        // without member login, share goes to the system chooser
        AppConfig.getInstance().getSection("Member").setProperty("disableLoginForPaiDuoLa", "true");
        preview.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser only wraps the real share intent, so the type is read from the intent in its
        // EXTRA_INTENT.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // delete asks first, then removes file and store row, tells the lists and closes
        preview.findViewById(R.id.btn_delete).performClick();
        // btn_left is the dialog choice that goes ahead with the delete; none of the checks below
        // hold until it is tapped.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        assertFalse(new File(path).exists());
        assertEquals(0, DeviceMedia.rows(app, path));
        List<String> actions = new ArrayList<>();
        // Every broadcast sent since the test began is collected, so the check is only that both
        // refresh actions appear, not their order or how often.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        assertTrue(actions.contains("com.galnovio.wonderfie.action.photo.refresh"));
        assertTrue(actions.contains("com.galnovio.wonderfie.action.history.refresh"));
        assertTrue(preview.isFinishing());

        // a portrait from the history offers the background change; a photo shared from another
        // app is shown without the "open app" button
        String portrait = DeviceMedia.photo(app, "cut.jpg", 1, "Camera", DeviceMedia.noon(2023, 6, 2), Color.CYAN);
        Intent history = new Intent(app, PhotoPreviewActivity.class).putExtra("filepath", portrait)
                .putExtra("ChooseUse", true).putExtra("history", true);
        PhotoPreviewActivity fromHistory = Robolectric.buildActivity(PhotoPreviewActivity.class, history).setup().get();
        assertEquals(View.GONE, fromHistory.findViewById(R.id.layout_default_tools).getVisibility());
        assertEquals(portrait, opened(fromHistory, R.id.btn_change_background,
                "com.galnovio.wonderfie.gui.ChangeBackgroundActiviy").getStringExtra("filepath"));
        // The shared photo arrives as a content uri in EXTRA_STREAM instead of a "filepath" extra;
        // the filter check below shows that the screen still resolves it to the same file path.
        Intent send = new Intent(Intent.ACTION_SEND).setClass(app, PhotoPreviewActivity.class).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, DeviceMedia.uri(app, portrait));
        PhotoPreviewActivity shared = Robolectric.buildActivity(PhotoPreviewActivity.class, send).setup().get();
        assertEquals(View.GONE, shared.findViewById(R.id.btn_open_app).getVisibility());
        assertEquals(portrait, opened(shared, R.id.btn_filter, "com.galnovio.wonderfie.gui.EditActivity")
                .getStringExtra("filepath"));
    }

    /** Taps the button and returns the screen it opened, checking which one it is. */
    private Intent opened(PhotoPreviewActivity preview, int button, String screen) {
        preview.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap is matched with the
        // launch it caused.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen, intent.getComponent().getClassName());
        return intent;
    }
}
