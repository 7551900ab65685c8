/*
 * Receives a new preview size from the camera view and passes width and height to a
 * PreviewLayoutUpdater. That updater reaches Main through this listener's main field.
 */
package com.torrodor.stick;

import com.torrodor.camera.CameraView;

/**
 * 按新的预览尺寸居中调整相机视图和人脸图层
 */
final class PreviewSizeListener implements CameraView.SizeListener {
	final Main main;

	PreviewSizeListener(Main main) {
		this.main = main;
	}

	/**
	 * Layout changes must run on the UI thread, so they are posted there.
	 */
	@Override
	public final void onViewSize(int width, int height) {
		main.runOnUiThread(new PreviewLayoutUpdater(this, width, height));
	}
}
