package com.torrodor.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.galnovio.wonderfie.dialog.MessageDialog;
import com.torrodor.ui.R;

/**
 * Message dialogs of the camera screens, turned with the screen's controls.
 */
public final class DialogHelper {
    /** Type 1: a message with one OK button that closes it. */
    public static final int TYPE_MESSAGE = 1;

    private DialogHelper() {
    }

    /**
     * Shows the message, turned by rotation degrees like the controls of the screen, and returns
     * the dialog; nothing is shown for a finishing screen.
     */
    public static Dialog show(Activity activity, String msg, int type, int rotation) {
        // Returns null for a null or finishing activity, so callers must check the result before
        // use.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessage(msg);
        // Types other than TYPE_MESSAGE get no button.
        if (type == TYPE_MESSAGE) {
            dialog.setPositiveButton(R.string.stick_ok, null);
        }
        dialog.show();
        // Rotation is set after show(), once the window exists. The whole decor view turns by
        // rotation degrees.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setRotation(rotation);
        }
        return dialog;
    }
}
