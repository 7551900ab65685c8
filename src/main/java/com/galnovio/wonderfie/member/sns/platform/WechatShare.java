/*
 * Shares a web page or an image to WeChat through the WeChat SDK. Both public methods build a
 * WXMediaMessage with a thumbnail made by thumbnail() and pass it to send(). send() registers the
 * app and delivers the request either to a chat or to the timeline.
 */
package com.galnovio.wonderfie.member.sns.platform;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnovio.wonderfie.member.MemberConfig;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;

/** Sends a web page or an image to a WeChat chat, or to the moments timeline, through the WeChat SDK. */
public final class WechatShare {

    /**
     * The thumbnail comes from a local image file; when imagePath is null or cannot be decoded,
     * the page is sent without one.
     */
    public void shareWebPage(Activity activity, boolean timeline, String link, String title, String text,
            String imagePath) {
        WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(link));
        message.title = title;
        message.description = text;
        message.thumbData = thumbnail(imagePath);
        send(activity, timeline, message);
    }

    public void shareImage(Activity activity, boolean timeline, String imagePath) {
        WXImageObject image = new WXImageObject();
        image.setImagePath(imagePath);
        WXMediaMessage message = new WXMediaMessage(image);
        message.thumbData = thumbnail(imagePath);
        send(activity, timeline, message);
    }

    /**
     * A new API object is created and registered for each send, so this class keeps no state
     * between shares.
     */
    private static void send(Activity activity, boolean timeline, WXMediaMessage message) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, MemberConfig.wechatAppKey, true);
        api.registerApp(MemberConfig.wechatAppKey);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id, which tells requests
        // apart.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        // true sends to the moments timeline; false sends to a chat.
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /** A 150 px JPEG thumbnail of the image (WeChat takes thumbnails under 32 KB), or null. */
    private static byte[] thumbnail(String imagePath) {
        // A null path or a file BitmapFactory cannot decode leaves the message without a
        // thumbnail.
        Bitmap bitmap = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            return null;
        }
        // The width is fixed at 150 and the height keeps the aspect ratio; for example, 600×400
        // gives 150×400/600 = 100. Math.max keeps a zero width from dividing by zero.
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 150, 150 * bitmap.getHeight() / Math.max(1, bitmap.getWidth()), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 80 keeps the thumbnail bytes small.
        thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
