/*
 * Builds the email sign-up screen. It finds the inputs, the agreement checkbox and the register
 * button, and turns the agreement name in its text into a link that opens MemberPrivacyActivity.
 * RegisterClickListener reads the package-visible inputs and checkbox directly, so they must be
 * set before the button is wired.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfiemember.R;

public final class RegisterFragment extends BaseFragment {

    EditText nameInput;
    EditText passwordInput;
    EditText emailInput;
    CheckBox agreeCheckBox;
    private Button registerButton;
    private TextView agreementText;

    @Override
    protected int getBodyLayoutId() {
        return R.d.l;
    }



    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        nameInput = (EditText) getView().findViewById(R.c.v);
        passwordInput = (EditText) getView().findViewById(R.c.B);
        emailInput = (EditText) getView().findViewById(R.c.x);
        agreeCheckBox = (CheckBox) getView().findViewById(R.c.t);
        registerButton = (Button) getView().findViewById(R.c.p);
        agreementText = (TextView) getView().findViewById(R.c.av);

        // The empty-href anchor only marks the agreement name's range for the clickable span
        // below; the 《》 marks stay outside it.
        String agreement = getString(R.string.wf_member_register_agree) + "《" +
                "<a href=\"\"><u>" + getString(R.string.wf_member_register_agreement) + "</u></a>》";
        agreementText.setText(Html.fromHtml(agreement));
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        CharSequence text = agreementText.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) agreementText.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            final SpannableStringBuilder style = new SpannableStringBuilder(text);
            // clearSpans removes the URLSpan and underline spans copied from text. Each URLSpan
            // range then gets an AgreementSpan, so a tap runs launchActivity.
            style.clearSpans();

            for (URLSpan url : urls) {
                AgreementSpan span = new AgreementSpan();
                style.setSpan(span, sp.getSpanStart(url), sp.getSpanEnd(url),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            agreementText.setText(style);
        }

        // Attached last, after every field the listener reads has been found.
        registerButton.setOnClickListener(new RegisterClickListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Fields are cleared only when the activity is gone or finishing, not on recreation for a
        // configuration change.
        if (getActivity() == null || getActivity().isFinishing()) {
            nameInput = null;
            passwordInput = null;
            emailInput = null;
            agreeCheckBox = null;
            registerButton = null;
            agreementText = null;
        }
    }

    private final class AgreementSpan extends ClickableSpan {

        @Override
        public void onClick(View view) {
            launchActivity(null, MemberPrivacyActivity.class);
        }
    }

}
