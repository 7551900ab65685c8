/*
 * Stand-in for the HTTP-method type of the xUtils HTTP library, which no registry serves; it
 * holds only what the app calls.
 */
package com.lidroid.xutils.c.b;

public final class b_2 {

    /** HTTP methods. */
    public enum a {
        GET, POST
    }
}
