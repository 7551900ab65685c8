/*
 * Callback contract that hands a raw MotionEvent to implementers through onMotion.
 */
package com.galnovio.wonderfie.view;

import android.view.MotionEvent;

public interface PageViewListener {
	public void onMotion(MotionEvent event);
}
