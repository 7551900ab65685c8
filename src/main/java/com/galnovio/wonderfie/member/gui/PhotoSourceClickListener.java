/*
 * Reacts to the avatar-source chooser. It records the chosen label, then opens the album for item
 * 0, or for item 1 requests camera permission with code 1000. The camera opens when permission is
 * already held, or later through the fragment's onRequestPermissionsResult.
 */
package com.galnovio.wonderfie.member.gui;

import android.content.DialogInterface;

import com.galnovio.loader.PermissionUtils;
import com.galnovio.wonderfie.util.DialogUtils;
import com.galnovio.wonderfiemember.R;

final class PhotoSourceClickListener implements DialogInterface.OnClickListener {
	final MemberProfileFragment fragment;
	final String[] photoSources;
	PhotoSourceClickListener(MemberProfileFragment fragment,String[] photoSources) {
		 this.fragment = fragment;
		 this.photoSources = photoSources;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// photoSources is the same array shown in the dialog, so which indexes the label the user
		// tapped.
		fragment.navigateTo(R.string.ga_member_profile_changephoto, photoSources[which]);
		if (which == 0) {
			DialogUtils.pickFromAlbum(fragment.getActivity());
		} else if (which == 1) {
			PermissionUtils.checkAndRequestPermission(fragment.getActivity(), "android.permission.CAMERA", 1000, new CameraPermissionCallback(this));
		}
	}
}
