/*
 * Outcome of one runRequest call, carried back to a ResultCallback: a payload, a message, a
 * numeric code, a success flag and a finished flag. RequestRunner checks isKickedOut to suppress
 * delivery.
 */
package com.galnovio.wonderfie.intent;

public final class Result {

    private boolean success;
    private Object data;
    private String message;
    private int code;
    private boolean finished;

    public Result() {
    }

    public Result(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    /** Callers' name for the flag: setSuccess(true) is how an error is marked. */
    public boolean hasError() {
        return success;
    }

    public boolean isError() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    /**
     * When this is true, RequestRunner skips the callback after hiding progress.
     */
    public boolean isKickedOut() {
        return code == 999;
    }

    public void markFinished() {
        finished = true;
    }
}
