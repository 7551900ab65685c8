/*
 * Options and payload for one RequestRunner call: whether to run on a background thread, whether
 * to show progress with a message, the data to process, and a use-cache flag. RequestRunner reads
 * background, showProgress, message and progressDismissed when it starts the request.
 */
package com.galnovio.wonderfie.intent;

public final class Request {

    private boolean showProgress = false;
    /**
     * When false, RequestRunner runs the request on the calling thread and shows no progress.
     */
    private boolean background = false;
    private String message;
    private Object data;
    /**
     * Passed to showProgress when the progress indicator opens; dismissProgress sets it and
     * nothing clears it.
     */
    private boolean progressDismissed = false;

    public Request() {
    }

    public Request(Object data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public boolean isProgressDismissed() {
        return progressDismissed;
    }

    public void dismissProgress() {
        this.progressDismissed = true;
    }

    public Object getData() {
        return data;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public boolean isBackground() {
        return background;
    }

    private boolean useCache;

    /** Whether the runner may answer from its cache. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public boolean isUseCache() {
        return useCache;
    }
}
