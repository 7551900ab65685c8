/*
 * Lets the user place a face tracking midpoint by dragging a knob or nudging it with arrow
 * buttons. Separate positions are kept for upright rotation (0 or 180) and for any other angle.
 * Positions are offsets from the drag area's centre in units of its shorter side; they are loaded
 * from Preferences by initLayout and written back on confirm, and the alternate flag switches to a
 * second set of keys. show wires the views once and waits for a sized layout, updateKnobPosition
 * turns the current offsets into clamped margins, and syncFromKnob reads offsets back from the
 * knob after a drag.
 */
package com.torrodor.overlay;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrodor.lib.Preferences;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.view.DragRelativeLayout;

public final class JoystickController implements DragRelativeLayout.OnDragReleaseListener {
	
	public static interface JoystickListener {
		public void onConfirm();
		public void onCancel();
	}
	
	private Context context;
	private RotateLayout rotateLayout;
	private DragRelativeLayout dragLayout;
	private View knob;
	private int rotation;
	private int size, knobSize;
	private float portraitX, portraitY, landscapeX, landscapeY;
	private boolean initialized = false, alternate;
	
	/**
	 * Initialises and repositions only when the area has a nonzero size that differs from the last
	 * size seen, so an ordinary relayout does not move the knob.
	 */
	private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
		int lastWidth, lastHeight;
		@Override
		public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if (dragLayout.getWidth() > 0 && dragLayout.getHeight() > 0 &&
					(dragLayout.getWidth() != lastWidth || dragLayout.getHeight() != lastHeight)) {
				lastWidth = dragLayout.getWidth();
				lastHeight = dragLayout.getHeight();
				if (!initialized) {
					initLayout();
				}
				updateKnobPosition();
			}
		}
	};
	
	/**
	 * Each arrow press moves the knob by 0.05 of the shorter side. The clamp in updateKnobPosition
	 * stops repeated presses from carrying it past an edge.
	 */
	final void moveBy(float dx, float dy) {
		if (isUpright()) {
			portraitX += dx;
			portraitY += dy;
		} else {
			landscapeX += dx;
			landscapeY += dy;
		}
		updateKnobPosition();
	}
	
	private boolean isUpright() {
		// Any other angle, such as 90 or 270, uses the landscape pair.
		return rotation == 0 || rotation == 180;
	}
	
	private void initLayout() {
		initialized = true;
		size = Math.min(dragLayout.getWidth(), dragLayout.getHeight());
		// The knob is a third of the shorter side; a 900x600 area gives size 600 and knobSize 200.
		knobSize = size / 3;
		knob.getLayoutParams().width = knobSize;
		knob.getLayoutParams().height = knobSize;
		if (!alternate) {
			portraitX = Preferences.getFaceTrackingMidpointHX(context);
			portraitY = Preferences.getFaceTrackingMidpointHY(context);
			landscapeX = Preferences.getFaceTrackingMidpointVX(context);
			landscapeY = Preferences.getFaceTrackingMidpointVY(context);
		} else {
			portraitX = Preferences.getFaceTrackingMidpointStickHX(context);
			portraitY = Preferences.getFaceTrackingMidpointStickHY(context);
			landscapeX = Preferences.getFaceTrackingMidpointStickVX(context);
			landscapeY = Preferences.getFaceTrackingMidpointStickVY(context);
		}
	}
	
	private void updateKnobPosition() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) knob.getLayoutParams();
		float px, py;
		if (isUpright()) {
			px = portraitX;
			py = portraitY;
		} else {
			px = landscapeX;
			py = landscapeY;
		}
		// Offsets are relative to the layout centre, in units of its shorter side
		int x = (int) (dragLayout.getWidth() / 2F + (size * px) - (knobSize / 2F));
		int y = (int) (dragLayout.getHeight() / 2F + (size * py) - (knobSize / 2F));
		
		// In that 900x600 example, px 0 gives x = 450 + 0 - 100 = 350. On overflow the stored
		// offset is clamped to the edge value as well, so the state never points outside the area.
		// With width 900, knob 200 and size 600, the limit is ±0.583.
		if (x < 0) {
			px = -(float)(dragLayout.getWidth() - knobSize) / (float)size / 2F;
			x = 0;
		}
		else if (x + knobSize > dragLayout.getWidth()) {
			x = dragLayout.getWidth() - knobSize;
			px = (float)(dragLayout.getWidth() - knobSize) / (float)size / 2F;
		}
		if (y < 0) {
			py = -(float)(dragLayout.getHeight() - knobSize) / (float)size / 2F;
			y = 0;
		}
		else if (y + knobSize > dragLayout.getHeight()) {
			y = dragLayout.getHeight() - knobSize;
			py = (float)(dragLayout.getHeight() - knobSize) / (float)size / 2F;
		}
		if (isUpright()) {
			portraitX = px;
			portraitY = py;
		} else {
			landscapeX = px;
			landscapeY = py;
		}
		// The knob is placed by left and top margins measured from the area's origin.
		params.setMargins(x, y, 0, 0);
		knob.setLayoutParams(params);
	}
	
	private void syncFromKnob() {
		// Takes the knob centre, (left + right) / 2, minus the area centre, divided by size. For
		// example, left 350 and right 550 in a 900-wide area give (350 + 550 - 900) / 600 / 2 = 0.
		float px = (float) (knob.getLeft() + knob.getRight() - dragLayout.getWidth()) / (float) size / 2F;
		float py = (float) (knob.getTop() + knob.getBottom() - dragLayout.getHeight()) / (float) size / 2F;
		if (isUpright()) {
			portraitX = px;
			portraitY = py;
		} else {
			landscapeX = px;
			landscapeY = py;
		}
	}

	public JoystickController(RotateLayout layout, boolean alternateStick) {
		this.context = layout.getContext();
		this.rotateLayout = layout;
		this.alternate = alternateStick;
	}
	
	public final void show() {
		// Views and listeners are wired on the first show only.
		if (null == knob) {
			dragLayout = (DragRelativeLayout) rotateLayout.findViewById(R.id.joystick_drag_area);
			knob = dragLayout.findViewById(R.id.joystick_knob);
			knob.setTag(new DragRelativeLayout.DragTag());
			dragLayout.setReleaseListener(this);
			rotateLayout.findViewById(R.id.joystick_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					if (null != listener) {
						listener.onCancel();
					}
				}
			});
			rotateLayout.findViewById(R.id.joystick_confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					persist();
					if (null != listener) {
						listener.onConfirm();
					}
				}
			});
			rotateLayout.findViewById(R.id.joystick_reset).setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					reset();
				}
			});
			View leftButton = rotateLayout.findViewById(R.id.joystick_left);
			View upButton = rotateLayout.findViewById(R.id.joystick_up);
			View rightButton = rotateLayout.findViewById(R.id.joystick_right);
			View downButton = rotateLayout.findViewById(R.id.joystick_down);
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					moveBy(-0.05f, 0);
				}
			});
			upButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					moveBy(0, -0.05f);
				}
			});
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					moveBy(0.05f, 0);
				}
			});
			downButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					moveBy(0, 0.05f);
				}
			});
		}
		rotateLayout.setVisibility(View.VISIBLE);
		// If the area already has a size, initialise now, because no layout change may follow.
		// This reloads the offsets from Preferences on each such show, so moves that were not
		// persisted are dropped.
		if (dragLayout.getWidth() > 0 && dragLayout.getHeight() > 0) {
			initLayout();
			updateKnobPosition();
		}
		// hide removes this listener again, so a hidden controller stops reacting to layout
		// changes.
		dragLayout.addOnLayoutChangeListener(layoutListener);
	}
	
	public final void setRotation(int rotation) {
		this.rotation = rotation;
		// The rotation decides which offset pair later moves, syncs, saves and resets work on.
		rotateLayout.setAngle(rotation);
	}

	@Override
	public final void onReleased(View v) {
		// Only the knob's release updates the offsets, which are read from its laid-out edges.
		if (knob == v) {
			syncFromKnob();
		}
	}
	
	JoystickListener listener;
	public final void setListener(JoystickListener listener) {
		this.listener = listener;
	}

	public final void hide() {
		rotateLayout.setVisibility(View.GONE);
		if (null != dragLayout) {
			dragLayout.removeOnLayoutChangeListener(layoutListener);
		}
	}
	
	public final void persist() {
		// Reads the knob's laid-out position first, then saves only the pair for the current
		// orientation, under either the normal or the alternate keys.
		syncFromKnob();
		if (isUpright()) {
			if (!alternate) {
				Preferences.setFaceTrackingMidpointHX(context, portraitX);
				Preferences.setFaceTrackingMidpointHY(context, portraitY);
			} else {
				Preferences.setFaceTrackingMidpointStickHX(context, portraitX);
				Preferences.setFaceTrackingMidpointStickHY(context, portraitY);
			}
		} else {
			if (!alternate) {
				Preferences.setFaceTrackingMidpointVX(context, landscapeX);
				Preferences.setFaceTrackingMidpointVY(context, landscapeY);
			} else {
				Preferences.setFaceTrackingMidpointStickVX(context, landscapeX);
				Preferences.setFaceTrackingMidpointStickVY(context, landscapeY);
			}
		}
	}
	
	public final void reset() {
		// Both upright branches give (0, -0.1), a tenth of the shorter side above centre. Sideways
		// rotation resets to (0, -0.2) for either flag.
		if (isUpright()) {
			if (!alternate) {
				portraitX = 0;
				portraitY = -0.1F;
			} else {
				portraitX = 0;
				portraitY = -0.1F;
			}
		} else {
			landscapeX = 0;
			landscapeY = -0.2F;
		}
		// The reset changes only the in-memory offsets; nothing is saved until persist runs.
		updateKnobPosition();
	}
}
