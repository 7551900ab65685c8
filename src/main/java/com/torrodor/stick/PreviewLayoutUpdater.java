package com.torrodor.stick;

import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

final class PreviewLayoutUpdater implements Runnable {
	final PreviewSizeListener this$1;
	final int val$height;
	final int val$width;

	PreviewLayoutUpdater(PreviewSizeListener main2, int width, int height) {
		this.this$1 = main2;
		this.val$width = width;
		this.val$height = height;
	}

	@Override
	public final void run() {
		RelativeLayout.LayoutParams faceLayout = (RelativeLayout.LayoutParams) this$1.main.faceSurfaceView
				.getLayoutParams();
		faceLayout.width = this.val$width;
		faceLayout.height = this.val$height;
		faceLayout.leftMargin = -(this.val$width - this$1.main.displayMetrics.widthPixels)
				/ 2;
		faceLayout.topMargin = -(this.val$height - this$1.main.displayMetrics.heightPixels)
				/ 2;
		this$1.main.faceSurfaceView.setLayoutParams(faceLayout);
		AbsoluteLayout.LayoutParams absoluteLayout = (AbsoluteLayout.LayoutParams) this$1.main.cameraView
				.getLayoutParams();
		absoluteLayout.width = this.val$width;
		absoluteLayout.height = this.val$height;
		absoluteLayout.x = -(this.val$width - this$1.main.displayMetrics.widthPixels)
				/ 2;
		absoluteLayout.y = -(this.val$height - this$1.main.displayMetrics.heightPixels)
				/ 2;
		this$1.main.cameraView.setLayoutParams(absoluteLayout);
	}
}
