/*
 * Maps four request codes to SmsApi calls: request a login or registration code, or log in or
 * register with a received code. The Bundle payload supplies mobile, smscode and name; any other
 * code returns null.
 */
package com.galnovio.wonderfie.member.request;

import android.app.Activity;
import android.os.Bundle;

import com.galnovio.wonderfie.intent.Request;
import com.galnovio.wonderfie.intent.RequestRunner;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.member.SmsApi;

public final class SmsRequestTask extends RequestRunner
{
    public SmsRequestTask(final Activity activity) {
        super(activity);
    }

    @Override
    public final Result runRequest(final int n, final Request request) {
        // Each case casts the payload to Bundle; a missing key reaches SmsApi as null, since
        // Bundle.getString returns null for absent keys.
        switch (n) {
            default: {
                return null;
            }
            case 2015112601: {
                return SmsApi.requestLoginCode(((Bundle)request.getData()).getString("mobile"));
            }
            case 2015112602: {
                return SmsApi.requestRegisterCode(((Bundle)request.getData()).getString("mobile"));
            }
            case 2015112603: {
                final Bundle bundle2 = (Bundle)request.getData();
                return SmsApi.loginWithSms(bundle2.getString("mobile"), bundle2.getString("smscode"));
            }
            case 2015112604: {
                final Bundle bundle3 = (Bundle)request.getData();
                return SmsApi.registerWithSms(bundle3.getString("mobile"), bundle3.getString("name"), bundle3.getString("smscode"));
            }
        }
    }
}
