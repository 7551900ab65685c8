package com.galnovio.loader;

import android.content.Context;

/**
 * Finds resources by name at run time.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /** @return the id of the named resource of the app, or 0 when there is none */
    public static int getResourceId(Context context, String type, String name) {
        // Searches only this app's own package; an unknown type or name gives 0, not an exception.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
