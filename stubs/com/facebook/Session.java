/*
 * Stand-in for the Facebook SDK 3 session, which can't be had here. The SDK opens the active
 * session from its login screen's answer (the stand-in LoginActivity): the access token and the
 * permissions the person granted there. The Graph API stand-in knows the token.
 */
package com.facebook;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {
    private static Session active;

    private String accessToken;
    private final List<String> permissions;

    Session(String accessToken, List<String> permissions) {
        this.accessToken = accessToken;
        this.permissions = permissions;
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        // This stub only stores the session, while the SDK's also broadcasts that the active
        // session was set or unset.
        active = session;
    }

    /** Opens the active session from the login screen's answer; an answer without a token opens none. */
    public static Session openFromResult(Intent data) {
        String token = data == null ? null : data.getStringExtra(LoginActivity.EXTRA_TOKEN);
        if (token != null) {
            String[] granted = data.getStringArrayExtra(LoginActivity.EXTRA_PERMISSIONS);
            active = new Session(token, granted == null ? new ArrayList<String>()
                    : new ArrayList<String>(Arrays.asList(granted)));
        }
        return active;
    }

    public boolean isOpened() {
        return accessToken != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        permissions.clear();
        if (active == this) {
            active = null;
        }
    }
}
