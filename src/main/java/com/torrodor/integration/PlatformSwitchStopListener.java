/*
 * Finishes a live platform switch after the stream stops: it hides progress, switches liveAction
 * to the stored code, refreshes the share icon and hides the live bar. A failed stop only hides
 * progress and leaves the platform unchanged.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.live.LiveStream2;
import com.galnovio.wonderfie.WFApp;

final class PlatformSwitchStopListener implements LiveStream2.LiveStreamStopListener {
	final Main main;
	final int code;

	PlatformSwitchStopListener(Main paramMain, int paramInt) {
		main = paramMain;
		code = paramInt;
	}

	@Override
	public final void onStopped() {
		WFApp.getInstance().hideProgress();
		// The platform is switched only after the old stream has fully stopped.
		main.liveAction.switchPlatform(code);
		main.refreshLiveShareIcon();
		main.liveBar.setVisibility(View.GONE);
	}

	@Override
	public final void onStopFailed() {
		WFApp.getInstance().hideProgress();
	}
}
