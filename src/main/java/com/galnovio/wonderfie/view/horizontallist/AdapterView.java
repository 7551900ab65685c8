package com.galnovio.wonderfie.view.horizontallist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the horizontal list views, which show an adapter's items in a row.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {

	/** Told when an item of the list is tapped. */
	public interface OnItemClickListener {
		/**
		 * Only the position is passed, with no view or id. In this package the name AdapterView
		 * means this class, not Android's.
		 */
		void onItemClick(AdapterView<?> parent, int position);
	}

	public AdapterView(Context context) {
		super(context);
	}

	public AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
