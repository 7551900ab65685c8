/*
 * Validates the change-password dialog on OK and, once the inputs pass, sends request 2014111804
 * with the old and new passwords in a Bundle. It holds the dialog's views so that it and
 * PasswordChangeCallback can show errors, the spinner and dismissal.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfiemember.R;

final class PasswordChangeListener implements MessageDialog.ButtonCallback {
	final MemberProfileFragment fragment;
	final EditText oldPassword;
	final EditText newPassword;
	final EditText confirmPassword;
	final TextView errorText;
	final ProgressBar waitProgress;
	final MessageDialog dialog2 ;
	PasswordChangeListener(MemberProfileFragment fragment,EditText oldPassword,EditText newPassword,EditText confirmPassword,TextView errorText,ProgressBar waitProgress,MessageDialog dialog2) {
		 this.fragment = fragment;
		 this.oldPassword = oldPassword;
		 this.newPassword = newPassword;
		 this.confirmPassword = confirmPassword;
		 this.errorText = errorText;
		 this.waitProgress = waitProgress;
		 this.dialog2 = dialog2;
	}
	@Override
	public void onButtonClick() {
		String oldPwString = this.oldPassword.getText().toString();
		String newPwString = this.newPassword.getText().toString();
		String confirmPwString = this.confirmPassword.getText().toString();
		// Checks run in order: if any field is empty, nothing happens and no message is shown; a
		// new password that differs from the confirmation shows a mismatch; a new password equal
		// to the old one shows the same-password error. For example, new "b2" with confirmation
		// "b3" stops at the mismatch before the old password is compared.
		if (!TextUtils.isEmpty(oldPwString) && !TextUtils.isEmpty(newPwString) && !TextUtils.isEmpty(confirmPwString)) {
			if (newPwString.equals(confirmPwString)) {
				if (oldPwString.equals(newPwString)) {
					this.errorText.setVisibility(View.VISIBLE);
					this.errorText.setText(R.string.wf_member_pwd_same_error);
					return;
				}
                // The analytics event is sent only after validation passes.
                fragment.notifyActivity(R.string.ga_member_profile_changepwd);
				// The dialog's own spinner stands in for a progress indicator, since this request
				// does not call setShowProgress.
				this.waitProgress.setVisibility(View.VISIBLE);
				this.errorText.setVisibility(View.GONE);
				Bundle bundle = new Bundle();
				// The "old" and "newpwd" keys are what request 2014111804 receives.
				bundle.putString("old", oldPwString);
				bundle.putString("newpwd", newPwString);
				Request _request = new Request(bundle);
				_request.setBackground(true);
				this.fragment.getMemberApiTask().startRequest(2014111804, _request, new PasswordChangeCallback(this));
			} else {
				this.errorText.setVisibility(View.VISIBLE);
				this.errorText.setText(R.string.wf_member_pwd_mismatch);
			}
		}
	}
}
