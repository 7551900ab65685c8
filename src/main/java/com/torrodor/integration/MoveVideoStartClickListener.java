package com.torrodor.integration;

import android.view.View;

import com.torrodor.adapter.DurationAdapter;
import com.torrodor.adapter.SpeedAdapter;

/**
 * Confirms the fast video using the move points and the selected speed and duration.
 */
final class MoveVideoStartClickListener implements View.OnClickListener {
    final Main this$0;
    final DurationAdapter val$durationAdapter;
    final SpeedAdapter val$speedAdapter;

    MoveVideoStartClickListener(final Main this$0, final SpeedAdapter val$speedAdapter, final DurationAdapter val$durationAdapter) {
        this.this$0 = this$0;
        this.val$speedAdapter = val$speedAdapter;
        this.val$durationAdapter = val$durationAdapter;
    }

    @Override
    public void onClick(final View view) {
        // Set before dismiss so the dismiss listener does not reopen the popup.
        this.this$0.skipFastVideoReset = true;
        Main.startMoveVideo(this.this$0, this.this$0.movePoints, this.val$speedAdapter.getSelectedSpeed(), this.val$durationAdapter.getSelected());
        this.this$0.popupWindow.dismiss();
    }
}
