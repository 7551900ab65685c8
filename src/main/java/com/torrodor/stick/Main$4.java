package com.torrodor.stick;

import com.torrodor.camera.CameraView;

final class Main$4 implements Runnable {
	final Main main;

	Main$4(Main main) {
		this.main = main;
	}

	@Override
	public final void run() {
		Main.access$3600(main);
		CameraView.setFaceModeChosen(main, true);
		CameraView.setSoftwareFaceMode(main, true);
		main.showFaceSurface();
	}
}
