/*
 * Stand-in for the synchronous client of the xUtils HTTP library, which no registry serves. It
 * sends the fields and files of a c as multipart/form-data over HttpURLConnection.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.c.Multipart;
import com.lidroid.xutils.c.b.b_2;
import com.lidroid.xutils.c.c;
import com.lidroid.xutils.c.e;

import java.io.IOException;

public final class a_2 {

    /** Sends the request and waits for the whole response. */
    public e a(b_2.a method, String url, c params) throws IOException {
        return Multipart.send(method.name(), url, params);
    }
}
