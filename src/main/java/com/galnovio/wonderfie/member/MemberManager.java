/*
 * Holds the member session as a lazily created singleton: the login type, the logininfo and
 * meminfo JSON strings, and the loggedIn flag. These are loaded from the meminfo shared
 * preferences on first use and written back with commit on each change. The API classes feed
 * server responses into setLoginInfo and setMemberInfo. Storing that data does not mark the user
 * logged in; only login() does, and after that getUserId and getUserNbr return values from
 * meminfo. login and logout also broadcast an action and call each trigger class listed in
 * IMemberTrigger.
 */
package com.galnovio.wonderfie.member;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class MemberManager {
	private static MemberManager instance;

    /**
     * These are the tags saved under logintype. isThirdPartyLogin treats any non-empty value other
     * than system as third-party, and setLoginInfo matches typeSystem case-insensitively.
     */
    public static String typeSystem = "system";
    public static String typeSina = "sina";
    public static String typeGooglePlus = "googleplus";
    public static String typeQq = "qq";
    public static String typeTwitter = "twitter";
    public static String typeFacebook = "fb";
    public static String typeInstagram = "instagram";
	public static String typeWechat = "wx";

    private boolean loggedIn = false;
    private SharedPreferences preferences;

    /**
     * 快捷登录的类型: system默认本地登录
     */
    private String loginType;

    /**
     * 登录信息
     */
    private String loginInfo;

    /**
     * 会员信息
     */
    private String memberInfo;

	/**
	 * The instance is created on the first call, and the constructor needs WFApp.getInstance() to
	 * be available by then.
	 */
	public static MemberManager getInstance() {
		if (instance == null) {
			instance = new MemberManager();
		}
		return instance;
	}

    /**
     * Each field defaults to an empty string or false when its preference key is absent.
     */
    private MemberManager() {
        preferences = WFApp.getInstance().getSharedPreferences("meminfo", Context.MODE_PRIVATE);
        loginType = preferences.getString("logintype", "");
        loginInfo = preferences.getString("logininfo", "");
        memberInfo = preferences.getString("meminfo", "");
        loggedIn = preferences.getBoolean("isLogin", false);
    }

    /**
     * 会员信息中的值
     * @param key  UserNbr等
     */
    public String getMemberInfoValue(String key) {
        // memberInfo is parsed on every call. An empty or unparseable memberInfo yields an empty
        // string; otherwise CommonUtils.optString supplies the empty default.
        if (TextUtils.isEmpty(memberInfo)) {
            return "";
        }

        try {
            JSONObject resultJSONObject = new JSONObject(memberInfo);
            return CommonUtils.optString(resultJSONObject, key, "");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 保存登录类型、登录信息和会员信息
     * @param logintype
     * @param logininfo
     */
    public void setLoginInfo(String logintype, String logininfo) {
        // The type is stored even if logininfo fails to parse. In that case, or when a key is
        // missing, the previous loginInfo or memberInfo is kept and committed again.
        loginType = logintype;

        try {
            JSONObject loginInfoObject = new JSONObject(logininfo);
            if (loginInfoObject.has("logininfo")) {
                loginInfo = loginInfoObject.getString("logininfo");
            }

            if (loginInfoObject.has("meminfo")) {
                memberInfo = loginInfoObject.getString("meminfo");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("logintype", loginType);
        editor.putString("logininfo", loginInfo);
        editor.putString("meminfo", memberInfo);

        // Only system logins record the user id under system_memberId. The id is taken from the
        // memberInfo just updated above. A null logintype throws here.
        if (logintype.equalsIgnoreCase(MemberManager.typeSystem)) {
            editor.putString("system_memberId", getMemberInfoValue("userid"));
        }

        editor.commit();
    }

    /**
     * 登录信息
     */
    public String getLoginInfo() {
        return loginInfo;
    }



    /**
     * 保存会员信息
     * @param meminfo
     */
    public void setMemberInfo(String meminfo) {
        // Only meminfo is replaced; the login type and loginInfo stay as they were.
        this.memberInfo = meminfo;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("meminfo", memberInfo);
        editor.commit();
    }

    /**
     * 本地默认登录的userid
     */
    public String getSystemMemberId() {
        // logout does not remove this key, so the last system login's id stays readable after
        // logging out.
        return preferences != null ? preferences.getString("system_memberId", "") : "";
    }

    /**
     * 当前的登陆方式
     */
    public String getLoginType() {
        return loginType;
    }

    public boolean isLoggedIn() {
		return loggedIn;
	}

    public String getUserNbr() {
        // Both this and getUserId return an empty string while logged out, even when meminfo is
        // still cached.
        return loggedIn ? getMemberInfoValue("UserNbr") : "";
    }

    public String getUserId() {
        return loggedIn ? getMemberInfoValue("userid") : "";
    }

    public boolean isPublic() {
        // A logged-out user counts as public. A logged-in user counts as public only when
        // public_yn is exactly "1".
        return !loggedIn || "1".equals(getMemberInfoValue("public_yn"));
    }

    /**
     * 是否是第三方登录
     */
    public boolean isThirdPartyLogin() {
        return !TextUtils.isEmpty(loginType) && !loginType.equals("system");
    }

    public void login() {
        // The flag is set and committed before the broadcast, so receivers and triggers already
        // see isLoggedIn as true.
        loggedIn = true;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isLogin", true);
        editor.commit();

        WFApp.getInstance().broadcast("com.galnovio.wonderfie.action.login", (Bundle) null);

        // A fresh trigger is created on each call through Class.forName and the no-argument
        // constructor. A class that is absent or fails is printed and skipped, so the remaining
        // triggers still run.
        for (String triggerClassName : IMemberTrigger.triggers) {
            try {
                final IMemberTrigger trigger = (IMemberTrigger) Class.forName(triggerClassName).newInstance();
                trigger.loginSuccess();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void logout() {
        loggedIn = false;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isLogin", false);
        editor.commit();

        // CookieSyncManager is created first because its getInstance needs it. Then all WebView
        // cookies are removed. Stored login and member info are not cleared here.
        CookieSyncManager.createInstance(WFApp.getInstance());
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeAllCookie();

        WFApp.getInstance().broadcast("com.galnovio.wonderfie.action.logout", (Bundle) null);

        for (String triggerClassName : IMemberTrigger.triggers) {
            try {
                final IMemberTrigger trigger = (IMemberTrigger) Class.forName(triggerClassName).newInstance();
                trigger.logoutSuccess();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
