/*
 * Checks for a newer app version from a settings screen. SyncManager's fetch result decides, on
 * the UI thread, whether the update prompt appears or SyncManager's message is shown as a toast.
 * The app-wide loading indicator is hidden in either case.
 */
package com.torrodor.stick;

import android.text.TextUtils;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.runtime.SyncManager;

/**
 * Version check run on a worker thread; its result is shown on the UI thread.
 */
final class VersionCheckTask implements Runnable {
    final Setting setting;

    VersionCheckTask(Setting aThis) {
        this.setting = aThis;
    }

    @Override
    public final void run() {
        // This blocking call runs here, off the UI thread.
        final boolean synced = SyncManager.getInstance().fetchVersionInfo(setting);
        setting.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // The loading dialog is hidden in both outcomes.
                WFApp.getInstance().hideLoading();
                if (synced) {
                    SyncManager.getInstance().showUpdate();
                } else {
                    String newVersion = SyncManager.getInstance().getMessage();
                    // When there is no update and the message is empty, nothing is shown to the
                    // user.
                    if (!TextUtils.isEmpty(newVersion)) {
                        // The settings activity serves as the Toast's context, and the message is
                        // shown for the short duration.
                        Toast.makeText(setting, newVersion, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
