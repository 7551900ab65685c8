/*
 * Sends platform taps to Main.selectLivePlatform, which maps the Facebook id to 0, the YouTube id
 * to 1 and the other id to 2, and stops a running stream before switching.
 */
package com.torrodor.integration;

import android.view.View;

import com.torrodor.ui.R;

final class LivePlatformClickListener implements View.OnClickListener {
	final Main main;

	LivePlatformClickListener(final Main main) {
		this.main = main;
	}

	@Override
	public final void onClick(final View view) {
		final int id = view.getId();
		// Only the three platform ids are forwarded, with the id passed through unchanged.
		if (id == R.id.live_platform_facebook || id == R.id.live_platform_youtube || id == R.id.live_platform_other) {
			Main.selectLivePlatform(this.main, id);
		}
	}
}
