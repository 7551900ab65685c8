/*
 * Applies a new preview size to the face surface view and the camera view on the UI thread, giving
 * both the same width, height and centering offset relative to the display.
 */
package com.torrodor.integration;

import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

final class PreviewLayoutTask implements Runnable {
	final PreviewSizeListener owner;
	final int width;
	final int height;

	PreviewLayoutTask(PreviewSizeListener paramOwner, int paramInt1, int paramInt2) {
		owner = paramOwner;
		width = paramInt1;
		height = paramInt2;
	}

	@Override
	public final void run() {
		// Both views are centered; negative margins crop equal overflow on each side. For example,
		// width 1440 on a 1080 display gives -180.
		RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) owner.main.faceSurfaceView.getLayoutParams();
		localLayoutParams.width = width;
		localLayoutParams.height = height;
		// Java integer division truncates toward zero, so an odd overflow such as 1081 on 1080
		// gives 0, and a preview narrower than the display, such as 960 on 1080, gives a positive
		// margin of 60.
		localLayoutParams.leftMargin = (-(width - owner.main.displayMetrics.widthPixels) / 2);
		localLayoutParams.topMargin = (-(height - owner.main.displayMetrics.heightPixels) / 2);
		owner.main.faceSurfaceView.setLayoutParams(localLayoutParams);
		// The camera view is positioned in an AbsoluteLayout with the same offset.
		AbsoluteLayout.LayoutParams localLayoutParams2 = (AbsoluteLayout.LayoutParams) owner.main.cameraView.getLayoutParams();
		localLayoutParams2.width = width;
		localLayoutParams2.height = height;
		localLayoutParams2.x = (-(width - owner.main.displayMetrics.widthPixels) / 2);
		localLayoutParams2.y = (-(height - owner.main.displayMetrics.heightPixels) / 2);
		owner.main.cameraView.setLayoutParams(localLayoutParams2);
	}
}
