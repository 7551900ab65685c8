/*
 * Requests another SMS code once both inputs are non-empty. It builds the same background
 * SmsRequestTask request as SendCodeClickListener and passes SendCodeCallback, which gets the
 * entered value for its hint and re-enables the buttons when the result comes.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.member.request.SmsRequestTask;
import com.galnovio.wonderfiemember.R;

final class ResendCodeClickListener implements View.OnClickListener {

    final MobileRegisterFragment fragment;

    ResendCodeClickListener(MobileRegisterFragment fragment) {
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
            // Both code buttons are disabled before the request starts, so no second send can
            // begin while one is pending, and the resend button shows the sending label meanwhile.
            fragment.sendCodeButton.setEnabled(false);
            fragment.resendButton.setEnabled(false);
            fragment.resendButton.setText(R.string.wf_verify_code_sending);
            new SmsRequestTask(fragment.getActivity())
                    .startRequest(2015112602, request, new SendCodeCallback(fragment, mobile));
        }
    }

}
