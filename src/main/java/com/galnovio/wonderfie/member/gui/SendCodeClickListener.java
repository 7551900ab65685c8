/*
 * Sends the first SMS code request once both inputs are non-empty. It disables both code buttons,
 * labels the resend button as sending, and starts a background SmsRequestTask. It shares its
 * request and SendCodeCallback with ResendCodeClickListener, so both buttons drive the same flow.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.member.request.SmsRequestTask;
import com.galnovio.wonderfiemember.R;

final class SendCodeClickListener implements View.OnClickListener {

    final MobileRegisterFragment fragment;

    SendCodeClickListener(MobileRegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String mobile = fragment.nameInput.getText().toString();
        String name = fragment.mobileInput.getText().toString();
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(mobile)) {
            Bundle payload = new Bundle();
            payload.putString("mobile", mobile);
            Request request = new Request(payload);
            request.setBackground(true);
            request.setShowProgress(true);
            fragment.sendCodeButton.setEnabled(false);
            fragment.resendButton.setEnabled(false);
            fragment.resendButton.setText(R.string.wf_verify_code_sending);
            new SmsRequestTask(fragment.getActivity())
                    .startRequest(2015112602, request, new SendCodeCallback(fragment, mobile));
        }
    }

}
