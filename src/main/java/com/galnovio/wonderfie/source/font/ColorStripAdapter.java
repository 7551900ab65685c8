/*
 * Turns a caller-supplied array of hex color strings into square cells, each 30 dp on a side. Each
 * cell is a bare LinearLayout with the parsed color as its background. There is no selection or
 * click handling; recycled views only get a new background.
 */
package com.galnovio.wonderfie.source.font;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.util.CommonUtils;

public final class ColorStripAdapter extends BaseAdapter {

	private Context m_context;
	private String[] m_colors;

	public ColorStripAdapter(Context context, String[] colors) {
		this.m_context = context;
		m_colors = colors;

        // colors must be non-null, since its length is read here before any null check.
        Log.v(getClass(), "m_colors:" + colors.length);
	}

	@Override
	public final int getCount() {
        return m_colors != null ? m_colors.length : 0;
	}

	@Override
	public final Object getItem(int position) {
        return m_colors != null ? m_colors[position] : null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new LinearLayout(m_context);
			int width = CommonUtils.dpToPx(m_context, 30);
			convertView.setLayoutParams(new AbsListView.LayoutParams(width, width));
		}
		// Layout params are set only when a view is created; recycled views keep them and only get
		// their background replaced.
		convertView.setBackgroundColor(Color.parseColor(m_colors[position]));
		return convertView;
	}

}
