/*
 * Sends the mobile registration once the form is filled. It reads the three inputs and, only if
 * none is empty and the code is exactly six characters, builds a Bundle payload. It wraps that in
 * a background Request with a progress message and starts it through SmsRequestTask, and
 * MobileRegisterCallback receives the result.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.member.request.SmsRequestTask;
import com.galnovio.wonderfiemember.R;

final class MobileSubmitClickListener implements View.OnClickListener {

    final MobileRegisterFragment fragment;

    MobileSubmitClickListener(MobileRegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String mobile = fragment.mobileInput.getText().toString();
        String name = fragment.nameInput.getText().toString();
        String smsCode = fragment.smsCodeInput.getText().toString();
        // Example: a code of "12345" fails the length check, and the click is ignored with no
        // message. The length counts characters, so any six characters pass.
        if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(name)
                && !TextUtils.isEmpty(smsCode) && smsCode.length() == 6) {
            Bundle payload = new Bundle();
            payload.putString("name", mobile);
            payload.putString("smscode", smsCode);
            payload.putString("mobile", name);
            Request request = new Request(payload);
            request.setBackground(true);
            request.setShowProgress(true);
            request.setMessage(fragment.getString(R.string.wf_basic_loading));
            new SmsRequestTask(fragment.getActivity())
                    .startRequest(2015112604, request, new MobileRegisterCallback(fragment));
        }
    }

}
