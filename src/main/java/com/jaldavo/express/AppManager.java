/*
 * Keeps a static stack of open activities so that a given screen can be closed by its class from
 * anywhere. Activities are pushed once each by addActivity, and finishActivity picks one by class
 * and hands it to removeActivity, which drops it from the stack and finishes it. The single
 * instance and the stack are both created lazily on first use.
 */
package com.jaldavo.express;

import android.app.Activity;

import java.util.Stack;

/**
 * activity 栈管理
 */
public class AppManager {
    /**
     * Static and created only by addActivity, so finishActivity and removeActivity expect
     * addActivity to have run at least once before them.
     */
    private static Stack<Activity> activityStack;
    private static AppManager instance;

    private AppManager() {

    }

    /**
     * 单一实例
     */
    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    /**
     * 添加Activity到堆栈
     */
    public void addActivity(Activity activity) {
        if (activityStack == null) {
            activityStack = new Stack<>();
        }
        // The contains check keeps each activity instance in the stack at most once, however often
        // it is added.
        if (!activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    /**
     * 除掉指定activity
     */
    public void finishActivity(Class<?> cls) {
        Activity a = null;
        // The loop never breaks early, so when several instances share a class the last one added
        // is the one finished, and only one is finished per call.
        for (Activity activity : activityStack) {
            if (activity.getClass().equals(cls)) {
                a = activity;
            }
        }
        if (a != null) {
            removeActivity(a);
        }
    }

    /**
     * 移除activity
     *
     * @param activity activity实例
     */
    public void removeActivity(Activity activity) {
        if (activity != null) {
            // Removed from the stack before finish, so the stack no longer holds an activity that
            // is being closed.
            activityStack.remove(activity);
            activity.finish();
        }
    }
}
