/*
 * Advances Main's countdown to the next entry of timerOptions, redraws the timer icon and saves
 * the value in Preferences. It then schedules a delayed analytics report of the chosen value on
 * Main's handler.
 */
package com.torrodor.stick;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.lib.Preferences;

/**
 * 切换倒计时
 */
final class TimerCycler implements Runnable {
	final Main main;

	TimerCycler(Main main) {
		this.main = main;
	}

	@Override
	public final void run() {
		// Cycles to the next timer option and wraps to the first after the last.
		int idx = main.timerOptions.indexOf(main.timerSeconds);
		if (idx == main.timerOptions.size() - 1) {
			idx = 0;
		} else {
			idx++;
		}
		main.timerSeconds = (Integer) main.timerOptions.get(idx);
		main.updateTimerIcon();
		Preferences.setTimerSecNew(main, main.timerSeconds);
		// Debounce: each switch cancels the pending analytics post, so only the value left 2 s
		// after the last switch is reported.
		if (main.handler != null) {
			if (main.pendingRunnable != null) {
				main.handler.removeCallbacks(main.pendingRunnable);
				main.pendingRunnable = null;
			}
			// The report reads main.timerSeconds when it runs, not when it is posted, so it sends
			// the value current 2 s after the last switch.
			main.pendingRunnable = new Runnable() {
				@Override
				public final void run() {
					/**
					 * ------切换倒计时------
					 */
					AnalyticsTracker.getInstance().trackStickCountdown(
							main.stickDevice, main.timerSeconds);
				}
			};
			main.handler.postDelayed(main.pendingRunnable, 2000L);
		}
	}
}
