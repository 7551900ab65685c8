/*
 * Draws a round progress indicator: a filled background disc, a filled wedge from the top sweeping
 * clockwise in proportion to progress over max, and a stroked ring on top. Each colour lives in a
 * Paint built once by the constructors, and the colour setters update that Paint. setProgress
 * stores the value and asks for a redraw, and animateProgress tweens from the current progress to
 * a target over 500 ms through setProgress. Nothing at all is drawn while progress is zero or
 * negative.
 */
package com.galnovio.graphlibray.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galnovio.wonderfie.util.CommonUtils;

public class CircleProgressBar extends View {

	/**
	 * With the default of 360, progress maps one-to-one to degrees of sweep; resetMax switches to
	 * 100 so progress reads as a percentage.
	 */
	private int max = 360;
	private int progress = 0;
	
	private int progressColor = 0xFFFF0000;
	private int backgroundColor = 0xFF00FF00;
	private int borderColor = 0xFFFFFF00;
	
	private Paint progressPaint;
	private Paint backgroundPaint;
	private Paint borderPaint;

	private int borderWidth;

	public CircleProgressBar(Context context) {
		super(context);
		initPaints();
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}
	
	private void initPaints() {
		progressPaint = new Paint();
		progressPaint.setColor(progressColor);
		progressPaint.setAntiAlias(true);
		backgroundPaint = new Paint();
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setAntiAlias(true);
		borderPaint = new Paint();
		borderPaint.setColor(borderColor);
		borderPaint.setStyle(Paint.Style.STROKE);
		// The 1.5 dp border width is converted to pixels once and is also used in onDraw to pull
		// the ring inward by half its stroke.
		borderWidth = CommonUtils.dpToPx(getContext(), 1.5f);
		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setAntiAlias(true);
	}
	
	@Override
	public void setBackgroundColor(int color) {
		// Only the Paint changes here; no redraw is requested, so the new colour appears on the
		// next draw.
		backgroundColor = color;
		backgroundPaint.setColor(backgroundColor);
	}
	public final void resetMax() {
		max = 100;
	}
	
	public final void setProgressColor(int color) {
		progressColor = color;
		progressPaint.setColor(progressColor);
	}
	
	public final void setBorderColor(int color) {
		borderColor = color;
		borderPaint.setColor(borderColor);
	}
	
	public final void setProgress(int value) {
		progress = value;
		invalidate();
	}
	
	public final void animateProgress(int value) {
		// The tween starts from the current progress, so a second call mid-animation continues
		// from wherever the first one had reached.
		ValueAnimator animator = ValueAnimator.ofInt(progress, value);
		animator.setDuration(500);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public final void onAnimationUpdate(ValueAnimator animation) {
				setProgress((Integer)animation.getAnimatedValue());
			}});
		animator.start();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Progress is cast to float before dividing, so integer division does not truncate it:
		// progress 25 with max 100 gives 0.25 * 360 = 90 degrees.
		float angle = (float) progress / max * 360f;
		if (angle > 0) {
			// centre
			float centreX = getWidth()/2f;
			float centreY = getHeight()/2f;

			// radius
			float radius = centreX > centreY ? centreY : centreX;

			// oval
			RectF oval = new RectF();  
			// The oval is inset by 1 px on each side to match the background disc's radius - 1;
			// drawArc with start 270 and useCenter true gives a pie slice that begins at twelve
			// o'clock.
			oval.left = centreX - radius + 1;
			oval.top = centreY - radius + 1;
			oval.right = centreX + radius - 1;  
			oval.bottom = centreY + radius - 1;
			
			// background
			canvas.drawCircle(centreX, centreY, radius - 1, backgroundPaint);
			// progress
			canvas.drawArc(oval, 270, angle, true, progressPaint);
			// border
			canvas.drawCircle(centreX, centreY, radius - borderWidth/2f, borderPaint);
		}
	}
}
