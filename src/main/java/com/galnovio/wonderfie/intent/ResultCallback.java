/*
 * Receives a Result from RequestRunner, on the UI thread for background requests and on the
 * caller's thread otherwise.
 */
package com.galnovio.wonderfie.intent;

public interface ResultCallback {
    public void onResult(Result result);
}
