/*
 * Handles the register button. It stops with a short toast unless the agreement box is checked.
 * Then, if the name, password and email are all non-empty, it sends them as one background Request
 * with a progress message through AccountRequestTask, and RegisterCallback receives the result.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.member.request.AccountRequestTask;
import com.galnovio.wonderfiemember.R;

final class RegisterClickListener implements View.OnClickListener {

    final RegisterFragment fragment;

    RegisterClickListener(RegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // 勾选是否同意协议
        if (!fragment.agreeCheckBox.isChecked()) {
            Toast.makeText(fragment.getActivity(), R.string.wf_member_register_disagree, Toast.LENGTH_SHORT).show();
            return;
        }

        String name = fragment.nameInput.getText().toString();
        String passwd = fragment.passwordInput.getText().toString();
        String email = fragment.emailInput.getText().toString();
        // If any field is empty the click does nothing and shows no message.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(passwd) && !TextUtils.isEmpty(email)) {
            Bundle payload = new Bundle();
            payload.putString("name", name);
            payload.putString("passwd", passwd);
            payload.putString("email", email);
            Request request = new Request(payload);
            request.setBackground(true);
            request.setShowProgress(true);
            request.setMessage(fragment.getString(R.string.wf_basic_loading));
            new AccountRequestTask(fragment.getActivity())
                    .startRequest(2014111802, request, new RegisterCallback(fragment));
        }
    }
}
