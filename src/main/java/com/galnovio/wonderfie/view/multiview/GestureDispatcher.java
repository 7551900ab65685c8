package com.galnovio.wonderfie.view.multiview;

import android.view.MotionEvent;

/**
 * Turns a view's touches into moves of the widget under the finger: one finger drags it, two
 * fingers scale it by their spread and turn it by their angle. After reset() during the widget
 * look-up, the gesture is a corner drag instead: one finger turns and scales the widget about its
 * centre (onWidgetTransform, from the last point to the new one).
 */
public final class GestureDispatcher<T> {

	/** The view whose widgets are moved. */
	public interface TouchTarget {
		/** The widget at the point, or null for none. */
		Object findTouchedWidget(TouchPointer point);

		/**
		 * Called once per gesture, on the down that finds a widget, before the widget's transform
		 * is read.
		 */
		void onWidgetSelected(Object widget);

		/** A corner drag step: the finger went from (downX, downY) to (moveX, moveY). */
		void onWidgetTransform(Object widget, float downX, float downY, float moveX, float moveY);

		/** Fills ts with the widget's centre, scale and angle as it is now. */
		void getWidgetTransform(Object widget, TransformState ts);

		/** The widget is to take the place, scale and angle in ts. */
		boolean onWidgetDrag(Object widget, TransformState ts, TouchPointer point);
	}

	/** Where the finger is, or with two fingers the point between them. */
	public static final class TouchPointer {
		private float x;
		private float y;
		private boolean multiTouch;

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public boolean isMultiTouch() {
			return multiTouch;
		}
	}

	/** A widget's centre, scale (uniform, or x and y) and angle (radians). */
	public static final class TransformState {
		private float x;
		private float y;
		private boolean uniformScale;
		private float scale = 1;
		private boolean xyScale;
		private float scaleX = 1;
		private float scaleY = 1;
		private boolean rotate;
		private float angle;

		public void set(float x, float y, boolean uniformScale, float scale, boolean xyScale, float scaleX,
				float scaleY, boolean rotate, float angle) {
			this.x = x;
			this.y = y;
			this.uniformScale = uniformScale;
			this.scale = scale;
			this.xyScale = xyScale;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			this.rotate = rotate;
			this.angle = angle;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public float getScale() {
			return scale;
		}

		public float getScaleX() {
			return scaleX;
		}

		public float getScaleY() {
			return scaleY;
		}

		public float getAngle() {
			return angle;
		}
	}

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int PINCH = 2;
	private static final int CORNER = 3;

	private final TouchTarget target;
	private final TouchPointer pointer = new TouchPointer();
	private final TransformState start = new TransformState();
	/**
	 * The same object is refilled and passed to onWidgetDrag on every move, so its values hold
	 * only until the next move.
	 */
	private final TransformState current = new TransformState();
	private Object widget;
	private int mode = NONE;
	private boolean cornerRequested;
	private float downX, downY;
	private float lastX, lastY;
	private float startSpan, startFingerAngle;

	public GestureDispatcher(TouchTarget target) {
		this.target = target;
	}

	/** Makes the gesture being started a corner drag (see the class comment). */
	public void reset() {
		cornerRequested = true;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Cleared before the look-up. Only a reset() made inside findTouchedWidget or
				// onWidgetSelected for this down counts; one made at any other time is lost.
				cornerRequested = false;
				setPointer(event);
				widget = target.findTouchedWidget(pointer);
				if (widget == null) {
					mode = NONE;
					break;
				}
				target.onWidgetSelected(widget);
				mode = cornerRequested ? CORNER : DRAG;
				// Runs after mode is set, because setPointer reads mode.
				anchor(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only a plain drag becomes a pinch. A corner drag ignores further fingers.
				if (widget != null && mode == DRAG && event.getPointerCount() >= 2) {
					mode = PINCH;
					// Starts again from the widget as the drag left it. Scale, angle and midpoint
					// all count from here.
					anchor(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// A pinch is not skipped when the first finger stays put, because the second may
				// have moved.
				if (widget == null || (event.getX() == lastX && event.getY() == lastY && mode != PINCH)) {
					break;
				}
				setPointer(event);
				if (mode == CORNER) {
					// lastX and lastY still hold the previous point here. They move on below, so
					// each call is one step.
					target.onWidgetTransform(widget, lastX, lastY, event.getX(), event.getY());
				} else if (mode == DRAG) {
					// Offsets count from the down point, not from the last move, so errors do not
					// add up. For example, start x 200, down at 50 and finger at 80 give x 230.
					current.set(start.x + event.getX() - downX, start.y + event.getY() - downY, start.uniformScale,
							start.scale, start.xyScale, start.scaleX, start.scaleY, start.rotate, start.angle);
					target.onWidgetDrag(widget, current, pointer);
				} else if (mode == PINCH && event.getPointerCount() >= 2) {
					// A zero start span would divide by zero, so the scale then stays. A spread
					// from 100 to 150 px gives 1.5, and a start scale of 2 becomes 3.
					float ratio = startSpan > 0 ? span(event) / startSpan : 1;
					// In radians, as atan2 gives them. A jump of 2π is the same orientation.
					float angle = start.rotate ? start.angle + fingerAngle(event) - startFingerAngle : start.angle;
					current.set(start.x + pointer.x - downX, start.y + pointer.y - downY, start.uniformScale,
							start.scale * ratio, start.xyScale, start.scaleX * ratio, start.scaleY * ratio,
							start.rotate, angle);
					target.onWidgetDrag(widget, current, pointer);
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (mode == PINCH) {
					// The finger left on the screen drags on from where it is.
					int left = event.getActionIndex() == 0 ? 1 : 0;
					mode = DRAG;
					// The pinch's result becomes the new start, since the remaining finger's moves
					// count from where the widget is now.
					target.getWidgetTransform(widget, start);
					downX = lastX = event.getX(left);
					downY = lastY = event.getY(left);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				widget = null;
				mode = NONE;
				break;
			default:
				break;
		}
		// Every event is consumed, including a down that finds no widget, so the view keeps
		// getting the rest of the gesture.
		return true;
	}

	/** The gesture's moves count from here: the widget as it is and the finger(s) as they are. */
	private void anchor(MotionEvent event) {
		target.getWidgetTransform(widget, start);
		setPointer(event);
		downX = pointer.x;
		downY = pointer.y;
		lastX = event.getX();
		lastY = event.getY();
		if (event.getPointerCount() >= 2) {
			startSpan = span(event);
			startFingerAngle = fingerAngle(event);
		}
	}

	private void setPointer(MotionEvent event) {
		// The midpoint is used only while pinching, and only pointers 0 and 1 count.
		pointer.multiTouch = event.getPointerCount() >= 2 && mode == PINCH;
		if (pointer.multiTouch) {
			pointer.x = (event.getX(0) + event.getX(1)) / 2;
			pointer.y = (event.getY(0) + event.getY(1)) / 2;
		} else {
			pointer.x = event.getX();
			pointer.y = event.getY();
		}
	}

	private static float span(MotionEvent event) {
		return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
	}

	private static float fingerAngle(MotionEvent event) {
		return (float) Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
	}
}
