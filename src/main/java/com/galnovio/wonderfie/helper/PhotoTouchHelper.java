/*
 * Tints an image gray while its trigger view is pressed and restores a white filter on release or
 * cancel, and reports whether no PhotoActivity is currently on the activity stack.
 */
package com.galnovio.wonderfie.helper;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.wonderfie.runtime.ActivityStack;
import com.galnovio.wonderfie.util.CommonUtils;

public final class PhotoTouchHelper {

    public static void attachHoldListener(View view, final ImageView imageView) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    CommonUtils.setGrayFilter(imageView);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    CommonUtils.setWhiteFilter(imageView);
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling,
                // such as clicks, still runs.
                return false;
            }
        });
    }

    public static boolean isOutsidePhotoActivity() {
        ActivityStack.getInstance();
        // By name, so this helper needs no gallery classes.
        return !ActivityStack.hasActivity("com.galnovio.wonderfie.photo.gui.PhotoActivity");
    }

}
