/*
 * When the name-change request returns, a result whose isSuccess() is true becomes an
 * update-failed toast with its message. Otherwise the typed name is applied to both name views
 * through the fragment and a local broadcast announces it.
 */
package com.galnovio.wonderfie.member.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfiemember.R;

final class NameChangeCallback implements ResultCallback {
	final NameChangeListener listener;
	/**
	 * The name as typed when OK was pressed, kept because the request result does not carry it
	 * back.
	 */
	final String nameString;
	NameChangeCallback(NameChangeListener listener,String nameString) {
		this.listener = listener;
		this.nameString = nameString;
	}
	@Override
	public void onResult(Result _result) {
		if (_result.isSuccess()) {
			Toast.makeText(listener.fragment.getActivity(), listener.fragment.getString(R.string.wf_member_update_failed) + ":" + _result.getMessage(), Toast.LENGTH_SHORT).show();
		} else {
			listener.fragment.setProfileName(this.nameString);
			WFApp.getInstance().sendLocalBroadcast("com.galnovio.wonderfie.action.member_updatename", null);
		}
	}
}
