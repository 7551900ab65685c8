/*
 * Each dock or remote update gets its own instance of this listener. onStart builds one progress
 * dialog whose max is the total, onProgress adds to it, and onStop or onFailure closes it before
 * showing the result message. The dialog is the only state, and each start replaces it.
 */
package com.torrodor.integration;

import android.app.ProgressDialog;

import com.torrodor.ble.IspSender;
import com.torrodor.ui.R;

/**
 * Shows progress for an ISP update, then a result message when it succeeds or fails.
 */
final class FirmwareUpdateListener implements IspSender.Listener {
	/**
	 * Null until the first onStart. The reference is kept after dismissal, which is why
	 * dismissProgress also checks isShowing.
	 */
	private ProgressDialog progressDialog;
	final Main main;

	FirmwareUpdateListener(Main paramMain) {
		main = paramMain;
	}

	/**
	 * Dismissing while the activity is finishing is skipped. It is also safe to call before
	 * onStart, when no dialog exists yet.
	 */
	private void dismissProgress() {
		if ((!main.isFinishing()) && (progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
	}

	@Override
	public final void onFailure() {
		dismissProgress();
		// showMessageDialog shows nothing once the activity is finishing, which matches the
		// finishing check in dismissProgress.
		Main.showMessageDialog(main, main.getString(R.string.ispErrorTitle), main.getString(R.string.ispErrorMsg));
	}

	@Override
	public final void onProgress(int paramInt) {
		// Progress reported before any onStart is dropped.
		if (progressDialog != null) {
			// Progress values are increments added to the bar, not absolute positions.
			progressDialog.incrementProgressBy(paramInt);
		}
	}

	@Override
	public final void onStart(int paramInt) {
		// Any earlier dialog is closed first, so a restart does not stack dialogs.
		dismissProgress();
		progressDialog = new ProgressDialog(main);
		progressDialog.setTitle(main.getString(R.string.ispDockTitleBarDialog));
		progressDialog.setMessage(main.getString(R.string.ispMsgBarDialog));
		// 1 is ProgressDialog.STYLE_HORIZONTAL. The max is the total count from the sender.
		progressDialog.setProgressStyle(1);
		progressDialog.setProgress(0);
		progressDialog.setMax(paramInt);
		// The dialog cannot be cancelled, so only onStop or onFailure close it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public final void onStop() {
		dismissProgress();
		Main.showMessageDialog(main, main.getString(R.string.ispAlertTitle), main.getString(R.string.ispUpdateSuccess));
	}
}
