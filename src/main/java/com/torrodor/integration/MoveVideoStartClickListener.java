/*
 * Start button of the move video popup. It passes Main.movePoints, with the speed and duration
 * currently selected in the two adapters, to Main.startMoveVideo, then dismisses the popup. As a
 * result, the move video starts instead of the fast video popup reopening.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.adapter.DurationAdapter;
import com.torrodor.adapter.SpeedAdapter;

/**
 * Confirms the fast video using the move points and the selected speed and duration.
 */
final class MoveVideoStartClickListener implements View.OnClickListener {
    final Main main;
    final DurationAdapter durationAdapter;
    final SpeedAdapter speedAdapter;

    MoveVideoStartClickListener(final Main main, final SpeedAdapter speedAdapter, final DurationAdapter durationAdapter) {
        this.main = main;
        this.speedAdapter = speedAdapter;
        this.durationAdapter = durationAdapter;
    }

    @Override
    public void onClick(final View view) {
        // Set before dismiss so the dismiss listener does not reopen the popup.
        this.main.skipFastVideoReset = true;
        // Selections are read at click time, so the values are whatever the speed and duration
        // lists last stored.
        Main.startMoveVideo(this.main, this.main.movePoints, this.speedAdapter.getSelectedSpeed(), this.durationAdapter.getSelected());
        this.main.popupWindow.dismiss();
    }
}
