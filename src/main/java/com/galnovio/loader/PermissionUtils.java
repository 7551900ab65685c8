package com.galnovio.loader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: checks, requests and the way to the app's settings screen. A request whose
 * permissions are all held runs its callback at once; otherwise the system prompt is shown and the
 * answer arrives in the activity's onRequestPermissionsResult.
 */
public final class PermissionUtils {

    /**
     * Request code of checkAndRequestPermissions; the launcher answers it in
     * onRequestPermissionsResult, as it answers its storage-only request.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 1000;

    public interface GrantedCallback {
        void onGranted();
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();

        void onRationale();
    }

    private PermissionUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void checkAndRequestPermission(Activity activity, String permission, int requestCode,
            GrantedCallback callback) {
        if (hasPermission(activity, permission)) {
            callback.onGranted();
        } else {
            activity.requestPermissions(new String[] {permission}, requestCode);
        }
    }

    public static void checkAndRequestPermissions(Activity activity, String[] permissions, GrantedCallback callback) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
        }
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
