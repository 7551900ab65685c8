/*
 * A SeekBar turned upright, with its maximum at the top. Measuring passes the specs swapped and
 * then swaps the result. Drawing rotates the canvas, and touches map the vertical position to
 * progress. After each progress change, onSizeChanged runs again with swapped sizes so the parent
 * places the thumb again.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
	
	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas c) {
		c.rotate(-90);
		// Rotating by -90 degrees moves the drawing out of view; shifting by the height brings it
		// back inside the bounds.
		c.translate(-getHeight(), 0);
		
		super.onDraw(c);
	}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}
	
	@Override
	 protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	 }
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(!isEnabled()){
			return false;
		}
		
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// The top maps to max and the bottom to 0: max 100, height 400 and y 100 give 100
				// - 25 = 75.
				setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
		}
		return true;
	}
	
	@Override
	public synchronized void setProgress(int progress){
		super.setProgress(progress);
		this.onSizeChanged(getWidth(), getHeight(), 0, 0);
	}
}
