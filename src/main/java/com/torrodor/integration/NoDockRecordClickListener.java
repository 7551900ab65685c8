/*
 * Dialog button handler that calls Main.applyRecordChoice with false only for the positive button
 * (-1); every other button changes nothing.
 */
package com.torrodor.integration;

import android.content.DialogInterface;

/**
 * Same as RecordChoiceClickListener, but the flag is always false.
 */
final class NoDockRecordClickListener implements DialogInterface.OnClickListener {
	final Main main;
	final boolean flag;

	NoDockRecordClickListener(Main paramMain) {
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
