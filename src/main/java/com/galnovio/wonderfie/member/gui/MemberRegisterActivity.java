/*
 * Shows either the mobile or the email registration fragment, chosen by MemberConfig.loginType.
 * After recreation it reattaches the same fragment by tag. Key presses are offered to the mobile
 * fragment before the default handling.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfiemember.R;

public class MemberRegisterActivity extends BaseActivity {

	/**
	 * Only the field for the chosen mode is set; the other stays null.
	 */
	private MobileRegisterFragment mobileFragment;
	private RegisterFragment emailFragment;

	@Override
	protected final int getLayoutId() {
		return R.layout.wf_fragment_container;
	}

	@Override
	protected final String getActionBarTitle() {
		return getString(R.string.wf_member_register);
	}

	@Override
	protected final void onAfterContent(Bundle savedInstanceState) {
		// Any loginType other than exactly "mobile", null included, picks the email form.
		if("mobile".equals(MemberConfig.loginType)){
			if(savedInstanceState == null){
				mobileFragment = new MobileRegisterFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
						mobileFragment, "memberregistermobile").commit();
			}else{
				mobileFragment = (MobileRegisterFragment)getSupportFragmentManager()
						.findFragmentByTag("memberregistermobile");
			}
		}else{
			if(savedInstanceState == null){
				emailFragment = new RegisterFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
						emailFragment, "memberregisteremail").commit();
			}else{
				emailFragment = (RegisterFragment)getSupportFragmentManager()
						.findFragmentByTag("memberregisteremail");
			}
		}
	}

	@Override
	protected final String getPageName() {
		return getString(R.string.ga_member_register);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A key the mobile fragment handles is consumed here. In email mode mobileFragment is
		// null, so keys go straight to the default handling.
		if(mobileFragment != null && mobileFragment.handleBackKey(keyCode)){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
