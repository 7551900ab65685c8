/*
 * Handles the password-change result: a result whose isSuccess() is false dismisses the dialog.
 * Otherwise it hides the spinner and shows the message, mapped through MemberUtils, in the
 * dialog's error text.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.View;

import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.member.MemberUtils;

final class PasswordChangeCallback implements ResultCallback {
	final PasswordChangeListener listener;
	PasswordChangeCallback(PasswordChangeListener listener) {
		this.listener = listener;
	}
	@Override
	public void onResult(Result result) {
		if (!result.isSuccess()) {
			this.listener.dialog2.dismiss();
		} else {
			this.listener.waitProgress.setVisibility(View.GONE);
			this.listener.errorText.setVisibility(View.VISIBLE);
			this.listener.errorText.setText(MemberUtils.getStringResource(result.getMessage()));
		}
	}
}
