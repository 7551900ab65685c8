package com.galnovio.wonderfie.view.horizontallist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Base of the horizontal list: items laid out left to right.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {

	/** Size of one item of the list. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * In subclasses the name LayoutParams means this class, hiding ViewGroup.LayoutParams. It
		 * holds only a width and height.
		 */
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	public AbsHListView(Context context) {
		super(context);
	}

	public AbsHListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
