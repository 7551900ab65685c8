/*
 * Describes one activity launch: the target activity's class name, an optional bundle of extras, a
 * request code, and finish and cancel flags. The target can be set from a class, from a raw name,
 * or from the app's default activity name.
 */
package com.galnovio.wonderfie.intent;

import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;

public final class ActivityRequest {

    private Bundle bundle;
    private String target;
    /**
     * Holds -1 until setRequestCode is called.
     */
    private int requestCode = -1;
    private boolean cancelable = false;
    private boolean finished = false;

    public Bundle getBundle() {
        return bundle;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
    public void setExtras(Bundle bundle) { setBundle(bundle); }

    public void setTarget(Class target) {
        // Only the class name is kept, so getTarget returns the same string a caller could have
        // passed to setTargetName.
        this.target = target.getName();
    }

    public void setTargetName(String target) { this.target = target; }

    public boolean isFinished() {
        return finished;
    }

    public void finish() {
        finished = true;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public String getTarget() {
        return target;
    }

    public void setDefaultTarget() {
        target = WFApp.getDefaultActivityName();
    }
}
