/*
 * Reads the login type and the social platform keys from the Member, Sina, QQ, Wechat, Twitter and
 * Instagram sections of AppConfig once, when the class is initialized, and keeps them as
 * constants. MemberUtils checks several of the key fields for emptiness to decide whether a social
 * login is available.
 */
package com.galnovio.wonderfie.member;

import com.galnovio.wonderfie.util.AppConfig;

public final class MemberConfig {
	public static final String loginType = AppConfig.getInstance().getString("Member", "loginType");
	public static final String sinaAppKey = AppConfig.getInstance().getString("Sina", "appKey");
	public static final String sinaAppUrl = AppConfig.getInstance().getString("Sina", "appUrl");
	public static final String qqAppId = AppConfig.getInstance().getString("QQ", "appId");
	public static final String wechatAppKey = AppConfig.getInstance().getString("Wechat", "appKey");
	public static final String wechatAppSecret = AppConfig.getInstance().getString("Wechat", "appSecret");
	public static final String twitterAppKey = AppConfig.getInstance().getString("Twitter", "appKey");
	public static final String twitterAppSecret = AppConfig.getInstance().getString("Twitter", "appSecret");
    public static final String instagramAppKey = AppConfig.getInstance().getString("Instagram", "appKey");
    public static final String instagramAppUrl = AppConfig.getInstance().getString("Instagram", "appUrl");
}
