package com.galnovio.wonderfie.member.social.google;

import android.app.Activity;
import android.os.Message;

import com.galnovio.wonderfie.util.MessageHandler;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONObject;

/**
 * Google sign-in for the YouTube live broadcast: Google Play services' account picker signs the
 * person in; once it answers, the handler hears of it and the account's name (its e-mail, what the
 * YouTube credential is given) and profile can be read.
 */
public final class GooglePlusSession {
    /**
     * Held only between signIn and the first successful result, so the handler is told at most
     * once.
     */
    private MessageHandler handler;
    private JSONObject account;

    public void signIn(Activity activity, MessageHandler handler) {
        this.handler = handler;
        activity.startActivityForResult(Plus.signInIntent(), Plus.REQUEST_SIGN_IN);
    }

    /** The picker's answer: with RESULT_OK the account Play services now holds is signed in. */
    public void handleActivityResult(int requestCode, int resultCode) {
        // Results for other requests, cancels, and results with no signIn pending are ignored;
        // account keeps its earlier value.
        if (requestCode != Plus.REQUEST_SIGN_IN || resultCode != Activity.RESULT_OK || handler == null) {
            return;
        }
        // Replaced even when null. In that case the handler stays pending and every getter returns
        // null.
        account = Plus.getCurrentPerson();
        if (account != null) {
            // Cleared before the call, so a signIn made from inside the handler isn't wiped out.
            MessageHandler listener = handler;
            handler = null;
            listener.handleMessage(new Message());
        }
    }

    /** The picker asks for no permission here. */
    public void handlePermissionsResult(int requestCode) {
    }

    public String getAccountName() {
        // optString gives "" for a missing key, so this is non-null whenever an account is held.
        return account == null ? null : account.optString("email");
    }

    public Person getPerson() {
        return account == null ? null : new Person(account);
    }

    /** The account's Google id. */
    public String getId() {
        return account == null ? null : account.optString("id");
    }
}
