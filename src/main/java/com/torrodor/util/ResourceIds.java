/*
 * Looks up layout, view id and style resources by name in the app's own package at run time. Each
 * method returns the id from Resources.getIdentifier, which is 0 when no resource of that type and
 * name exists, so callers must check for 0 before using it.
 */
package com.torrodor.util;

import android.content.Context;
import android.content.res.Resources;

public final class ResourceIds {

    public static int getLayoutId(Context context, String name) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, "id", context.getPackageName());
    }

    public static int getStyleId(Context context, String name) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, "style", context.getPackageName());
    }
}
