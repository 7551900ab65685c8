/*
 * Drives the countdown text view: it is shown on start, updated on each tick, then cleared and
 * hidden at the end.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.camera.CameraCallbacks;

final class ShutterCountdownListener implements CameraCallbacks.RecordingCountdownListener {
	final Main main;

	ShutterCountdownListener(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onCountdownStart() {
		// 0 is View.VISIBLE.
		main.countdownText.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onCountdownTick(final int seconds) {
		// Ticks may arrive off the UI thread, so view updates are posted to it.
		main.runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				// showCountdownTick runs for every tick, zero included, before the text is set.
				Main.showCountdownTick(main, main.countdownText, seconds);
				// Zero is not drawn as text; only positive seconds appear.
				if (seconds > 0) {
					main.countdownText.setText("" + seconds);
				}
			}
		});
	}

	@Override
	public final void onCountdownEnd() {
		// Unlike ticks, start and end touch the view directly, so they must be called on the UI
		// thread.
		main.countdownText.setText("");
		main.countdownText.setVisibility(View.GONE);
	}
}
