/*
 * Builds and runs the login dialog that offers the app's own account, a cached third-party account
 * and several social login providers. show creates a dialog whose width is a fraction of the
 * screen; it shows either a "continue as" view for a cached third-party login or, through
 * refreshLoginView, the full provider list chosen by locale and availability. Every button wired
 * to onClick first dismisses the dialog, records an analytics event and then starts the matching
 * login. Social logins go through LoginCleaner and report to loginCallback. The hosting activity
 * must pass its stop requests and activity results to onStopLogin and forwardActivityResult so the
 * provider flows can finish.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.social.login.LoginCleaner;
import com.galnovio.wonderfie.runtime.Analytics;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiemember.R;

public final class LoginPanel implements OnClickListener {

    /**
     * Used as the dialog context, as the context for social logins and, for the app's own account,
     * as a BaseActivity that launches the login screen.
     */
    private Activity activity;

    /**
     * Set by show and cleared by onClick when the dialog is dismissed.
     */
    private Dialog dialog;

    /**
     * The dialog's only content view, whose child is replaced when switching between the cached
     * view and the full list.
     */
    private LinearLayout container;

    /**
     * Created once in the constructor and reused by every provider button and by the two
     * forwarding methods.
     */
    private LoginCleaner thirdPartyLogin;

    // Callbacks
    private MessageHandler loginCallback;
    /**
     * Receives Facebook clicks, in place of a direct Facebook login; set through setListener.
     */
    private MessageHandler listener;

    public LoginPanel(Activity activity, MessageHandler loginCallback) {
        this.activity = activity;
        this.loginCallback = loginCallback;
        this.thirdPartyLogin = new LoginCleaner(activity);
    }

    /**
     * Every login event uses the ga_member_login string as its category, the provider or action as
     * the action, and an optional label.
     */
    private static void trackLoginEvent(String eventAction, String eventLabel) {
        Analytics analytics = Analytics.getInstance();
        analytics.trackEvent(WFApp.getInstance().getString(R.string.ga_member_login),
                eventAction, eventLabel);
    }

    /**
     * Needs the container that show creates, so calling it before show fails; each call throws
     * away the current child and inflates a new list.
     */
    final void refreshLoginView() {
        container.removeAllViews();
        View loginView = LayoutInflater.from(activity).inflate(
                R.layout.member_login_dialog, null);
        container.addView(loginView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        loginView.findViewById(R.id.btn_close).setOnClickListener(
                this);
        loginView.findViewById(R.id.btn_login_wonderfie)
                .setOnClickListener(this);

        // Some login providers are offered only in the Chinese locale, others only outside it
        boolean cn = SystemUtils.isChineseLocale();
        // Facebook, Google+, Instagram and Twitter are hidden in the Chinese locale or when
        // unavailable, QQ and Sina appear only in that locale and only when available, and WeChat
        // depends on availability alone. Hidden buttons get no click listener.
        if (cn || !MemberUtils.isFacebookLoginAvailable()) {
            loginView.findViewById(R.id.btn_login_facebook)
                    .setVisibility(View.GONE);
        } else {
            loginView.findViewById(R.id.btn_login_facebook).setOnClickListener(this);
        }
        if (cn || !MemberUtils.isGooglePlusAvailable()) {
            loginView.findViewById(R.id.btn_login_google_plus).setVisibility(
                    View.GONE);
        } else {
            loginView.findViewById(R.id.btn_login_google_plus)
                    .setOnClickListener(this);
        }
        if (cn || !MemberUtils.isInstagramConfigured()) {
            loginView.findViewById(R.id.btn_login_instagram).setVisibility(
                    View.GONE);
        } else {
            loginView.findViewById(R.id.btn_login_instagram).setOnClickListener(this);
        }
        if (cn && MemberUtils.isQqAvailable()) {
            loginView.findViewById(R.id.btn_login_qq)
                    .setOnClickListener(this);
        } else {
            loginView.findViewById(R.id.btn_login_qq).setVisibility(
                    View.GONE);
        }
        if (cn && MemberUtils.isSinaWeiboAvailable()) {
            loginView.findViewById(R.id.btn_login_sina).setOnClickListener(this);
        } else {
            loginView.findViewById(R.id.btn_login_sina).setVisibility(
                    View.GONE);
        }
        if (cn || !MemberUtils.isTwitterAvailable()) {
            loginView.findViewById(R.id.btn_login_twitter).setVisibility(
                    View.GONE);
        } else {
            loginView.findViewById(R.id.btn_login_twitter).setOnClickListener(this);
        }
        if (!MemberUtils.isWechatAvailable()) {
            loginView.findViewById(R.id.btn_login_wechat).setVisibility(
                    View.GONE);
        } else {
            loginView.findViewById(R.id.btn_login_wechat).setOnClickListener(this);
        }
    }

    /**
     * Each call builds a new dialog and container, so calling it again while one is showing leaves
     * the older dialog to its own lifecycle.
     */
    public final void show() {

        dialog = new Dialog(activity, R.style.MemberLoginDialog);
        container = new LinearLayout(activity);

        // The dialog is 70% of the screen width, cut down to an int; for example 1080 px gives 756
        // px.
        dialog.setContentView(container, new LayoutParams((int) (SystemUtils
                .getScreenWidth(activity) * 0.7), LayoutParams.WRAP_CONTENT));

        // A cached third-party login gets a one-tap view showing the stored avatar, provider icon
        // and name in place of the full list.
        if (MemberManager.getInstance().isThirdPartyLogin()) {

            container.removeAllViews();
            View cacheLoginView = LayoutInflater.from(activity)
                    .inflate(R.layout.member_cache_login_dialog, null);
            container.addView(cacheLoginView, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);

            cacheLoginView.findViewById(R.id.btn_close).setOnClickListener(
                    this);
            MyImageView avatarImageView = (MyImageView) cacheLoginView
                    .findViewById(R.id.iv_avatar);
            // The same 100 dp radius goes to all four corners of the avatar.
            int halfHeight = CommonUtils.dpToPx(activity, 100.0F);
            avatarImageView.setCornerRadii(halfHeight, halfHeight, halfHeight,
                    halfHeight);
            MemberUtils.loadAvatarIfEmpty(avatarImageView);
            String loginType = MemberManager.getInstance().getLoginType();
            ImageView loginTypeImageView = (ImageView) cacheLoginView
                    .findViewById(R.id.iv_login_type);
            // A login type that matches none of these keeps whatever icon the layout declares.
            if (loginType.equalsIgnoreCase(MemberManager.typeFacebook)) {
                loginTypeImageView.setImageResource(R.drawable.member_ic_login_sfb);
            } else if (loginType.equalsIgnoreCase(MemberManager.typeGooglePlus)) {
                loginTypeImageView.setImageResource(R.drawable.member_ic_login_sgplus);
            } else if (loginType.equalsIgnoreCase(MemberManager.typeQq)) {
                loginTypeImageView.setImageResource(R.drawable.member_ic_login_sqq);
            } else if (loginType.equalsIgnoreCase(MemberManager.typeSina)) {
                loginTypeImageView.setImageResource(R.drawable.member_ic_login_ssina);
            } else if (loginType.equalsIgnoreCase(MemberManager.typeTwitter)) {
                loginTypeImageView.setImageResource(R.drawable.member_ic_login_stw);
            } else if (loginType.equalsIgnoreCase(MemberManager.typeInstagram)) {
                loginTypeImageView
                        .setImageResource(R.drawable.member_ic_login_sinstagram);
            } else if (loginType.equalsIgnoreCase(MemberManager.typeWechat)) {
                loginTypeImageView.setImageResource(R.drawable.member_ic_login_swechat);
            }
            TextView nicknameTextView = (TextView) cacheLoginView
                    .findViewById(R.id.tv_nickname);
            nicknameTextView.setText(MemberManager.getInstance()
                    .getMemberInfoValue("name"));
            cacheLoginView.findViewById(R.id.btn_login)
                    .setOnClickListener(this);
            // This button has its own listener, so it bypasses onClick: the dialog stays open and
            // its content is swapped for the full provider list.
            cacheLoginView.findViewById(R.id.btn_other_account).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    refreshLoginView();
                }
            });

        } else {
            refreshLoginView();
        }

        dialog.show();
    }

    /**
     * Hands the request code to the social login helper so it can stop a pending provider flow.
     */
    public final void onStopLogin(int requestCode) {
        if (null != thirdPartyLogin) {
            thirdPartyLogin.onStopLogin(requestCode);
        }
    }

    /**
     * Provider logins that return through activity results finish only if the host activity calls
     * this.
     */
    public final void forwardActivityResult(int requestCode, int resultCode,
                                            Intent data) {
        if (null != thirdPartyLogin) {
            thirdPartyLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final void setListener(MessageHandler listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        // Dismissal comes first for every button routed here; clearing the field makes a later
        // click skip this step.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        int id = v.getId();
        // Facebook only notifies the listener, with a null message, and records no event when no
        // listener is set.
        if (id == R.id.btn_login_facebook) {
            if (listener != null) {
                trackLoginEvent(MemberManager.typeFacebook, "");
                listener.handleMessage(null);
            }

        } else if (id == R.id.btn_login_twitter) {
            trackLoginEvent(MemberManager.typeTwitter, "");
            thirdPartyLogin.loginWithTwitter(loginCallback);

        } else if (id == R.id.btn_login_google_plus) {
            trackLoginEvent(MemberManager.typeGooglePlus, "");
            thirdPartyLogin.loginWithGooglePlus(loginCallback);

        } else if (id == R.id.btn_login_sina) {
            trackLoginEvent(MemberManager.typeSina, "");
            thirdPartyLogin.loginWithSina(loginCallback);

        } else if (id == R.id.btn_login_qq) {
            trackLoginEvent(MemberManager.typeQq, "");
            thirdPartyLogin.loginWithQq(loginCallback);

        } else if (id == R.id.btn_login_instagram) {
            trackLoginEvent(MemberManager.typeInstagram, "");
            thirdPartyLogin.loginWithInstagram(loginCallback);

        } else if (id == R.id.btn_login_wechat) {
            trackLoginEvent(MemberManager.typeWechat, "");
            // WeChat login takes no callback, unlike the other providers.
            thirdPartyLogin.loginWithWechat();

        } else if (id == R.id.btn_login_wonderfie) {
            // Request code 14117 goes to MemberLoginActivity, and the activity's result comes back
            // to the host, not to this panel.
            trackLoginEvent("wonderfieMember", "");
            ((BaseActivity) activity).launchActivityForResult(
                    MemberLoginActivity.class, 14117);

        } else if (id == R.id.btn_login) {
            trackLoginEvent("cacheLogin", MemberManager.getInstance().getLoginType());
            // Progress is shown on the UI thread before the worker starts; the worker hides it
            // again.
            WFApp.getInstance().showProgressDialog(activity, "", false);
            // Log in again with the cached account off the UI thread
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The blocking re-login runs on the worker thread, and hideProgressDialog and
                    // loginCallback.handleMessage are called directly from that thread, with the
                    // Result placed in msg.obj.
                    final Result result = MemberApi.registerWithSavedId();
                    WFApp.getInstance().hideProgressDialog();
                    if (loginCallback != null) {
                        Message msg = new Message();
                        msg.obj = result;
                        loginCallback.handleMessage(msg);
                    }
                }
            }).start();

        }
    }

}
