/*
 * Runs on a background thread started by SendCodeCallback. Once a second it works out how much of
 * the 60-second wait after a code send is left, posts that count to the resend button on the UI
 * thread, and sleeps. When the time is up it re-enables the button and clears the fragment's
 * countdownThread field.
 */
package com.galnovio.wonderfie.member.gui;

import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfiemember.R;

final class CountdownRunnable implements Runnable {

    final MobileRegisterFragment fragment;

    CountdownRunnable(MobileRegisterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        while (true) {
            // seconds left of the 60-second wait before a new code may be requested
            final int remaining = (int) ((1000 * 60 - (System.currentTimeMillis() - fragment.lastSendTime)) / 1000);
            // Stopping when the activity is gone avoids calling runOnUiThread on null. In that
            // case the button is not re-enabled here.
            if (remaining <= 0 || fragment.getActivity() == null) {
                break;
            }
            // remaining is final so the anonymous Runnable can capture it, and view changes must
            // run on the UI thread.
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.resendButton.setText(fragment.getString(R.string.wf_verify_code_sent, remaining));
                }
            });
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.warn(getClass(), "Thread sleep interrupted.");
            }
        }
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.resendButton.setEnabled(true);
                    fragment.resendButton.setText(R.string.wf_verify_code_resend);
                }
            });
        }
        fragment.countdownThread = null;
    }

}
