package com.galnovio.wonderfie.member;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfie.TestSupport;
import com.galnovio.wonderfie.http.ApiClient;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.intent.Result;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.util.AppConfig;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** What the member tests share: config switches, accounts on the backend stand-in, waiting. */
public final class Members {
    /**
     * The shipped values of changed MemberConfig fields, so resetConfig can put them back.
     */
    private static final Map<String, String> savedMemberConfig = new HashMap<String, String>();

    private Members() {
    }

    /** A screen of the app that offers sign-in (MemberLoginBaseActivity.showLoginChooser). */
    public static class Host extends MemberLoginBaseActivity {
        @Override
        protected String getPageName() {
            return "host";
        }

        @Override
        protected int getLayoutId() {
            return com.galnovio.wonderfiemember.R.layout.wf_fragment_container;
        }

        /** The share sheet this screen opened, which gets the screen's results (as the book screens do). */
        public com.galnovio.wonderfie.member.share.ShareHelper share;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (share != null) {
                share.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /** A mobile number nobody has used yet. */
    public static String newMobile() {
        String n = String.valueOf(System.nanoTime());
        // A leading 1 and the last 10 digits of nanoTime make an 11-digit number that differs
        // between calls.
        return "1" + n.substring(n.length() - 10);
    }

    /** As a config_custom.ini line [section] key=value would set it. */
    public static void config(String section, String key, String value) {
        // Changes the loaded AppConfig; resetConfig sets its static instance to null to drop these
        // changes.
        AppConfig.getInstance().getSection(section).setProperty(key, value);
    }

    /**
     * MemberConfig copies its keys once, when the class loads; a test's config value for them is
     * put there too.
     */
    public static void memberConfig(String field, String value) throws Exception {
        Field f = MemberConfig.class.getField(field);
        // Only the first value is kept, so several changes in one test still restore the shipped
        // one.
        if (!savedMemberConfig.containsKey(field)) {
            savedMemberConfig.put(field, (String) f.get(null));
        }
        // Writes straight into the static field's slot through sun.misc.Unsafe rather than through
        // Field.set.
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value);
    }

    /** Back to the shipped config. */
    public static void resetConfig() throws Exception {
        // Iterates over a copy, because memberConfig reads and may write this map.
        for (Map.Entry<String, String> e : new HashMap<String, String>(savedMemberConfig).entrySet()) {
            memberConfig(e.getKey(), e.getValue());
        }
        savedMemberConfig.clear();
        Field instance = AppConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Third-party sign-in on, with an app key for each provider. */
    public static void thirdPartyConfig() throws Exception {
        config("Member", "thirdpartlogin", "true");
        config("Facebook", "enable", "true");
        config("GPlus", "enable", "true");
        memberConfig("twitterAppKey", "tw-key");
        memberConfig("twitterAppSecret", "tw-secret");
        memberConfig("qqAppId", "qq-app");
        memberConfig("sinaAppKey", "weibo-key");
        memberConfig("sinaAppUrl", "http://127.0.0.1/weibo/callback");
        memberConfig("wechatAppKey", "wx-app");
        memberConfig("instagramAppKey", "ig-key");
        memberConfig("instagramAppUrl", "http://127.0.0.1/instagram/callback");
    }

    /** Registers an e-mail member on the backend stand-in; returns its UserNbr. */
    public static String register(String userid, String passwd, String name) throws Exception {
        ApiRequest request = new ApiRequest("mem", "register");
        request.addParam("userid", userid);
        request.addParam("passwd", passwd);
        request.addParam("name", name);
        Result result = ApiClient.parseResponse(request);
        assertTrue(result.getMessage(), !result.hasError());
        return ((JSONObject) result.getData()).getJSONObject("meminfo").getString("UserNbr");
    }

    /** The app signs in as this e-mail member (as the login screen does) and is logged in. */
    public static void signIn(String userid, String passwd) {
        Result result = MemberApi.login(userid, passwd);
        assertTrue(result.getMessage(), !result.hasError());
        MemberManager.getInstance().login();
    }

    /** Another member's own call, with that member's session (logininfo). */
    public static JSONObject call(String logininfo, String fun, String op, String... params) throws Exception {
        // The given session is sent as the logininfo param.
        ApiRequest request = new ApiRequest(fun, op, false);
        request.addParam("logininfo", logininfo);
        for (int i = 0; i < params.length; i += 2) {
            request.addParam(params[i], params[i + 1]);
        }
        Result result = ApiClient.parseResponse(request);
        assertTrue(result.getMessage(), !result.hasError());
        return (JSONObject) result.getData();
    }

    /** Registers a member and gives its session (logininfo) and UserNbr. */
    public static String[] member(String name) throws Exception {
        ApiRequest request = new ApiRequest("mem", "register", false);
        // nanoTime keeps the address unique on the shared server; the name stays as given.
        request.addParam("userid", name + System.nanoTime() + "@example.org");
        request.addParam("passwd", "pw");
        request.addParam("name", name);
        Result result = ApiClient.parseResponse(request);
        assertTrue(result.getMessage(), !result.hasError());
        JSONObject data = (JSONObject) result.getData();
        // [0] is the session, [1] the UserNbr.
        return new String[] {data.getString("logininfo"), data.getJSONObject("meminfo").getString("UserNbr")};
    }

    /** Lets the app work (main looper and background threads) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds; each round runs the app with TestSupport.run(40) and checks
        // again.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            TestSupport.run(40);
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the newest dialog, once one shows. */
    public static String dialogMessage(int messageId) throws InterruptedException {
        // Waits for a MessageDialog that is showing, so an older or closed dialog is not read.
        waitFor("a message", () -> ShadowDialog.getLatestDialog() instanceof com.galnovio.wonderfie.dialog.MessageDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(messageId)).getText().toString();
    }
}
