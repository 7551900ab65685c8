/* Stand-in for the Weibo SDK's sign-in listener; see SsoHandler. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public interface WeiboAuthListener {
    /** values: uid, access_token, expires_in and the profile (screen_name, avatar_hd, gender). */
    void onComplete(Bundle values);

    void onCancel();
}
