package com.torrodor.integration;

import com.torrodor.camera.CameraView;

final class Main$43 implements CameraView.SizeListener {
	final Main main;

	Main$43(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onSizeChanged(int paramInt1, int paramInt2) {
		// Size changes may arrive off the UI thread, so the layout update is posted to it.
		main.runOnUiThread(new Main$43$1(this, paramInt1, paramInt2));
	}
}
