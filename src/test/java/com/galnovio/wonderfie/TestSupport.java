/*
 * Shared helpers for the Robolectric tests. freshProcess clears singleton fields by reflection, so
 * each test's application starts as a new process would. server starts one backend for the whole
 * run, and bluetoothOn sets up the shadowed Bluetooth LE adapter and its permissions. run advances
 * the main looper in step with wall-clock time, so work that background threads post to it gets
 * handled.
 */
package com.galnovio.wonderfie;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.content.Context;

import backend.BackendServer;
import standin.StandInDevice;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class TestSupport {
    /**
     * Created on first use and kept afterwards, since static fields survive from one test to the
     * next.
     */
    private static BackendServer server;

    private TestSupport() {
    }

    /** Clears the static state a new process would not have. */
    static void freshProcess() {
        // The database field belongs to the DatabaseHelper singleton, so that object is passed as
        // the target; the fields cleared below are static, hence the null target.
        clear("com.galnovio.wonderfie.runtime.DatabaseHelper", "database",
                com.galnovio.wonderfie.runtime.DatabaseHelper.getInstance());
        for (String name : new String[] {"com.galnovio.wonderfie.util.TokenStore",
                "com.galnovio.wonderfie.http.ApiRequest", "com.galnovio.wonderfie.http.UploadRequest",
                "com.galnovio.wonderfie.member.MemberManager", "com.galnovio.wonderfie.runtime.ActivityStack",
                "com.galnovio.wonderfie.runtime.SyncManager", "com.torrodor.application.DeviceManager"}) {
            clear(name, "instance", null);
        }
    }

    private static void clear(String className, String fieldName, Object target) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(target, null);
        } catch (ReflectiveOperationException e) {
            // A class or field that can't be found fails at once instead of leaving the previous
            // test's state in place.
            throw new IllegalStateException(e);
        }
    }

    /** The backend stand-in on port 80, where config.ini points the app; one for all tests. */
    public static synchronized BackendServer server() throws Exception {
        // The synchronized check-then-create makes sure only one server is ever started, even if
        // several threads call this.
        if (server == null) {
            File files = Files.createTempDirectory("backend").toFile();
            server = new BackendServer(80, files).start();
        }
        return server;
    }

    /** Bluetooth LE is there, switched on, and the app may scan and connect. */
    public static void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Shadows.shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Also resets StandInDevice, so devices from earlier tests don't carry over.
        StandInDevice.clear();
    }

    /** Lets the main looper run what is due, for about the given time, while background threads work. */
    public static void run(long millis) throws InterruptedException {
        // Always runs at least one slice, even for 0; each slice advances the looper's clock by 20
        // ms, then sleeps 20 ms of real time so other threads can progress.
        long end = System.currentTimeMillis() + millis;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
