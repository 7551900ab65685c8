/*
 * Asks the server whether a newer app version exists and shows an update dialog. checkVersion runs
 * the check once, on a background thread. If the activity that started the check is no longer on
 * top when the answer comes, the dialog waits for the next checkVersion call. fetchVersionInfo
 * stores the version details that showUpdateDialog later reads. The dialog is therefore only
 * meaningful after a fetch that returned true.
 */
package com.galnovio.wonderfie.runtime;

import android.app.Activity;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.http.ApiRequest;
import com.galnovio.wonderfie.util.AppConfig;
import com.galnovio.wonderfie.util.CommonUtils;
import com.galnovio.wonderfie.util.DialogUtils;
import com.galnovio.wonderfie.util.SystemUtils;
import com.galnovio.wonderfiebasic.R;

import org.json.JSONObject;

public final class SyncManager {

    private static SyncManager instance;

    private Activity activity;
    /**
     * Sent as the operation with an empty function name.
     */
    private String op = "version";

    private String message;

    /**
     * 0 means up to date; 2 allows skipping the upgrade; 3 closes the activity before upgrading;
     * any other non-zero value shows a dialog that cannot be dismissed.
     */
    private int retCode;
    private String versionInfo;
    private String latestVersion;
    private String displayVersion;
    private String upgradeUrl;

    /**
     * Set by the background thread when the dialog could not be shown, and consumed by the next
     * checkVersion call.
     */
    private boolean dialogPending = false;
    /**
     * Never reset, so each process fetches the version at most once.
     */
    private boolean started = false;

    // constructor
    private SyncManager() {}

    public static SyncManager getInstance() {
        if (instance == null)
            instance = new SyncManager();
        return instance;
    }

    // static method
    public static boolean isOpen() {
        // Only the exact config value "true" enables version checking.
        return "true".equals(AppConfig.getInstance().getString("Version", "open"));
    }

    /** The name the settings screens use for isOpen. */
    public static boolean isEnabled() { return isOpen(); }
    public static boolean isAvailable() { return isOpen(); }

    // public method
    public final void checkVersion(Activity activity) {
        if (!started) {
            started = true;
            this.activity = activity;
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    if (fetchVersionInfo(SyncManager.this.activity)) {
                        String topActivityClassName = SystemUtils.getTopActivityClassName();
                        String className = SyncManager.this.activity.getComponentName().getClassName();
                        // The dialog is shown right away only if the starting activity is still in
                        // front; otherwise it is deferred.
                        if (!className.equals(topActivityClassName))
                            dialogPending = true;
                        else {
                            SyncManager.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    showUpdateDialog();
                                }
                            });
                        }
                    }
                }
            }).start();
        } else if (dialogPending) {
            // The deferred dialog is shown on the activity passed now, because the one that
            // started the check may be gone.
            dialogPending = false;
            this.activity = activity;
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    showUpdateDialog();
                }
            });
        }
    }

    /** The name the dock picker uses for checkVersion. */
    public final void start(Activity activity) { checkVersion(activity); }

    /**
     * Returns true only when the server reports a non-zero RetCode; in every other case message
     * explains why.
     */
    public final boolean fetchVersionInfo(Activity activity) {
        this.activity = activity;

        boolean hasNewVersion = false;
        try {
            // False leaves out login info, so version checks work before sign-in.
            ApiRequest request = new ApiRequest("", op, false);
            request.addParam("ver", String.valueOf(WFApp.getInstance().getVersionCode()));
            request.doPost();
            if (!request.isFailed()) {
                JSONObject responseJsonObject = new JSONObject(request.getResponseString());
                // A missing RetCode defaults to 0 and is treated as being up to date.
                this.retCode = CommonUtils.optInt(responseJsonObject, "RetCode", 0);
                // 0 means the installed version is the latest one
                if (retCode != 0) {
                    versionInfo = CommonUtils.optString(responseJsonObject, "versionInfo", "");
                    latestVersion = CommonUtils.optString(responseJsonObject, "version", "");
                    displayVersion = CommonUtils.optString(responseJsonObject, "displayVersion", "");
                    upgradeUrl = CommonUtils.optString(responseJsonObject, "upgradeUrl", "");
                    hasNewVersion = true;
                } else {
                    message = WFApp.getInstance().getString(R.string.wf_version_latest);
                }
            } else {
                // The request failed, for example with no network or no token, so no version data
                // is stored.
                message = WFApp.getInstance().getString(R.string.wf_basic_network_error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            message = WFApp.getInstance().getString(R.string.wf_basic_unknown_error);
        }
        return hasNewVersion;
    }

    public final String getMessage() {
        return message;
    }

    /** The name the settings screens use for showUpdateDialog. */
    public final void showUpdate() { showUpdateDialog(); }

    public final void showUpdateDialog() {
        // Clearing the flag stops a later checkVersion from showing the same dialog again.
        this.dialogPending = false;
        MessageDialog updateDialog = new MessageDialog(activity);
        updateDialog.setTitleText(activity.getString(R.string.wf_version_findnew) + displayVersion);
        updateDialog.setMessage(versionInfo);
        // 2: the upgrade may be skipped
        if (retCode == 2)
            updateDialog.setNegativeButton(R.string.wf_version_no_upgrade, new MessageDialog.ButtonCallback() {
                @Override
                public final void onClick() {

                }
            });
        else
            updateDialog.setCancelable(false);
        updateDialog.setPositiveButton(R.string.wf_version_upgrade, new MessageDialog.ButtonCallback() {
            @Override
            public final void onClick() {

                // 3: the current activity is closed before upgrading
                if (retCode == 3)
                    activity.finish();
                // Opens the upgrade link, which is empty when the server sent none.
                DialogUtils.openUrl(activity, upgradeUrl);
            }
        });
        updateDialog.show();
    }
}
