/*
 * Shows an adapter's items in one horizontally scrolling row. A HorizontalScrollView holds a
 * LinearLayout, and fill() rebuilds that row whenever the adapter, its data or the selector
 * change. Measuring and layout pass straight through to the scroller.
 */
package com.galnovio.wonderfie.view.horizontallist;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontally scrolling list of an adapter's items. Every item's view is made when the
 * adapter is set or its data change; a tap on one tells the item click listener its position.
 */
public class HListView extends AbsHListView {
	private final HorizontalScrollView scroller;
	private final LinearLayout row;
	private ListAdapter adapter;
	private OnItemClickListener itemClickListener;
	private int selectorRes;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// A data change and an invalidation both rebuild the whole row, because no item views
			// are kept for reuse.
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HListView(Context context) {
		this(context, null);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new HorizontalScrollView(context);
		scroller.setHorizontalScrollBarEnabled(false);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		scroller.addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			// Unregistering the old adapter stops its later changes from rebuilding this list.
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// fill() runs even for a null adapter, so the old items are still removed.
		fill();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	/** The drawable behind each item, showing its pressed and selected states. */
	public void setSelector(int resId) {
		this.selectorRes = resId;
		fill();
	}

	public void setSelectorResource(int resId) {
		setSelector(resId);
	}

	public void setListBackgroundColor(int color) {
		setBackgroundColor(color);
	}

	public void scrollToPosition(int position) {
		// Positions outside the built row are ignored. Otherwise the item's left edge is scrolled
		// to the scroller's left, with no animation.
		if (position >= 0 && position < row.getChildCount()) {
			scroller.scrollTo(row.getChildAt(position).getLeft(), 0);
		}
	}

	public void scrollToItem(int position) {
		scrollToPosition(position);
	}

	private void fill() {
		row.removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int i = 0, n = adapter.getCount(); i < n; i++) {
			// Null is passed as the view to reuse, so the adapter makes a new view for every item
			// on every fill.
			View item = adapter.getView(i, null, row);
			if (selectorRes != 0) {
				item.setBackgroundResource(selectorRes);
			}
			final int position = i;
			// An item that already has its own click listener keeps it and never reports to the
			// item click listener. position is captured per item, so each listener reports its own
			// index.
			if (!item.hasOnClickListeners()) item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(HListView.this, position);
					}
				}
			});
			android.view.ViewGroup.LayoutParams lp = item.getLayoutParams();
			// An item keeps its own width when it has layout params, else wraps its content, and
			// it always fills the row's height.
			row.addView(item, new LinearLayout.LayoutParams(lp != null ? lp.width : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The list takes the size the scroller asks for, limited by the parent's specs through
		// resolveSize.
		scroller.measure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(resolveSize(scroller.getMeasuredWidth(), widthMeasureSpec),
				resolveSize(scroller.getMeasuredHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		scroller.layout(0, 0, r - l, b - t);
	}
}
