/*
 * Runs Request objects for one activity, either directly or on a new thread, and delivers each
 * Result to a ResultCallback. Subclasses supply the work in runRequest(int, Request); execute, the
 * three-argument runRequest and startRequest all lead to the same dispatch. Background requests
 * are tracked by key, so a newer request under the same key cancels delivery of the older one.
 * Results are posted to the activity's UI thread, where progress is hidden and the callback runs
 * unless the request was cancelled, the activity is finishing, or the result reports a kick-out.
 */
package com.galnovio.wonderfie.intent;

import android.app.Activity;
import android.util.SparseArray;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Log;

public abstract class RequestRunner {

    Activity activity;
    private ResultCallback callback;
    /**
     * Holds at most one entry per key: the background request whose result is still awaited.
     */
    SparseArray<PendingRequest> pending = new SparseArray<PendingRequest>();

    /**
     * Cancelling only sets the flag and drops the callback; the worker thread still runs to the
     * end, but its result is not delivered.
     */
    final class PendingRequest {
        int key;
        boolean cancelled = false;
        Request request;
        ResultCallback callback;

        public PendingRequest(int key, Request request, ResultCallback callback) {
            super();
            this.key = key;
            this.request = request;
            this.callback = callback;
        }

        public final void cancel() {
            cancelled = true;
            callback = null;
        }
    }

    public RequestRunner(Activity activity) {
        this.activity = activity;
    }

    public final Activity getActivity() {
        return activity;
    }

    /**
     * Runs on a worker thread for background requests and on the caller's thread otherwise, so in
     * the first case it must not touch views.
     */
    public abstract Result runRequest(int key, Request request);

    public final void execute(int key, Request request, ResultCallback callback) {
        startRequest(key, request, callback);
    }
    public final void runRequest(int key, Request request, ResultCallback callback) { startRequest(key, request, callback); }

    public final void startRequest(int key, Request request, ResultCallback callback) {
        // Used only on the foreground path; each background request keeps its own callback in its
        // PendingRequest, so a later call replacing this field does not redirect an earlier
        // result.
        this.callback = callback;
        if (request.isBackground()) {
            if (request.isShowProgress()) {
                WFApp.getInstance().showProgress(activity, request.getMessage(), request.isProgressDismissed());
            }
            // cancel a request still running under the same key
            PendingRequest prevp = pending.get(key);
            if (prevp != null) {
                prevp.cancel();
                pending.remove(key);
            }
            final PendingRequest pendingRequest = new PendingRequest(key, request,
                    callback);
            pending.put(key, pendingRequest);
            Thread t = new Thread(new Runnable() {
                public final void run() {
                    final Result result = runRequest(pendingRequest.key,
                            pendingRequest.request);
                    // Checked on the worker thread; a result for a finishing activity or an
                    // already cancelled request is dropped here without posting.
                    if (activity != null && !activity.isFinishing()
                            && !pendingRequest.cancelled) {
                        activity.runOnUiThread(new Runnable() {
                            public final void run() {
                                // The key is removed on the UI thread, only while it still maps
                                // to this request; a newer request under the key stays.
                                if (pending.get(pendingRequest.key) == pendingRequest) {
                                    pending.remove(pendingRequest.key);
                                }
                                if (pendingRequest.request.isShowProgress()) {
                                    WFApp.getInstance().hideProgress();
                                }
                                // A kicked-out result (code 999) stops here, after progress has
                                // been hidden but before the callback.
                                if (result != null && result.isKickedOut()) {
                                    return;
                                }
                                // cancel() sets the callback to null, so a request cancelled after
                                // the worker's check above still delivers nothing.
                                if (pendingRequest.callback != null) {
                                    pendingRequest.callback.onResult(result);
                                }
                            }
                        });
                    } else {
                        Log.verbose(getClass(), "activity is finishing,return");
                    }
                }
            });
            t.start();
        } else {
            // Foreground requests run synchronously, with no progress indicator and no tracking by
            // key.
            Result result = runRequest(key, request);
            if (this.callback != null) {
                this.callback.onResult(result);
            }
        }

    }
}
