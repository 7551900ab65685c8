/*
 * Lets a user sign in with a mobile number and a six-digit SMS code, sending both the code request
 * and the login through SmsRequestTask. onActivityCreated binds the fields and buttons, prefills
 * the number from MemberManager and registers this fragment as the click listener, so onClick
 * depends on it having run. On the send-code path a successful result shows the returned message
 * and re-enables the button, and any other result starts a background thread that counts down 60
 * seconds on the button label; countdownThread is shared between that thread and the UI callback.
 * finishWithResult closes the host activity with RESULT_OK.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.request.SmsRequestTask;
import com.galnovio.wonderfiemember.R;

/**
 * Handles both buttons itself and dispatches by view id in onClick.
 */
public final class SmsLoginFragment extends BaseFragment implements OnClickListener {

    private EditText userIdField;
    private EditText smsCodeField;

    /**
     * The countdown thread changes this button only through post, so its text and enabled state
     * are set on the UI thread.
     */
    Button sendCodeButton;

    // SMS thread
    Thread countdownThread;

    @Override
    protected int getBodyLayoutId() {
        return R.layout.member_sms_login_fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        userIdField = (EditText) getView().findViewById(R.id.et_mobile);
        smsCodeField = (EditText) getView().findViewById(R.id.et_sms_code);
        sendCodeButton = (Button) getView().findViewById(R.id.btn_send_code);

        // Set username
        String systemMemberId = MemberManager.getInstance().getSystemMemberId();
        // The cursor goes after the last character, so an 11-character id leaves the caret at
        // position 11.
        if (!TextUtils.isEmpty(systemMemberId)) {
            userIdField.setText(systemMemberId);
            userIdField.setSelection(systemMemberId.length());
        }

        // Set click listeners
        getView().findViewById(R.id.btn_send_code).setOnClickListener(this);
        // The send-code and login buttons both route to onClick, which tells them apart by id.
        getView().findViewById(R.id.btn_login).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 14118 with RESULT_OK closes the activity; any other code or result is
        // ignored.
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

            final String mobile = userIdField.getText().toString();
            final String smsCode = smsCodeField.getText().toString();
            // Login runs only with a non-empty number and a code of exactly six characters:
            // "12345" or "1234567" does nothing, with no message shown.
            if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(smsCode) && smsCode.length() == 6) {
                Bundle bundle = new Bundle();
                bundle.putString("mobile", mobile);
                bundle.putString("smscode", smsCode);
                Request request = new Request(bundle);
                request.setBackground(true);
                request.setShowProgress(true);
                // The task is built from the host activity, so a click while detached sends
                // nothing.
                if (getActivity() != null) {
                    new SmsRequestTask(getActivity()).startRequest(
                            2015112603, request,
                            new ResultCallback() {

                                @Override
                                public void onResult(Result result) {
                                    // A successful result shows its message, resolved through
                                    // MemberUtils.getStringResource, in a dialog; any other result
                                    // closes the activity with RESULT_OK.
                                    if (result.isSuccess()) {
                                        // The result can arrive after the fragment has been
                                        // detached, so the dialog is built only while an activity
                                        // is still attached.
                                        if (getActivity() != null) {
                                            MessageDialog dialog = new MessageDialog(
                                                    getActivity());
                                            dialog.setMessage(MemberUtils
                                                    .getStringResource(result.getMessage()));
                                            dialog.setPositiveButton(android.R.string.ok, null);
                                            dialog.show();
                                        }
                                    } else {
                                        finishWithResult();
                                    }
                                }
                            });
                }
            }

        } else if (id == R.id.btn_send_code) {

            final String mobile = userIdField.getText().toString();
            if (!TextUtils.isEmpty(mobile)) {
                Bundle bundle = new Bundle();
                bundle.putString("mobile", mobile);
                Request request = new Request(bundle);
                request.setBackground(true);
                request.setShowProgress(true);

                // The button is disabled before the request starts, so further taps cannot send a
                // second request while the first is pending.
                sendCodeButton.setEnabled(false);
                sendCodeButton.setText(R.string.wf_verify_code_sending);
                if (getActivity() != null) {
                    new SmsRequestTask(getActivity()).startRequest(
                            2015112601, request,
                            new ResultCallback() {

                                @Override
                                public void onResult(Result result) {
                                    if (result.isSuccess()) {

                                        if (getActivity() != null) {
                                            MessageDialog dialog = new MessageDialog(
                                                    getActivity());
                                            dialog.setMessage(MemberUtils
                                                    .getStringResource(result.getMessage()));
                                            dialog.setPositiveButton(android.R.string.ok, null);
                                            dialog.show();
                                        }

                                        // On success the button becomes usable again at once,
                                        // labelled for resending.
                                        sendCodeButton.setText(R.string.wf_verify_code_resend);
                                        sendCodeButton.setEnabled(true);

                                    } else {
                                        // The label shows 60 immediately so the count is visible
                                        // before the thread's first update.
                                        sendCodeButton.setText(getString(R.string.wf_verify_code_sent,
                                                Integer.valueOf(60)));
                                        // Start countdown
                                        if (countdownThread == null) {
                                            final long startTime = System.currentTimeMillis();
                                            countdownThread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    // The remaining time is recomputed from the wall
                                                    // clock and not from the loop count, so slow sleeps
                                                    // do not stretch the 60 seconds: 250 ms after start
                                                    // this gives 59750 ms, which shows as 59.
                                                    long remainTime = 60000L
                                                            - System.currentTimeMillis() + startTime;
                                                    // The loop also stops once the fragment loses its
                                                    // activity, so a detached fragment leaves the button
                                                    // as it is.
                                                    while (remainTime > 0 && getActivity() != null) {
                                                        // Integer division truncates, so 59999 ms shows as
                                                        // 59 and the last pass before zero shows 0.
                                                        final int seconds = (int) (remainTime / 1000);
                                                        // The label update is posted because this loop runs
                                                        // off the UI thread.
                                                        sendCodeButton.post(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                sendCodeButton.setText(sendCodeButton.getContext().getString(
                                                                        R.string.wf_verify_code_sent,
                                                                        Integer.valueOf(seconds)));
                                                            }
                                                        });

                                                        try {
                                                            Thread.sleep(1000);
                                                        } catch (InterruptedException e) {
                                                            // An interrupted sleep is only logged; the loop
                                                            // keeps going, and because the remaining time is
                                                            // recomputed the countdown still ends on schedule.
                                                            Log.warn(getClass(),
                                                                    "Thread sleep interrupted.");
                                                        }

                                                        remainTime = 60000L
                                                                - System.currentTimeMillis()
                                                                + startTime;
                                                    }

                                                    // The button is restored only if the fragment is
                                                    // still attached when the countdown ends.
                                                    if (getActivity() != null) {
                                                        sendCodeButton.post(
                                                                new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        sendCodeButton
                                                                                .setEnabled(true);
                                                                        sendCodeButton
                                                                                .setText(R.string.wf_verify_code_resend);
                                                                    }
                                                                });
                                                    }

                                                    // Clearing the field lets a later failed send-code
                                                    // result start a new countdown.
                                                    countdownThread = null;
                                                }
                                            });
                                            countdownThread.start();
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The fields are released only when the host activity is finishing, not when the fragment
        // is destroyed for other reasons.
        if (getActivity() != null && getActivity().isFinishing()) {
            userIdField = null;
            smsCodeField = null;
        }
    }

    /**
     * Reached from the login callback and from onActivityResult; does nothing while detached,
     * otherwise sets RESULT_OK and finishes the host activity.
     */
    final void finishWithResult() {
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }
}
