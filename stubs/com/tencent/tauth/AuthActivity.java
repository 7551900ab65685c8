/*
 * Stand-in for the QQ SDK's AuthActivity (the SDK's return point from the QQ app). Its presence
 * on the class path is what tells the app that QQ is built in; see Tencent.
 */
package com.tencent.tauth;

import android.app.Activity;

public class AuthActivity extends Activity {
}
