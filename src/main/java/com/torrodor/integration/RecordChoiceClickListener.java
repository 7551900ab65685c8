/*
 * Holds one boolean for the lifetime of the instance and passes it to Main.applyRecordChoice on
 * the positive button. The DialogInterface argument is ignored, and the dialog is not dismissed
 * here.
 */
package com.torrodor.integration;

import android.content.DialogInterface;

/**
 * Confirms the record choice dialog with the flag fixed at construction.
 */
final class RecordChoiceClickListener implements DialogInterface.OnClickListener {
	final Main main;
	final boolean flag;

	RecordChoiceClickListener(Main paramMain, boolean paramBoolean) {
		main = paramMain;
		flag = paramBoolean;
	}

	@Override
	public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
		// -1 is DialogInterface.BUTTON_POSITIVE; other buttons do nothing.
		if (paramInt == -1) {
			Main.applyRecordChoice(main, flag);
		}
	}
}
