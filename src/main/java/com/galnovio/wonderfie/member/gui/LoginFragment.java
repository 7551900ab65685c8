/*
 * Shows the account login screen and sends the typed credentials to the account service, or opens
 * the registration and forgot-password screens. onActivityCreated looks up the two input fields,
 * fills in the stored member id and attaches this fragment as the click listener for the three
 * buttons; onClick then branches on the view id. Registration is started with request code 14118,
 * and onActivityResult closes the host activity with RESULT_OK when that screen reports success.
 * finishWithResult is the one place that sets the host's result and finishes it.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.intent.ActivityRequest;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.request.AccountRequestTask;
import com.galnovio.wonderfiemember.R;

public final class LoginFragment extends BaseFragment implements OnClickListener {

    /**
     * Looked up in onActivityCreated and cleared in onDestroy, so they are null before the view
     * exists and after the host activity finishes.
     */
    private EditText userIdField;
    private EditText passwordField;

    @Override
    protected int getBodyLayoutId() {
        return R.layout.member_login_fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        userIdField = (EditText) getView().findViewById(R.id.et_user_id);

        passwordField = (EditText) getView().findViewById(R.id.et_password);

        // A non-empty stored member id is put into the id field with the cursor at its end, so the
        // user can carry on typing or just enter a password.
        String systemMemberId = MemberManager.getInstance().getSystemMemberId();
        if (!TextUtils.isEmpty(systemMemberId)) {
            userIdField.setText(systemMemberId);
            userIdField.setSelection(systemMemberId.length());
        }

        getView().findViewById(R.id.btn_register).setOnClickListener(this);
        getView().findViewById(R.id.btn_login).setOnClickListener(this);
        getView().findViewById(R.id.btn_forgot_password).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 14118 is the same request code the register button uses in onClick; other codes are
        // passed to super and otherwise ignored.
        switch (requestCode) {
            case 14118:
                if (resultCode == Activity.RESULT_OK) {
                    finishWithResult();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.btn_login) {

            final String userId = userIdField.getText().toString();
            final String password = passwordField.getText().toString();
            // If either field is empty the click does nothing, with no message shown.
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(password)) {
                return;
            }

            // The account request reads the credentials from this bundle under the keys "userid"
            // and "passwd".
            Bundle bundle = new Bundle();
            bundle.putString("userid", userId);
            bundle.putString("passwd", password);
            Request request = new Request(bundle);
            // Runs in the background with a progress indicator; 2014111801 is the request code
            // passed to startRequest together with the callback.
            request.setBackground(true);
            request.setShowProgress(true);
            // A fragment detached from its activity has no context to run the task, so the click
            // is dropped.
            if (getActivity() != null) {
                new AccountRequestTask(getActivity()).startRequest(
                        2014111801, request,
                        new ResultCallback() {

                            @Override
                            public void onResult(Result result) {
                                // A successful result shows the server message as a dialog and
                                // keeps this screen open; any other result goes to
                                // finishWithResult.
                                if (result.isSuccess()) {
                                    // The result can arrive after the fragment is detached, so the
                                    // activity is checked again before a dialog is built on it.
                                    if (getActivity() != null) {
                                        MessageDialog dialog = new MessageDialog(
                                                getActivity());
                                        dialog.setMessage(MemberUtils
                                                .getStringResource(result.getMessage()));
                                        dialog.setPositiveButton(
                                                android.R.string.ok, null);
                                        dialog.show();
                                    }
                                } else {
                                    finishWithResult();
                                }
                            }
                        });
            }

        } else if (id == R.id.btn_forgot_password) {
            // 忘记密码

            String userId = userIdField.getText().toString();
            // The typed id is passed on even when it is empty, under the key "userId".
            Bundle bundle = new Bundle();
            bundle.putString("userId", userId);
            ActivityRequest request = new ActivityRequest();
            request.setBundle(bundle);
            launchActivity(request, MemberForgotPwdActivity.class);

        } else if (id == R.id.btn_register) {

            // The activity is addressed by class name, and its outcome comes back to
            // onActivityResult under request code 14118.
            String className = MemberRegisterActivity.class.getName();
            Intent intent = new Intent();
            intent.setClassName(getActivity(), className);
            startActivityForResult(intent, 14118);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // References are released only when the host activity is finishing.
        if (getActivity() != null && getActivity().isFinishing()) {
            userIdField = null;
            passwordField = null;
        }
    }

    /**
     * Does nothing while the fragment is detached, so callbacks that arrive late cannot touch a
     * missing activity.
     */
    final void finishWithResult() {
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

}
