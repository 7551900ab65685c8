package com.galnovio.wonderfie.member.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import backend.BackendServer;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfiemember.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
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

    /** The screen that asked for the sign-in (request 14117) opens, as the app starts it. */
    private static MemberLoginActivity openLogin(Members.Host host) {
        // Takes the intent the host started for a result, checks that it targets
        // MemberLoginActivity, and builds that screen from the same intent.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(MemberLoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MemberLoginActivity.class, intent).setup().get();
    }

    @Test
    public void anEmailMemberSignsInAfterAWrongPasswordShowsTheServersMessage() throws Exception {
        String email = "ann" + System.nanoTime() + "@example.org";
        Members.register(email, "secret", "Ann");
        Members.Host host = Robolectric.buildActivity(Members.Host.class).setup().get();
        host.showLoginChooser();
        MemberLoginActivity login = openLogin(host);

        type(login, R.id.et_user_id, email);
        type(login, R.id.et_password, "wrong");
        // dialogMessage waits until a MessageDialog is showing and reads its tv_message text. The
        // login screen must stay open so the password can be typed again.
        login.findViewById(R.id.btn_login).performClick();
        // the server's Msg, shown through the app's string lookup by name
        assertEquals(MemberUtils.getStringResource("wf_member_login_failed"), Members.dialogMessage(R.id.tv_message));
        assertFalse(login.isFinishing());

        type(login, R.id.et_password, "secret");
        login.findViewById(R.id.btn_login).performClick();
        // receiveResult hands the login screen's RESULT_OK back to the host, as the system would.
        // After that the manager holds the registered name, with the e-mail as the system member
        // id.
        Members.waitFor("the login screen to close", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(host).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        assertTrue(MemberManager.getInstance().isLoggedIn());
        assertEquals("Ann", MemberManager.getInstance().getMemberInfoValue("name"));
        assertEquals(email, MemberManager.getInstance().getSystemMemberId());
    }

    @Test
    public void aMemberSignedOutBySignInElsewhereSignsInAgain() throws Exception {
        String email = "kim" + System.nanoTime() + "@example.org";
        Members.register(email, "pw", "Kim");
        Members.signIn(email, "pw");
        // the same account signs in on another phone: this phone's session is kicked out (999)
        Members.call("", "mem", "login", "userid", email, "passwd", "pw");
        MemberLoginActivity login = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        type(login, R.id.et_user_id, email);
        type(login, R.id.et_password, "pw");
        login.findViewById(R.id.btn_login).performClick();
        Members.waitFor("the login screen to close", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void withMobileLoginTheMemberSignsInWithTheCodeSentToThePhone() throws Exception {
        String mobile = Members.newMobile();
        Members.register(mobile, "", "Bo");
        // loginType is overwritten before the screen is built, and the next check expects
        // SmsLoginFragment under the tag memberloginmobile.
        Members.memberConfig("loginType", "mobile");
        MemberLoginActivity login = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        assertTrue(login.getSupportFragmentManager().findFragmentByTag("memberloginmobile") instanceof SmsLoginFragment);

        type(login, R.id.et_mobile, mobile);
        Button send = (Button) login.findViewById(R.id.btn_send_code);
        send.performClick();
        Members.waitFor("the code", () -> !server.smsCode(mobile).isEmpty() && !send.getText().toString()
                .equals(login.getString(R.string.wf_verify_code_sending)));
        assertFalse(send.isEnabled());
        // Only the first ten characters of wf_verify_code_sent formatted with 59 are compared, so
        // the exact countdown value need not match.
        assertTrue(send.getText().toString(), send.getText().toString().startsWith(login.getString(R.string.wf_verify_code_sent, 59).substring(0, 10)));

        type(login, R.id.et_sms_code, server.smsCode(mobile));
        login.findViewById(R.id.btn_login).performClick();
        Members.waitFor("the login screen to close", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(mobile, MemberManager.getInstance().getMemberInfoValue("userid"));
    }

    @Test
    public void thePopupPanelOffersTheAppsOwnSignInAndTheConfiguredProviders() throws Exception {
        // With popLoginDialog set, showLoginChooser must show a panel dialog. Because
        // thirdPartyConfig is not called, the Twitter and WeChat buttons are expected to be GONE.
        Members.config("Member", "popLoginDialog", "true");
        Members.Host host = Robolectric.buildActivity(Members.Host.class).setup().get();
        host.showLoginChooser();
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        assertEquals(View.GONE, panel.findViewById(R.id.btn_login_twitter).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.btn_login_wechat).getVisibility());

        // The app's own button closes the panel and starts MemberLoginActivity for a result.
        panel.findViewById(R.id.btn_login_wonderfie).performClick();
        assertFalse(panel.isShowing());
        assertEquals(MemberLoginActivity.class.getName(),
                shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // after a QQ sign-in and a sign-out, the panel offers that account again in one tap
        String qq = "q" + System.nanoTime();
        // The QQ member's userid is qq_ plus a unique suffix. After logout the panel must show its
        // nickname, and its login button must sign that same account back in.
        MemberApi.registerWithProfile("qq_" + qq, "Qiu", "", "", "", "http://127.0.0.1/files/q.png", MemberManager.typeQq);
        MemberManager.getInstance().logout();
        host.showLoginChooser();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("Qiu", Members.text(again.getWindow().getDecorView(), R.id.tv_nickname));
        again.findViewById(R.id.btn_login).performClick();
        Members.waitFor("the quick sign-in", () -> MemberManager.getInstance().isLoggedIn());
        assertEquals("qq_" + qq, MemberManager.getInstance().getUserId());
    }
}
