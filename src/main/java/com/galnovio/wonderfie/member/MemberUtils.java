/*
 * Static helpers for the member screens. They include feature checks that combine AppConfig values
 * with whether an SDK class can be loaded, a string resource lookup by name, and avatar loading.
 * When the member has no photo, the avatar falls back to the device wallpaper scaled to a square.
 */
package com.galnovio.wonderfie.member;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfiemember.R;

public final class MemberUtils {

	/**
	 * 判断是否禁止登录
	 */
	public static boolean isLoginDisabled() {
		// Only the exact lowercase string true disables login; null or any other value leaves it
		// enabled.
		return "true".equals(AppConfig.getInstance().getString("Member", "disableLoginForPaiDuoLa"));
	}

	/**
	 * This method and the next two all return the same flag as isLoginDisabled.
	 */
	public static boolean shouldOpenExternalApp() {
		return isLoginDisabled();
	}

	public static boolean isExternalLogin() {
		return isLoginDisabled();
	}

	public static boolean requiresExternalApp() {
		return isLoginDisabled();
	}

	/** Members can sign in here (login is not handed to the companion app). */
	public static boolean isMemberEnabled() {
		return !isLoginDisabled();
	}

	/**
	 * 判断是否集成了facebook login
	 */
	public static boolean isFacebookLoginAvailable() {
		// Needs the SDK class on the classpath. Only an explicit false, in any case, under
		// Facebook enable turns it off, so a missing setting leaves it on.
		return CommonUtils.isClassAvailable("com.facebook.LoginActivity") && !"false".equalsIgnoreCase(AppConfig.getInstance().getString("Facebook", "enable"));
	}

	/**
	 * 判断是否集成了Instagram Login
	 */
	public static boolean isInstagramConfigured() {
		// Checks only the configured key, not whether an SDK class is present.
		return !TextUtils.isEmpty(MemberConfig.instagramAppKey);
	}

	/**
	 * 判断是否集成了新浪微博
	 */
	public static boolean isSinaWeiboAvailable() {
		// Needs both the SDK class and a non-empty key from MemberConfig; the same pattern holds
		// for WeChat, Twitter and QQ below.
		if (CommonUtils.isClassAvailable("com.sina.weibo.sdk.register.mobile.MobileRegisterActivity")
				&& !TextUtils.isEmpty(MemberConfig.sinaAppKey)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否集成了微信
	 */
	public static boolean isWechatAvailable() {
		if (CommonUtils.isClassAvailable("com.tencent.mm.sdk.openapi.WXMediaMessage")
				&& !TextUtils.isEmpty(MemberConfig.wechatAppKey)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否集成了twitter
	 */
	public static boolean isTwitterAvailable() {
		if (CommonUtils.isClassAvailable("twitter4j.TwitterFactory")
				&& !TextUtils.isEmpty(MemberConfig.twitterAppKey)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否集成了QQ
	 */
	public static boolean isQqAvailable() {
		if (CommonUtils.isClassAvailable("com.tencent.tauth.AuthActivity")
				&& !TextUtils.isEmpty(MemberConfig.qqAppId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否集成了google plus
	 */
	public static boolean isGooglePlusAvailable() {
		// Same rule as Facebook: a missing GPlus enable setting leaves the feature on.
		return CommonUtils.isClassAvailable("com.google.android.gms.plus.Plus") && !"false".equalsIgnoreCase(AppConfig.getInstance().getString("GPlus", "enable"));
	}

    /**
     * 获取字符串资源, 找不到时返回传入的字符串
     */
    public static String getStringResource(String stringKey) {
        // A resource id of zero or less counts as not found, and the key itself is returned, so a
        // key with no string resource is shown verbatim.
        int id = WFApp.getInstance().getResourceId("string", stringKey);

        if (id > 0) {
            return WFApp.getInstance().getString(id);
        }

        return stringKey;
    }

	/**
	 * @return 壁纸组装成头像
	 */
	public static Bitmap getWallpaperBitmap() {
		Context context = WFApp.getInstance();
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
		// The cast assumes the wallpaper drawable is a BitmapDrawable. The size is given as 120
		// dp, so the pixel size grows with screen density.
		BitmapDrawable wallpaperDrawable = (BitmapDrawable)wallpaperManager.getDrawable();
		Bitmap wallpaperBitmap = wallpaperDrawable.getBitmap();
		if (wallpaperBitmap != null) {
			final int avatarSize = CommonUtils.dpToPx(context, 120.0F);
			// Width and height are equal, so a wallpaper that is not square is stretched rather
			// than cropped.
			wallpaperBitmap = Bitmap.createScaledBitmap(wallpaperBitmap, avatarSize, avatarSize, true);
		}
		return wallpaperBitmap;
	}

	/**
	 * 获得用户头像图片
	 */
	public static void loadAvatar(ImageView imageView) {
		String photo = MemberManager.getInstance().getMemberInfoValue("photo");
		// With no photo, the wallpaper bitmap is set directly. Otherwise ImageHelper, built with
		// the user directory and the default member drawable, displays the photo URL.
		if (TextUtils.isEmpty(photo)) {
			imageView.setImageBitmap(MemberUtils.getWallpaperBitmap());
		} else {
			Drawable defaultDrawable = WFApp.getInstance().getResources().getDrawable(R.drawable.member_user_default_pic);
			ImageHelper imageHelper = new ImageHelper(FileUtils.getUserDir(), defaultDrawable);
			imageHelper.displayWithCallbacks(photo, imageView, null, null);
		}
	}

	/**
	 * 在ImageView的Tag为空的情况下加载用户头像
	 */
	public static void loadAvatarIfEmpty(ImageView imageView) {
		Object imageViewUserProfileTag = imageView.getTag();
		// A non-empty tag leaves the view untouched; a null tag or a tag whose string is empty
		// triggers loadAvatar.
		if (imageViewUserProfileTag == null || imageViewUserProfileTag.toString().isEmpty()) {
			loadAvatar(imageView);
		}
	}
}
