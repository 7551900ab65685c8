/*
 * Checks what the base activity gives a subclass: its layout and title, its place on top of the
 * activity stack, app broadcasts handed to onBroadcast for the actions it registers, the app's
 * loading dialog, and the message dialog's buttons. ProbeActivity fills the base activity's hooks
 * with fixed values so each effect shows up in its views or its received field.
 */
package com.galnovio.wonderfie.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.LoadingDialog;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.runtime.ActivityStack;
import com.galnovio.wonderfiebasic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    public static class ProbeActivity extends BaseActivity {
        /**
         * Holds the last intent onBroadcast got, so the test can check delivery after the main
         * looper has run.
         */
        Intent received;

        @Override
        protected String getPageName() {
            return "probe";
        }

        @Override
        protected int getLayoutId() {
            // This layout holds the tv_loading_message TextView the test looks for.
            return R.layout.basic_loading_dialog;
        }

        @Override
        protected String getTitleText() {
            return "Probe";
        }

        @Override
        protected void registerActions(IntentFilter filter) {
            // Registers probe.action, the action the test sends through the app.
            addAction("probe.action", filter);
        }

        @Override
        protected void onBroadcast(Context context, Intent intent) {
            received = intent;
        }
    }

    @Test
    public void anActivityOpensWithItsLayoutTitleActionsAndDialogs() {
        ProbeActivity activity = Robolectric.buildActivity(ProbeActivity.class).setup().get();
        // Setup puts the activity on top of the ActivityStack; finishing it at the end must take
        // it off the top.
        assertSame(activity, ActivityStack.getInstance().getTopActivity());
        assertTrue(activity.findViewById(R.id.tv_loading_message) instanceof TextView);
        assertEquals("Probe", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());

        WFApp.getInstance().sendAppBroadcast("probe.action", null);
        // The broadcast reaches the activity through the main looper, so the looper is idled
        // before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("probe.action", activity.received.getAction());

        WFApp.getInstance().showLoading(activity, "Loading", true);
        // The latest dialog shown is the loading dialog, and dismissLoading must close that same
        // instance.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingDialog);
        assertTrue(loading.isShowing());
        WFApp.getInstance().dismissLoading();
        assertFalse(loading.isShowing());

        // One flag per button: the positive callback overrides onClick and the negative one
        // overrides onButtonClick, two different hooks of ButtonCallback.
        final boolean[] clicked = new boolean[2];
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessage("Sure?");
        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonCallback() {
            @Override
            public void onClick() {
                clicked[0] = true;
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, new MessageDialog.ButtonCallback() {
            @Override
            public void onButtonClick() {
                clicked[1] = true;
            }
        });
        dialog.show();
        // The left button is the positive one: tapping it runs only the positive callback and, by
        // default, closes the dialog.
        dialog.findViewById(R.id.btn_left).performClick();
        assertTrue(clicked[0]);
        assertFalse(clicked[1]);
        assertFalse(dialog.isShowing());

        activity.finish();
        assertNotSame(activity, ActivityStack.getInstance().getTopActivity());
    }

    @Test
    public void aPositiveButtonWithoutAutoDismissKeepsTheDialogOpen() {
        ProbeActivity activity = Robolectric.buildActivity(ProbeActivity.class).setup().get();
        final int[] clicks = new int[1];
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonCallback() {
            @Override
            public void onClick() {
                clicks[0]++;
            }
        }, false);
        dialog.show();
        Button left = (Button) dialog.findViewById(R.id.btn_left);
        left.performClick();
        assertEquals(1, clicks[0]);
        assertTrue(dialog.isShowing());
    }
}
