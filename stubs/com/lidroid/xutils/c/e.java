/*
 * Stand-in for the response of the xUtils HTTP library, which no registry serves.
 */
package com.lidroid.xutils.c;

public final class e {
    private final int status;
    private final String body;

    e(int status, String body) {
        this.status = status;
        this.body = body;
    }

    /** HTTP status code. */
    public int a() {
        return status;
    }

    /** Response body as text. */
    public String b() {
        return body;
    }
}
