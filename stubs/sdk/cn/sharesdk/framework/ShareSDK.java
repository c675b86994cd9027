/*
 * Stand-in for the ShareSDK framework (cn.sharesdk.framework), which is not served by Maven
 * Central. The app only initialises it before sharing; its own onekeyshare.ShareBuilder hands the
 * text to Android's share sheet, so there is nothing to set up here.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }
}
