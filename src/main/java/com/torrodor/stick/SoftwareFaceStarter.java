package com.torrodor.stick;

import com.torrodor.camera.CameraView;

final class SoftwareFaceStarter implements Runnable {
	final Main main;

	SoftwareFaceStarter(Main main) {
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
