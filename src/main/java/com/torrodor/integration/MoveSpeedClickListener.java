/*
 * Handles a tap in the speed list. The tapped Integer becomes the speed adapter's selection, the
 * list redraws, and Main.showMoveVideoSummary gets the new speed with the unchanged duration. The
 * constructor takes the speed adapter before the duration adapter, the reverse of the duration
 * listener.
 */
package com.torrodor.integration;

import android.view.View;
import android.widget.AdapterView;

import com.torrodor.adapter.DurationAdapter;
import com.torrodor.adapter.SpeedAdapter;

/**
 * Speed list clicks: stores the picked speed and pushes the speed and duration pair to Main.
 */
final class MoveSpeedClickListener implements AdapterView.OnItemClickListener {
    final Main main;
    final DurationAdapter durationAdapter;
    final SpeedAdapter speedAdapter;

    MoveSpeedClickListener(final Main main, final SpeedAdapter speedAdapter, final DurationAdapter durationAdapter) {
        this.main = main;
        this.speedAdapter = speedAdapter;
        this.durationAdapter = durationAdapter;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
        // The item at position n must be an Integer, otherwise the cast throws.
        this.speedAdapter.setSelectedSpeed(((Integer) this.speedAdapter.getItem(n)).intValue());
        // Redraws the list so the new selection is shown.
        this.speedAdapter.notifyDataSetChanged();
        // Both values are passed together so the shown setting stays consistent.
        Main.showMoveVideoSummary(this.main, this.speedAdapter.getSelectedSpeed(), this.durationAdapter.getSelected());
    }
}
