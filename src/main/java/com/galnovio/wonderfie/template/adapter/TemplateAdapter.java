/*
 * Builds the cells of a horizontal template strip for an AbsHListView. Each cell is a vertical
 * LinearLayout with a selection arrow above a thumbnail. The item count comes from the items list,
 * but the object drawn in each cell comes from ItemProvider and is handed to ImageHelper.display.
 * selectedIndex decides which cell shows its arrow; callers change it through setSelectedIndex.
 */
package com.galnovio.wonderfie.template.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfie.view.horizontallist.AbsHListView;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

public final class TemplateAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference, so the list passed to the constructor is the same object that setItems
	 * later clears and refills.
	 */
	private List<Object> items;
	private ItemProvider itemProvider;
	private ImageHelper itemBinder;
	private int selectedIndex = 0;

	/**
	 * Pixel sizes are computed once from dp; for example, 5dp becomes 10px at density 2.0.
	 */
	private int itemWidth, itemPaddingHorizontal, itemPaddingBottom;

	/**
	 * Supplies the object bound to a cell's image, so cell content can come from somewhere other
	 * than items.
	 */
	public interface ItemProvider {
		Object provideItem(int position);
	}

	public TemplateAdapter(Context context, List<Object> items, ImageHelper itemBinder, ItemProvider itemProvider) {
		this.context = context;
		itemWidth = CommonUtils.dpToPx(this.context, 57.0F);
		itemPaddingBottom = CommonUtils.dpToPx(this.context, 8.0F);
		itemPaddingHorizontal = CommonUtils.dpToPx(this.context, 5.0F);
		this.items = items;
		this.itemBinder = itemBinder;
		this.itemProvider = itemProvider;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Replaces the contents in place, creating a list only when none was given; a null argument
	 * would fail at addAll.
	 */
	public void setItems(List<Object> items) {
		if (null != this.items) {
			this.items.clear();
		} else {
			this.items = new ArrayList<Object>();
		}
		this.items.addAll(items);
	}

	@Override
	public int getCount() {
		return null != items ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null != items ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new cell is built only when there is no recycled view; recycled cells reach their
		// child views through the ViewHolder kept in the tag.
		ViewHolder viewHolder = null;
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = new LinearLayout(context);
			convertView.setTag(viewHolder);
			((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);
			((LinearLayout) convertView).setGravity(Gravity.CENTER);
			((LinearLayout) convertView).setPadding(itemPaddingHorizontal, 0, itemPaddingHorizontal, 0);
			((LinearLayout) convertView).setLayoutParams(new AbsHListView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// The arrow gets 8dp bottom padding so that it sits above the thumbnail.
			viewHolder.arrowView = new ImageView(context);
			viewHolder.arrowView.setAdjustViewBounds(true);
			viewHolder.arrowView.setImageResource(R.drawable.basic_ic_subtool_selected_arrow);
			viewHolder.arrowView.setPadding(0, 0, 0, itemPaddingBottom);
			((LinearLayout) convertView).addView(viewHolder.arrowView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			viewHolder.imageView = new ImageView(context);
			viewHolder.imageView.setAdjustViewBounds(true);
			((LinearLayout) convertView).addView(viewHolder.imageView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Visibility is set on every bind because recycled cells keep their old state. INVISIBLE
		// rather than GONE keeps the arrow's space, so thumbnails stay aligned whether or not a
		// cell is selected.
		if (position == selectedIndex) {
			viewHolder.arrowView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.arrowView.setVisibility(View.INVISIBLE);
		}
		// With no provider or no binder, a recycled cell keeps the image it showed before.
		Object item = null != itemProvider ? itemProvider.provideItem(position) : null;
		if (null != item && null != itemBinder) {
			itemBinder.display(item, viewHolder.imageView);
		}
		return convertView;
	}

	public final class ViewHolder {
		ImageView imageView, arrowView;
	}
}
