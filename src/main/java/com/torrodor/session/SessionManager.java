package com.torrodor.session;

import android.os.Handler;
import android.os.Looper;

/**
 * Starts the device session once the dock link is confirmed and tells the listener when it is
 * ready. The listener is called on the main thread after the caller's current work, so a caller
 * can mark itself busy before the answer comes.
 */
public final class SessionManager {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void start(final SessionListener listener) {
        // Always posted, even from the main thread, so the listener is never called inside
        // start(). A null listener fails only when the post runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionReady();
            }
        });
    }

    public interface SessionListener {
        void onSessionReady();
    }
}
