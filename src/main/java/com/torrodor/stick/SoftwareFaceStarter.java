/*
 * Switches Main into software face tracking. It enables the face button, saves both the face-mode
 * choice and software mode as true, and then shows the face surface.
 */
package com.torrodor.stick;

import com.torrodor.camera.CameraView;

final class SoftwareFaceStarter implements Runnable {
	final Main main;

	SoftwareFaceStarter(Main main) {
		this.main = main;
	}

	@Override
	public final void run() {
		Main.enableFaceButton(main);
		CameraView.setFaceModeChosen(main, true);
		CameraView.setSoftwareFaceMode(main, true);
		main.showFaceSurface();
	}
}
