/*
 * Turns a GestureDetector's events into four callbacks on one settable receiver: down, long press,
 * and vertical swipes up or down. With no receiver set, no callback runs and onDown reports false.
 */
package com.torrodor.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

    public interface GestureCallback {
        void onSwipeDown();

        boolean onDown2();

        void onLongPress2();

        void onSwipeUp();
    }

    private GestureCallback callback;

    public final void setCallback(GestureCallback callback) {
        this.callback = callback;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return callback != null ? callback.onDown2() : false;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Screen y grows downward, so start minus end is positive for an upward move: y 800 to 600
        // with velocityY -500 gives 200 and a swipe up.
        float deltaY = e1.getY() - e2.getY();
        if (deltaY > 100 && velocityY < -200) {
            if (callback != null) {
                callback.onSwipeUp();
            }
        } else if (deltaY < -100 && velocityY > 200) {
            if (callback != null) {
                callback.onSwipeDown();
            }
        }
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        if (callback != null) {
            callback.onLongPress2();
        }
    }
}
