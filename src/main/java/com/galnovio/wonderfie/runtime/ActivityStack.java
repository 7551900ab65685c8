/*
 * Keeps a static stack of ActionCallback entries in push order and lets other code find, pause or
 * finish them from the top. Entries are cast to Activity when finished and to BaseActivity when
 * returned. getInstance must run before push or remove, because it creates the stack. The finish
 * loops stop at a matching class name or when lastElement throws on an empty stack, which the
 * catch swallows.
 */
package com.galnovio.wonderfie.runtime;

import android.app.Activity;

import com.galnovio.wonderfie.gui.ActionCallback;
import com.galnovio.wonderfie.gui.BaseActivity;

import java.util.ListIterator;
import java.util.Stack;

public final class ActivityStack {
    private static ActivityStack instance;
    /**
     * Static, yet created only in getInstance, so it is null until then.
     */
    private static Stack<ActionCallback> stack;


    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
            stack = new Stack<ActionCallback>();
        }
        return instance;
    }

    /**
     * Removes the first entry equal to callback; an absent entry is ignored.
     */
    public static void remove(ActionCallback callback) {
        if (stack.contains(callback)) {
            stack.remove(callback);
        }
    }

    /**
     * Matches by exact class name, so a subclass of activityClass does not count.
     */
    public static boolean hasActivity(Class activityClass) {
        if (stack != null && stack.size() != 0) {
            ListIterator<ActionCallback> iterator = stack.listIterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    ActionCallback nextElement = iterator.next();
                    if (nextElement.getClass().getName().equals(activityClass.getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean hasActivity(String activityClassName) {
        if (stack != null && stack.size() != 0) {
            ListIterator<ActionCallback> iterator = stack.listIterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    ActionCallback nextElement = iterator.next();
                    if (nextElement.getClass().getName().equals(activityClassName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the last pushed entry, or null when the stack is empty, not yet created or topped by
     * something that is not a BaseActivity; each of those exceptions is logged.
     */
    public static BaseActivity getTopActivity() {
        BaseActivity activity = null;
        try {
            ActionCallback actionCallback = stack.lastElement();
            activity = (BaseActivity) actionCallback;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activity;
    }

    /**
     * Null callbacks are skipped, so lastElement never yields null and the null tests in the
     * finish loops never end them.
     */
    public static void push(ActionCallback actionCallback) {
        if (actionCallback != null) {
            stack.add(actionCallback);
        }
    }

    public static void finishUntil(Class activityClass) {
        String className = activityClass.getName();
        finishUntilInclusive(className);
    }

    public static void finishUntil(String activityClassName) {
        try {
            ActionCallback endCallback;
            // Finishes entries from the top down and stops, without finishing it, at the first
            // entry with the given class name.
            while ((endCallback = stack.lastElement()) != null) {
                if (endCallback.getClass().getName().equals(activityClassName)) {
                    break;
                }
                finishActivity(endCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void finishAll() {
        try {
            ActionCallback endCallback;
            while ((endCallback = stack.lastElement()) != null) {
                finishActivity(endCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void finishActivity(ActionCallback actionCallback) {
        if (actionCallback != null) {
            ((Activity) actionCallback).finish();
        }
    }

    /**
     * Like finishUntil(String), but it also finishes the matching entry before stopping.
     */
    public static void finishUntilInclusive(String activityClassName) {
        try {
            for (ActionCallback endCallback; (endCallback = stack.lastElement()) != null;) {
                if (endCallback.getClass().getName().equals(activityClassName)) {
                    finishActivity(endCallback);
                    break;
                } else finishActivity(endCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls onSecondaryAction then onPrimaryAction on every entry except the topmost, from the
     * bottom up; with zero or one entry, nothing is called.
     */
    public static void pauseAll() {
        if (stack != null && stack.size() != 0) {
            ListIterator<ActionCallback> iterator = stack.listIterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    ActionCallback nextElement = iterator.next();
                    // the topmost entry is skipped
                    if (iterator.hasNext()) {
                        nextElement.onSecondaryAction();
                        nextElement.onPrimaryAction();
                    } else {
                        break;
                    }
                }
            }
        }
    }

}
