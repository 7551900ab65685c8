/*
 * Turns a speed picked in the chooser from Main.showFastSpeedChooser into a recording. The speed
 * is logged with the dock connection, recording starts at that factor, and the panel hides.
 */
package com.torrodor.integration;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.gui.ChoicePanel;

/**
 * Starts fast video at the speed picked in the choice panel.
 */
final class FastSpeedChoiceListener implements ChoicePanel.ChoiceListener {
    final Main main;

    FastSpeedChoiceListener(final Main main) {
        this.main = main;
    }

    @Override
    public void onChoiceSelected(final String s) {
        // Choice strings must be integers, otherwise Integer.valueOf throws NumberFormatException.
        final int speed = Integer.valueOf(s);
        AnalyticsTracker.getInstance().trackVideoFast(this.main.deviceManager.getDockConnection(), speed);
        // Any speed other than 1 skips the follow-faces question in startRecording, which then
        // posts RecordingStartTask directly.
        this.main.startRecording(speed);
        this.main.choicePanel.hide();
    }
}
