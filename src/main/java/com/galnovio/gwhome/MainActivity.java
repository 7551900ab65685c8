/*
 * Starts the app: it asks for the storage and coarse-location permissions, runs one-time startup
 * work once storage is granted, shows a loading image, and then hands off to the dock.
 * initializeApp does the synchronous setup and starts background threads for caches, albums,
 * network and stale book-cache files. It then creates the Handler and posts messages through it:
 * message 2 shows the loading bitmap and schedules message 1, and message 1 attaches the dock and
 * closes this activity. If storage is denied, onRequestPermissionsResult, the settings dialog and
 * onResume loop back through getRightIconView until the permission is granted or the user quits.
 */
package com.galnovio.gwhome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.torrodor.analytics.FeatureConfig;
import com.torrodor.device.Connect;
import com.torrodor.shutter.Main;
import com.galnovio.loader.PermissionUtils;
import com.galnovio.loader.ResourceUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.data.MyBookCache;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.photo.loader.ImagePreloader;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.runtime.NetworkMonitor;
import com.galnovio.wonderfie.runtime.Settings;
import com.galnovio.wonderfie.util.AppPaths;
import com.galnovio.wonderfie.util.CacheManager;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.FileUtils;
import com.galnovio.wonderfie.util.ImageHelper;
import com.galnovio.wonderfiedock.dock.DockManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends com.galnovio.wonderfie.gui.BaseActivity implements android.os.Handler.Callback {
    /**
     * Created inside initializeApp on the thread that runs it, so it is null until initialization;
     * the bitmap-loading thread sends through it, which is why it is assigned before that thread
     * starts.
     */
    private Handler messageHandler;
    // set when the user was sent to the app settings to grant the storage permission
    boolean permissionSettingsOpened = false;

    /**
     * Asks for storage alone under request code 1000. If storage is already granted, the callback
     * runs initializeApp directly; otherwise the answer arrives in onRequestPermissionsResult. The
     * settings dialog and onResume both call it to retry.
     */
    final void getRightIconView() {
        PermissionUtils.checkAndRequestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", 1000, new PermissionUtils.GrantedCallback() {
            @Override
            public final void onGranted() {
                MainActivity.this.initializeApp();
            }
        });
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected final void onAfterContent(Bundle bundle) {
        super.onAfterContent(bundle);
        // initializeApp runs from the granted callback, or from the request-1000 result once storage
        // is granted; until then the activity stays on the loading layout with no handler created.
        PermissionUtils.checkAndRequestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION"}, new PermissionUtils.GrantedCallback() {
            @Override
            public final void onGranted() {
                MainActivity.this.initializeApp();
            }
        });
    }

    @Override
    protected final String getPageName() {
        return null;
    }

    /**
     * Message 2 carries the loading bitmap and schedules message 1 half a second later; message 1
     * hands control to the dock and finishes this activity unless it is already finishing.
     * Returning false lets Handler's own handleMessage run as well, which does nothing by default.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 1:
                if (!isFinishing()) {
                    DockManager.getInstance().attach(this);
                    finish();
                    break;
                }
                break;
            case 2:
                // The image is set only when obj is a Bitmap; a null from loadBitmap still
                // schedules message 1, so the hand-off happens without an image.
                if (!(isFinishing() || message.obj == null || !(message.obj instanceof Bitmap))) {
                    ((ImageView) findViewById(R.id.iv_loading)).setImageBitmap((Bitmap) message.obj);
                }
                this.messageHandler.sendEmptyMessageDelayed(1, 500);
                break;
        }
        return false;
    }

    /**
     * Setup order: feature config, dock registration and launch, and a preference write, all on
     * the calling thread. Then two worker threads start, and no code waits for them before the
     * activity finishes.
     */
    protected final void initializeApp() {
        SharedPreferences.Editor edit;
        FeatureConfig.getInstance();
        FeatureConfig.init(this);
        DockManager.getInstance().register(Connect.class);
        DockManager.getInstance().launch(Main.class);
        edit = Settings.getPreferences().edit();
        edit.putBoolean("graph_late_beauty", false);
        // commit writes synchronously, so the flag is stored before the worker threads start.
        edit.commit();
        // Loads the user cache, migrates the legacy folder, reloads albums and preloads images; it
        // runs alongside the next thread in no fixed order.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                new UserCache();
                FileUtils.migrateLegacyFolder();
                AlbumLoader.reload();
                ImagePreloader.preload(MainActivity.this);
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public final void run() {
                Cursor query;
                WFApp app = WFApp.getInstance();
                String path = AppPaths.getPath("db.json");
                // The cache database at the "db.json" path is opened and purged before the network
                // receiver and the app's background init run on this thread.
                CacheManager.getInstance().open(path);
                CacheManager.getInstance().purge();
                NetworkMonitor.getInstance().registerReceiver2();
                app.initInBackground();
                FileUtils.clearExpiredCache();
                MyBookCache myBookCache = new MyBookCache();
                // entries older than seven days or past their own expiry
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("becache_time<");
                // 604800000 ms is 7 × 24 × 3600 × 1000; at time T a row matches when becache_time
                // < T − 604800000. A becache_expire of 0 means the row has no expiry of its own,
                // so such a row matches only by age.
                stringBuilder.append(System.currentTimeMillis() - 604800000L);
                stringBuilder.append(" or ( becache_expire!=0 and becache_expire<");
                stringBuilder.append(System.currentTimeMillis());
                stringBuilder.append(")");
                query = myBookCache.query("becache_mstr", "*", stringBuilder.toString(), null);
                if (query != null && query != null) {
                    if (query.moveToFirst()) {
                        do {
                            // becache_images holds a JSON array of strings; each cached file in
                            // the explore directory is named by the MD5 hex of one string's bytes,
                            // taken in the platform default charset.
                            String images = query.getString(query.getColumnIndex("becache_images"));
                            if (!TextUtils.isEmpty(images)) {
                                try {
                                    JSONArray jSONArray = new JSONArray(images);
                                    int length = jSONArray.length();
                                    for (int i = 0; i < length; i++) {
                                        StringBuilder filePath = new StringBuilder();
                                        filePath.append(FileUtils.getExploreDir());
                                        filePath.append(CommonUtils.md5Hex(jSONArray.getString(i).getBytes()));
                                        File file = new File(filePath.toString());
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } while (query.moveToNext());
                    }
                    query.close();
                }
            }
        }).start();
        this.messageHandler = new Handler(this);
        // The drawable is looked up by name; a value of 0 or less means it was not found, and then
        // the hand-off message is sent at once with no delay.
        final int resourceId = ResourceUtils.getResourceId(this, "drawable", "home_loading_bg");
        if (resourceId > 0) {
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    Bitmap loadBitmap = new ImageHelper().loadBitmap(Integer.valueOf(resourceId));
                    Message obtain = Message.obtain();
                    obtain.what = 2;
                    obtain.obj = loadBitmap;
                    MainActivity.this.messageHandler.sendMessage(obtain);
                }
            }).start();
        } else {
            this.messageHandler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onDestroy() {
        // Putting an empty view in place detaches the loading layout, including the bitmap on
        // iv_loading, before the base class tears the activity down.
        setContentView(new View(this));
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int i, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(i, permissions, grantResults);
        // The first request and the storage-only one answer here (both 1000); if the permission is
        // still missing, a dialog that cannot be dismissed offers settings or exit.
        if (i == 1000) {
            if (PermissionUtils.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                initializeApp();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.wf_perm_storage_title);
            builder.setMessage(R.string.wf_perm_storage_message);
            builder.setPositiveButton(R.string.wf_setting, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // A false rationale after a denial means the system dialog will not show
                    // again, so the user is sent to app settings and the flag tells onResume to
                    // retry. Otherwise the permission is requested again in place.
                    if (!PermissionUtils.shouldShowRationale(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        MainActivity.this.permissionSettingsOpened = true;
                        PermissionUtils.openAppSettings(MainActivity.this);
                    } else {
                        MainActivity.this.getRightIconView();
                    }
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(R.string.wf_basic_cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    MainActivity.this.finish();
                    // System.exit ends the whole process, not only this activity.
                    System.exit(0);
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before retrying, so later resumes don't ask again; the retry uses
        // getRightIconView's request-1000 path.
        if (this.permissionSettingsOpened) {
            this.permissionSettingsOpened = false;
            getRightIconView();
        }
    }
}
