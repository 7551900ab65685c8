/*
 * Follows the stream start that LiveStreamConnectionListener.onPrepare requests. Progress steps
 * update the shared progress view while the bar is visible; readiness hides that view and calls
 * Main.onLiveReady; failure hides it and tears the broadcast down.
 */
package com.torrodor.integration;

import com.torrodor.live.LiveStream2;
import com.galnovio.wonderfie.WFApp;

final class LiveStartListener implements LiveStream2.LiveStreamListener {
	final LiveStreamConnectionListener owner;

	LiveStartListener(LiveStreamConnectionListener paramOwner) {
		owner = paramOwner;
	}

	@Override
	public final void onReady() {
		WFApp.getInstance().hideProgress();
		// onLiveReady sets liveRunning and posts LiveStreamStartTask, which starts the camera's
		// live push.
		Main.onLiveReady(owner.main);
	}

	@Override
	public final void onProgress(int paramInt, String paramString) {
		if (owner.main.liveVisible) {
			// Percent is computed against 23 steps; for example, step 23 gives 100% and step 5
			// gives 21%.
			paramString = paramString + (int)(100.0D * paramInt / 23.0D) + "%";
			WFApp.getInstance().showProgress(owner.main, paramString, owner.main.uiRotation, false, true);
		}
	}

	@Override
	public final void onFailure() {
		WFApp.getInstance().hideProgress();
		// The broadcast is torn down only if it is still running and visible.
		if ((owner.main.liveRunning) && (owner.main.liveVisible)) {
			owner.main.stopLiveBroadcast();
			owner.main.setRecordState(0);
		}
	}
}
