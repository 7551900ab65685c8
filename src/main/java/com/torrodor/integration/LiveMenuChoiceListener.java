/*
 * Acts on the live menu built by Main.showLiveMenu. "records" opens the past broadcasts screen,
 * "start" opens the setup screen for the selected platform and waits for its result, and "home"
 * runs the exit confirmation.
 */
package com.torrodor.integration;

import android.content.Intent;

import com.torrodor.gui.ChoicePanel;
import com.galnovio.wonderfie.member.live.BroadcastLiveRecordActivity;

final class LiveMenuChoiceListener implements ChoicePanel.ChoiceListener {
	final Main main;

	LiveMenuChoiceListener(final Main main) {
		this.main = main;
	}

	@Override
	public final void onChoiceSelected(final String str) {
		if ("records".equals(str)) {
			this.main.startActivity(new Intent(this.main,
					BroadcastLiveRecordActivity.class));
		} else if ("start".equals(str)) {
			// Platform 0 starts Facebook and 1 starts YouTube; any other value starts nothing, and
			// the panel still closes.
			if (this.main.liveAction.getPlatform() == 0) {
				// The setup screen answers in Main.onActivityResult, which replaces liveAction
				// with the returned stream and starts streaming.
				this.main.startFacebookLive();
			} else if (this.main.liveAction.getPlatform() == 1) {
				this.main.startYoutubeLive();
			}
		} else if ("home".equals(str)) {
			// onBackPressed is overridden to show the exit dialog, so "home" does not leave the
			// screen directly.
			this.main.onBackPressed();
		}
		// The panel is dismissed for every choice string, including ones that match none of the
		// branches.
		this.main.choicePanel.dismiss();
	}
}
