package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A vertical scroll view whose scrolling by touch can be switched off, so that touches go to the
 * page being edited inside it.
 */
public class HvScrollView extends ScrollView {
	private boolean scrollEnabled = true;

	public HvScrollView(Context context) {
		super(context);
	}

	public HvScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollEnabled(boolean enabled) {
		this.scrollEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While disabled it neither takes nor consumes a gesture, so the page inside gets every
		// touch. scrollTo still moves it.
		return scrollEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onTouchEvent(ev);
	}
}
