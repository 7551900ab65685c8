/*
 * Shares a local image or a web page to QQ or QZone through the QQ SDK and toasts the outcome.
 * Each share method fills a Bundle with the SDK's keys and gets a Tencent instance through
 * tencent(), which also records the activity that later toasts use. One listener serves all four
 * shares: it toasts on success or error and does nothing on cancel. The host screen must forward
 * its activity results to onActivityResult so that the SDK can reach that listener.
 */
package com.galnovio.wonderfie.member.sns.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.galnovio.wonderfie.member.MemberConfig;
import com.galnovio.wonderfiemember.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/** Shares a photo or a web page to QQ or QZone through the QQ SDK; the outcome is toasted. */
public final class QqSession {
    /**
     * Set by the latest share call and read only by toast(); it stays null until the first share,
     * so no toast can show before then.
     */
    private Activity activity;
    /**
     * Shared by every share call and by onActivityResult, so the answer it reports belongs to
     * whichever share the SDK finished last.
     */
    private final IUiListener listener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            toast(R.string.wf_member_share_succeed);
        }

        @Override
        public void onError(UiError error) {
            toast(R.string.wf_member_share_failed);
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * The activity is stored before the instance is made so the listener's toasts appear on the
     * screen that started the share; each call asks the SDK for an instance again.
     */
    private Tencent tencent(Activity activity) {
        this.activity = activity;
        return Tencent.createInstance(MemberConfig.qqAppId, activity);
    }

    public void shareImageToQq(Activity activity, String imagePath) {
        Bundle params = new Bundle();
        // Image type: the SDK reads the picture from the local file path given under the next key.
        params.putInt(Tencent.SHARE_TO_QQ_KEY_TYPE, Tencent.SHARE_TO_QQ_TYPE_IMAGE);
        params.putString(Tencent.SHARE_TO_QQ_IMAGE_LOCAL_URL, imagePath);
        tencent(activity).shareToQQ(activity, params, listener);
    }

    public void shareWebPageToQq(Activity activity, String title, String text, String link, String pictureUrl) {
        Bundle params = new Bundle();
        // Default type builds a link card from title, summary, target URL and a remote picture
        // URL.
        params.putInt(Tencent.SHARE_TO_QQ_KEY_TYPE, Tencent.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(Tencent.SHARE_TO_QQ_TITLE, title);
        params.putString(Tencent.SHARE_TO_QQ_SUMMARY, text);
        params.putString(Tencent.SHARE_TO_QQ_TARGET_URL, link);
        params.putString(Tencent.SHARE_TO_QQ_IMAGE_URL, pictureUrl);
        tencent(activity).shareToQQ(activity, params, listener);
    }

    public void shareImageToQzone(Activity activity, String imagePath) {
        Bundle params = new Bundle();
        params.putInt(Tencent.SHARE_TO_QQ_KEY_TYPE, Tencent.SHARE_TO_QQ_TYPE_IMAGE);
        params.putString(Tencent.SHARE_TO_QQ_IMAGE_LOCAL_URL, imagePath);
        tencent(activity).shareToQzone(activity, params, listener);
    }

    public void shareWebPageToQzone(Activity activity, String title, String text, String link, String image) {
        Bundle params = new Bundle();
        params.putInt(Tencent.SHARE_TO_QQ_KEY_TYPE, Tencent.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(Tencent.SHARE_TO_QQ_TITLE, title);
        params.putString(Tencent.SHARE_TO_QQ_SUMMARY, text);
        params.putString(Tencent.SHARE_TO_QQ_TARGET_URL, link);
        // Here the image goes under the local-image key, so this method takes a file path where
        // shareWebPageToQq takes a picture URL.
        params.putString(Tencent.SHARE_TO_QQ_IMAGE_LOCAL_URL, image);
        tencent(activity).shareToQzone(activity, params, listener);
    }

    /**
     * The SDK reads the result and calls the shared listener, which is what triggers the success
     * or failure toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, listener);
    }

    private void toast(int textId) {
        if (activity != null) {
            Toast.makeText(activity, textId, Toast.LENGTH_SHORT).show();
        }
    }
}
