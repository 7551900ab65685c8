/*
 * Lists six durations in seconds as centred 12dp text cells built in code. The one equal to the
 * selected value is drawn in a highlight colour and the rest in white. The selection is a duration
 * value, not an index, and starts at 300; getItemId also returns the value itself.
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

import java.util.Arrays;

public final class DurationAdapter extends BaseAdapter {

    private Context context;
    private int[] durations;
    private int selected;

    /**
     * Constructor.
     *
     * @param context context
     * @param durations in seconds; the first six are used
     */
    public DurationAdapter(Context context, int[] durations) {
        this.context = context;
        // copyOf cuts a longer array to six and pads a shorter one with zeros, so there are always
        // six cells.
        this.durations = Arrays.copyOf(durations, 6);
        this.selected = 300;
    }

    public final int getSelected() {
        return this.selected;
    }

    public final void setSelected(int selected) {
        this.selected = selected;
    }

    @Override
    public final int getCount() {
        return this.durations.length;
    }

    @Override
    public final Object getItem(int index) {
        return this.durations[index];
    }

    @Override
    public final long getItemId(int index) {
        return this.durations[index];
    }

    @Override
    public final View getView(int index, View view, ViewGroup parent) {
        int duration = (Integer) getItem(index);
        TextView text;
        if (view == null) {
            text = new TextView(this.context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            text.setGravity(Gravity.CENTER);
            view = text;
        } else {
            text = (TextView) view;
        }

        // The minute digits are followed by the second digits with no separator, and zero parts
        // are left out: 300 gives "5", 45 gives "45", 0 gives an empty label.
        int minutes = duration / 60;
        int seconds = duration % 60;
        String displayText = "";
        if (minutes > 0) {
            displayText = minutes + "";
        }
        if (seconds > 0) {
            displayText += seconds + "";
        }
        text.setText(displayText);
        text.setSelected(true);
        if (this.selected != duration) {
            text.setTextColor(Color.WHITE);
        } else {
            text.setTextColor(Color.parseColor("#FFFFB300"));
        }
        return view;
    }
}
