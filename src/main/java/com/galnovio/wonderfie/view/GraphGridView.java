/*
 * Extends GridView with modes chosen through setMode. In mode 2015041300 it behaves as a plain
 * GridView. Any other mode filters touches so that moves stop being passed on once a press has
 * lasted over 100 ms. Mode 2015041301 also measures the grid to the full height of its content.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class GraphGridView extends GridView {
	// 2015041300: 普通模式；2015041301: 按全部内容高度测量
	private int mode = 2015041300;
	/**
	 * Set by a move more than 100 ms after ACTION_DOWN, and cleared only by the next ACTION_DOWN.
	 */
	private boolean touchLocked = false;
	private long lastTouchTime;
	
	public GraphGridView(Context context) {
		super(context);
	}

	public GraphGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GraphGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public final void setMode(int mode) {
		this.mode = mode;
		requestLayout(); // 会调用onMeasure
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result;
		if(mode == 2015041300) {
			result = super.dispatchTouchEvent(ev);
		} else {
			// 按下后移动超过100ms则不再分发后续移动事件
			switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchLocked = false;
				lastTouchTime = System.currentTimeMillis();
				break;
			case MotionEvent.ACTION_MOVE:
				// 按下后100ms内的移动仍分发，之后的移动都被吞掉，直到下一次ACTION_DOWN；抬起和取消仍分发。
				if(System.currentTimeMillis() - lastTouchTime > 100) {
					touchLocked = true;
				}
				break;
			}
			if(!touchLocked || ev.getAction() == MotionEvent.ACTION_UP
					|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
				result = super.dispatchTouchEvent(ev);
			} else {
				// Swallowed moves still return true, so the caller treats them as handled.
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(mode == 2015041300) {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if(mode == 2015041301) {
			// The AT_MOST size is far larger than any screen, so GridView lays out every row and
			// reports their total height instead of scrolling.
			int expandSpec = MeasureSpec.makeMeasureSpec(
			        Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		}
    }
	
}
