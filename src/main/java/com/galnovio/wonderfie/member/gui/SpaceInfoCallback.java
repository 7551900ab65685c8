/*
 * Handles the storage-info result. A result whose isSuccess() is true is shown as a toast;
 * otherwise its JSONObject data is stored under "member_space" in the "data" preferences and drawn
 * through updateSpaceUsage.
 */
package com.galnovio.wonderfie.member.gui;

import android.content.Context;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;

import org.json.JSONObject;

final class SpaceInfoCallback implements ResultCallback {
	final MemberProfileFragment fragment;
	 SpaceInfoCallback(MemberProfileFragment fragment) {
		 this.fragment = fragment;
	}
	@Override
	public void onResult(Result _result) {
		if (_result.isSuccess()) {
			Toast.makeText(fragment.getActivity(), _result.getMessage(), Toast.LENGTH_SHORT).show();
		} else {
			JSONObject result = (JSONObject) _result.getData();
			// commit writes synchronously, so the next onActivityCreated reads this copy before
			// its own request returns.
			WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("member_space", result.toString()).commit();
			fragment.updateSpaceUsage(result);
		}
	}
}
