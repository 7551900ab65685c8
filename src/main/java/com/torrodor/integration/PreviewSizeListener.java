/*
 * Receives camera preview size changes and hands the width and height, together with itself as
 * owner, to a PreviewLayoutTask that resizes the views.
 */
package com.torrodor.integration;

import com.torrodor.camera.CameraView;

final class PreviewSizeListener implements CameraView.SizeListener {
	final Main main;

	PreviewSizeListener(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onSizeChanged(int paramInt1, int paramInt2) {
		// Size changes may arrive off the UI thread, so the layout update is posted to it.
		main.runOnUiThread(new PreviewLayoutTask(this, paramInt1, paramInt2));
	}
}
