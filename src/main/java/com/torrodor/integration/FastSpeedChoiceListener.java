package com.torrodor.integration;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.gui.ChoicePanel;

/**
 * Starts fast video at the speed picked in the choice panel.
 */
final class FastSpeedChoiceListener implements ChoicePanel.ChoiceListener {
    final Main this$0;

    FastSpeedChoiceListener(final Main this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onChoiceSelected(final String s) {
        // Choice strings must be integers, otherwise Integer.valueOf throws NumberFormatException.
        final int speed = Integer.valueOf(s);
        AnalyticsTracker.getInstance().trackVideoFast(this.this$0.deviceManager.getDockConnection(), speed);
        this.this$0.startRecording(speed);
        this.this$0.choicePanel.hide();
    }
}
