/*
 * Main.initViews registers this one listener on every live bar button, and it dispatches by view
 * id. Each matching branch calls one Main action and returns, so at most one branch runs per tap.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;

final class LiveBarClickListener implements View.OnClickListener {
	final Main main;

	LiveBarClickListener(final Main main) {
		this.main = main;
	}

	@Override
	public final void onClick(final View view) {
		final int id = view.getId();
		if (id == R.id.live_close) {
			// closeLiveBar only hides the bar and clears liveVisible; any stream keeps running.
			Main.closeLiveBar(this.main);
			return;
		}
		if (id == R.id.live_stop) {
			// The broadcast is ended on the platform, then the push and the bar stop.
			this.main.liveAction.stop(new LiveStopListener(this));
			// stopLiveBroadcast runs at once, without waiting for the stop callback. It clears
			// liveRunning and liveReconnecting, stops any recording and hides the bar.
			this.main.stopLiveBroadcast();
			return;
		}
		if (id == R.id.live_publish) {
			// Publish and delete each show a progress dialog that only their callbacks dismiss.
			WFApp.getInstance().showProgressDialog(this.main, "");
			this.main.liveAction.publishLive(new LivePublishListener(this));
			return;
		}
		if (id == R.id.live_delete) {
			WFApp.getInstance().showProgressDialog(this.main, "");
			this.main.liveAction.deleteLive(new LiveDeleteListener(this));
			return;
		}
		if (id == R.id.live_snapshot) {
			// takeSnapshot only posts SnapshotCaptureTask to the UI handler, so the capture
			// happens after this click returns.
			Main.takeSnapshot(this.main);
			return;
		}
		if (id == R.id.live_tracking) {
			Main.toggleFollowFaces(this.main);
			return;
		}
		if (id == R.id.live_switch) {
			Main.switchCamera(this.main);
			return;
		}
		if (id == R.id.live_more) {
			// The overlay is shown only while streaming; otherwise the tap does nothing.
			if (this.main.liveAction.isStreaming()) {
				// showLiveMenu replaces the shared choice panel's options and listener with the
				// records, start and home choices.
				Main.showLiveMenu(this.main);
				this.main.liveOverlay.setVisibility(View.VISIBLE);
			}
			return;
		}
		// This uses the same three platform ids as the separate platform click listener, and other
		// ids are ignored.
		if (id == R.id.live_platform_facebook || id == R.id.live_platform_youtube || id == R.id.live_platform_other) {
			Main.selectLivePlatform(this.main, id);
		}
	}
}
