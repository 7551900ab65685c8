/*
 * Checks, under Robolectric, that the share sheet of ShareHelper lists its targets in a fixed
 * order for a book page and for a photo, and that tapping each one starts the expected app with
 * the expected extras. start enables WhatsApp, registers the Line, WhatsApp and Weibo packages
 * with the shadow package manager, opens a Members.Host activity and writes a 120x90 blue JPEG as
 * the page. The helpers open the sheet, tap a target by its "type" key and pop the recorded
 * starts. Facebook and Weibo are first answered with a signed-in result, and Twitter is signed in
 * through its OAuth page so that StandInTwitter records the tweet.
 */
package com.galnovio.wonderfie.member.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.LoginActivity;
import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.member.Members;
import com.galnovio.wonderfie.member.oauth.OAuthDialog;
import com.sina.weibo.sdk.auth.SsoHandler;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInTwitter;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The activity every share starts from; its recorded starts are what the helpers read.
     */
    private Members.Host host;
    /**
     * JPEG written by start into the host's cache, used both as the book page and as the shared
     * photo.
     */
    private File page;

    @Before
    public void start() throws Exception {
        TestSupport.server();
        StandInTwitter.get();
        Members.thirdPartyConfig();
        Members.config("WhatsApp", "enable", "true");
        // Each package gets an ApplicationInfo with the same package name so the package manager
        // lists it as installed; both sheets are expected to offer "line", "whatsapp" and "sina".
        for (String app : new String[] {"jp.naver.line.android", "com.whatsapp", WeiboShareSDK.WEIBO_PACKAGE}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        host = Robolectric.buildActivity(Members.Host.class).setup().get();
        page = new File(host.getCacheDir(), "page.jpg");
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(page)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TestSupport.run(100);
    }

    /**
     * Runs after each test to undo the configuration set in start.
     */
    @After
    public void shippedConfig() throws Exception {
        Members.resetConfig();
    }

    /** The sheet's targets, in the order shown. */
    private static List<String> targets(ShareHelper share) {
        // Each call opens a fresh sheet and dismisses it at the end, so tap can later open its own
        // sheet.
        share.showDialog();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView list = (ListView) sheet.findViewById(com.galnovio.wonderfiemember.R.c.ah);
        List<String> types = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map whose "type" value names the target, e.g. "wechat_group".
            types.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("type").toString());
        }
        sheet.dismiss();
        return types;
    }

    /** Twitter from the sheet, signed in as the member given: the tweet sent (status, picture bytes). */
    private static String[] tweet(ShareHelper share, long id, String name) throws Exception {
        tap(share, "twitter");
        // All three conditions are needed: the latest dialog is the OAuth dialog, its WebView
        // exists, and that WebView has loaded a URL, which is passed to StandInTwitter.signIn
        // below.
        Members.waitFor("the Twitter sign-in page", () -> ShadowDialog.getLatestDialog() instanceof OAuthDialog
                && ((OAuthDialog) ShadowDialog.getLatestDialog()).getWebView() != null
                && shadowOf(((OAuthDialog) ShadowDialog.getLatestDialog()).getWebView()).getLastLoadedUrl() != null);
        WebView signIn = ((OAuthDialog) ShadowDialog.getLatestDialog()).getWebView();
        StandInTwitter twitter = StandInTwitter.get();
        // Counting tweets before signing in lets the wait below detect exactly one new tweet even
        // when earlier tweets are already stored.
        int tweets = twitter.tweets.size();
        // Calling onPageStarted with the URL that signIn returns for the member id and name drives
        // the dialog's WebViewClient through the redirect back from sign-in.
        shadowOf(signIn).getWebViewClient().onPageStarted(signIn, twitter.signIn(shadowOf(signIn).getLastLoadedUrl(), id, name), null);
        Members.waitFor("the tweet", () -> twitter.tweets.size() == tweets + 1);
        // Element 0 is the status text and element 1 the picture's byte count as a string, which
        // is why callers parse it.
        return twitter.tweets.get(tweets);
    }

    /** Taps the target in the sheet. */
    private static void tap(ShareHelper share, String type) {
        share.showDialog();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(com.galnovio.wonderfiemember.R.c.ah);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Map<?, ?>) list.getAdapter().getItem(i)).get("type").equals(type)) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        // Fails the test when the sheet does not offer the target, e.g. "instagram" on a book
        // page.
        throw new AssertionError(type + " is not offered");
    }

    /** The next app opened (Robolectric lists each start in both of its lists). */
    private Intent started() {
        // Each start is recorded in both the plain list and the for-result list, so the other list
        // is drained too; otherwise the next forResult or started call would see this start again.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertTrue(intent != null);
        shadowOf(host).getNextStartedActivityForResult();
        return intent;
    }

    /** The next app opened for an answer. */
    private Intent forResult() {
        // QQ and Qzone start for a result, so their intent is read from this list and the matching
        // plain entry is dropped.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertTrue(request != null);
        shadowOf(host).getNextStartedActivity();
        return request.intent;
    }

    /** The person answers the app's request in another app. */
    private void answer(Intent result) {
        // receiveResult needs the intent that was started for a result, so the pending request is
        // popped first and then answered with RESULT_OK and the given data.
        shadowOf(host).receiveResult(forResult(), Activity.RESULT_OK, result);
    }

    @Test
    public void aBookPageGoesToEachTargetOfTheSheet() throws Exception {
        String link = "http://127.0.0.1/book/42";
        ShareHelper share = ShareHelper.createBookShare(host, "Summer", "Our trip", "http://127.0.0.1/files/cover.jpg",
                page.getPath(), link, host.getCacheDir().getPath());
        host.share = share;
        // The book sheet offers "qzone" but not "instagram"; the photo sheet below is the other
        // way round.
        assertEquals(List.of("wechat", "wechat_group", "fb", "line", "twitter", "whatsapp", "sina", "qq", "qzone"),
                targets(share));

        tap(share, "wechat");
        Intent wechat = started();
        assertEquals(WXAPIFactory.ACTION_SEND, wechat.getAction());
        assertEquals(link, wechat.getStringExtra("webpageUrl"));
        // Scene 0 belongs to the plain WeChat target and scene 1 to the group target; the default
        // of -1 makes a missing extra fail.
        assertEquals(0, wechat.getIntExtra("scene", -1));
        tap(share, "wechat_group");
        assertEquals(1, started().getIntExtra("scene", -1));

        tap(share, "line");
        Intent line = started();
        assertEquals("jp.naver.line.android", line.getComponent().getPackageName());
        // The text is the description, two spaces, then the link.
        assertEquals("Our trip  " + link, line.getStringExtra(Intent.EXTRA_TEXT));

        tap(share, "whatsapp");
        Intent whatsapp = started();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("Our trip  " + link, whatsapp.getStringExtra(Intent.EXTRA_TEXT));

        tap(share, "fb");
        // Facebook first starts a sign-in for a result, and only after it is answered with a
        // signed-in member does the share itself start.
        answer(LoginActivity.signedIn("f1", "Fay", "", "", "", ""));
        Intent facebook = started();
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals(link, facebook.getStringExtra("link"));

        tap(share, "sina");
        // Weibo likewise needs a sign-in answer before its share action starts.
        answer(SsoHandler.signedIn("w1", "Wei", "f", ""));
        Intent weibo = started();
        assertEquals(WeiboShareSDK.ACTION_SHARE, weibo.getAction());
        assertEquals(link, weibo.getStringExtra("actionUrl"));

        tap(share, "qq");
        Intent qq = forResult();
        assertEquals(Tencent.ACTION_SHARE_QQ, qq.getAction());
        assertEquals(link, qq.getStringExtra(Tencent.SHARE_TO_QQ_TARGET_URL));
        tap(share, "qzone");
        assertEquals(Tencent.ACTION_SHARE_QZONE, forResult().getAction());

        String[] tweet = tweet(share, 77, "Tess");
        assertEquals("Our trip  " + link, tweet[0]);
        // A positive byte count shows that a picture went with the tweet.
        assertTrue(Integer.parseInt(tweet[1]) > 0);
    }

    @Test
    public void aPhotoGoesToEachTargetOfTheSheet() throws Exception {
        ShareHelper share = ShareHelper.createPhotoShare(host, page.getPath());
        host.share = share;
        assertEquals(List.of("wechat", "wechat_group", "fb", "line", "instagram", "twitter", "whatsapp", "sina", "qq"),
                targets(share));
        Uri photo = Uri.fromFile(page);

        tap(share, "wechat");
        // WeChat gets the photo as a file path, while Instagram, Line and WhatsApp get a file URI
        // in EXTRA_STREAM.
        assertEquals(page.getPath(), started().getStringExtra("imagePath"));
        tap(share, "instagram");
        Intent instagram = started();
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals(photo, instagram.getParcelableExtra(Intent.EXTRA_STREAM));
        tap(share, "line");
        assertEquals(photo, started().getParcelableExtra(Intent.EXTRA_STREAM));
        tap(share, "whatsapp");
        assertEquals(photo, started().getParcelableExtra(Intent.EXTRA_STREAM));
        tap(share, "qq");
        assertEquals(page.getPath(), forResult().getStringExtra(Tencent.SHARE_TO_QQ_IMAGE_LOCAL_URL));

        // Twitter: the photo goes with an empty status.
        String[] tweet = tweet(share, 78, "Tom");
        assertEquals("", tweet[0]);
        assertTrue(Integer.parseInt(tweet[1]) > 0);

        tap(share, "fb");
        // The wait is needed because answer fails its assertion when no for-result start has been
        // recorded yet.
        Members.waitFor("the Facebook sign-in", () -> shadowOf(host).peekNextStartedActivity() != null);
        answer(LoginActivity.signedIn("f2", "Fay", "", "", "", ""));
        Intent facebook = started();
        assertEquals("com.facebook.katana", facebook.getPackage());
        // For a photo the Facebook share carries an image type instead of a link.
        assertEquals("image/*", facebook.getType());
    }
}
