/*
 * Opens the profile fragment's camera once camera permission is granted, reaching the fragment
 * through the photo-source listener that created it.
 */
package com.galnovio.wonderfie.member.gui;

import com.galnovio.loader.PermissionUtils;

 final class CameraPermissionCallback implements PermissionUtils.GrantedCallback {
	final PhotoSourceClickListener listener;
	CameraPermissionCallback(PhotoSourceClickListener listener) {
		this.listener = listener;
	}
	@Override
	public void onGranted() {
		listener.fragment.openCamera();
	}
}
