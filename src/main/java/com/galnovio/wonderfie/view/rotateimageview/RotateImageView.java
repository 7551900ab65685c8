package com.galnovio.wonderfie.view.rotateimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A camera button whose icon turns to stay upright as the phone is turned: setDegree takes the
 * phone's rotation (0, 90, 180, 270) and the icon turns the other way, by the shorter way round.
 */
public class RotateImageView extends ImageView {
	private static final long TURN_MS = 200;

	private int degree;

	public RotateImageView(Context context) {
		super(context);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDegree(int degree) {
		// The icon turns against the phone. The outer % keeps 0 at 0, so 90 gives 270.
		int target = (360 - degree % 360) % 360;
		if (target == this.degree) {
			return;
		}
		float from = getRotation();
		// This is the shortest turn, from -180 to 179: from 0 towards 270 gives -90, not +270.
		// Adding it to the current rotation keeps an interrupted turn smooth.
		float delta = ((target - from) % 360 + 540) % 360 - 180;
		this.degree = target;
		animate().rotation(from + delta).setDuration(TURN_MS).start();
	}
}
