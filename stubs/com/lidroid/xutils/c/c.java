/*
 * Stand-in for the request parameters of the xUtils HTTP library, which no registry serves: form
 * fields and files of a multipart POST.
 */
package com.lidroid.xutils.c;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public final class c {
    final Map<String, String> fields = new LinkedHashMap<String, String>();
    final Map<String, File> files = new LinkedHashMap<String, File>();

    /** Adds a form field. */
    public void a(String name, String value) {
        fields.put(name, value);
    }

    /** Adds a file part. */
    public void a(String name, File file) {
        files.put(name, file);
    }
}
