/*
 * Hands text or an image to the WhatsApp app with an ACTION_SEND intent aimed at its package. Each
 * method first checks that the package is installed and returns false without starting anything
 * when it is not.
 */
package com.galnovio.wonderfie.member.sns.platform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galnovio.wonderfie.util.SystemUtils;

/** Hands text or an image to WhatsApp; false when WhatsApp is not installed. */
public final class WhatsAppShare {
    /**
     * Used both for the installed check and to target the intent at that app alone.
     */
    static final String WHATSAPP = "com.whatsapp";

    private WhatsAppShare() {
    }

    public static boolean shareText(Activity activity, String text) {
        if (!SystemUtils.isPackageInstalled(activity, WHATSAPP)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WHATSAPP).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(intent);
        return true;
    }

    public static boolean shareImage(Activity activity, Uri image, String text) {
        if (!SystemUtils.isPackageInstalled(activity, WHATSAPP)) {
            return false;
        }
        // The image URI goes in EXTRA_STREAM and the text goes along as its caption.
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WHATSAPP).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, image).putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(intent);
        return true;
    }
}
