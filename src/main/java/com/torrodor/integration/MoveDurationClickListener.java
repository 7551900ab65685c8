package com.torrodor.integration;

import android.view.View;
import android.widget.AdapterView;

import com.torrodor.adapter.DurationAdapter;
import com.torrodor.adapter.SpeedAdapter;

/**
 * Duration list clicks: stores the picked duration and pushes the speed and duration pair to Main.
 */
final class MoveDurationClickListener implements AdapterView.OnItemClickListener {
    final Main this$0;
    final DurationAdapter val$durationAdapter;
    final SpeedAdapter val$speedAdapter;

    MoveDurationClickListener(final Main this$0, final DurationAdapter val$durationAdapter, final SpeedAdapter val$speedAdapter) {
        this.this$0 = this$0;
        this.val$durationAdapter = val$durationAdapter;
        this.val$speedAdapter = val$speedAdapter;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
        // The item at position n must be an Integer, otherwise the cast throws.
        this.val$durationAdapter.setSelected(((Integer) this.val$durationAdapter.getItem(n)).intValue());
        this.val$durationAdapter.notifyDataSetChanged();
        // The current speed is sent alongside so both values stay in sync.
        Main.showMoveVideoSummary(this.this$0, this.val$speedAdapter.getSelectedSpeed(), this.val$durationAdapter.getSelected());
    }
}
