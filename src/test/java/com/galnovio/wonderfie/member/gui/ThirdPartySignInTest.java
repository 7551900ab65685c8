package com.galnovio.wonderfie.member.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.member.oauth.OAuthDialog;
import com.galnovio.wonderfiemember.R;
import com.google.android.gms.plus.Plus;
import com.sina.weibo.sdk.auth.SsoHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInTwitter;
import standin.StandInWallpaper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInWallpaper.class)
public class ThirdPartySignInTest {

    @Before
    public void start() throws Exception {
        TestSupport.server();
        StandInTwitter.get();
        Members.thirdPartyConfig();
    }

    @After
    public void shippedConfig() throws Exception {
        Members.resetConfig();
    }

    /** The person's answer in the provider's app, to the sign-in request the screen started. */
    private static void answer(MemberLoginActivity login, String action, Intent answer) {
        // Takes the request the screen started for a result. A null action skips the action check,
        // which the Facebook round uses.
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        if (action != null) {
            assertEquals(action, request.intent.getAction());
        }
        // The answer goes back with the request's own intent and RESULT_OK, which is how the
        // screen's result handling is reached.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    /** The provider's sign-in web page, once the dialog shows it. */
    private static WebView signInPage() throws InterruptedException {
        // Both checks are needed: the latest dialog must be an OAuthDialog, and its WebView must
        // already exist before it can be returned.
        Members.waitFor("the sign-in page", () -> ShadowDialog.getLatestDialog() instanceof OAuthDialog
                && ((OAuthDialog) ShadowDialog.getLatestDialog()).getWebView() != null);
        return ((OAuthDialog) ShadowDialog.getLatestDialog()).getWebView();
    }

    private static MemberLoginActivity signInWith(int button) throws InterruptedException {
        // Logging out first means the values assertMember reads can only come from this round's
        // provider.
        MemberManager.getInstance().logout();
        MemberLoginActivity login = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        // The screen gets 100 ms to settle, and the provider's button must be VISIBLE under the
        // third-party config before it is clicked.
        TestSupport.run(100);
        assertEquals(View.VISIBLE, login.findViewById(button).getVisibility());
        login.findViewById(button).performClick();
        return login;
    }

    private static void assertMember(MemberLoginActivity login, String type, String userid, String name)
            throws InterruptedException {
        // Waits for the screen to finish itself, then checks the OK result and the member's type,
        // userid and name.
        Members.waitFor(type + " sign-in to finish", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(type, MemberManager.getInstance().getLoginType());
        assertEquals(userid, MemberManager.getInstance().getMemberInfoValue("userid"));
        assertEquals(name, MemberManager.getInstance().getMemberInfoValue("name"));
    }

    @Test
    public void eachProviderSignsThePersonInAndTheAccountBecomesAMemberOfTheAppsServer() throws Exception {
        // A nanoTime suffix gives every provider id in this run a value that earlier runs did not
        // use.
        String id = String.valueOf(System.nanoTime());

        MemberLoginActivity login = signInWith(R.id.btn_facebook);
        answer(login, null, LoginActivity.signedIn("fb" + id, "Fay", "fay@example.org", "female", "01/02/1990",
                "http://127.0.0.1/files/fay.png"));
        // The userid is a provider prefix joined to the provider's id by an underscore, e.g.
        // "fb123" becomes "fb_fb123".
        assertMember(login, MemberManager.typeFacebook, "fb_fb" + id, "Fay");
        assertEquals("http://127.0.0.1/files/fay.png", MemberManager.getInstance().getMemberInfoValue("photo"));

        login = signInWith(R.id.btn_twitter);
        WebView twitterPage = signInPage();
        Members.waitFor("the authorise page", () -> shadowOf(twitterPage).getLastLoadedUrl() != null);
        String callback = StandInTwitter.get().signIn(shadowOf(twitterPage).getLastLoadedUrl(), 4242, "Tom");
        shadowOf(twitterPage).getWebViewClient().onPageStarted(twitterPage, callback, null);
        assertMember(login, MemberManager.typeTwitter, "twitter_4242", "Tom");

        login = signInWith(R.id.btn_google_plus);
        // Google+ answers with an empty photo, which the next check covers.
        answer(login, Plus.ACTION_SIGN_IN, Plus.signedIn("g" + id, "Gil", "gil@example.org", "male", "", ""));
        assertMember(login, MemberManager.typeGooglePlus, "googleplus_g" + id, "Gil");
        // No photo of his own: the phone's wallpaper is uploaded as his photo.
        assertTrue(MemberManager.getInstance().getMemberInfoValue("photo").startsWith("http://127.0.0.1/files/users/"));

        login = signInWith(R.id.btn_qq);
        answer(login, Tencent.ACTION_LOGIN, Tencent.signedIn("q" + id, "Qiu", "female", "http://127.0.0.1/files/q.png"));
        assertMember(login, MemberManager.typeQq, "qq_q" + id, "Qiu");

        login = signInWith(R.id.btn_weibo);
        answer(login, SsoHandler.ACTION_SSO, SsoHandler.signedIn("w" + id, "Wei", "m", "http://127.0.0.1/files/w.png"));
        assertMember(login, MemberManager.typeSina, "sina_w" + id, "Wei");

        login = signInWith(R.id.btn_instagram);
        // Instagram's answer is only an access token in the callback fragment.
        WebView page = signInPage();
        shadowOf(page).getWebViewClient().onPageStarted(page,
                "http://127.0.0.1/instagram/callback#access_token=77" + id.substring(8) + ".ig-key.abc", null);
        // Both the id and the name come from the token's part before the first dot. For example,
        // "77xxx.ig-key.abc" gives userid "instagram_77xxx" and name "77xxx".
        assertMember(login, MemberManager.typeInstagram, "instagram_77" + id.substring(8), "77" + id.substring(8));

        login = signInWith(R.id.btn_wechat);
        answer(login, WXAPIFactory.ACTION_AUTH, WXAPIFactory.signedIn("x" + id, "Xin", "http://127.0.0.1/files/x.png"));
        // The WeChat round has no result code to check, because a broadcast closes the screen.
        // Only the login state and the "wx_" userid are asserted.
        Members.waitFor("the WeChat broadcast to close the screen", login::isFinishing);
        assertTrue(MemberManager.getInstance().isLoggedIn());
        assertEquals("wx_x" + id, MemberManager.getInstance().getMemberInfoValue("userid"));
    }
}
