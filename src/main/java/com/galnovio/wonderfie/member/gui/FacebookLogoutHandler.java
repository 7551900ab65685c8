/*
 * Turns any MessageHandler message into a Facebook logout: the message's what, arguments and data
 * are never read, and the held activity's logoutFacebook is called.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Message;

import com.galnovio.wonderfie.util.MessageHandler;

/**
 * Handler that logs the activity out of Facebook whatever message it receives.
 */
final class FacebookLogoutHandler implements MessageHandler {
    final MemberLoginBaseActivity activity;

    FacebookLogoutHandler(MemberLoginBaseActivity loginActivity) {
        activity = loginActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        activity.logoutFacebook();
    }
}
