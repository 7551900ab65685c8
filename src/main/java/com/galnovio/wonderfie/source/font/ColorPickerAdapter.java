/*
 * Shows a fixed palette of color swatches in a horizontal list and tracks one selected index. Each
 * cell is a FrameLayout holding a full-size View painted with its color, and the selected cell
 * gets a smaller top padding so its swatch stands taller. Tapping a cell moves the selection,
 * rebinds the list and passes the hex string to the registered listener. The select methods set
 * the index from an int color or a hex string without notifying the list.
 */
package com.galnovio.wonderfie.source.font;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.view.horizontallist.AbsHListView;

public final class ColorPickerAdapter extends BaseAdapter {

	/**
	 * Both getView and selectColorValue pass each entry to Color.parseColor, so every entry must
	 * be a format it accepts; a malformed one throws IllegalArgumentException.
	 */
	private static final String[] PALETTE = {
			"#333333", "#ffffff", "#888888", "#dddddd",
			"#703800", "#f23327", "#ff852b", "#ffbf00", "#fff52f", "#95ed31", "#2cc542", "#3fddc1", "#00b4fe",
			"#436cff", "#7c19c9", "#c11cb4", "#ff4fad", "#ffa6bf",
	};

	private String[] colors;
	private Context context;
	/**
	 * Index into colors, starting at 0, so the first palette entry is selected until another is
	 * chosen.
	 */
	private int selected;
	private int padding;
	private int itemWidth;
	private int itemHeight;
	private int topMargin;
	private OnColorPickListener listener;

	public interface OnColorPickListener {
		void onColorPicked(String color);
	}

	public ColorPickerAdapter(Context context) {
		this(context, PALETTE);
	}

	private ColorPickerAdapter(Context context, String[] colors) {
		this.context = context;
		this.colors = colors;
		// Converted from dp once here and reused for every cell this adapter builds.
		this.padding = CommonUtils.dpToPx(context, 2);
		this.itemWidth = CommonUtils.dpToPx(context, 25);
		this.itemHeight = CommonUtils.dpToPx(context, 49);
		this.topMargin = CommonUtils.dpToPx(context, 11);
	}

	public final int getSelected() {
		return selected;
	}
	public final int getSelectedPosition() { return getSelected(); }

	/**
	 * Compares parsed ARGB ints, so the case of the hex digits does not matter; a color with no
	 * match resets the selection to 0. For example, 0xFFFFFFFF matches "#ffffff" and selects index
	 * 1.
	 */
	public final void selectColorValue(int color) {
		selected = 0;
		for (int i = 0, len = colors.length; i < len; i++) {
			if (Color.parseColor(colors[i]) == color) {
				selected = i;
				break;
			}
		}
	}
	public final void setSelectedColorValue(int color) { selectColorValue(color); }

	public final void setOnColorPickListener(OnColorPickListener listener) {
		this.listener = listener;
	}

	/**
	 * Unlike selectColorValue, this needs an exact, case-sensitive string match, so "#FFFFFF" does
	 * not find "#ffffff". A non-empty string with no match keeps the previous selection, while an
	 * empty or null string resets it to 0.
	 */
	public final void selectColor(String color) {
		if (!TextUtils.isEmpty(color)) {
			for (int i = 0, len = colors.length; i < len; i++) {
				if (colors[i].equals(color)) {
					selected = i;
					break;
				}
			}
		} else {
			selected = 0;
		}
	}
	public final void setSelectedColor(String color) { selectColor(color); }

	@Override
	public final int getCount() {
		return colors == null ? 0 : colors.length;
	}

	@Override
	public final Object getItem(int position) {
		// Positions at or past the end give null.
		return colors == null || position >= colors.length ? null : colors[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		ColorViewHolder holder;
		if (convertView == null) {
			holder = new ColorViewHolder();
			FrameLayout layout = new FrameLayout(context);
			convertView = layout;
			holder.swatch = new View(context);
			layout.addView(holder.swatch, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			convertView.setLayoutParams(new AbsHListView.LayoutParams(itemWidth, itemHeight));
			convertView.setTag(holder);
		} else {
			holder = (ColorViewHolder) convertView.getTag();
		}
		final String color = (String) getItem(position);
		// The selected cell gets 2 dp of top padding instead of 11 dp, so its swatch reaches 9 dp
		// higher than its neighbours.
		int top = position == selected ? padding : topMargin;
		convertView.setPadding(padding, top, padding, padding);
		holder.swatch.setBackgroundColor(Color.parseColor(getItem(position).toString()));
		// A new listener is attached on every bind, so after recycling the captured position and
		// color always match what the cell now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Rebinding the visible cells repaints the padding of both the old and the new
				// selection.
				selected = position;
				notifyDataSetChanged();
				if (listener != null) {
					listener.onColorPicked(color);
				}
			}
		});
		return convertView;
	}

	private static final class ColorViewHolder {
		View swatch;
	}

}
