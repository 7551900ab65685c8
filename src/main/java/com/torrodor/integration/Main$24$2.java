package com.torrodor.integration;

import com.torrodor.live.LiveStream2;

final class Main$24$2 implements LiveStream2.LiveStreamStateListener {
	final Main$24 owner;

	Main$24$2(Main$24 paramOwner) {
		owner = paramOwner;
	}

	@Override
	public final void onCancelled() {
		// Clearing the flag allows Main$24.onConnecting to start another reconnect.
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
