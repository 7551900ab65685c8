/*
 * Brings the flash controls into line with the current camera after a capture event: a pending
 * flash timeout runs at once, the flash button is enabled except on camera id 1, and the infrared
 * toggle is refreshed.
 */
package com.torrodor.integration;

import android.view.View;

final class FlashButtonRefreshTask implements Runnable {
	final CameraCaptureListener owner;

	FlashButtonRefreshTask(CameraCaptureListener paramOwner) {
		owner = paramOwner;
	}

	@Override
	public final void run() {
		// hideFlashLightTip runs flashTask immediately, and flashTask itself closes a panel tagged
		// FlashLight, so the check below may find the panel already closed.
		if (owner.main.flashTask != null) {
			Main.hideFlashLightTip(owner.main);
		}
		// Camera id 1 has no flash here, so the button is disabled. A flash panel that is open
		// gets closed.
		if (owner.main.cameraView.getCameraId() == 1) {
			owner.main.flashButton.setEnabled(false);
			// A tag of "FlashLight" with visibility 0 means the flash panel is currently shown.
			if ((owner.main.overlayPanel.getTag() != null) && (owner.main.overlayPanel.getTag().equals("FlashLight")) && (owner.main.overlayPanel.getVisibility() == 0)) {
				owner.main.overlayPanel.removeAllViews();
				owner.main.overlayPanel.setVisibility(View.GONE);
			}
			owner.main.flashButton.setAlpha(0.5F);
		} else {
			owner.main.flashButton.setEnabled(true);
			owner.main.flashButton.setAlpha(1.0F);
		}
		// This step does not depend on the camera: the infrared toggle is enabled only while a
		// remote is connected.
		owner.main.refreshInfraredState();
	}
}
