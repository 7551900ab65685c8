/*
 * Static helpers over Android system services and the WFApp singleton: screen and status-bar
 * measurements, date parsing and formatting, soft-keyboard control, network, package, storage and
 * locale checks, foreground detection and a persisted per-install id. Most methods reach services
 * through WFApp.getInstance(), so the application object must already exist; the screen-size
 * methods instead take a Context or Activity. getUsableHeight combines getScreenHeight,
 * getRawScreenHeight, isLargeScreen and getStatusBarHeight. Each reflective lookup among those
 * falls back when reflection throws: to the metrics height, to false, or to 0.
 */
package com.galnovio.wonderfie.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SystemUtils {

	public static int getScreenWidth(Activity activity) {
		// An Activity is a Context, so the cast only selects the other overload.
		return getScreenWidth((Context) activity);
	}

	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		// getMetrics reports the size available to the app, which can leave out system
		// decorations, so it can be smaller than the physical width.
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Activity activity) {
		DisplayMetrics outMetrics = new DisplayMetrics();
		// getUsableHeight compares this window-sized height against the raw display height.
		activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.heightPixels;
	}

	/**
	 * 解析 yyyy-MM-dd HH:mm:ss 格式的时间字符串，失败时返回0
	 * 
	 * @param timeString
	 * @return
	 */
	public static long parseTimestamp(String timeString) {
		// A new formatter per call keeps concurrent callers from sharing a SimpleDateFormat, which
		// is not thread-safe. It uses the default locale and time zone, so the same string can
		// give different epoch milliseconds in different zones.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Stays 0 when parse throws ParseException, which is the documented failure result.
		long timestamp = 0;
		try {
			Date date = sdf.parse(timeString);
			timestamp = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timestamp;
	}

	public static String formatDate(Date date, String format) {
		// format is a SimpleDateFormat pattern; an invalid pattern makes the constructor throw
		// IllegalArgumentException, which is not caught here.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(date);
	}

	public static void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) WFApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

		// The view only supplies a window token; the InputMethodManager comes from the application
		// object, not from the view's context.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	/**
	 * Behaves exactly like hideKeyboard and is provided for EditText callers.
	 */
	public static void hideSoftInput(android.widget.EditText v) { hideKeyboard(v); }

	public static boolean isNetworkConnected() {
		boolean result = false;
		ConnectivityManager manager = (ConnectivityManager) WFApp.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			// Returns true at the first network in CONNECTED state. For example, states
			// [DISCONNECTED, CONNECTED] stop the loop at index 1. A null manager, a null array or
			// no connected entry gives false.
			NetworkInfo[] netinfo = manager.getAllNetworkInfo();

			if (netinfo != null) {
				for (int i = 0; i < netinfo.length; i++) {
					if (netinfo[i].getState() == NetworkInfo.State.CONNECTED) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageInfo info = null;
		try {
			// An unknown package throws NameNotFoundException, leaving info null so the result is
			// false; a stack trace is printed for every absent package.
			info = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info != null;
	}

	@SuppressWarnings("deprecation")
	public static int getUsableHeight(Activity activity) {
		int height;
		// The window height is used unchanged only when it differs from the raw display height and
		// the screen is xlarge. Otherwise the status bar is subtracted: for example, window 1776
		// and raw 1920 on a normal screen with a 63 px bar gives 1713. If the bar lookup fails, 0
		// is subtracted.
		if (getScreenHeight(activity) != getRawScreenHeight(activity) && isLargeScreen()) {
			height = getScreenHeight(activity);
		}
		else {
			height = getScreenHeight(activity) - getStatusBarHeight();
		}
		return height;
	}

	private static int getRawScreenHeight(Activity activity) {
		WindowManager wm = activity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		Method mGetRawH = null;
		int height = 0;
		try {
			// getRawHeight is reached through reflection. If the lookup or call throws, the
			// metrics height is used instead, which equals getScreenHeight, so getUsableHeight
			// then takes the subtracting branch.
			mGetRawH = Class.forName("android.view.Display").getMethod("getRawHeight");
			height = (Integer) mGetRawH.invoke(display);
		} catch (Exception e) {
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			height = dm.heightPixels;
		}

		return height;
	}

	public static boolean isLargeScreen() {
		boolean isLarge = false;
		// Before Honeycomb the result stays false. After it, isLayoutSizeAtLeast(XLARGE) is called
		// reflectively and any failure also leaves false; a merely large layout also gives false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Configuration config = WFApp.getInstance().getResources().getConfiguration();
			Method isLayoutSizeAtLeast;
			try {
				isLayoutSizeAtLeast = config.getClass().getMethod("isLayoutSizeAtLeast", int.class);
				isLarge = (Boolean) isLayoutSizeAtLeast.invoke(config, Configuration.SCREENLAYOUT_SIZE_XLARGE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isLarge;
	}

	public static boolean isMainThread() {
		// Threads without a Looper get null from myLooper() and therefore false.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static boolean isAppInForeground() {
		Context context = WFApp.getInstance().getApplicationContext();
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// A locked keyguard counts as background even when this app's activity is on top.
		boolean phoneLocked = km.inKeyguardRestrictedInputMode();
		if (phoneLocked) {
			return false;
		}
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the single most recent task is requested; with none (the app has no task, e.g. a
		// push woke its service) the app is in the background.
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (taskInfo.isEmpty()) {
			return false;
		}
		ComponentName componentInfo = taskInfo.get(0).topActivity;
		String pack = componentInfo.getPackageName();
		Log.info(SystemUtils.class, pack + " pack=" + WFApp.getInstance().getPackageName());
		// Foreground means the top activity of the most recent task belongs to this app's own
		// package; the log line records both package names.
		return pack.equals(WFApp.getInstance().getPackageName());
	}

	public static String getCountryCode() {
		// Country of the default locale, such as "CN"; it is empty when the locale has no country.
		return Locale.getDefault().getCountry();
	}

	public static boolean isSdCardMounted() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only gives false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static int getStatusBarHeight() {
		int result = 0;
		try {
			// Reads the status_bar_height id from the framework's internal R$dimen class by
			// reflection and resolves it with the app's resources. The created instance only
			// serves as the receiver for reading the field, and any exception leaves 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			result = WFApp.getInstance().getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void toggleKeyboard() {
		InputMethodManager mgr = (InputMethodManager) WFApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr.isActive()) {
			// Acts only while the IMM is active. HIDE_NOT_ALWAYS means a keyboard shown with
			// SHOW_FORCED is not hidden by this toggle.
			mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static String getDeviceId() {
		SharedPreferences prefs = WFApp.getInstance().getSharedPreferences("data", Context.MODE_PRIVATE);
		// Stored under "android_device_id" in the private prefs file "data". A random UUID is
		// written on the first call and returned unchanged afterwards; apply() writes
		// asynchronously but updates the in-memory value at once.
		String uuid = prefs.getString("android_device_id", "");
		if (TextUtils.isEmpty(uuid)) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("android_device_id", uuid).apply();
		}
		Log.verbose(SystemUtils.class, "uuid=" + uuid);
		return uuid;
	}

	public static String getDeviceCode() {
		// Returns the same value as getDeviceId.
		return getDeviceId();
	}

	public static String getTopActivityClassName() {
		Context context = WFApp.getInstance().getApplicationContext();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Makes the same single-task query as isAppInForeground, but returns the top class name
		// even when it belongs to another package, and returns null when there is no task.
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (taskInfo.isEmpty()) {
			return null;
		}
		ComponentName componentInfo = taskInfo.get(0).topActivity;

		return componentInfo.getClassName();
	}

	public static int getSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	public static boolean isChineseLocale() {
		String locale = WFApp.getInstance().getLocaleCode();
		// The match ignores case, so "ZH-Hans-CN" matches. A null code makes every
		// equalsIgnoreCase false, and codes such as "zh-tw" also return false.
		return "zh-cn".equalsIgnoreCase(locale) || "86".equalsIgnoreCase(locale) || "cn".equalsIgnoreCase(locale) || "zh_cn".equalsIgnoreCase(locale)
				|| "zh-hans".equalsIgnoreCase(locale) || "zh-hans-cn".equalsIgnoreCase(locale) || "zh-hans-hk".equalsIgnoreCase(locale)
				|| "zh-hans-sg".equalsIgnoreCase(locale) || "zh-hans-my".equalsIgnoreCase(locale) || "zh-my".equalsIgnoreCase(locale);
	}


	/** Brings up the soft keyboard for the focused field. */
	public static void showSoftInput() {
		InputMethodManager imm = (InputMethodManager) WFApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput hides the keyboard instead when it is already showing; SHOW_FORCED keeps
		// a shown keyboard up until it is hidden explicitly.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
