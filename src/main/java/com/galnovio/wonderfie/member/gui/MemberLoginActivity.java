/*
 * Shows the login screen. It hosts one of two login fragments, chosen by MemberConfig.loginType,
 * and shows the third-party sign-in buttons allowed by AppConfig and the MemberUtils availability
 * checks. Button clicks go to a LoginCleaner, except Facebook, which uses the base class's
 * startFacebookLogin. Results come back three ways: through the MessageHandler from
 * createLoginHandler, through onActivityResult (the register screen under code 16718, or forwarded
 * to LoginCleaner), or as the WeChat login broadcast. Each completing path finishes the activity.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.social.login.LoginCleaner;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiemember.R;

public class MemberLoginActivity extends MemberLoginBaseActivity implements View.OnClickListener {

    /**
     * Created in onAfterContent and dropped in onDestroy when finishing; onActivityResult checks
     * it for null because results can arrive after that.
     */
    private LoginCleaner loginManager;
    /**
     * Either a new fragment or the one restored under its tag; only assigned here.
     */
    private BaseFragment loginFragment;

    @Override
    protected final int getLayoutId() {
        return R.layout.member_login;
    }

    @Override
    protected final void onBroadcast(Context context, Intent intent) {
        // A WeChat login completes through this broadcast, which closes the screen without setting
        // a result.
        if ("com.galnovio.wonderfie.action.member.wechat.login".equals(intent.getAction()))
            finish();
    }

    @Override
    protected final void registerActions(IntentFilter intentFilter) {
        // Registers the only action onBroadcast reacts to.
        addAction("com.galnovio.wonderfie.action.member.wechat.login", intentFilter);
    }

    @Override
    protected final void onAfterContent(Bundle savedInstanceState) {
        // Only the exact value "mobile" picks SmsLoginFragment; any other value, including null,
        // picks LoginFragment.
        if ("mobile".equals(MemberConfig.loginType)) {
            findViewById(R.id.layout_root).setBackgroundColor(Color.parseColor("#f2f5f8"));
            // A null bundle means first creation. After recreation the fragment manager has
            // already restored the fragment, so it is found by tag rather than replaced with a new
            // instance.
            if (savedInstanceState == null) {
                loginFragment = new SmsLoginFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.layout_login_fragment, loginFragment, "memberloginmobile").commit();
            } else {
                loginFragment = (SmsLoginFragment) getSupportFragmentManager().findFragmentByTag("memberloginmobile");
            }
        } else {
            findViewById(R.id.layout_root).setBackgroundColor(Color.parseColor("#f2f5f8"));
            if (savedInstanceState == null) {
                loginFragment = new LoginFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.layout_login_fragment, loginFragment, "memberloginemail").commit();
            } else {
                loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag("memberloginemail");
            }
        }

        loginManager = new LoginCleaner(MemberLoginActivity.this);
        // Only the string "false", in any case, hides the third-party section; a missing key or
        // any other value shows it.
        if (("false".equalsIgnoreCase(AppConfig.getInstance().getString("Member", "thirdpartlogin")) ? 0 : 1) == 0) {
            findViewById(R.id.third_party_header).setVisibility(View.GONE);
            findViewById(R.id.third_party_container).setVisibility(View.GONE);
        } else {
            // Each button either gets this activity as its listener or is hidden, so onClick only
            // sees ids of buttons whose provider is available.
            if (MemberUtils.isFacebookLoginAvailable()) {
                findViewById(R.id.btn_facebook).setOnClickListener(MemberLoginActivity.this);
            } else {
                findViewById(R.id.btn_facebook).setVisibility(View.GONE);
            }

            if (MemberUtils.isTwitterAvailable()) {
                findViewById(R.id.btn_twitter).setOnClickListener(MemberLoginActivity.this);
            } else {
                findViewById(R.id.btn_twitter).setVisibility(View.GONE);
            }

            if(MemberUtils.isGooglePlusAvailable()) {
                findViewById(R.id.btn_google_plus).setOnClickListener(MemberLoginActivity.this);
            } else {
                findViewById(R.id.btn_google_plus).setVisibility(View.GONE);
            }

            if(MemberUtils.isQqAvailable()) {
                findViewById(R.id.btn_qq).setOnClickListener(MemberLoginActivity.this);
            } else {
                findViewById(R.id.btn_qq).setVisibility(View.GONE);
            }

            if(MemberUtils.isSinaWeiboAvailable()) {
                findViewById(R.id.btn_weibo).setOnClickListener(MemberLoginActivity.this);
            } else {
                findViewById(R.id.btn_weibo).setVisibility(View.GONE);
            }

            if(MemberUtils.isInstagramConfigured()) {
                findViewById(R.id.btn_instagram).setOnClickListener(MemberLoginActivity.this);
            } else {
                findViewById(R.id.btn_instagram).setVisibility(View.GONE);
            }

            if(MemberUtils.isWechatAvailable()) {
                findViewById(R.id.btn_wechat).setOnClickListener(MemberLoginActivity.this);
            } else {
                findViewById(R.id.btn_wechat).setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected final String getPageName() {
        return getString(R.string.ga_member_login);
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.wf_member_login);
    }

    @Override
    protected final MessageHandler createLoginHandler() {
        return new MessageHandler() {
            @Override
            public final void handleMessage(final Message message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // A null message does nothing.
                        if (message != null) {
                            Result result = (Result) message.obj;
                            // An error result (isSuccess marks one) only shows its message as a
                            // toast; any other result closes with RESULT_OK.
                            if (result.isSuccess())
                                MemberLoginBaseActivity.showToast(result.getMessage());
                            else
                                loginWithFacebook();
                        }
                    }
                });
            }
        };
    }

    /**
     * Sets RESULT_OK and finishes; reached from the login handler and from a successful register
     * result.
     */
    private void loginWithFacebook() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Same code that onOptionsItemSelected uses to launch MemberRegisterActivity.
        final int RESULT_REGISTER = 16718;
        // Registration returning OK closes this screen with OK. Every other result, including a
        // cancelled registration, goes to LoginCleaner for the provider flows that answer through
        // activity results.
        if (requestCode == RESULT_REGISTER && resultCode == Activity.RESULT_OK)
            loginWithFacebook();
        else if (loginManager != null)
            loginManager.forwardActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.btn_facebook) {
            // Facebook goes through the base class's session rather than through loginManager.
            onLoginTypeSelected(MemberManager.typeFacebook);
            startFacebookLogin();
        } else if(id == R.id.btn_twitter) {
            onLoginTypeSelected(MemberManager.typeTwitter);
            loginManager.loginWithTwitter(createLoginHandler());
        } else if(id == R.id.btn_google_plus) {
            onLoginTypeSelected(MemberManager.typeGooglePlus);
            loginManager.loginWithGooglePlus(createLoginHandler());
        } else if(id == R.id.btn_weibo) {
            onLoginTypeSelected(MemberManager.typeSina);
            loginManager.loginWithSina(createLoginHandler());
        } else if(id == R.id.btn_qq) {
            onLoginTypeSelected(MemberManager.typeQq);
            loginManager.loginWithQq(createLoginHandler());
        } else if(id == R.id.btn_instagram) {
            onLoginTypeSelected(MemberManager.typeInstagram);
            loginManager.loginWithInstagram(createLoginHandler());
        } else if(id == R.id.btn_wechat) {
            onLoginTypeSelected(MemberManager.typeWechat);
            // WeChat gets no handler; its completion arrives as the broadcast handled in
            // onBroadcast.
            loginManager.loginWithWechat();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Kept across a configuration change, when isFinishing() is false.
        if (isFinishing())
            loginManager = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean retval = true;
        // Group 1, item 0 is the register item added in onPrepareOptionsMenu; it reports back
        // under code 16718.
        if (menuItem.getGroupId() == 1 && menuItem.getItemId() == 0)
            launchActivityForResult(MemberRegisterActivity.class, 16718);
        else
            retval = super.onOptionsItemSelected(menuItem);
        return retval;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        // In mobile mode the menu is cleared and holds only the register action, always shown in
        // the bar; other modes leave the menu untouched. Returning true keeps it displayed.
        if ("mobile".equals(MemberConfig.loginType)) {
            optionsMenu.clear();
            MenuItemCompat.setShowAsAction(optionsMenu.add(1, 0, 0, R.string.wf_member_register), MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    /** Records which sign-in the person chose. */
    private void onLoginTypeSelected(String loginType) {
        // Passes the chosen provider's type string from MemberManager to trackEvent.
        trackEvent(loginType);
    }
}
