package com.galnovio.wonderfie.member.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfiemember.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = TestSupport.server();
    }

    @After
    public void shippedConfig() throws Exception {
        Members.resetConfig();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aNewMemberRegistersByEmailOnceTheAgreementIsTicked() throws Exception {
        String email = "eve" + System.nanoTime() + "@example.org";
        MemberRegisterActivity screen = Robolectric.buildActivity(MemberRegisterActivity.class).setup().get();
        type(screen, R.c.x, email);
        type(screen, R.c.v, "Eve");
        type(screen, R.c.B, "pw1");
        // While the CheckBox is unticked, the click must show the disagree toast. Once it is
        // ticked, the same click must register, finish the screen with RESULT_OK and leave the
        // member signed in.
        screen.findViewById(R.c.p).performClick();
        assertEquals(screen.getString(R.string.wf_member_register_disagree), ShadowToast.getTextOfLatestToast());

        ((CheckBox) screen.findViewById(R.c.t)).setChecked(true);
        screen.findViewById(R.c.p).performClick();
        Members.waitFor("the register screen to close", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(email, MemberManager.getInstance().getMemberInfoValue("userid"));
        assertEquals("Eve", MemberManager.getInstance().getMemberInfoValue("name"));
    }

    @Test
    public void aMobileMemberRegistersInTwoStepsWithAMinuteBeforeTheCodeCanBeSentAgain() throws Exception {
        Members.memberConfig("loginType", "mobile");
        String mobile = Members.newMobile();
        MemberRegisterActivity screen = Robolectric.buildActivity(MemberRegisterActivity.class).setup().get();
        MobileRegisterFragment form = (MobileRegisterFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("memberregistermobile");
        // The view R.c.C must not exist before the first step. The wait needs it present and the
        // R.c.r button no longer showing the sending text.
        assertNull(screen.findViewById(R.c.C));
        type(screen, R.c.v, "Mo");
        type(screen, R.c.y, mobile);
        screen.findViewById(R.c.n).performClick();
        Members.waitFor("the code form", () -> screen.findViewById(R.c.C) != null
                && !((Button) screen.findViewById(R.c.r)).getText().toString().equals(screen.getString(R.string.wf_verify_code_sending)));
        assertTrue(((TextView) screen.findViewById(R.c.aE)).getText().toString().contains(mobile));
        Button resend = (Button) screen.findViewById(R.c.r);
        assertFalse(resend.isEnabled());
        String first = resend.getText().toString();
        // The first text is captured before the countdown ticks. The changed text must end in 58 s
        // or 59 s, so the count starts from a minute.
        Members.waitFor("the countdown", () -> !resend.getText().toString().equals(first));
        assertTrue(resend.getText().toString(), resend.getText().toString().matches(".*\\b5[89] s"));

        // Moving the fragment's lastSendTime back 60000 ms makes the countdown see a full minute
        // gone. The button must then be enabled and read as resend, with no real wait.
        form.lastSendTime -= 60000; // a minute later
        Members.waitFor("the countdown to end", resend::isEnabled);
        assertEquals(screen.getString(R.string.wf_verify_code_resend), resend.getText().toString());

        type(screen, R.c.C, server.smsCode(mobile));
        screen.findViewById(R.c.p).performClick();
        Members.waitFor("the register screen to close", screen::isFinishing);
        assertEquals(mobile, MemberManager.getInstance().getMemberInfoValue("userid"));
        assertEquals("Mo", MemberManager.getInstance().getMemberInfoValue("name"));
    }

    @Test
    public void forgotPasswordSendsTheResetMailToTheAccountTypedOnTheLoginScreen() throws Exception {
        String email = "fox" + System.nanoTime() + "@example.org";
        Members.register(email, "pw", "Fox");
        MemberLoginActivity login = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        type(login, R.id.et_user_id, email);
        login.findViewById(R.id.btn_forgot_password).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        MemberForgotPwdActivity forgot = Robolectric.buildActivity(MemberForgotPwdActivity.class, intent).setup().get();
        assertEquals(email, Members.text(forgot.getWindow().getDecorView(), R.id.et_user_id));
        forgot.findViewById(R.id.btn_submit).performClick();
        Members.waitFor("the result", () -> forgot.findViewById(R.id.tv_result).getVisibility() == View.VISIBLE);
        assertEquals(forgot.getString(R.string.wf_member_forgot_pwd_succeed, email),
                Members.text(forgot.getWindow().getDecorView(), R.id.tv_result));
        assertTrue(server.passwordMails.contains(email));
    }

    @Test
    public void theAgreementLinkOpensThePolicyPageOfTheServer() throws Exception {
        MemberRegisterActivity screen = Robolectric.buildActivity(MemberRegisterActivity.class).setup().get();
        TextView agreement = (TextView) screen.findViewById(R.c.av);
        // The agreement text must hold exactly one ClickableSpan. Clicking it starts
        // MemberPrivacyActivity, and the wait checks that the WebView exists before asking for its
        // last loaded URL.
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(agreement);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        MemberPrivacyActivity privacy = Robolectric.buildActivity(MemberPrivacyActivity.class, intent).setup().get();
        Members.waitFor("the policy page", () -> privacy.findViewById(com.galnovio.wonderfiebasic.R.id.webview) != null
                && shadowOf((WebView) privacy.findViewById(com.galnovio.wonderfiebasic.R.id.webview)).getLastLoadedUrl() != null);
        String url = shadowOf((WebView) privacy.findViewById(com.galnovio.wonderfiebasic.R.id.webview)).getLastLoadedUrl();
        assertNotNull(url);
        assertTrue(url, url.startsWith("http://127.0.0.1/service.php?seq=1&Fun=policy&op=getPolicy&AreaCode="));
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertTrue(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next().startsWith("<html>"));
        }
    }
}
