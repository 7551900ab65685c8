/*
 * Runs on the UI thread to resize the face surface and the camera view to the given preview size.
 * It centres both on the screen using Main's display metrics.
 */
package com.torrodor.stick;

import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

final class PreviewLayoutUpdater implements Runnable {
	final PreviewSizeListener listener;
	final int height;
	final int width;

	PreviewLayoutUpdater(PreviewSizeListener listener, int width, int height) {
		this.listener = listener;
		this.width = width;
		this.height = height;
	}

	@Override
	public final void run() {
		RelativeLayout.LayoutParams faceLayout = (RelativeLayout.LayoutParams) listener.main.faceSurfaceView
				.getLayoutParams();
		faceLayout.width = this.width;
		faceLayout.height = this.height;
		// Each margin is minus half the overflow, with integer division. A 1440-wide preview on a
		// 1080-wide screen gives -(1440 - 1080) / 2 = -180, so 180 px hang off each side.
		faceLayout.leftMargin = -(this.width - listener.main.displayMetrics.widthPixels)
				/ 2;
		faceLayout.topMargin = -(this.height - listener.main.displayMetrics.heightPixels)
				/ 2;
		listener.main.faceSurfaceView.setLayoutParams(faceLayout);
		// The camera view sits in an AbsoluteLayout, so the same centring goes into x and y
		// instead of margins.
		AbsoluteLayout.LayoutParams absoluteLayout = (AbsoluteLayout.LayoutParams) listener.main.cameraView
				.getLayoutParams();
		absoluteLayout.width = this.width;
		absoluteLayout.height = this.height;
		absoluteLayout.x = -(this.width - listener.main.displayMetrics.widthPixels)
				/ 2;
		absoluteLayout.y = -(this.height - listener.main.displayMetrics.heightPixels)
				/ 2;
		listener.main.cameraView.setLayoutParams(absoluteLayout);
	}
}
