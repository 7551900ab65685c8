package com.torrodor.integration;

import android.view.View;
import android.widget.AdapterView;

import com.torrodor.adapter.DurationAdapter;
import com.torrodor.adapter.SpeedAdapter;

/**
 * Speed list clicks: stores the picked speed and pushes the speed and duration pair to Main.
 */
final class MoveSpeedClickListener implements AdapterView.OnItemClickListener {
    final Main this$0;
    final DurationAdapter val$durationAdapter;
    final SpeedAdapter val$speedAdapter;

    MoveSpeedClickListener(final Main this$0, final SpeedAdapter val$speedAdapter, final DurationAdapter val$durationAdapter) {
        this.this$0 = this$0;
        this.val$speedAdapter = val$speedAdapter;
        this.val$durationAdapter = val$durationAdapter;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
        // The item at position n must be an Integer, otherwise the cast throws.
        this.val$speedAdapter.setSelectedSpeed(((Integer) this.val$speedAdapter.getItem(n)).intValue());
        this.val$speedAdapter.notifyDataSetChanged();
        // Both values are passed together so the shown setting stays consistent.
        Main.showMoveVideoSummary(this.this$0, this.val$speedAdapter.getSelectedSpeed(), this.val$durationAdapter.getSelected());
    }
}
