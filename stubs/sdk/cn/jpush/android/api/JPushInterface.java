/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api), which is not served by Maven Central.
 * It keeps what the app sets (alias, push time, notification builders) and the stopped state
 * shared by stopPush, resumePush and isPushStopped. It has no push server and delivers no pushes,
 * so debug mode, init and the notification count have nothing to act on. Only the members the
 * app calls are here.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JPushInterface {
    static boolean stopped;
    static String alias;
    static Set<Integer> pushDays;
    static int pushStartHour;
    static int pushEndHour;
    static final Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<Integer, BasicPushNotificationBuilder>();

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static void setLatestNotificationNumber(Context context, int maxNum) {
    }

    /**
     * Keeps the alias and answers the callback on the main looper with code 0 (set), as an
     * asynchronous SDK would.
     */
    public static void setAlias(Context context, final String newAlias, final TagAliasCallback callback) {
        alias = newAlias;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(0, newAlias, null);
                }
            });
        }
    }

    /** Activity statistics in the real SDK; nothing is counted here. */
    public static void onResume(Context context) {
    }

    /** Activity statistics in the real SDK; nothing is counted here. */
    public static void onPause(Context context) {
    }

    public static void stopPush(Context context) {
        stopped = true;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }

    public static boolean isPushStopped(Context context) {
        return stopped;
    }

    public static void setPushTime(Context context, Set<Integer> weekDays, int startHour, int endHour) {
        pushDays = weekDays == null ? null : new HashSet<Integer>(weekDays);
        pushStartHour = startHour;
        pushEndHour = endHour;
    }

    public static void setPushNotificationBuilder(Integer notificationBuilderId, BasicPushNotificationBuilder builder) {
        builders.put(notificationBuilderId, builder);
    }
}
