/*
 * Handles the exit confirmation from Main.onBackPressed. That dialog sets this one listener on
 * both its buttons, so the negative button also reaches onClick, where it changes nothing.
 */
package com.torrodor.integration;

import android.content.DialogInterface;

import com.torrodor.lib.PackageChecker;

final class ExitDialogClickListener implements DialogInterface.OnClickListener {
	final Main main;

	ExitDialogClickListener(Main paramMain) {
		main = paramMain;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		// -1 is BUTTON_POSITIVE. exitApp is used for supported packages; otherwise only this
		// activity finishes.
		if (paramInt == -1) {
			if (PackageChecker.isSupportedPackage(main)) {
				main.exitApp();
			} else {
				main.finish();
			}
		}
	}
}
