/*
 * Handles OK in the change-name dialog: reads the edit box and sends request 2014111803 with the
 * name through the fragment's shared task. An empty name sends nothing.
 */
package com.galnovio.wonderfie.member.gui;

import android.text.TextUtils;
import android.widget.EditText;

import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfiemember.R;

final class NameChangeListener implements MessageDialog.ButtonCallback {
	final MemberProfileFragment fragment;
	final EditText nameEatable;
	NameChangeListener(MemberProfileFragment fragment,EditText nameEatable) {
		 this.fragment = fragment;
		 this.nameEatable = nameEatable;
	}
	@Override
	public void onButtonClick() {
		String nameString = this.nameEatable.getText().toString();
		if (!TextUtils.isEmpty(nameString)) {
            fragment.notifyActivity(R.string.ga_member_profile_changename);
			Request _request = new Request(nameString);
			_request.setBackground(true);
			_request.setShowProgress(true);
			// The callback gets the submitted string so it can update the views with exactly what
			// was sent.
			this.fragment.getMemberApiTask().startRequest(2014111803, _request, new NameChangeCallback(this,nameString));
			
		}
	}
}
