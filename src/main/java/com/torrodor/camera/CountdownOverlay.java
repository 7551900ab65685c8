/*
 * Shows a seconds countdown in a TextView and takes a picture through CameraView when it ends.
 * show() makes the label visible and posts this Runnable for one second later. run() reads the
 * delay from shared preferences and starts a CountDownTimer whose ticks pulse and relabel the view
 * and notify the listener, and whose finish takes the picture. hide() clears the label and cancels
 * both the pending post and the timer, and the active flag lets late timer callbacks see that.
 */
package com.torrodor.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.torrodor.animation.ViewAnimations;
import com.torrodor.capture.CountdownListener;

public final class CountdownOverlay implements Runnable {
    private TextView textView;
    /**
     * True from show() until hide(); every timer callback checks it, so work still queued after
     * hide() does nothing.
     */
    private boolean active = false;
    private Handler handler = new Handler();
    private CountdownListener listener;
    private int secondsLeft;
    private CountDownTimer timer;
    private SharedPreferences preferences;
    private CameraView cameraView;
    private Context context;
    public CountdownOverlay(Context context, TextView textView, CountdownListener listener, CameraView view) {
        this.preferences = context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE);
        this.textView = textView;
        this.listener = listener;
        this.cameraView = view;
        this.context = context;
    }

    /**
     * Hides the countdown
     */
    public final void hide() {
        if (active) {
            textView.setText("");
            textView.setVisibility(View.GONE);
            active = false;

            handler.removeCallbacks(this);

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Shows a countdown
     */
    public final void show() {
        active = true;
        textView.setVisibility(View.VISIBLE);

        // Removing first keeps repeated show() calls from queueing more than one countdown start.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 1000);
    }

    /**
     * Countdown task
     */
    public final void run() {
        // timer
        int delay = preferences.getInt("Count_Down_Sec_Face", 2);
        secondsLeft = delay;

        // Only 2, 3 and 5 seconds are mapped, each with 50 ms added per second; any other stored
        // value leaves the total at 0.
        int totalMillis = 0;
        if (secondsLeft == 2) {
            totalMillis = 2050;
        } else if (secondsLeft == 3) {
            totalMillis = 3100;
        } else if (secondsLeft == 5) {
            totalMillis = 5250;
        }

        final int interval = 100;
        timer = new CountDownTimer(totalMillis, interval) {
            @Override
            public void onFinish() {
                if (active) {
                    // The picture is taken 250 ms after the timer ends, and active is checked
                    // again inside because hide() may run during that wait.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (active) {
                                cameraView.takePicture();

                                // stop #timer
                                CountdownOverlay.this.hide();
                            }
                        }
                    }, 250);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                if (active) {
                    // Update countdown count
                    int seconds = Math.round(millisUntilFinished / 1000.0f);
                    // Example for 2 s: the timer starts at 2050 ms, which rounds to 2 and matches
                    // secondsLeft, so nothing changes. Below 1500 ms it rounds to 1 and the label
                    // shows 2, and below 500 ms it rounds to 0 and shows 1.
                    if (seconds != secondsLeft) {
                        secondsLeft = seconds;
                        ViewAnimations.playPulse(textView);
                        if (listener != null) {
                            listener.startCapture(secondsLeft + 1);
                        }
                        textView.setText("" + (secondsLeft + 1));
                    }
                }
                else {
                    // Once inactive, the timer cancels itself so no further ticks arrive.
                    this.cancel();
                }
            }
        }.start();
    }
}
