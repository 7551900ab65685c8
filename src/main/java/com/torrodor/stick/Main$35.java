package com.torrodor.stick;

import com.torrodor.camera.CameraView;

/**
 * 按新的预览尺寸居中调整相机视图和人脸图层
 */
final class Main$35 implements CameraView.SizeListener {
	final Main main;

	Main$35(Main main) {
		this.main = main;
	}

	/**
	 * Layout changes must run on the UI thread, so they are posted there.
	 */
	@Override
	public final void onViewSize(int width, int height) {
		main.runOnUiThread(new Main$35$1(this, width, height));
	}
}
