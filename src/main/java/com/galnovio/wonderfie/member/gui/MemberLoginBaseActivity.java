/*
 * Base for login screens. It builds a FacebookSession lazily and forwards the lifecycle (pause,
 * resume, save, destroy) and activity results to it. showLoginChooser opens an external-app
 * dialog, MemberLoginActivity under code 14117, or a LoginPanel popup. The session is built on a
 * background thread under a lock, either at creation or on demand from startFacebookLogin, which
 * then opens it. The Facebook user it loads is handed to LoginCleaner.loginWithUser. The
 * loginRequested flag decides whether an activity result reaches the session.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.OpenAppDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.MemberUtils;
import com.galnovio.wonderfie.member.social.login.FacebookSession;
import com.galnovio.wonderfie.member.social.login.LoginCleaner;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.MessageHandler;
import com.galnovio.wonderfiemember.R;

public class MemberLoginBaseActivity extends BaseActivity {
    /**
     * Written on a background thread in initFacebook and read on the UI thread; stays null until
     * built, or for good when initFacebook's conditions are not met.
     */
    private FacebookSession facebookSession;
    /**
     * Set by startFacebookLogin, setAvatar and handleLoginBundle; cleared as soon as one non-14117
     * result is passed to the session, so each request forwards at most one result.
     */
    private boolean loginRequested = false;
    /**
     * Set by showLoginChooser and cleared whenever the login handler fires; receives forwarded
     * activity and permission results while set.
     */
    private LoginPanel popupDialog;
    /**
     * Kept from onCreated because the session may be built later, in startFacebookLogin.
     */
    private Bundle savedState;
    /**
     * Serializes initFacebook threads so concurrent calls build at most one session.
     */
    private Object lock = new Object();

    public final void setAvatar(Bitmap bitmap) {
        this.loginRequested = true;
        if (facebookSession != null)
            facebookSession.setAvatar(bitmap);
    }

    /**
     * When MemberUtils reports Facebook login unavailable, no thread starts and the listener is
     * not called.
     */
    private void initFacebook(final MessageHandler listener) {
        if (MemberUtils.isFacebookLoginAvailable()) {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    synchronized (lock) {
                        if (facebookSession == null) {
                            // A session is built if nobody is logged in, if the current login type
                            // is Facebook, or if a subclass returns true from shouldInitFacebook.
                            // The null check under the lock makes a second thread reuse the first
                            // session.
                            if ((!MemberManager.getInstance().isLoggedIn()) || (MemberManager.getInstance().getLoginType()
                                    .equalsIgnoreCase(MemberManager.typeFacebook)) || (shouldInitFacebook())) {
                                Log.verbose(getClass(), "start init fb");
                                facebookSession = new FacebookSession(MemberLoginBaseActivity.this, savedState);
                                Log.verbose(getClass(), "end init fb");
                            }
                        }
                        // Called on the background thread with a null message, whether or not a
                        // session was built; callers must switch to the UI thread themselves.
                        if (listener != null) {
                            listener.handleMessage(null);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * A null or empty message is replaced by the generic login-failed string. The application
     * context lets static callers use it.
     */
    public static void showToast(String msg) {
        String message = TextUtils.isEmpty(msg) ? WFApp.getInstance().getString(R.string.wf_member_login_failed) : msg;
        Toast.makeText(WFApp.getInstance(), message, Toast.LENGTH_LONG).show();
    }

    protected static void showErrorToast(String msg) {
        showToast(msg);
    }

    @Override
    protected final void onCreated(Bundle savedInstanceState) {
        savedState = savedInstanceState;
        initFacebook(null);
    }

    /**
     * Subclass hook that forces session creation even when another provider is logged in.
     */
    protected boolean shouldInitFacebook() {
        return false;
    }

    @Override
    protected String getPageName() {
        return null;
    }

    /**
     * The flag is set even without a session, so the next activity result stays pending for one.
     */
    public final void handleLoginBundle(Bundle bundle) {
        loginRequested = true;
        if (facebookSession != null)
            facebookSession.handleBundle(bundle);
    }

    protected void getRightIconView() {
        MemberManager.getInstance().login();
    }

    protected void onFacebookUserLoaded() {
    }

    protected MessageHandler createLoginHandler() {
        return new MessageHandler() {
            @Override
            public final void handleMessage(final Message message) {
                // Cleared on the calling thread before posting, so later results no longer reach
                // the popup.
                MemberLoginBaseActivity.this.popupDialog = null;
                MemberLoginBaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (message != null) {
                            Result result = (Result) message.obj;
                            // isSuccess() true shows the message as a toast; otherwise
                            // getRightIconView runs. A null message only clears the popup.
                            if (result.isSuccess())
                                MemberLoginBaseActivity.showErrorToast(result.getMessage());
                            else
                                getRightIconView();
                        }
                    }
                });
            }
        };
    }

    private void loginWithFacebook() {
        if (facebookSession != null) {
            facebookSession.setListener(new MessageHandler() {
                @Override
                public final void handleMessage(Message message) {
                    onFacebookUserLoaded();
                    // Logs in through LoginCleaner only when no Facebook login is in progress and
                    // nobody is logged in; message.obj must be a GraphUser.
                    if (!FacebookSession.loginInProgress && !MemberManager.getInstance().isLoggedIn())
                        new LoginCleaner(MemberLoginBaseActivity.this).loginWithUser(createLoginHandler(), (GraphUser) message.obj);
                }
            });
            facebookSession.open();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 14117 is the MemberLoginActivity launch from showLoginChooser; only RESULT_OK acts,
        // and other results for it are dropped.
        if (requestCode == 14117) {
            if (resultCode == Activity.RESULT_OK)
                getRightIconView();
        } else {
            // The session gets the result only once per request, while the popup gets every result
            // while it is set.
            if (facebookSession != null && loginRequested) {
                loginRequested = false;
                facebookSession.onActivityResult(requestCode, resultCode, data);
            }
            if (popupDialog != null) {
                popupDialog.forwardActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (facebookSession != null) {
            facebookSession.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (facebookSession != null) {
            facebookSession.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (popupDialog != null) {
            // Only the request code is passed on; permissions and grant results are not.
            popupDialog.onStopLogin(requestCode);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (facebookSession != null) {
            facebookSession.resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (facebookSession != null) {
            facebookSession.saveState(outState);
        }
    }

    public final void startFacebookLogin() {
        loginRequested = true;
        // With no session yet, a progress dialog covers the background build. The listener then
        // dismisses it and opens the session on the UI thread.
        if (facebookSession == null) {
            WFApp.getInstance().showProgressDialog(this, this.getString(R.string.wf_basic_loading), false);
            initFacebook(new MessageHandler() {
                @Override
                public final void handleMessage(Message message) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            WFApp.getInstance().dismissProgressDialog();
                            loginWithFacebook();
                        }
                    });
                }
            });
        } else {
            loginWithFacebook();
        }
    }

    public final void showLoginChooser() {
        if (MemberUtils.shouldOpenExternalApp()) {
            new OpenAppDialog(this).show();
        } else if (("false".equalsIgnoreCase(AppConfig.getInstance().getString("Member", "popLoginDialog")) ? 0 : 1) == 0) {
            launchActivityForResult(MemberLoginActivity.class, 14117);
        } else {
            // The popup reports through the login handler and asks for Facebook through its own
            // listener.
            popupDialog = new LoginPanel(this, createLoginHandler());
            popupDialog.setListener(new MessageHandler() {
                @Override
                public final void handleMessage(Message message) {
                    startFacebookLogin();
                }
            });
            popupDialog.show();
        }
    }

    public final void logoutFacebook() {
        if (facebookSession != null)
            facebookSession.logout();
    }

    /**
     * The Facebook account is signed out: the SDK's session closes (FacebookSession.currentUser stays
     * for a reader already running, until the next sign-in replaces it).
     */
    public final void resetFacebookSession() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        logoutFacebook();
    }
}
