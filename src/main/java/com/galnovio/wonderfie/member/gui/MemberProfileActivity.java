/*
 * Hosts the member profile fragment full screen with the action bar hidden. It keeps a reference
 * to the fragment across recreation by looking it up by tag, and passes activity results and
 * permission results on to it. logout signs the member out on the server, then locally, then from
 * Facebook, before it notifies the caller.
 */
package com.galnovio.wonderfie.member.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiemember.R;

public class MemberProfileActivity extends MemberLoginBaseActivity {

    /**
     * Set in onAfterContent. After recreation it holds whatever the tag lookup finds, which can be
     * null, so every use checks it first.
     */
    MemberProfileFragment profileFragment;

    @Override
    protected final int getLayoutId() {
        return R.layout.wf_fragment_container;
    }

    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {
        getActionBar().hide();
        if(savedInstanceState == null){
            profileFragment = new MemberProfileFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, profileFragment, "memberprofile").commit();
        }else{
            // This tag must match the one used when the fragment was added in the branch above.
            profileFragment = (MemberProfileFragment)getSupportFragmentManager().findFragmentByTag("memberprofile");
        }
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_member_profile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on, including results for requests the activity itself started.
        if(profileFragment != null)
            profileFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(profileFragment != null){
            profileFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Signs out on the server, ends the login here and the Facebook session, then runs the
     * callback (msg null).
     */
    final void logout(MessageHandler callback) {
        MemberApi.signOut();
        MemberManager.getInstance().logout();
        logoutFacebook();
        if (callback != null) {
            callback.handleMessage(null);
        }
    }
}
