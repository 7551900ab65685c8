/*
 * Lists five speeds as centred 12dp text cells built in code, each label formatted from a string
 * resource with the speed as its argument. The speed equal to the selected value is drawn in a
 * highlight colour and the others in white. The selected value is 60 until setSelectedSpeed is
 * called, and item ids are the speed values.
 */
package com.torrodor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrodor.ui.R;

import java.util.Arrays;

public final class SpeedAdapter extends BaseAdapter {

    private Context context;
    private int[] speeds;
    private int selectedSpeed;

    /**
     * Constructor.
     *
     * @param context context
     * @param speeds speeds to list; the first five are used
     */
    public SpeedAdapter(Context context, int[] speeds) {
        this.context = context;
        // Always five cells: a longer array is cut to five and a shorter one is padded with zero
        // speeds.
        this.speeds = Arrays.copyOf(speeds, 5);
        this.selectedSpeed = 60;
    }

    public final int getSelectedSpeed() {
        return this.selectedSpeed;
    }

    public final void setSelectedSpeed(int speed) {
        this.selectedSpeed = speed;
    }

    @Override
    public final int getCount() {
        return this.speeds.length;
    }

    @Override
    public final Object getItem(int index) {
        return this.speeds[index];
    }

    @Override
    public final long getItemId(int index) {
        return this.speeds[index];
    }

    @Override
    public final View getView(int index, View view, ViewGroup parent) {
        int speed = (Integer) getItem(index);
        TextView text;
        if (view == null) {
            text = new TextView(this.context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            text.setGravity(Gravity.CENTER);
            view = text;
        } else {
            // A recycled view here is a TextView created by the branch above, so the cast holds.
            text = (TextView) view;
        }

        text.setText(this.context.getString(R.string.gw_move_fast_video_speed, speed));
        if (this.selectedSpeed != speed) {
            text.setTextColor(Color.WHITE);
        } else {
            text.setTextColor(Color.parseColor("#FFFFB300"));
        }
        return view;
    }
}
