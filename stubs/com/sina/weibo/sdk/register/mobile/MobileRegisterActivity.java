/*
 * Stand-in for the Weibo SDK's mobile register screen. Its presence on the class path is what
 * tells the app that Weibo is built in; see auth.SsoHandler and api.share.WeiboShareSDK.
 */
package com.sina.weibo.sdk.register.mobile;

import android.app.Activity;

public class MobileRegisterActivity extends Activity {
}
