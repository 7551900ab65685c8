/*
 * Lets a member request a password reset for a user ID. The ID can come prefilled from the
 * launching intent. A click sends the typed ID as a Request through AccountRequestTask. The
 * callback then either shows the returned message in a dialog or swaps the input layout for a
 * result text and relabels the submit button as back. The resetSucceeded flag is shared by the
 * click listener and the callback, so after the swap the same button closes the screen.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.request.AccountRequestTask;
import com.galnovio.wonderfiemember.R;

public class MemberForgotPwdActivity extends BaseActivity {
    /**
     * Set only in the callback's non-isSuccess branch; once true, the submit button finishes the
     * activity instead of sending another request.
     */
    boolean resetSucceeded = false;

    @Override
    protected final int getLayoutId() {
        return R.layout.member_forgot_pwd;
    }

    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {
        final EditText userIdField = (EditText) findViewById(R.id.et_user_id);
        // The launching intent must carry an extras bundle; getExtras() is dereferenced directly.
        // A missing or empty userId just leaves the field blank.
        String str = getIntent().getExtras().getString("userId");
        if (!TextUtils.isEmpty(str)) {
            userIdField.setText(str);
            // Puts the cursor after the prefilled ID so typing continues from its end.
            userIdField.setSelection(str.length());
        }
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (!resetSucceeded) {
                    final String userId = userIdField.getText().toString();
                    // An empty field sends nothing and shows no message.
                    if (!TextUtils.isEmpty(userId)) {
                        Request request = new Request(userId);
                        request.setBackground(true);
                        request.setShowProgress(true);
                        new AccountRequestTask(MemberForgotPwdActivity.this).startRequest(2014122501, request, new ResultCallback() {
                            @Override
                            public final void onResult(Result result) {
                                // When isSuccess() is true, the message is mapped through
                                // MemberUtils.getStringResource and shown with an OK button, and
                                // the form stays for another try. Any other result switches the
                                // screen to its finished state.
                                if (result.isSuccess()) {
                                    MessageDialog messageDialog = new MessageDialog(MemberForgotPwdActivity.this);
                                    messageDialog.setMessage(MemberUtils.getStringResource(result.getMessage()));
                                    messageDialog.setButton(android.R.string.ok, null);
                                    messageDialog.show();
                                } else {
                                    // Set before the views change so the next click on the same
                                    // button finishes.
                                    resetSucceeded = true;
                                    findViewById(R.id.layout_input).setVisibility(View.GONE);

                                    TextView textView = (TextView) findViewById(R.id.tv_result);
                                    textView.setVisibility(View.VISIBLE);
                                    // The entered ID is formatted into the result string.
                                    textView.setText(getString(R.string.wf_member_forgot_pwd_succeed, userId));
                                    ((Button) findViewById(R.id.btn_submit)).setText(R.string.wf_basic_back);
                                }
                            }
                        });
                    }
                } else {
                    // Second state: the button now reads back and simply closes the screen.
                    finish();
                }
            }
        });
    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_member_forgotpwd);
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_member_pwd_forgot);
    }
}
