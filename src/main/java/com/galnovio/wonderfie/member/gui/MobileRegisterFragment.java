/*
 * Drives a two-step mobile sign-up screen in which a FrameLayout holds two forms, and only the
 * first is attached at start. Its package-visible fields are shared state, read and written
 * directly by the click listeners, callbacks, animation listeners and countdown thread in this
 * package, so onActivityCreated must run before any of them fire. Sending a code slides the second
 * form in, the back key reverses the swap, and the agreement link opens MemberPrivacyActivity.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfiemember.R;

public final class MobileRegisterFragment extends BaseFragment {

    TextView sentHintText;

    private Button submitButton;
    Button sendCodeButton;
    Button resendButton;

    private TextView agreementText;

    private Handler handler;
    /**
     * Millisecond time of the last code send. SendCodeCallback sets it on the UI thread and
     * CountdownRunnable reads it from its own thread.
     */
    long lastSendTime;

    FrameLayout formContainer;

    View firstForm;
    View secondForm;

    EditText mobileInput;
    EditText nameInput;
    EditText smsCodeInput;

    /**
     * Non-null while a countdown runs. SendCodeCallback only starts a thread when this is null,
     * and CountdownRunnable sets it back to null when it ends.
     */
    Thread countdownThread;

    /**
     * Acts only while the second form is attached, returning true so the key is consumed;
     * otherwise it returns false. The first form goes in at index 0 so it sits under the second
     * form during the hide animation, and HideFormAnimationListener then removes the second form.
     */
    public boolean handleBackKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK && secondForm.getParent() != null) {
            formContainer.addView(firstForm, 0);
            if (getActivity() != null) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.a.b);
                anim.setAnimationListener(new HideFormAnimationListener(this));
                secondForm.setAnimation(anim);
            }
            return true;
        }
        return false;
    }

    @Override
    protected int getBodyLayoutId() {
        return R.d.m;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler = new Handler();
        formContainer = (FrameLayout) getView().findViewById(R.c.D);

        // The forms are taken by position, so the layout must list the first form before the
        // second inside the container.
        firstForm = formContainer.getChildAt(0);
        secondForm = formContainer.getChildAt(1);

        mobileInput = (EditText) getView().findViewById(R.c.v);
        nameInput = (EditText) getView().findViewById(R.c.y);
        smsCodeInput = (EditText) getView().findViewById(R.c.C);
        submitButton = (Button) getView().findViewById(R.c.p);
        sendCodeButton = (Button) getView().findViewById(R.c.n);
        resendButton = (Button) getView().findViewById(R.c.r);
        agreementText = (TextView) getView().findViewById(R.c.av);
        sentHintText = (TextView) getView().findViewById(R.c.aE);

        setupAgreementText();

        submitButton.setOnClickListener(new MobileSubmitClickListener(this));
        sendCodeButton.setOnClickListener(new SendCodeClickListener(this));
        resendButton.setOnClickListener(new ResendCodeClickListener(this));

        // Removed after both children are read, leaving only the first form shown.
        // SendCodeCallback adds the second form back once a code is sent.
        formContainer.removeView(secondForm);
    }

    /**
     * Wraps the agreement name in an anchor with an empty href so Html.fromHtml marks its range
     * with a URLSpan. Each such range then gets a MobileAgreementSpan, so a tap opens the privacy
     * screen and not the empty link.
     */
    private void setupAgreementText() {
        String agreement = getString(
                R.string.wf_member_register_agree_auto,
                "<a href=\"\"><u>" + getString(R.string.wf_member_register_agreement) + "</u></a>");
        agreementText.setText(Html.fromHtml(agreement));
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        CharSequence text = agreementText.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) agreementText.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            final SpannableStringBuilder style = new SpannableStringBuilder(text);
            // clearSpans drops every span copied from text, including the underline, so only the
            // new clickable spans remain. ClickableSpan draws its own underline by default.
            style.clearSpans();

            for (URLSpan url : urls) {
                MobileAgreementSpan span = new MobileAgreementSpan();
                style.setSpan(span, sp.getSpanStart(url), sp.getSpanEnd(url),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            agreementText.setText(style);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // References are dropped only when the activity is gone or finishing, not when it is
        // recreated for a configuration change.
        if (getActivity() == null || getActivity().isFinishing()) {
            mobileInput = null;
            nameInput = null;
            submitButton = null;
            agreementText = null;
        }
    }

    /**
     * Inner class, so it can call the fragment's launchActivity when the agreement text is tapped.
     */
    private final class MobileAgreementSpan extends ClickableSpan {

        @Override
        public void onClick(View view) {
            launchActivity(null, MemberPrivacyActivity.class);
        }
    }

}
