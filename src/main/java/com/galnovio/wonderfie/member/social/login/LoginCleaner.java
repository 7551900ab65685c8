/*
 * Signs a person in with one of several providers, then registers that profile with the app's
 * server. Each loginWith method starts its provider's flow. The flow's callback calls register(),
 * which shows a progress dialog and runs registerNow() on a new thread. registerNow() calls
 * MemberApi and hands the Result to reply(). reply() dismisses the dialog on the UI thread and
 * calls the handler on the background thread. Google, QQ, Weibo and WeChat answer through the
 * host's activity result. Their pending state lives in fields until onActivityResult sends it to
 * the right provider, so the host must forward its results.
 */
package com.galnovio.wonderfie.member.social.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.oauth.InstagramOAuthDialog;
import com.galnovio.wonderfie.member.oauth.OAuthDialog;
import com.galnovio.wonderfie.member.oauth.TwitterOAuthDialog;
import com.galnovio.wonderfie.util.MessageHandler;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.galnovio.wonderfie.member.social.google.GooglePlusSession;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.SsoHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * Third-party sign-in: each provider's SDK, app or web page signs the person in and gives the
 * profile, which is then registered with the app's own server as a third-party member
 * (MemberApi.registerWithProfile, mem/register fb_yn=1). The handler gets msg.obj = that Result.
 * WeChat has no handler: on success the member is logged in and the
 * com.galnovio.wonderfie.action.member.wechat.login broadcast is sent.
 */
public final class LoginCleaner {
    public static final String ACTION_WECHAT_LOGIN = "com.galnovio.wonderfie.action.member.wechat.login";

    private final Activity activity;
    /**
     * Each of these is set when its sign-in starts. onActivityResult clears them, except the
     * Tencent instance, so a later result is not routed to a finished sign-in.
     */
    private MessageHandler googlePlusHandler;
    private Tencent tencent;
    private IUiListener qqListener;
    private SsoHandler ssoHandler;
    private IWXAPI wxApi;

    public LoginCleaner(Activity activity) {
        this.activity = activity;
    }

    /** Registers the Facebook user the FacebookSession signed in. */
    public void loginWithUser(MessageHandler handler, GraphUser user) {
        // The photo URL comes from picture.data.url; it stays empty when picture is not a JSON
        // object or has no data.
        String photoUrl = "";
        Object picture = user.getProperty("picture");
        if (picture instanceof JSONObject) {
            JSONObject data = ((JSONObject) picture).optJSONObject("data");
            photoUrl = data == null ? "" : data.optString("url", "");
        }
        Object email = user.getProperty("email");
        Object gender = user.getProperty("gender");
        // Set before registering; registerNow clears it in its finally block, whether or not the
        // server call succeeds.
        FacebookSession.loginInProgress = true;
        // A missing gender or email is sent as an empty string.
        register(handler, MemberManager.typeFacebook, user.getId(), user.getName(), gender == null ? "" : gender.toString(),
                email == null ? "" : email.toString(), user.getBirthday(), photoUrl);
    }

    /** Twitter's web sign-in (OAuth 1), then the account's profile through twitter4j. */
    public void loginWithTwitter(final MessageHandler handler) {
        new TwitterOAuthDialog(activity, new OAuthDialog.Callback() {
            @Override
            public void onComplete() {
                // verifyCredentials is a network call, so it runs on its own thread. It calls
                // registerNow directly, so no progress dialog is shown for Twitter.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data", Activity.MODE_PRIVATE);
                        try {
                            Twitter twitter = new TwitterFactory().getInstance();
                            twitter.setOAuthConsumer(MemberConfig.twitterAppKey, MemberConfig.twitterAppSecret);
                            twitter.setOAuthAccessToken(new AccessToken(prefs.getString("twitter_Token", ""),
                                    prefs.getString("twitter_TokenSecret", "")));
                            // Uses the tokens the dialog has just stored in the "data"
                            // preferences.
                            User user = twitter.verifyCredentials();
                            // Twitter supplies no gender, email or birthday here, so those are
                            // sent empty.
                            registerNow(handler, MemberManager.typeTwitter, String.valueOf(user.getId()), user.getName(),
                                    "", "", "", user.getOriginalProfileImageURL());
                        } catch (TwitterException e) {
                            e.printStackTrace();
                            // Only a TwitterException is caught; the handler then gets ApiClient's
                            // network-error Result.
                            reply(handler, ApiClient.networkError());
                        }
                    }
                }).start();
            }
        }).show();
    }

    /** Google Play services' account picker. */
    public void loginWithGooglePlus(MessageHandler handler) {
        // The handler waits in this field until onActivityResult; calling again before that
        // replaces it.
        googlePlusHandler = handler;
        activity.startActivityForResult(Plus.signInIntent(), Plus.REQUEST_SIGN_IN);
    }

    /** The Weibo app's single sign-on. */
    public void loginWithSina(final MessageHandler handler) {
        // Kept so onActivityResult can pass the Weibo app's answer back to the SDK.
        ssoHandler = new SsoHandler(activity, MemberConfig.sinaAppKey, MemberConfig.sinaAppUrl);
        ssoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                // Missing gender or avatar values default to an empty string; cancelling does
                // nothing.
                register(handler, MemberManager.typeSina, values.getString("uid"), values.getString("screen_name"),
                        values.getString("gender", ""), "", "", values.getString("avatar_hd", ""));
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /** The QQ app's sign-in. */
    public void loginWithQq(final MessageHandler handler) {
        tencent = Tencent.createInstance(MemberConfig.qqAppId, activity);
        qqListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // The QQ SDK's response is read as JSON for openid, nickname, gender and avatar.
                JSONObject json = (JSONObject) response;
                register(handler, MemberManager.typeQq, json.optString("openid"), json.optString("nickname"),
                        json.optString("gender"), "", "", json.optString("figureurl_qq_2"));
            }

            @Override
            public void onError(UiError error) {
                // The error is toasted and the handler is never called.
                MemberUtilsToast.show(activity, error.errorMessage);
            }

            @Override
            public void onCancel() {
            }
        };
        // The QQ SDK is asked for the "all" scope.
        tencent.login(activity, "all", qqListener);
    }

    /**
     * Instagram's web sign-in (implicit OAuth). The token's first part is the account id
     * ("<user id>.<app id>.<hash>"), which is also used as the name.
     */
    public void loginWithInstagram(final MessageHandler handler) {
        new InstagramOAuthDialog(activity, new MessageHandler() {
            @Override
            public void handleMessage(Message message) {
                String token = WFApp.getInstance().getSharedPreferences("data", Activity.MODE_PRIVATE)
                        .getString("Instagram_Token", "");
                // The split uses an escaped dot because split takes a regex: "123.abc.def" gives
                // "123", and a token with no dot is used whole.
                String id = token.split("\\.")[0];
                register(handler, MemberManager.typeInstagram, id, id, "", "", "", "");
            }
        }).show();
    }

    /** The WeChat app's sign-in; its answer comes back through onActivityResult. */
    public void loginWithWechat() {
        // Kept so onActivityResult can pass WeChat's answer to this API object.
        wxApi = WXAPIFactory.createWXAPI(activity, MemberConfig.wechatAppKey, true);
        wxApi.registerApp(MemberConfig.wechatAppKey);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wonderfie_login";
        // The current time in milliseconds serves as the transaction id, as in WechatShare.
        req.transaction = String.valueOf(System.currentTimeMillis());
        wxApi.sendReq(req);
    }

    /**
     * Does exactly what onActivityResult does.
     */
    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * At most one branch runs per result. Google and Weibo match on their request codes, QQ
     * matches when the Tencent SDK says it handled the result, and WeChat matches on REQUEST_AUTH.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Plus.REQUEST_SIGN_IN && googlePlusHandler != null) {
            // A null person, on cancel or failure, registers nothing and the handler is not
            // called, but the handler is still cleared.
            JSONObject person = Plus.getPerson(resultCode, data);
            if (person != null) {
                register(googlePlusHandler, MemberManager.typeGooglePlus, person.optString("id"),
                        person.optString("displayName"), person.optString("gender"), person.optString("email"),
                        person.optString("birthday"), person.optString("imageUrl"));
            }
            googlePlusHandler = null;
        } else if (qqListener != null && Tencent.onActivityResultData(requestCode, resultCode, data, qqListener)) {
            qqListener = null;
        } else if (ssoHandler != null && requestCode == SsoHandler.REQUEST_SSO) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            ssoHandler = null;
        } else if (wxApi != null && requestCode == WXAPIFactory.REQUEST_AUTH) {
            wxApi.handleIntent(data, new IWXAPIEventHandler() {
                @Override
                public void onResp(SendAuth.Resp resp) {
                    // A non-zero errCode ends the sign-in silently, with no toast and no
                    // broadcast.
                    if (resp.errCode != 0) {
                        return;
                    }
                    // WeChat has no caller handler, so this one shows the error or logs the member
                    // in and broadcasts ACTION_WECHAT_LOGIN.
                    register(new MessageHandler() {
                        @Override
                        public void handleMessage(Message message) {
                            Result result = (Result) message.obj;
                            // Result's flag is named the other way round: isSuccess() means an error.
                            if (result.isSuccess()) {
                                MemberUtilsToast.show(activity, MemberUtils.getStringResource(result.getMessage()));
                            } else {
                                MemberManager.getInstance().login();
                                WFApp.getInstance().broadcast(ACTION_WECHAT_LOGIN, null);
                            }
                        }
                    }, MemberManager.typeWechat, resp.openId, resp.nickname, resp.sex == 2 ? "female" : "male", "", "",
                            resp.headImgUrl);
                }
            });
            wxApi = null;
        }
    }

    /** A sign-in waiting for a permission was stopped: no progress is left showing. */
    public void onStopLogin(int requestCode) {
        // The dialog is dismissed whatever the request code is.
        WFApp.getInstance().dismissProgressDialog();
    }

    /** Registers on a background thread behind the progress dialog. */
    private void register(final MessageHandler handler, final String type, final String id, final String name,
            final String gender, final String email, final String birth, final String photoUrl) {
        // The dialog cannot be cancelled and is shown before the thread starts; reply() dismisses
        // it.
        WFApp.getInstance().showProgressDialog(activity, "", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                registerNow(handler, type, id, name, gender, email, birth, photoUrl);
            }
        }).start();
    }

    /** Blocking: the third party's account becomes a member "<type>_<id>" of the app's own server. */
    void registerNow(MessageHandler handler, String type, String id, String name, String gender, String email,
            String birth, String photoUrl) {
        Result result;
        try {
            // The member id joins type and id with an underscore, so type T and id "42" give
            // "T_42". An empty name falls back to the id, and null gender, email or birthday
            // become empty strings.
            result = MemberApi.registerWithProfile(type + "_" + id, TextUtils.isEmpty(name) ? id : name,
                    gender == null ? "" : gender, email == null ? "" : email, birth == null ? "" : birth, photoUrl, type);
        } finally {
            // Cleared even when registerWithProfile throws.
            FacebookSession.loginInProgress = false;
        }
        reply(handler, result);
    }

    private void reply(MessageHandler handler, Result result) {
        // The dismissal is posted to the UI thread while the handler runs at once on the current
        // thread, so the handler can run before the dialog is gone.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WFApp.getInstance().dismissProgressDialog();
            }
        });
        if (handler != null) {
            Message msg = new Message();
            msg.obj = result;
            handler.handleMessage(msg);
        }
    }

    /** Toasts on the UI thread. */
    private static final class MemberUtilsToast {
        /**
         * Posting to the UI thread lets SDK callbacks on other threads show a toast.
         */
        static void show(final Activity activity, final String text) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Blocking: the Google account signed in for the live broadcast becomes a member (as
     * loginWithGooglePlus does) and is logged in; the Result tells how it went.
     */
    public Result login(GooglePlusSession session) {
        // The session must hold a signed-in account; getPerson() returns null otherwise.
        Person person = session.getPerson();
        Result result = MemberApi.registerWithProfile(MemberManager.typeGooglePlus + "_" + session.getId(),
                person.getDisplayName(), "", session.getAccountName(), "",
                person.getImage() == null ? "" : person.getImage().getUrl(), MemberManager.typeGooglePlus);
        // Runs on the caller's thread; the member is logged in only when the Result has no error.
        if (!result.hasError()) {
            MemberManager.getInstance().login();
        }
        return result;
    }
}
