/*
 * Handles the result of the email registration request sent by RegisterClickListener. One outcome
 * shows the message resolved through MemberUtils in a dialog with an OK button. The other sets
 * RESULT_OK on the host activity and finishes it, and both do nothing once the activity is gone.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;

import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.member.MemberUtils;

final class RegisterCallback implements ResultCallback {

    final RegisterFragment fragment;

    RegisterCallback(RegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(Result result) {
        if (result.isSuccess()) {
            final String message = MemberUtils.getStringResource(result.getMessage());
            if (fragment.getActivity() != null) {
                MessageDialog dialog = new MessageDialog(fragment.getActivity());
                dialog.setMessage(message);
                dialog.setPositiveButton(android.R.string.ok, null);
                dialog.show();
            }
        } else {
            if (fragment.getActivity() != null) {
                fragment.getActivity().setResult(Activity.RESULT_OK);
                fragment.getActivity().finish();
            }
        }
    }

}
