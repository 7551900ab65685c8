/*
 * Handles the result of a code send from either send button. It always re-enables the send button.
 * One outcome shows the result message in a dialog and restores the resend button. The other shows
 * a colored hint, restarts the countdown, starts the countdown thread if none is recorded, and
 * slides the second form in over the first.
 */
package com.galnovio.wonderfie.member.gui;

import android.text.Html;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.intent.ResultCallback;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfiemember.R;

final class SendCodeCallback implements ResultCallback {

    final MobileRegisterFragment fragment;
    final String mobile;

    SendCodeCallback(MobileRegisterFragment fragment, String mobile) {
        this.fragment = fragment;
        this.mobile = mobile;
    }

    @Override
    public void onResult(Result result) {
        // Done before the branch so the send button works again whatever the outcome.
        fragment.sendCodeButton.setEnabled(true);
        if (result.isSuccess()) {
            String message = MemberUtils.getStringResource(result.getMessage());
            if (fragment.getActivity() != null) {
                MessageDialog dialog = new MessageDialog(fragment.getActivity());
                dialog.setMessage(message);
                dialog.setPositiveButton(android.R.string.ok, null);
                dialog.show();
            }
            fragment.resendButton.setText(R.string.wf_verify_code_resend);
            fragment.resendButton.setEnabled(true);
        } else {
            // The value is wrapped in a font tag and passed through Html.fromHtml so it shows in
            // color inside the formatted hint.
            String sent = "<font color=\"#3c7af2\">" + mobile + "</font>";
            CharSequence hint = Html.fromHtml(fragment.getString(R.string.wf_verify_code_sent_mobile, sent));
            fragment.sentHintText.setText(hint);
            // Shows the full 60 seconds at once, before the countdown thread's first update.
            fragment.resendButton.setText(fragment.getString(R.string.wf_verify_code_sent, 60));
            // This also restarts a countdown already running, since CountdownRunnable reads this
            // field on every pass.
            fragment.lastSendTime = System.currentTimeMillis();
            // A thread is started only when none is recorded, so repeated sends reuse the running
            // one.
            if (fragment.countdownThread == null) {
                fragment.countdownThread = new Thread(new CountdownRunnable(fragment));
                fragment.countdownThread.start();
            }
            // The second form is added only while it has no parent, because Android throws when
            // adding a view that already has one. ShowFormAnimationListener removes the first form
            // once the slide-in ends.
            if (fragment.secondForm.getParent() == null) {
                fragment.formContainer.addView(fragment.secondForm);
                if (fragment.getActivity() != null) {
                    Animation anim = AnimationUtils.loadAnimation(fragment.getActivity(), R.a.a);
                    anim.setAnimationListener(new ShowFormAnimationListener(fragment));
                    fragment.secondForm.setAnimation(anim);
                }
            }
        }
    }

}
