/*
 * Turns commands received from the BLE dock into actions on Main, such as photo, recording, zoom,
 * face tracking and camera switching, and logs most of them to analytics. Command 807 sets
 * cameraPolling and 809 sets sensorPolling before starting a zoom repeat thread with this handler.
 * Command 810 clears both flags. They are volatile, so threads reading them see the change.
 */
package com.torrodor.stick;

import com.torrodor.analytics.AnalyticsTracker;
import com.torrodor.ble.BleDockManager;

final class DockCommandHandler implements BleDockManager.CommandCallback {
	/**
	 * Set by 809 just before ZoomOutRepeatThread starts; cleared by 810.
	 */
	volatile boolean sensorPolling;
	/**
	 * Set by 807 just before ZoomInRepeatThread starts; cleared by 810.
	 */
	volatile boolean cameraPolling;
	final Main main;

	DockCommandHandler(Main main) {
		this.main = main;
	}

	/**
	 * Handles dock commands; all are ignored until cameraView exists.
	 */
	@Override
	public final void onCommand(int cmd, byte[] body) {
		if (main.cameraView == null) {
			return;
		}
		switch (cmd) {
		// Rebinds listeners, restarts the BLE scan and clears the selected device.
		case 800: {
			main.bindDeviceListeners();
			main.startBleScan();
			if (main.deviceLink != null) {
				main.deviceLink.setConnectedDevice(null);
				main.deviceLink.refresh();
				main.startDeviceScan();
			}
			break;
		}
		case 804: {
			if (main.cameraView.recording) {
				// While recording, the picture goes through the recording path without showing the
				// controls first.
				Main.takePictureWhileRecording(main);
			} else {
				main.showControls();
				Main.takePictureNow(main);
			}
			AnalyticsTracker.getInstance().trackTakePicFast(
					main.stickDevice, Main.getCameraFacing(main));
			break;
		}
		// Stopping is allowed only 2 s after recording started, so a quick double press will not
		// end the recording at once.
		case 805: {
			if (main.cameraView.recording) {
				// Example: with startTime 10000 and now 11500 the gap is 1500, not over 2000, so
				// the press is ignored; at 12001 recording stops.
				if (System.currentTimeMillis() - main.startTime.longValue() > 2000L) {
					main.toggleRecording();
				}
			} else {
				main.showControls();
				// Before a new recording starts, the face tracker stops and the UI resets.
				main.faceTracker.stop();
				main.resetUi();
				Main.startRecording(main);
				AnalyticsTracker.getInstance().trackVideoFast(
						main.stickDevice, Main.getCameraFacing(main));
			}
			break;
		}
		case 806: {
			main.showControls();
			Main.zoomIn(main, true);
			AnalyticsTracker.getInstance().trackRemoteZoomClick(
					main.stickDevice, true);
			break;
		}
		case 807: {
			main.showControls();
			this.cameraPolling = true;
			new ZoomInRepeatThread(this).start();
			AnalyticsTracker.getInstance().trackRemoteZoomLongClick(
					main.stickDevice, true);
			break;
		}
		case 808: {
			main.showControls();
			Main.zoomOut(main, true);
			AnalyticsTracker.getInstance().trackRemoteZoomClick(
					main.stickDevice, false);
			break;
		}
		case 809: {
			main.showControls();
			this.sensorPolling = true;
			new ZoomOutRepeatThread(this).start();
			AnalyticsTracker.getInstance().trackRemoteZoomLongClick(
					main.stickDevice, false);
			break;
		}
		case 810: {
			this.sensorPolling = false;
			this.cameraPolling = false;
			break;
		}
		case 811: {
			if (main.faceTracker != null) {
				// Command 811 is passed to the face tracker unchanged; with no tracker it is
				// dropped.
				main.faceTracker.handleCommand(cmd);
			}
			break;
		}
		// In video mode the remote toggles tracking only while recording; in other modes it
		// selects the face button first, then toggles.
		case 812: {
			main.showControls();
			if (main.modeIndex == 2) {
				if (main.cameraView.recording) {
					if (!main.isTracking()) {
						// In video mode while not recording, the command changes nothing but is
						// still logged below.
						main.startFaceTracking();
					} else {
						main.stopFaceTracking();
					}
				}
			} else {
				if (!main.faceButton.isSelected()) {
					Main.selectFaceButton(main);
				}
				Main.toggleFaceTracking(main);
			}
			AnalyticsTracker.getInstance().trackRemoteFaceTracking(
					main.stickDevice, main.isTracking());
			break;
		}
		case 813: {
			main.showControls();
			// Mode changes are blocked while recording.
			if (main.cameraView.recording) {
				break;
			}
			Main.switchToOtherCamera(main);
			AnalyticsTracker.getInstance().trackArrowClickMode(
					main.stickDevice, Main.getCameraFacing(main));
			break;
		}
		}
	}
}
