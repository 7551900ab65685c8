/*
 * Receives the result of a reconnect started by LiveStreamConnectionListener.onConnecting and
 * clears its connecting flag on every outcome. A true result runs restartLive, which restores the
 * bar only while the broadcast is running and visible.
 */
package com.torrodor.integration;

import com.torrodor.live.LiveStream2;

final class LiveReconnectListener implements LiveStream2.LiveStreamStateListener {
	final LiveStreamConnectionListener owner;

	LiveReconnectListener(LiveStreamConnectionListener paramOwner) {
		owner = paramOwner;
	}

	@Override
	public final void onCancelled() {
		// Clearing the flag allows LiveStreamConnectionListener.onConnecting to start another reconnect.
		owner.connecting = false;
	}

	@Override
	public final void onFinished(boolean paramBoolean) {
		owner.connecting = false;
		// A true result is treated as a successful reconnect, so the live status is restored.
		if (paramBoolean) {
			owner.restartLive();
		}
	}
}
