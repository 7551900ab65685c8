/*
 * The Android Application for the app, reachable statically through getInstance and through many
 * one-line aliases that forward to a small set of real methods. onCreate publishes the instance,
 * runs AppInitializer, starts a thread that re-sends saved crash reports, configures Universal
 * Image Loader, creates an optional trigger class named in AppConfig and replaces the StrictMode
 * VM policy. It owns one shared loading dialog that the showLoading and dismissLoading families
 * reuse, and it lazily caches the country code and the debug flag from AppConfig. reportCrash and
 * the startup upload share the bug-report URL and the log directory: a post that fails leaves a
 * file there, and a later start posts that file again and deletes it on success.
 */
package com.galnovio.wonderfie;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.dialog.LoadingDialog;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.log.Log;
import com.galnovio.wonderfie.runtime.ActivityStack;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.AppInitializer;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiebasic.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Application
 *
 */
public class WFApp extends Application {

    /**
     * Assigned in onCreate; getInstance hands it to static helpers such as formatTimeAgo and
     * showNetworkError.
     */
    private static WFApp instance = null;

    /**
     * Cached result of isDebug, meaningful only once debugChecked is true.
     */
    private boolean debugEnabled = false;

    /**
     * The single dialog behind every showLoading variant; null before the first show and after
     * dismissLoading succeeds.
     */
    private LoadingDialog loadingDialog = null;

    private boolean debugChecked = false;

    /**
     * Guards the logged-in check and the logout in showKickoutDialog.
     */
    private Object kickoutLock = new Object();

    /**
     * Serializes the CacheLoader.runInform runs that clearCache starts.
     */
    private Object syncLock = new Object();

    /**
     * Empty type; a class named in AppConfig must implement it to be stored in appTrigger.
     */
    public interface AppTrigger {

    }

    /**
     * Filled lazily by getCountryCode.
     */
    private String countryCode;

    /**
     * Starts as android; setPlatform and setPushType both overwrite it.
     */
    private String platform = "android";

    /**
     * Null unless onCreate could load and instantiate the configured class.
     */
    private AppTrigger appTrigger;

    /**
     * Same as getInstance, and unrelated to the one-argument a, which looks up a string resource.
     */
    public static WFApp a() {
        return getInstance();
    }

    public static WFApp getContext() {
        return getInstance();
    }

    public static com.galnovio.wonderfie.gui.BaseActivity getCurrentActivity() {
        return com.galnovio.wonderfie.runtime.ActivityStack.getTopActivity();
    }

    public static String getDefaultActivityName() {
        return getHomeActivityName();
    }

    /**
     * getLocaleCode and getAreaCode both return the cached country code.
     */
    public final String getLocaleCode() {
        return getCountryCode();
    }

    public final String getAreaCode() {
        return getCountryCode();
    }

    public final String getAppVersion() {
        return getVersionName();
    }

    /** Device type sent when the device registers with the server: 2 for Android. */
    public final int getDevType() {
        return 2;
    }

    /**
     * broadcast and sendLocalBroadcast both go through sendAppBroadcast, so delivery uses the
     * ordinary Context.sendBroadcast limited to this package, not LocalBroadcastManager.
     */
    public final void broadcast(String action, Bundle extra) {
        sendAppBroadcast(action, extra);
    }

    public final void sendLocalBroadcast(String action, Bundle extra) {
        sendAppBroadcast(action, extra);
    }

    /**
     * The cancelable variants keep immersive mode off; only the two-argument showLoading turns it
     * on.
     */
    public final void showProgress(Activity context, String msg, boolean cancelable) {
        showLoading(context, msg, cancelable);
    }

    /** The name the live setup screen uses for showLoading. */
    public final void showProgress(Activity context, String msg) { showLoading(context, msg); }

    public final void showProgressDialog(Activity context, String msg, boolean cancelable) {
        showLoading(context, msg, cancelable);
    }

    public final void showLoadingDialog(Activity context, String msg, boolean cancelable) {
        showLoading(context, msg, cancelable);
    }

    /**
     * Each hide or dismiss alias ends in dismissLoading.
     */
    public final void hideProgress() {
        dismissLoading();
    }

    /** The name the live setup screen uses for dismissLoading. */
    public final void dismissProgress() { dismissLoading(); }

    public final void hideProgressDialog() {
        dismissLoading();
    }

    public final void dismissProgressDialog() {
        dismissLoading();
    }

    public final void dismissLoadingDialog() {
        dismissLoading();
    }

    /** A user setting from the app's "settings" preferences; "" when unset. */
    public final String getSetting(String key) {
        // The preference is read on every call; nothing is cached here.
        return com.galnovio.wonderfie.runtime.Settings.getPreferences().getString(key, "");
    }

    /** The face overlay reads its settings through the application. */
    public final WFApp getFaceViewSetting() {
        return this;
    }

    /**
     * Returns at once; the work runs on the thread that clearCache starts.
     */
    public final void refreshInform() {
        clearCache();
    }

    /** A crash is reported unless debug mode is on. */
    public final boolean isCrashHandlingDisabled() {
        return isDebug();
    }

    /**
     * Has no effect when no bug-report URL is configured; see reportCrash.
     */
    public final void handleCrash(Throwable ex) {
        reportCrash(ex);
    }

    /**
     * Once onCreate has run, this returns the running application, because onCreate assigns
     * instance.
     */
    public static WFApp getInstance() {
        if (instance == null) {
            instance = new WFApp();
        }
        return instance;
    }

    /**
     * Picks one of four forms from the age of d and the current hour of day. Under one hour it
     * gives minutes ago, while still today it gives hours ago, and for yesterday it gives the
     * yesterday text plus HH:mm. Older dates get MM-dd HH:mm within the same year, or yyyy-MM-dd
     * HH:mm otherwise. A null d throws inside the try and yields an empty string.
     */
    public static String formatTimeAgo(final Date d) {
        String dateString = "";
        try {
            long then = d.getTime();
            long now = System.currentTimeMillis();
            long diff = now - then;
            // Despite its name, diffDays holds whole hours: a gap of 3 h 40 min gives 3.
            long diffDays = diff / (60 * 60 * 1000);
            if(diffDays < 1) {
                // Under one hour, 25 minutes fills the plural pattern with 25, while 0 or 1 minute
                // uses the singular pattern, which is still given the number.
                int diffMin = (int) (diff / (60 * 1000));
                String minAgo = getInstance().getString(R.string.wf_time_minutes_ago);
                dateString = String.format(diffMin <= 1 ? getInstance().getString(R.string.wf_time_minute_ago) :
                        minAgo, diffMin);
            } else {
                Date dayNow = new Date();
                // getHours is the current hour of day, so this asks whether d falls today. At
                // 14:30 an age of 5 hours gives 5 hours ago. An age of 20 hours passes the next
                // test (20 <= 14 + 24) and gives yesterday, and an age of 40 hours falls through
                // to a date.
                if(diffDays <= dayNow.getHours()) {
                    String hoursAgo = getInstance().getString(R.string.wf_time_hours_ago);
                    dateString = String.format(diffDays <= 1 ? getInstance().getString(R.string.wf_time_hour_ago) : hoursAgo, diffDays);
                } else if(diffDays <= (dayNow.getHours() + 24)) {
                    dateString = getInstance().getString(R.string.wf_time_yesterday)
                            + new SimpleDateFormat("HH:mm").format(d);
                } else {
                    // getYear compares calendar years, so a date from last December shown in
                    // January keeps its year.
                    if (d.getYear() == dayNow.getYear()) {
                        DateFormat df = new SimpleDateFormat("MM-dd HH:mm");
                        dateString = df.format(d);
                    } else {
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        dateString = df.format(d);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateString;
    }
    /**
     * Both aliases return the same relative text as formatTimeAgo, not a plain date or time.
     */
    public static String formatDate(final Date d) { return formatTimeAgo(d); }
    public static String formatTime(final Date d) { return formatTimeAgo(d); }

    /**
     * Collect device info
     *
     * @param ctx Context
     * @return device info
     */
    private StringBuffer collectDeviceInfo(Context ctx) {
        // Same layout as the media report but without CPU or memory data; SDKVersion holds this
        // app's versionCode. A failure while reading package info stops the remaining package
        // lines and is logged at debug level.
        StringBuffer sb = new StringBuffer();
        try {
            sb.append("Product:Wonderfie\n");
            sb.append("appname:" + getString(R.string.app_name) + "\n");
            sb.append("SDKVersion:" + getVersionCode() + "\n");
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                sb.append("versionName:" + versionName + "\n");
                sb.append("versionCode:" + versionCode + "\n");
            }
        } catch (Exception e) {
            Log.debug(getClass(), "an error occured when collect package info");
        }
        // Static Build fields are read by reflection with a null receiver; a field that throws,
        // such as one holding null, is skipped with a verbose log line.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                sb.append(field.getName() + ":" + field.get(null).toString() + "\n");
            } catch (Exception e) {
                Log.verbose(getClass(), "an error occured when collect crash info");
            }
        }
        return sb;
    }

    /**
     * Show network error
     */
    public static void showNetworkError() {
        // Uses the application as the context; Toast.makeText needs a Looper on the calling
        // thread, so this belongs on the main thread.
        Toast.makeText(getInstance(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looked up in AppConfig under BugReport / BugReportUrl on every call; an empty value makes
     * reportCrash do nothing.
     */
    public static String getBugReportUrl() {
        return AppConfig.getInstance().getString("BugReport", "BugReportUrl");
    }

    public static String getHomeActivityName() {
        return "com.galnovio.wonderfie.gui.HomeActivity";
    }

    /**
     * Get resource id
     *
     * @param type R class type
     * @param name resource name
     * @return resource id
     */
    public final int getResourceId(String type, String name) {
        int resId = 0;
        try {
            // Loads the generated R inner class for the runtime package name, so type drawable
            // means the package's R$drawable class.
            Class<?> rClass = Class.forName(getPackageName() + ".R$" + type);
            // Everything from the first dot on is dropped, so logo.png is looked up as logo.
            if (name.contains(".")) {
                name = name.split("\\.")[0];
            }
            resId = rClass.getDeclaredField(name).getInt(null);
        } catch (Exception e) {
            // A missing class or field only logs a warning, and resId stays 0, which callers treat
            // as not found.
            Log.warn(getClass(), "not find res:" + name);
        }
        return resId;
    }
    public final int getResId(String type, String name) { return getResourceId(type, name); }

    /**
     * Get string by name
     *
     * @param name string name
     */
    public final String getStringByName(String name) {
        int resId = getResourceId("string", name);
        if (resId == 0) {
            return "";
        } else {
            return getString(resId);
        }
    }
    public final String getResString(String name) { return getStringByName(name); }

    /** A string resource by its name ("month_01"...); "" when there is none. */
    public final String a(String name) {
        // Unlike getResourceId, this uses Resources.getIdentifier and keeps dots in the name.
        int resId = getResources().getIdentifier(name, "string", getPackageName());
        return resId == 0 ? "" : getString(resId);
    }

    /**
     * Show loading progress without cancel event
     *
     * @param msg loading message
     */
    public final void showLoading(Activity context, String msg) {
        // Fixed settings: rotation 0, not cancelable, immersive mode on.
        showLoadingDialog(context, msg, 0, false, true);
    }

    /** The name the dock camera screen uses for showLoading. */
    public final void showProgressDialog(Activity context, String msg) { showLoading(context, msg); }

    /**
     * Show loading progress
     *
     * @param msg        loading message
     * @param cancelable whether the dialog can be cancelled
     */
    public final void showLoading(Activity context, String msg, boolean cancelable) {
        // Rotation 0 and immersive mode off; cancelable as given.
        showLoadingDialog(context, msg, 0, cancelable, false);
    }

    /**
     * Show loading progress
     *
     * @param ctx             Context
     * @param msg             loading message
     * @param rotationAngle   rotation angle(deg)
     * @param cancelable      whether the dialog can be cancelled
     * @param immersiveEnable Immersive mode
     */
    public final void showLoadingDialog(Context ctx, String msg, float rotationAngle, boolean cancelable, boolean immersiveEnable) {
        // A new dialog is built only when none exists or the old one is no longer showing. A
        // visible dialog is updated in place, so repeated calls change its text instead of
        // stacking dialogs. Immersive mode applies only to newly built dialogs, and ctx is ignored
        // when the current dialog is reused.
        if (null == loadingDialog || !loadingDialog.isShowing()) {
            loadingDialog = new LoadingDialog(ctx);
            loadingDialog.setCancelable(cancelable);
            loadingDialog.setMessage(msg);
            loadingDialog.setRotationAngle(rotationAngle);
            // Drops any earlier cancel listener, so a cancel only closes the dialog.
            loadingDialog.setOnCancelListener(null);
            if (immersiveEnable)
                CommonUtils.setImmersiveMode(loadingDialog);
            loadingDialog.show();
        } else {
            loadingDialog.setCancelable(cancelable);
            loadingDialog.setMessage(msg);
            loadingDialog.setRotationAngle(rotationAngle);
            loadingDialog.setOnCancelListener(null);
        }
    }

    /** The name the live broadcast uses for showLoadingDialog, with the rotation in whole degrees. */
    public final void showProgress(Activity context, String msg, int rotation, boolean cancelable, boolean immersiveEnable) { showLoadingDialog(context, msg, rotation, cancelable, immersiveEnable); }

    /**
     * Send broadcast
     *
     * @param action Action
     */
    public final void sendAppBroadcast(String action, Bundle extra) {
        Intent intent = new Intent();
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        // A null extra is allowed and sends the action alone.
        if (extra != null)
            intent.putExtras(extra);
        intent.setAction(action);
        sendBroadcast(intent);
    }
    /**
     * These are overloads that forward to sendAppBroadcast; the inherited sendBroadcast(Intent) it
     * calls has a different signature.
     */
    public final void broadcastAction(String action, Bundle extra) { sendAppBroadcast(action, extra); }
    public final void sendBroadcast(String action, Bundle extra) { sendAppBroadcast(action, extra); }

    /**
     * Crash log
     *
     * @param ex Throwable
     */
    public final void reportCrash(final Throwable ex) {
        // Skipped entirely when no bug-report URL is configured. The text is built on the calling
        // thread: device info, then the exception's class, then one stack frame per line. Only the
        // upload runs on a new thread, so this method returns once that thread is started.
        if (!TextUtils.isEmpty(getBugReportUrl())) {
            final StringBuffer sb = collectDeviceInfo(this);
            final StackTraceElement[] arr = ex.getStackTrace();
            // ex.getClass() prints as "class " plus the qualified name; the exception message is
            // not added.
            sb.append(ex.getClass() + "\n");
            for (int i = 0; i < arr.length; i++) {
                sb.append(arr[i].toString() + "\n");
            }
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // appname is the fixed text Wonderfie here, while the startup upload sends
                        // the app label.
                        HttpRequest request = new HttpRequest(new URI(getBugReportUrl()));
                        request.addParam("appname", "Wonderfie");
                        request.addParam("msg", sb.toString());
                        request.addParam("Type", "Android");
                        request.doPost();
                        if (!request.isFailed()) {
                            request.getResponseString();
                        } else {
                            // After a failed post, the report is saved in the log directory under
                            // the current time in milliseconds, and the upload thread in onCreate
                            // sends it on a later start.
                            String file = FileUtils.getLogDir() + System.currentTimeMillis();
                            FileUtils.saveStream(new ByteArrayInputStream(sb.toString().getBytes()), file);
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install needs the base context set by super and must run before classes from
        // secondary dex files are loaded, which is why it is in this early hook.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * 获取国际化文件里的String，如果没有，则返回key
     */
    public final String getStringOrDefault(String key) {
        int resId = getResourceId("string", key);
        // The > 0 test treats getResourceId's 0 as not found.
        if (resId > 0) {
            return getString(resId);
        } else {
            return key;
        }
    }

    /** The name the dock screens use for getStringOrDefault. */
    public final String getLocalizedString(String key) { return getStringOrDefault(key); }

    /**
     * 获取drawable资源id
     */
    public final int getDrawableId(String key) {
        // Returns 0 when the drawable name is unknown, as getResourceId reports it.
        int resId = getResourceId("drawable", key);
        return resId;
    }

    /**
     * Dismiss loading dialog
     */
    public final void dismissLoading() {
        // The field is cleared only after a successful dismiss; if dismiss throws, the old dialog
        // stays referenced, and showLoadingDialog replaces it once it is no longer showing.
        if (null != loadingDialog) {
            try {
                loadingDialog.dismiss();
                loadingDialog = null;
            } catch (Exception e) {
                Log.info(getClass(), "Exception");
            }
        }
    }

    /** The name the settings screens use for dismissLoading. */
    public final void hideLoading() { dismissLoading(); }

    /**
     * Get country code
     *
     * @return Country Code
     */
    public final String getCountryCode() {
        // AppConfig's Country / Code is tried first, then the system's code. Only a non-empty
        // result is kept, so if both are empty the lookup repeats on every call.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = AppConfig.getInstance().getString("Country", "Code");
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = SystemUtils.getCountryCode();
            }
        }
        return countryCode;
    }

    /**
     * Show toast
     */
    public final void showToast(final String message) {
        // With no top activity the toast is silently dropped; otherwise it is posted to that
        // activity's UI thread but shown with the application context.
        BaseActivity activity = ActivityStack.getInstance().getTopActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getInstance(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public final void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Push type and platform share the same field.
     */
    public final void setPushType(String pushType) { setPlatform(pushType); }

    /**
     * Debug is enabled
     *
     * @return DebugEnable
     */
    public final boolean isDebug() {
        // Read once from AppConfig. Only a case-insensitive true enables debug; any other value,
        // including none, leaves it off for the rest of the process.
        if (!debugChecked) {
            String debug = AppConfig.getInstance().getString("Debug", "debug");
            if ("true".equalsIgnoreCase(debug)) {
                debugEnabled = true;
            }
            debugChecked = true;
        }
        return debugEnabled;
    }

    /**
     * Get version name
     *
     * @return versionName
     */
    public final String getVersionName() {
        // Returns an empty string when the package lookup fails; PackageInfo.versionName itself
        // can be null when the package declares none.
        PackageManager pm = getPackageManager();
        String versionName = "";
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Kickout logged-in user
     */
    public final void showKickoutDialog() {
        // Does nothing when no activity is on top; otherwise the work is posted to that activity's
        // UI thread. There the loading dialog is closed first. Then, only for a logged-in member,
        // the member is logged out and shown a non-cancelable message whose OK button finishes
        // activities back to the home screen.
        BaseActivity activity = ActivityStack.getInstance().getTopActivity();
        if (null != activity) {
            final BaseActivity finalActivity = activity;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    WFApp.getInstance().dismissLoading();
                    // The check and the logout happen together under kickoutLock, so two callers
                    // cannot both pass the check before either one logs out.
                    synchronized (kickoutLock) {
                        if (MemberManager.getInstance().isLoggedIn()) {
                            MemberManager.getInstance().logout();
                            MessageDialog dialog = new MessageDialog(finalActivity);
                            dialog.setMessageResId(R.string.wf_member_kickout_msg);
                            dialog.setCancelable(false);
                            dialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonCallback() {

                                @Override
                                public void onClick() {
                                    ActivityStack.getInstance().finishUntil(getHomeActivityName());
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Get version code
     *
     * @return versionCode
     */
    public final int getVersionCode() {
        // Returns 0 when the lookup fails; collectDeviceInfo reports this number as SDKVersion.
        int versionCode = 0;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Clear cache
     */
    public final void clearCache() {
        // Returns at once and runs the inform on a new thread; syncLock makes overlapping calls
        // wait their turn instead of running CacheLoader in parallel.
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (syncLock) {
                    new CacheLoader().runInform();
                }
            }
        }).start();
    }

    /** The launcher's background start: the cache informs, as clearCache runs them. */
    public final void initInBackground() {
        clearCache();
    }

    /**
     * Get platform
     *
     * @return platform
     */
    public final String getPlatform() {
        return platform;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else in startup, so any getInstance call during the rest of
        // onCreate, including from AppInitializer, returns this application.
        instance = this;
        AppInitializer.getInstance().init();

        // Upload saved bug reports
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Each saved report in the log directory is posted again and deleted only after a
                // successful post, so failed ones stay for the next start. Nothing happens when
                // the directory does not exist.
                File logsDir = new File(FileUtils.getLogDir());
                if (logsDir.exists()) {
                    String content;
                    String appName;
                    for (File file : logsDir.listFiles()) {
                        content = FileUtils.readTextFile(file.getPath());
                        appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
                        Log.info(getClass(), "appName:" + appName);
                        try {
                            HttpRequest request = new HttpRequest(new URI(getBugReportUrl()));
                            request.addParam("appname", appName);
                            request.addParam("msg", content);
                            request.addParam("Type", "Android");
                            request.doPost();
                            if (!request.isFailed()) {
                                file.delete();
                            }
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
        Context ctx = getApplicationContext();

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(ctx);
        // Keeps one decoded size per image in memory and names disk files by an MD5 of the image
        // URI. It serves the most recent request first (LIFO) and stores files without a size
        // limit in the external cache directory. init has to run before any ImageLoader use.
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.diskCache(new UnlimitedDiskCache(new File(FileUtils.getExternalCacheDirPath())));

        ImageLoader.getInstance().init(config.build());

        // The class named under Trigger / App is created by reflection with its no-argument
        // constructor. A missing class, a failing constructor or a class that does not implement
        // AppTrigger is logged and leaves appTrigger null.
        String trigger = AppConfig.getInstance().getString("Trigger", "App");
        if (!TextUtils.isEmpty(trigger)) {
            try {
                Class<?> clazz = Class.forName(trigger);
                if (clazz != null) {
                    appTrigger = (AppTrigger) clazz.newInstance();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
    }
}
