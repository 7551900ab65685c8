package com.galnovio.wonderfie;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import backend.BackendServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class TestSupport {
    private static BackendServer server;

    private TestSupport() {
    }

    /** Clears the static state a new process would not have. */
    static void freshProcess() {
        clear("com.galnovio.wonderfie.runtime.DatabaseHelper", "database",
                com.galnovio.wonderfie.runtime.DatabaseHelper.getInstance());
        for (String name : new String[] {"com.galnovio.wonderfie.util.TokenStore",
                "com.galnovio.wonderfie.http.ApiRequest", "com.galnovio.wonderfie.http.UploadRequest",
                "com.galnovio.wonderfie.member.MemberManager", "com.galnovio.wonderfie.runtime.ActivityStack",
                "com.galnovio.wonderfie.runtime.SyncManager"}) {
            clear(name, "instance", null);
        }
    }

    private static void clear(String className, String fieldName, Object target) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(target, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The backend stand-in on port 80, where config.ini points the app; one for all tests. */
    public static synchronized BackendServer server() throws Exception {
        if (server == null) {
            File files = Files.createTempDirectory("backend").toFile();
            server = new BackendServer(80, files).start();
        }
        return server;
    }

    /** As on a device, the app's own task is the running one while it shows a screen. */
    public static void appIsInForeground(String activityClassName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        Context app = RuntimeEnvironment.getApplication();
        task.topActivity = new ComponentName(app.getPackageName(), activityClassName);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        Shadows.shadowOf(am).setTasks(Collections.singletonList(task));
    }
}
