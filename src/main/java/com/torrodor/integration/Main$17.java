package com.torrodor.integration;

import android.content.DialogInterface;

/**
 * Same as Main$16, but the flag is always false.
 */
final class Main$17 implements DialogInterface.OnClickListener {
	final Main main;
	final boolean flag;

	Main$17(Main paramMain) {
		main = paramMain;
		flag = false;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		if (paramInt == -1) {
			Main.applyRecordChoice(main, flag);
		}
	}
}
