/*
 * Walks the Guide activity from start to finish. It checks that the pager has three pages and that
 * the picture has a drawable. It then checks that taps on the picture toggle the skip view, and
 * that page changes drive the skip view's visibility as main-looper time is advanced with idle.
 * Last, it checks what skip does in each case: normally it stores the FirstSkip flag, starts
 * Connect and finishes, while a guide opened with From=Setting only finishes and starts nothing.
 */
package com.torrodor.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.torrodor.ui.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * Advances the main looper's clock so that delayed posts, such as the 2 s hide, run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theGuidesThreePagesLeadToConnect() {
        Guide guide = Robolectric.buildActivity(Guide.class).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
        View skip = guide.findViewById(R.id.guide_skip);
        assertEquals(3, pager.getAdapter().getCount());
        ImageView page = (ImageView) guide.findViewById(R.id.guide_image);
        assertNotNull(page.getDrawable());

        // A tap on the picture hides the skip hint, another brings it back.
        page.performClick();
        assertEquals(View.INVISIBLE, skip.getVisibility());
        page.performClick();
        assertEquals(View.VISIBLE, skip.getVisibility());
        // The middle page shows the hint for 2 s; the last page keeps it.
        pager.setCurrentItem(1);
        // After 100 ms on page 1 the hint still shows; after 2000 ms more, 2.1 s in all, it is
        // hidden.
        idle(100);
        assertEquals(View.VISIBLE, skip.getVisibility());
        idle(2000);
        assertEquals(View.INVISIBLE, skip.getVisibility());
        pager.setCurrentItem(2);
        // After 2.1 s on page 2 the hint is still visible, so the page-1 hide does not carry over.
        idle(2100);
        assertEquals(View.VISIBLE, skip.getVisibility());

        // Skip marks the guide seen and opens the connection screen.
        skip.performClick();
        // The preferences file is "TorroDor" opened with mode 0 (MODE_PRIVATE); the key defaults
        // to false, so the check passes only if skip wrote true.
        assertTrue(guide.getSharedPreferences("TorroDor", 0).getBoolean("FirstSkip", false));
        assertEquals(Connect.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // Opened from the settings, the guide only closes.
        Guide fromSettings = Robolectric.buildActivity(Guide.class,
                new Intent(RuntimeEnvironment.getApplication(), Guide.class).putExtra("From", "Setting")).setup().get();
        fromSettings.findViewById(R.id.guide_skip).performClick();
        assertTrue(fromSettings.isFinishing());
        // A null next activity means this guide started nothing.
        assertNull(shadowOf(fromSettings).getNextStartedActivity());
    }
}
