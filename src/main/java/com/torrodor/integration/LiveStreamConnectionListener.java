/*
 * Turns the camera view's live connection events into status text and recovery. onPrepare starts
 * the stream, onConnecting shows the connecting or reconnecting text and starts at most one
 * reconnect, a disconnect restores the live UI, and a network error shows a dialog that ends the
 * broadcast once the user confirms it.
 */
package com.torrodor.integration;

import com.torrodor.camera.LiveConnectionListener;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.WFApp;

final class LiveStreamConnectionListener implements LiveConnectionListener {
	final Main main;
	/**
	 * Guards reconnect, so only one reconnect attempt runs at a time.
	 */
	boolean connecting;

	LiveStreamConnectionListener(Main paramMain) {
		main = paramMain;
		connecting = false;
	}

	@Override
	public final void onPrepare() {
		main.liveAction.start(new LiveStartListener(this));
	}

	@Override
	public final void onConnecting() {
		// Main.showLiveStatus sets liveReconnecting once the broadcast is on the air, and
		// stopLiveBroadcast clears it.
		if (main.liveReconnecting) {
			main.liveStatusText.setText(R.string.gw_live_reconnecting);
		} else {
			main.liveStatusText.setText(R.string.gw_live_connecting);
		}
		// Repeated onConnecting calls while a reconnect is pending only update the text.
		if (!connecting) {
			connecting = true;
			main.liveAction.reconnect(new LiveReconnectListener(this));
		}
	}

	@Override
	public final void onConnected() {
		// After a first connect the status keeps reading "connecting"; "connected" is shown only
		// after a reconnect.
		if (main.liveReconnecting) {
			main.liveStatusText.setText(R.string.gw_live_connected);
		} else {
			main.liveStatusText.setText(R.string.gw_live_connecting);
		}
	}

	@Override
	public final void onDisconnected() {
		// A disconnect does not start a reconnect by itself. It only restores the UI, and a later
		// onConnecting starts the reconnect.
		restartLive();
	}

	@Override
	public final void onNetworkError() {
		String str = main.getString(R.string.gw_live_networkAbnormal);
		Main.showLiveError(main, "", str);
	}

	final void restartLive() {
		// The UI is restored only for a live broadcast that is still running and visible.
		if ((main.liveRunning) && (main.liveVisible)) {
			WFApp.getInstance().hideProgress();
			Main.hideLiveLoading(main);
			Main.showLiveStatus(main);
		}
	}
}
