/*
 * Keeps one shared static list of activities, so any code can look up the newest one that is still
 * held.
 */
package com.jaldavo.express.util;

import android.app.Activity;

import java.util.Stack;

/**
 * The open BaseActivity screens, in the order they were created. Unlike AppManager, remove only
 * forgets the activity and does not finish it.
 */
public class ActivityStack {

    private static final Stack<Activity> activityStack = new Stack<>();

    public static void add(Activity activity) {
        // The contains check keeps an activity from being listed twice.
        if (!activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    public static void remove(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * The most recently added activity still held, or null when none is.
     */
    public static Activity getTopActivity() {
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }
}
