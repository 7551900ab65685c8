/*
 * Handles a tap in the duration list. The tapped Integer becomes the duration adapter's selection,
 * the list redraws, and Main.showMoveVideoSummary receives the current speed with the new
 * duration. The speed adapter is only read here; its selection is changed by the speed list
 * listener.
 */
package com.torrodor.integration;

import android.view.View;
import android.widget.AdapterView;

import com.torrodor.adapter.DurationAdapter;
import com.torrodor.adapter.SpeedAdapter;

/**
 * Duration list clicks: stores the picked duration and pushes the speed and duration pair to Main.
 */
final class MoveDurationClickListener implements AdapterView.OnItemClickListener {
    final Main main;
    final DurationAdapter durationAdapter;
    final SpeedAdapter speedAdapter;

    MoveDurationClickListener(final Main main, final DurationAdapter durationAdapter, final SpeedAdapter speedAdapter) {
        this.main = main;
        this.durationAdapter = durationAdapter;
        this.speedAdapter = speedAdapter;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
        // The item at position n must be an Integer, otherwise the cast throws.
        this.durationAdapter.setSelected(((Integer) this.durationAdapter.getItem(n)).intValue());
        // Redraws the rows so the newly selected duration shows as selected before the summary is
        // updated.
        this.durationAdapter.notifyDataSetChanged();
        // The current speed is sent alongside so both values stay in sync.
        Main.showMoveVideoSummary(this.main, this.speedAdapter.getSelectedSpeed(), this.durationAdapter.getSelected());
    }
}
