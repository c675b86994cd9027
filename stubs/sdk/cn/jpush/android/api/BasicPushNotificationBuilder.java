/*
 * Stand-in for JPush's BasicPushNotificationBuilder (cn.jpush.android.api), which is not served
 * by Maven Central: it only holds the notification settings the app assigns. No notification is
 * ever built, since the JPush stand-in delivers no pushes.
 */
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
    /** Small icon resource of the notification. */
    public int statusBarDrawable;
    /** Notification.flags, e.g. Notification.FLAG_AUTO_CANCEL. */
    public int notificationFlags;
    /** Notification.defaults (sound, vibrate, lights); 0 = none of them. */
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
